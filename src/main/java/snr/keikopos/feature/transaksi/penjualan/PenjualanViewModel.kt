/*
 * Keeps the state of one point-of-sale sale and performs the steps that change it. These steps
 * price the cart and count points, check out, hold and reload sales, and void a cart or a saved
 * sale with an audit row. Every change assigns a new copy of the immutable state, so the screen
 * redraws from the Compose state holder. Repository work runs in coroutines on the main
 * dispatcher, so the state writes that follow it stay on that thread. Voids and history deletes
 * that need approval park an action in pendingAuthAction, and confirmAuth runs it once after a
 * password match. The helpers after the class build unit options and the warehouse list for the
 * item edit dialog.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.floor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.JualVoidEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatInputNumber
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.hardware.PeripheralManager
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.PluModel
import snr.keikopos.models.SatuanPluSupport
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange

class PenjualanViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    internal val sessionManager: SessionManager,
) {
    /**
     * SupervisorJob stops one failed launch from cancelling the scope and the launches beside it.
     * Dispatchers.Main runs each launched body on the main thread, which is where state is
     * written.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * These are getters, not stored fields, so each access asks the switcher again and uses
     * whichever repository it returns at that moment.
     */
    internal val barangRepository get() = repositorySwitcher.barangRepository
    internal val customerRepository get() = repositorySwitcher.customerRepository
    internal val mopulRepository get() = repositorySwitcher.mopulRepository
    internal val kasirRepository get() = repositorySwitcher.kasirRepository
    internal val localJualRepository get() = repositorySwitcher.localJualRepository
    internal val userRepository get() = repositorySwitcher.userRepository
    internal val hakAksesRepository get() = repositorySwitcher.hakAksesRepository
    /**
     * The warehouse lookup waits until resolve() is first called. runBlocking lets the suspend
     * lokasi call run inside the plain lambda and blocks the calling thread until it returns.
     */
    internal val gudangCache = GudangCache { runBlocking { repositorySwitcher.lokasiRepository.getLokasiList().map { it.kode } } }

    /**
     * The setter is visible within the module. Under the default structural policy, assigning a
     * copy equal to the current state does not trigger a redraw.
     */
    var state by mutableStateOf(PenjualanState())
        internal set

    /**
     * confirmAuth runs this after the selected user's password matches. Both confirmAuth and
     * closeAuth clear it, so a parked action runs at most once.
     */
    internal var pendingAuthAction: (() -> Unit)? = null

    init {
        // Panel expansion flags come from the session, so they outlast this view model. Everything
        // else waits for the asynchronous load below.
        state = state.copy(isCustomerInfoExpanded = sessionManager.isCustomerInfoExpanded, isPpobExpanded = sessionManager.isPpobExpanded)
        scope.launch {
            try {
                val coa = repositorySwitcher.coARepository
                // first() takes a single emission from each flow. Only accounts under COA headers
                // whose name contains "BANK" in any case become EDC choices, formatted as "kode -
                // nama".
                val bankHeaders = coa.getAllHeaders().first().filter { it.nama.contains("BANK", ignoreCase = true) }.map { it.id }
                val perusahaan = repositorySwitcher.perusahaanRepository.getPerusahaan()
                val lokasi = repositorySwitcher.lokasiRepository.getLokasiList().map { it.kode }
                // The ppobItems setting is split on commas, and entries without a colon are
                // dropped; "A: B,C" gives only ("A","B"). With no locations the selected one falls
                // back to "TK". The PPN rate applies only when the company's pkp is 1, and is
                // otherwise 0.
                applyInitialData(
                    edcList = coa.getAllAkun().first().filter { it.headerId in bankHeaders }.map { "${it.kodeAkun} - ${it.nama}" },
                    ppobItems = sessionManager.setting("ppobItems").split(',').filter { ':' in it }.map { it.substringBefore(':').trim() to it.substringAfter(':').trim() },
                    nextNo = IdGenerator.generateTrxNo(TransactionType.PENJUALAN),
                    selectedLokasi = lokasi.firstOrNull() ?: "TK",
                    lokasiList = lokasi,
                    ppnRate = if (perusahaan?.pkp == 1) perusahaan.ppnVal ?: 0.0 else 0.0,
                )
            } catch (e: Exception) {
                // Any failure in the loads above ends here, and the state keeps its defaults.
                notify("Gagal memuat data awal: ${e.message}", ToastLevel.Danger)
            }
        }
    }

    fun setState(newState: PenjualanState) { state = newState }

    fun notify(message: String, level: ToastLevel) { state = state.copy(toastMessage = message, toastLevel = level) }

    /**
     * Only the message is cleared; the next notify sets the message and level together.
     */
    fun consumeToast() { state = state.copy(toastMessage = null) }

    /** Saved sales of the history range and the held ones. */
    fun loadTransactions() {
        scope.launch {
            try {
                // The history label is mapped to a date filter and resolved to a from/to pair
                // using today and the stored start and end dates.
                val range = resolveDateRange(mapLabelToDateFilter(state.historyDateFilter), DateTimeUtils.today(), state.historyStartDate, state.historyEndDate)
                // historyDetails is emptied so details loaded for the earlier list do not stay
                // next to the new one.
                state = state.copy(
                    transactions = localJualRepository.getTransactions(range.from, range.to),
                    pendingList = localJualRepository.getPending(),
                    historyDetails = emptyMap(),
                )
            } catch (e: Exception) {
                notify("Gagal memuat transaksi: ${e.message}", ToastLevel.Danger)
            }
        }
    }

    /** The price of the customer's price type for the product's base unit, else the product price. */
    internal fun getBestPriceForCustomer(barang: v_BarangModel, multiPrice: List<BarangMultiPriceModel>): Double {
        // A null custTipe (walk-in or standard customer) means the product price, or 0 when that
        // is null.
        val tipe = state.custTipe ?: return barang.harga ?: 0.0
        // The match ignores case on both price type and unit. With custTipe "GROSIR", rows
        // (GROSIR, PCS, 9000) and (GROSIR, DUS, 100000), and base unit PCS, the result is 9000.
        return multiPrice.firstOrNull { it.tipeHarga.equals(tipe, true) && it.satuan.equals(barang.satuan, true) }?.hargaGab
            ?: barang.harga ?: 0.0
    }

    /** Re-prices the cart rows that have a price of the given price type in their unit. */
    internal suspend fun reloadCartPricing(tipeHarga: String) {
        // This makes one multi-price lookup per cart row. A matching hargaGab is divided by the
        // row's konversi (1 when null) and rounded to two decimals with Math.rint. For example,
        // 12000 / 12 gives 1000.0 and 10000 / 3 gives 3333.33. Rows without a match keep their
        // price.
        val repriced = state.cartItems.map { row ->
            val price = barangRepository.getMultiPriceByBarang(row.kodeBarang)
                .firstOrNull { it.tipeHarga.equals(tipeHarga, true) && it.satuan.equals(row.satuan, true) }?.hargaGab
            if (price == null) row else row.copy(harga = Math.rint(price / (row.konversi ?: 1.0) * 100.0) / 100.0).recalculate(row.qty ?: 0.0)
        }
        state = state.copy(cartItems = repriced)
        // Subtotals may have changed, so points are recounted from the repriced rows.
        calculatePoints()
    }

    /** One point per 10,000 of point-earning rows, for a customer who collects points. */
    fun calculatePoints() {
        val c = state.customer
        // A null pointEnabled counts as not earning. Earning subtotals of 15000 and 27500 sum to
        // 42500, which gives floor(4.25) = 4 points.
        val earning = state.cartItems.filter { (it.pointEnabled ?: 0) == 1 }.sumOf { it.subTotal ?: 0.0 }
        // No customer, a blank code or nonPoint == 1 each give 0 points.
        state = state.copy(points = if (c == null || c.kode.isBlank() || c.nonPoint == 1) 0.0 else floor(earning / 10000.0))
    }

    /** A new sale: next number, empty cart, walk-in customer, dialogs closed. */
    fun resetTransaction() {
        // Clearing custTipe sends later pricing back to product prices. kodeInputRefresh gets a
        // new value on every reset, even when the rest of the state matches the previous one.
        state = state.copy(
            noTrx = IdGenerator.generateTrxNo(TransactionType.PENJUALAN),
            cartItems = emptyList(), customer = null, customerKode = "", customerNama = "UMUM", customerValue = 0.0, custTipe = null, points = 0.0,
            showCheckout = false, showUnderpaidConfirm = false, bayarInput = "", isCardPayment = false, noKartu = "",
            isVoidReasonDialogVisible = false, isSupervisorPinVisible = false, voidReason = "", editItemIndex = -1,
            focusTarget = PenjualanState.FocusTarget.Kode, kodeInputRefresh = state.kodeInputRefresh + 1,
        )
    }

    /**
     * This writes one audit row synchronously on the caller's thread. The amount goes into
     * jumlahPoint and the item count into jumlahItem. With no approver, the recording user (empty
     * when userId is null) also stands as approver. The id joins the type with System.nanoTime().
     */
    internal fun writeVoidAudit(
        tipe: String, noReferensi: String, amount: Double, items: Int, alasan: String, approver: String? = null, customerNama: String = state.customerNama,
    ) {
        val user = sessionManager.userId ?: ""
        DatabaseHelper.database.jualVoidDao().upsert(
            JualVoidEntity(
                id = "JV-$tipe-${System.nanoTime()}", tipe = tipe, noReferensi = noReferensi, jumlahPoint = amount, jumlahItem = items,
                diinputOleh = user, disetujuiOleh = approver ?: user, alasan = alasan, customerNama = customerNama,
                tanggal = DateTimeUtils.getCurrentDateTimeString(),
            )
        )
    }

    /** Voids the open cart: its audit row, then a new sale. */
    fun executeVoid(reason: String, approver: String? = null) {
        val preview = state.voidPreview
        try {
            // The type is the chosen preset, or "ABANDON" when that is blank. Amount and count
            // come from voidPreview when one exists, otherwise from the live total and cart size.
            writeVoidAudit(state.voidReasonPreset.ifBlank { "ABANDON" }, state.noTrx, preview?.total ?: state.total, preview?.itemCount ?: state.cartItems.size, reason, approver)
            // The reset runs only after the audit write succeeds. If the write throws, the cart
            // stays and the error toast is shown.
            resetTransaction()
            notify("Transaksi dibatalkan", ToastLevel.Active)
        } catch (e: Exception) {
            notify("Gagal void: ${e.message}", ToastLevel.Danger)
        }
    }

    /** The supervisor PIN is the password of a user whose level has "Editing". */
    fun confirmSupervisorPin() {
        // The PIN is read before the launch, so typing after confirming does not change what is
        // checked.
        val pin = state.supervisorPinInput
        scope.launch {
            // Levels holding the "Editing" permission qualify. A user with a null level matches
            // only if "" is one of those levels.
            val levels = hakAksesRepository.getAllHakAkses().filter { it.hasPermission("Editing") }.map { it.level }
            val supervisor = userRepository.getAllUsers().firstOrNull { (it.level ?: "") in levels && it.password == pin }
            if (supervisor == null) {
                state = state.copy(supervisorPinError = "PIN supervisor salah")
            } else {
                state = state.copy(isSupervisorPinVisible = false, supervisorPinInput = "")
                // The dialog is closed first. The void then records the supervisor's userId as
                // approver, with the trimmed reason.
                executeVoid(state.voidReason.trim(), supervisor.userId)
            }
        }
    }

    internal suspend fun saveEditItemPriceChange(item: JualDetailModel, oldHarga: Double, newHarga: Double, oldDisc: Double, newDisc: Double) {
        try {
            // A price edit is logged as type PRICE_CHANGE with reference "CART-" plus the sale
            // number, the new price as amount and one item. The reason text carries the old and
            // new price and discount.
            writeVoidAudit("PRICE_CHANGE", "CART-${state.noTrx}", newHarga, 1,
                "Ubah harga ${item.kodeBarang} - ${item.nama}: ${formatCurrency(oldHarga)} -> ${formatCurrency(newHarga)}, diskon ${formatCurrency(oldDisc)} -> ${formatCurrency(newDisc)}")
        } catch (e: Exception) {
            // A failed write is printed and swallowed, so it never reaches the caller.
            println("[PriceChange] Gagal catat audit: ${e.message}")
        }
    }

    /** Puts a held or saved sale back into the cart under its own number. */
    private fun loadIntoCart(model: TransaksiModel) {
        scope.launch {
            try {
                val rows = localJualRepository.getJualDetails(model.noTrx)
                // The customer is looked up only for a non-blank code other than "000", which is
                // the code buildHead stores for a walk-in sale.
                val customer = model.kodeCustomer?.takeIf { it.isNotBlank() && it != "000" }?.let { customerRepository.getCustomerByKode(it) }
                // Keeping model.noTrx means a later save writes under the same number. A blank or
                // "STANDARD" (any case) price type becomes null, so standard prices apply. Any
                // open pending, list and history panels are closed.
                state = state.copy(
                    noTrx = model.noTrx, cartItems = rows, customer = customer, customerKode = customer?.kode.orEmpty(),
                    customerNama = model.namaCustomer.ifBlank { "UMUM" }, customerValue = customer?.saldo ?: 0.0,
                    custTipe = customer?.tipeHarga?.takeIf { it.isNotBlank() && !it.equals("STANDARD", true) },
                    showPendingConfirm = false, pendingTransaction = null, showPendingList = false, showHistory = false,
                    focusTarget = PenjualanState.FocusTarget.Kode,
                )
                // Points are recounted for the loaded rows and customer. Row prices are kept as
                // stored and are not repriced.
                calculatePoints()
            } catch (e: Exception) {
                notify("Gagal memuat transaksi: ${e.message}", ToastLevel.Danger)
            }
        }
    }

    /**
     * Held sales and saved sales from history both enter the cart through loadIntoCart.
     */
    internal fun loadPendingFromServer(model: TransaksiModel) = loadIntoCart(model)
    internal fun loadHistoryDetails(model: TransaksiModel) = loadIntoCart(model)

    /** Holds the cart as a PENDING sale and starts a new one. */
    fun savePending() {
        // The head is built from state at the moment of the call, with zero payments because
        // nothing is paid yet.
        val head = buildHead("PENDING", 0.0, 0.0, 0.0)
        scope.launch {
            try {
                localJualRepository.saveJual(head, state.cartItems)
                // The reset runs only after the save succeeds, so a failed save leaves the cart in
                // place.
                resetTransaction()
                state = state.copy(showPendingSave = false)
                notify("Transaksi ditunda", ToastLevel.Success)
            } catch (e: Exception) {
                notify("Gagal menunda: ${e.message}", ToastLevel.Danger)
            }
        }
    }

    /**
     * A missing or blank customer code is stored as "000". PPN is taken out of the tax-inclusive
     * subtotals of bkp rows as sum * rate / (100 + rate), rounded to two decimals; 111000 at 11%
     * gives 11000. edc is set only when something is paid non-cash, and a blank card number is
     * stored as null.
     */
    private fun buildHead(status: String, tunai: Double, nonTunai: Double, kembali: Double) = TransaksiModel(
        id = state.noTrx, noTrx = state.noTrx, tanggal = DateTimeUtils.getCurrentDateTimeString(),
        kodeCustomer = state.customer?.kode?.ifBlank { null } ?: "000", namaCustomer = state.customerNama, lokasi = state.selectedLokasi,
        total = state.total, ppn = Math.rint(state.cartItems.filter { it.bkp == 1 }.sumOf { it.subTotal ?: 0.0 } * state.ppnRate / (100 + state.ppnRate) * 100) / 100,
        tunai = tunai, nonTunai = nonTunai, kembali = kembali, noKartu = state.noKartu.ifBlank { null },
        edc = if (nonTunai > 0) state.edcCode else null, point = state.points, userId = sessionManager.userId, status = status,
    )

    // ── Checkout ────────────────────────────────────────────────
    fun openCheckout() {
        // An empty cart shows a warning and does not open the dialog.
        if (state.cartItems.isEmpty()) { notify("Keranjang masih kosong", ToastLevel.Warning); return }
        calculatePoints()
        // Points are counted before the dialog opens. The payment field starts at the total, so an
        // exact payment needs no typing.
        state = state.copy(showCheckout = true, bayarInput = formatInputNumber(state.total))
    }

    fun closeCheckout() { state = state.copy(showCheckout = false, showUnderpaidConfirm = false) }
    /**
     * Only digits, dots and commas are kept; "Rp 12.500" becomes "12.500".
     */
    fun onBayarChange(value: String) { state = state.copy(bayarInput = value.filter { it.isDigit() || it == '.' || it == ',' }) }
    /**
     * Switching between card and cash refills the payment field with the total.
     */
    fun onCardPaymentChange(enabled: Boolean) { state = state.copy(isCardPayment = enabled, bayarInput = formatInputNumber(state.total)) }
    /**
     * The EDC choice arrives as "kode - nama" from the list built in init, and only the code part
     * is stored.
     */
    fun onEdcChange(value: String) { state = state.copy(edcCode = value.substringBefore(" - ").trim()) }

    /** Pays the sale; paying less than the total asks first unless already confirmed. */
    fun processCheckout(underpaidConfirmed: Boolean = false) {
        val total = state.total
        val bayar = state.bayarInput.toDoubleLocale()
        // A missing card number stops the checkout before the underpaid check runs.
        if (state.isCardPayment && state.noKartu.isBlank()) { notify("Nomor kartu belum diisi", ToastLevel.Warning); return }
        // The first short payment only raises the confirmation. The dialog is expected to call
        // again with underpaidConfirmed true.
        if (bayar < total && !underpaidConfirmed) { state = state.copy(showUnderpaidConfirm = true); return }
        // Card payments count the whole amount as non-cash and give no change. For cash with a
        // total of 47500, paying 50000 gives tunai 47500 and kembali 2500, while a confirmed 40000
        // gives tunai 40000 and kembali 0.
        val nonTunai = if (state.isCardPayment) bayar else 0.0
        val tunai = if (state.isCardPayment) 0.0 else minOf(bayar, total)
        val kembali = if (state.isCardPayment) 0.0 else maxOf(0.0, bayar - total)
        val head = buildHead("SAVED", tunai, nonTunai, kembali)
        // The customer is captured before the launch because resetTransaction clears it later in
        // the same coroutine.
        val customer = state.customer
        scope.launch {
            try {
                localJualRepository.saveJual(head, state.cartItems)
                // Points are added only for a chosen customer and a positive point value.
                if (customer != null && head.point != null && head.point > 0) localJualRepository.addPoint(customer.kode, head.point)
                // Cash drawer errors are ignored so that printing and the reset still happen.
                try { PeripheralManager.openCashDrawerIfConfigured(tunai, sessionManager) } catch (_: Exception) {}
                // A failed print only warns and does not stop the rest of the steps.
                kasirRepository.printKasir(head.noTrx).onFailure { notify("Gagal print: ${it.message}", ToastLevel.Warning) }
                if (customer != null) registerCustomerFromCheckout(customer.kode, customer.nama)
                // Any exception above this line skips the reset, so the cart stays on screen with
                // the error toast.
                resetTransaction()
                notify("Transaksi ${head.noTrx} tersimpan. Kembali ${formatCurrency(kembali)}", ToastLevel.Success)
            } catch (e: Exception) {
                notify("Gagal menyimpan: ${e.message}", ToastLevel.Danger)
            }
        }
    }

    /** Saves the add-customer dialog's customer and selects it. */
    fun saveNewCustomer(kode: String, nama: String, telepon: String) {
        // Both checks run on the untrimmed input, so a value of only spaces is rejected.
        if (kode.isBlank() || nama.isBlank()) { notify("Kode dan nama wajib diisi", ToastLevel.Warning); return }
        scope.launch {
            try {
                // An existing code shows a warning and nothing is saved. return@launch leaves only
                // the coroutine.
                if (customerRepository.getCustomerByKode(kode.trim()) != null) { notify("Kode '$kode' sudah dipakai", ToastLevel.Warning); return@launch }
                // The id comes from the current milliseconds. Code and name are trimmed, but the
                // phone number is kept as typed. A new customer starts with zero balance and
                // points and collects points.
                val customer = CustomerModel(id = "C${System.currentTimeMillis()}", kode = kode.trim(), nama = nama.trim(), telepon = telepon, nonPoint = 0,
                    saldo = 0.0, point = 0.0, registered = DateTimeUtils.getCurrentDateTimeString(), userId = sessionManager.userId)
                customerRepository.saveCustomer(customer)
                closeAddCustomer()
                addSelectedCustomer(customer)
            } catch (e: Exception) {
                notify("Gagal menyimpan customer: ${e.message}", ToastLevel.Danger)
            }
        }
    }

    // ── Void of a saved sale from the history ───────────────────
    fun onDeleteVoidReasonChange(value: String) { state = state.copy(deleteVoidReason = value) }
    fun closeDeleteVoidConfirm() { state = state.copy(showDeleteVoidConfirm = false, deleteVoidReason = "", deletePreviewData = null) }

    fun confirmDeleteVoid() {
        val reason = state.deleteVoidReason.trim()
        // The reason must be at least 3 characters after trimming. With no preview the method
        // returns without a message.
        if (reason.length < 3) { notify("Alasan minimal 3 karakter", ToastLevel.Warning); return }
        val preview = state.deletePreviewData ?: return
        // Type and approver are read before closeDeleteVoidConfirm clears deletePreviewData and
        // the reason. The preview itself is already held in a local.
        val tipe = state.pendingDeleteVoidType
        val approver = state.authState.selectedAuthUser?.userId
        closeDeleteVoidConfirm()
        // voidTransaction receives the audit write as a lambda, filled from the preview's number,
        // total, item count and customer name.
        voidTransaction(preview.noTrx) {
            writeVoidAudit(tipe, preview.noTrx, preview.total, preview.itemCount, reason, approver, preview.customerNama)
        }
    }

    // ── Approval dialog ─────────────────────────────────────────
    fun onAuthUserSelected(user: UserEntity) { state = state.copy(authState = state.authState.copy(selectedAuthUser = user)) }
    fun onAuthPasswordChange(value: String) { state = state.copy(authState = state.authState.copy(authPasswordInput = value)) }
    /**
     * Closing drops the parked action, so a later confirm cannot run it.
     */
    fun closeAuth() { state = state.copy(authState = state.authState.copy(showAuthDialog = false)); pendingAuthAction = null }

    fun confirmAuth() {
        // With no user selected, confirm does nothing.
        val user = state.authState.selectedAuthUser ?: return
        if (user.password == state.authState.authPasswordInput) {
            // The action is taken and cleared, and the dialog hidden, before invoking it. If the
            // action reopens the dialog or parks a new action, that new one is not wiped out.
            val action = pendingAuthAction
            state = state.copy(authState = state.authState.copy(showAuthDialog = false))
            pendingAuthAction = null
            action?.invoke()
        } else {
            // A wrong password keeps the dialog open and keeps the parked action for another try.
            state = state.copy(authState = state.authState.copy(authError = "Password salah"))
        }
    }
}

// ── Units and warehouses of the edit dialog ─────────────────────

internal const val TAG = "Penjualan"

/** Whether the product's own units (multi-price rows) are offered in the edit dialog. */
internal const val USE_SATUAN_PLU = true

internal object DebugLogger {
    /**
     * This prints "[tag] message" to standard error, adding " (throwable)" when a throwable is
     * given.
     */
    fun e(tag: String, message: String, e: Throwable? = null) = System.err.println("[$tag] $message${e?.let { " ($it)" } ?: ""}")
}

/** A unit offered in the edit dialog; conversion is its size in base units. */
internal data class SatuanOption(
    val satuan: String,
    val hargaEceran: Double?,
    val hargaGab: Double?,
    val isDefault: Boolean,
    val conversion: Double? = null,
    val source: String? = null,
)

/** Loads the warehouse codes once. */
internal class GudangCache(private val load: () -> List<String>) {
    @Volatile private var cached: List<String>? = null
    /**
     * The first call loads and later calls reuse the result, including an empty list. If load
     * throws, nothing is cached and the next call tries again.
     */
    fun resolve(): List<String> = cached ?: load().also { cached = it }
}

/**
 * This returns the first value that is non-null and above 0. firstPositive(null, 0.0, 1500.0)
 * gives 1500.0, and with no such value the result is null.
 */
internal fun firstPositive(vararg values: Double?): Double? = values.firstOrNull { it != null && it > 0 }

/**
 * The comparison ignores case, so "pcs" and "Buah" both match.
 */
internal fun String.isPcsLike(): Boolean = uppercase() in setOf("PCS", "PC", "BH", "BUAH", "UNIT")

/**
 * Rows with a null unit are skipped. Each remaining row becomes a non-default "MULTI" option with
 * its qty as conversion, its hargaGab and no retail price.
 */
internal fun buildSatuanOptionsFromSupport(support: SatuanPluSupport): List<SatuanOption> =
    support.rows.mapNotNull { row -> row.satuan?.let { SatuanOption(it, null, row.hargaGab, isDefault = false, conversion = row.qty, source = "MULTI") } }

/** Without unit rows: the base unit at 1, and the cart's unit at the row's own conversion and price. */
internal fun buildDetectedOptions(
    baseSatuan: String,
    satuanPluData: SatuanPluSupport?,
    multiSatuanData: List<BarangMultiPriceModel>,
    pluData: PluModel?,
    item: JualDetailModel,
    candidates: List<SatuanOption>,
): List<SatuanOption> = candidates.map { opt ->
    if (opt.satuan.equals(baseSatuan, true)) opt.copy(conversion = 1.0, hargaGab = opt.hargaGab ?: pluData?.harga)
    else opt.copy(conversion = multiSatuanData.firstOrNull { it.satuan == opt.satuan }?.qty ?: item.konversi ?: 1.0,
        hargaGab = opt.hargaGab ?: item.hargaSatuan)
}
