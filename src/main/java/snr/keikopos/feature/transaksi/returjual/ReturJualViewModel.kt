/*
 * Drives a sales-return screen with two modes: an entry form that builds a cart of returned goods,
 * and a paged history list. All UI data lives in one immutable ReturJualState that each handler
 * replaces with a modified copy. Repository calls run in coroutines on the main dispatcher, so
 * state writes happen there. Item entry goes from checkBarang to optional satuan or qty edits,
 * then addItem, which recalculates payment fields. saveTransaction persists the head and items and
 * then switches to the history view. Delete and undelete of history entries go through
 * checkAuthorization, which may hold the action until confirmAuth succeeds.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.global.ToastLevel
import snr.keikopos.hardware.PeripheralManager
import snr.keikopos.models.ReturJualHeadModel
import snr.keikopos.models.ReturJualModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange

class ReturJualViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    private val sessionManager: SessionManager
) {
    /**
     * Each getter asks repositorySwitcher again on every access, so if the switcher changes
     * source, the next call uses the new repository without rebuilding this view model.
     */
    private val localReturJualRepository   get() = repositorySwitcher.localReturJualRepository
    internal val returJualRepository       get() = repositorySwitcher.returJualRepository
    private val lokasiRepository           get() = repositorySwitcher.lokasiRepository
    private val barangRepository           get() = repositorySwitcher.barangRepository
    internal val userRepository            get() = repositorySwitcher.userRepository
    internal val hakAksesRepository        get() = repositorySwitcher.hakAksesRepository
    private val customerRepository         get() = repositorySwitcher.customerRepository

    /**
     * Compose snapshot state; handlers always assign a whole new copy, so any read of state after
     * an await sees the latest value, not the one from before the await.
     */
    var state by mutableStateOf(ReturJualState())
        internal set

    // Bank list untuk dropdown bank saat non-tunai
    var availableBanks by mutableStateOf<List<String>>(emptyList())
        /**
         * Entries are formatted as "kodeAkun - nama"; onBankChange keeps only the part before " -
         * ".
         */
        private set

    /**
     * SupervisorJob keeps one failed launch from cancelling the other running coroutines in this
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Holds a single action waiting for supervisor approval; a newer checkAuthorization call
     * replaces it, and closeAuth drops it.
     */
    private var pendingAuthAction: (() -> Unit)? = null

    /**
     * Each of the three calls launches its own coroutine, so none of these loads has finished when
     * the constructor returns.
     */
    init { loadInitialData(); newTransaction(); loadBankList() }

    private fun loadInitialData() {
        // These loads run in sequence inside one coroutine: customers, then locations, then the
        // PPN rate.
        scope.launch { loadCustomers(); loadLokasi(); loadPpnRate() }
    }

    private suspend fun loadPpnRate() {
        try {
            val perusahaan = repositorySwitcher.perusahaanRepository.getPerusahaan()
            // The rate applies only when pkp equals 1; otherwise, or when ppnVal is null, it is
            // 0.0.
            val ppnRate = if (perusahaan?.pkp == 1) (perusahaan.ppnVal ?: 0.0) else 0.0
            state = state.copy(ppnRate = ppnRate)
        } catch (e: Exception) { state = state.copy(toastMessage = "Gagal memuat PPN: ${e.message}", toastLevel = ToastLevel.Danger) }
    }

    // ════════════════════════════════════════════
    // HISTORY
    // ════════════════════════════════════════════

    suspend fun loadHistory() {
        // isLoading is cleared on both the success path and the failure path.
        state = state.copy(isLoading = true)
        try {
            val now       = Clock.System.now()
            val today     = now.toLocalDateTime(TimeZone.currentSystemDefault()).date
            val filterEnum = mapLabelToDateFilter(state.historyDateFilter)
            // The named filter label is turned into a from/to range around today; historyStartDate
            // and historyEndDate are passed in for the custom range.
            val range     = resolveDateRange(filterEnum, today, state.historyStartDate, state.historyEndDate)
            // Fetches one page of 15 rows for the current page number, filtered by searchTerm and
            // the date range.
            val result = localReturJualRepository.getPagedHistory(state.searchTerm, state.currentPage, 15, range.from, range.to)
            state = state.copy(history = result, isLoading = false)
            // The total covers only the rows on this page that are not marked deleted, and nulls
            // count as 0.0. For example, rows of 10.0, 5.0 and a deleted 7.0 give 15.0.
            val activeTotal = result?.items?.filter { !it.isDeleted }?.sumOf { it.nominal ?: 0.0 } ?: 0.0
            state = state.copy(historyTotalNominal = activeTotal)
        } catch (e: Exception) {
            state = state.copy(isLoading = false, toastMessage = "Gagal memuat riwayat: ${e.message}", toastLevel = ToastLevel.Danger)
        }
    }

    private suspend fun loadCustomers() {
        // Takes only the first value emitted by the flow, so later customer changes are not picked
        // up until this runs again.
        try { state = state.copy(listCustomer = customerRepository.getCustomerFlow().first()) }
        catch (e: Exception) { println("Error load customers: ${e.message}") }
    }

    private suspend fun loadLokasi() {
        try {
            val rawList = lokasiRepository.getLokasiList()
            // An empty result leaves the current list and selected location unchanged.
            if (rawList.isNotEmpty()) {
                // The first location becomes the default selection for item lookups and for
                // kodeGudang on new cart lines.
                state = state.copy(listLokasi = rawList, selectedLokasi = rawList.firstOrNull()?.kode ?: "TK")
            }
        } catch (e: Exception) { println("Error load lokasi: ${e.message}") }
    }

    // ════════════════════════════════════════════
    // VIEW MANAGEMENT
    // ════════════════════════════════════════════

    fun toggleView() {
        // The flag is flipped first, so the check below sees the new mode: showing the list
        // reloads history, and leaving it starts a fresh transaction.
        state = state.copy(showList = !state.showList)
        if (state.showList) scope.launch { loadHistory() }
        else newTransaction()
    }

    fun newTransaction() {
        // The reset runs inside a coroutine, so state still holds the previous head for a moment
        // after this returns.
        scope.launch {
            val newId    = UUID.randomUUID().toString()
            // Each new transaction gets both a random UUID and a generated transaction number of
            // the retur-penjualan type.
            val newNoTrx = IdGenerator.generateTrxNo(TransactionType.RETUR_PENJUALAN)
            state = state.copy(
                returHead = ReturJualHeadModel(
                    id = newId, noTrx = newNoTrx, kodeCustomer = "000",
                    namaCustomer = CUST_RESERVED, nominal = 0.0, tunai = 0.0, nonTunai = 0.0,
                    idUser = sessionManager.userId
                ),
                cartItems = emptyList(),
                inputKodeBrg = "", inputQty = 1.0, inputHarga = 0.0,
                selectedBarang = null
            )
            // Focus returns to the barcode field so the next scan goes straight into item lookup.
            updateFocusTarget(ReturJualState.FocusTarget.Barcode)
        }
    }

    fun onSearchTermChange(value: String) { state = state.copy(searchTerm = value) }
    fun onDateFilterChange(filter: String) {
        // Changing the filter always resets to page 1 before reloading.
        state = state.copy(historyDateFilter = filter, currentPage = 1)
        scope.launch { loadHistory() }
    }
    fun onStartDateChange(date: String) {
        state = state.copy(historyStartDate = date, currentPage = 1)
        // A start-date edit triggers a reload only while the "Custom" filter is active; otherwise
        // the value is just stored.
        if (state.historyDateFilter == "Custom") scope.launch { loadHistory() }
    }
    fun onEndDateChange(date: String) {
        state = state.copy(historyEndDate = date, currentPage = 1)
        if (state.historyDateFilter == "Custom") scope.launch { loadHistory() }
    }

    // ════════════════════════════════════════════
    // DETAIL ACTIONS
    // ════════════════════════════════════════════

    fun onKodeInputChange(value: String) { state = state.copy(inputKodeBrg = value) }

    fun checkBarang(kode: String? = null) {
        // An explicit kode wins over the typed input; a blank value opens the search dialog
        // instead of querying.
        val searchKode = kode ?: state.inputKodeBrg
        if (searchKode.isBlank()) { openFindBarang(); return }
        scope.launch {
            try {
                // selectedLokasi is read when the coroutine runs, so a location change made before
                // then affects this lookup.
                var barang = barangRepository.getVBarangByKodeAndLokasi(searchKode, state.selectedLokasi)
                var selectedSatuan = ""

                // Fall back to a multi-price barcode match
                if (barang == null) {
                    val multiMatch = barangRepository.getMultiPriceByBarcode(searchKode).firstOrNull()
                    if (multiMatch != null) {
                        // A multi-price match with a null kode leaves barang null, so the lookup
                        // falls through to the not-found path.
                        barang = multiMatch.kode?.let { barangRepository.getVBarangByKodeAndLokasi(it, state.selectedLokasi) }
                        selectedSatuan = multiMatch.satuan.toString()
                    }
                }

                if (barang != null) {
                    val listMp   = barangRepository.getMultiPriceByBarang(barang.kode)
                    // A barcode from the multi-price table selects that unit; a direct match uses
                    // the item's base satuan.
                    val baseSat  = selectedSatuan.ifBlank { barang.satuan ?: "" }
                    var conv     = 1.0
                    var hrg      = barang.harga ?: 0.0
                    // Example: base satuan PCS priced 2000 and a BOX row with qty 12 give conv 12
                    // and hrg 24000. If no row matches the unit, conv stays 1.0 and the base price
                    // is kept.
                    if (baseSat != barang.satuan) {
                        val mp = listMp.find { it.satuan == baseSat }
                        if (mp != null) { conv = mp.qty ?: 1.0; hrg = (barang.harga ?: 0.0) * conv }
                    }
                    state = state.copy(
                        selectedBarang = barang, listMultiPrice = listMp,
                        satuan2 = baseSat, konversi = conv,
                        inputQty = 1.0, inputHarga = hrg, inputKodeBrg = barang.kode,
                        focusTarget = if (listMp.isNotEmpty()) ReturJualState.FocusTarget.Satuan else ReturJualState.FocusTarget.Qty
                    )
                } else {
                    state = state.copy(toastMessage = "Barang tidak ditemukan", toastLevel = ToastLevel.Warning)
                    // On a miss, the warning toast and the search dialog are shown together.
                    openFindBarang()
                }
            } catch (e: Exception) {
                state = state.copy(toastMessage = "Error: ${e.message}", toastLevel = ToastLevel.Danger)
            }
        }
    }

    /**
     * The chosen item goes through the same lookup path as a scanned code, so unit conversion and
     * focus rules apply.
     */
    fun onBarangSelected(barang: v_BarangModel) { state = state.copy(showFindBarangDialog = false); checkBarang(barang.kode) }

    fun onSatuanChange(satuan: String) {
        // Does nothing when no item is selected.
        val barang = state.selectedBarang ?: return
        if (satuan != barang.satuan) {
            // A unit that is not in listMultiPrice leaves the state unchanged.
            val mp = state.listMultiPrice.find { it.satuan == satuan }
            if (mp != null) {
                val conv = mp.qty ?: 1.0
                // Price scales by the conversion factor, matching the calculation in checkBarang.
                state = state.copy(satuan2 = satuan, konversi = conv, inputHarga = (barang.harga ?: 0.0) * conv)
            }
        } else {
            state = state.copy(satuan2 = satuan, konversi = 1.0, inputHarga = barang.harga ?: 0.0)
        }
    }

    fun onQtyChange(value: Double)   { state = state.copy(inputQty = value) }
    fun onHargaChange(value: Double) { state = state.copy(inputHarga = value) }

    fun onCustomerChange(kode: String) {
        // An unknown customer code keeps the code but shows the reserved placeholder name.
        val nama = state.listCustomer.find { it.kode == kode }?.nama ?: CUST_RESERVED
        state = state.copy(
            returHead = state.returHead.copy(
                kodeCustomer = kode, namaCustomer = nama
            )
        )
    }

    fun onLokasiChange(kode: String) {
        state = state.copy(selectedLokasi = kode)
    }

    fun addItem() {
        val barang = state.selectedBarang ?: return
        // Lines merge only when both item code and chosen unit match; the same item in another
        // unit becomes a separate line.
        val existingItem = state.cartItems.find { it.kodeBarang == barang.kode && it.satuan2 == state.satuan2 }

        if (existingItem != null) {
            // Quantities are kept in base units. Adding 2 BOX with konversi 12 to a line of 24
            // gives 48. The existing line's price is kept, and the price now in the input is not
            // used.
            val newQty = (existingItem.qty ?: 0.0) + (state.inputQty * state.konversi)
            val updated = existingItem.copy(
                qty = newQty,
                subtotal = newQty * (existingItem.harga ?: 0.0),
                hpp = newQty * (barang.hpp ?: 0.0)
            )
            val newList = state.cartItems.map { if (it.id == existingItem.id) updated else it }
            state = state.copy(cartItems = newList)
        } else {
            val now = DateTimeUtils.getCurrentDateTimeString()
            val newItem = ReturJualModel(
                id = UUID.randomUUID().toString(),
                noTrx = state.returHead.noTrx, tgl = now, line = state.cartItems.size + 1,
                kodeBarang = barang.kode, namaBarang = barang.nama,
                qty = state.inputQty * state.konversi, satuan = barang.satuan,
                harga = state.inputHarga / state.konversi,
                subtotal = state.inputHarga * state.inputQty,
                hpp = (barang.hpp ?: 0.0) * state.inputQty * state.konversi,
                kodeGudang = state.selectedLokasi,
                satuan2 = state.satuan2, konversi = state.konversi, bkp = barang.bkp
            )
            state = state.copy(cartItems = state.cartItems + newItem)
        }
        // resetInput runs first, then refreshPaymentFields, which reads state.grandTotal after the
        // cart has changed.
        resetInput()
        refreshPaymentFields()
        updateFocusTarget(ReturJualState.FocusTarget.Barcode)
    }

    private fun resetInput() {
        // Clears the selected item and its price list, so addItem returns early until another
        // lookup succeeds.
        state = state.copy(inputKodeBrg = "", inputQty = 1.0, inputHarga = 0.0, selectedBarang = null, listMultiPrice = emptyList())
    }

    fun onNonTunaiChange(value: Double) {
        val safeAmount = when {
            // NaN and negative input become 0, and anything above grandTotal is capped. With
            // grandTotal 100000, an input of 120000 gives nonTunai 100000 and tunai 0.
            value.isNaN() -> 0.0; value < 0 -> 0.0; value > state.grandTotal -> state.grandTotal; else -> value
        }
        // Cash is whatever remains after the non-cash part, so tunai plus nonTunai always equals
        // grandTotal here.
        val tunai = state.grandTotal - safeAmount
        state = state.copy(
            returHead = state.returHead.copy(nominal = state.grandTotal, tunai = tunai, nonTunai = safeAmount)
        )
    }

    private fun refreshPaymentFields() {
        val nominal  = state.grandTotal
        // Keeps the existing non-cash amount clamped to the new total. If nonTunai was 50000 and
        // the total drops to 30000, nonTunai becomes 30000 and tunai becomes 0.
        val safeNon  = (state.returHead.nonTunai ?: 0.0).let {
            when { it < 0.0 -> 0.0; it > nominal -> nominal; else -> it }
        }
        val tunai = nominal - safeNon
        state = state.copy(
            returHead = state.returHead.copy(tunai = tunai, nominal = nominal, nonTunai = safeNon)
        )
    }

    fun removeItem(index: Int) {
        // removeAt throws for an index outside the cart. The remaining lines are renumbered from 1
        // so line values stay consecutive.
        val newList = state.cartItems.toMutableList().apply { removeAt(index) }.mapIndexed { i, item -> item.copy(line = i + 1) }
        state = state.copy(cartItems = newList)
        refreshPaymentFields()
    }

    fun saveTransaction() {
        // An empty cart returns without a toast and without touching isSaving.
        if (state.cartItems.isEmpty()) return
        state = state.copy(isSaving = true)

        val now    = DateTimeUtils.getCurrentDateTimeString()
        val noTrx  = state.returHead.noTrx
        val nonT   = state.returHead.nonTunai ?: 0.0
        // The head amounts and the timestamp are computed before the coroutine starts, from the
        // state at the moment of the call.
        val tunai  = state.grandTotal - nonT

        val finalHead = state.returHead.copy(
            tgl = now, nominal = state.grandTotal, tunai = tunai, nonTunai = nonT
        )
        // Every detail row gets the head's transaction number before saving.
        val finalItems = state.cartItems.map { it.copy(noTrx = noTrx) }

        scope.launch {
            try {
                returJualRepository.saveTransaction(finalHead, finalItems)
                // ── Open cash drawer if configured ──
                try {
                    // Only the cash portion is passed to the drawer call. Its errors are swallowed
                    // so that a stored return is not reported as failed.
                    PeripheralManager.openCashDrawerIfConfigured(
                        finalHead.tunai ?: 0.0, sessionManager
                    )
                } catch (_: Exception) { /* cash drawer errors are ignored */ }
                scope.launch { loadHistory() }
                state = state.copy(
                    toastMessage = "Retur berhasil disimpan",
                    toastLevel = ToastLevel.Success
                )
                // After a save from the entry form, this flips the view to the history list.
                toggleView()
            } catch (e: Exception) {
                state = state.copy(
                    toastMessage = "Error: ${e.message}",
                    toastLevel = ToastLevel.Danger
                )
            } finally {
                // isSaving is cleared whether the save succeeded or threw.
                state = state.copy(isSaving = false)
            }
        }
    }

    fun deleteHistory(item: ReturJualHeadModel) {
        // The delete runs only once Editing permission is confirmed, either straight away or after
        // the supervisor dialog.
        checkAuthorization {
            state = state.copy(isSaving = true)
            scope.launch {
                try {
                    returJualRepository.deleteTransaction(item.noTrx)
                    // History reloads after the call so row states and the page total reflect the
                    // change.
                    loadHistory()
                } catch (e: Exception) {
                    state = state.copy(toastMessage = "Error: ${e.message}", toastLevel = ToastLevel.Danger)
                } finally {
                    state = state.copy(isSaving = false)
                }
            }
        }
    }

    fun undeleteHistory(item: ReturJualHeadModel) {
        // Uses the same authorization gate and reload sequence as deleteHistory, but calls the
        // repository's undelete.
        checkAuthorization {
            state = state.copy(isSaving = true)
            scope.launch {
                try {
                    returJualRepository.undeleteTransaction(item.noTrx)
                    loadHistory()
                } catch (e: Exception) {
                    state = state.copy(toastMessage = "Error: ${e.message}", toastLevel = ToastLevel.Danger)
                } finally {
                    state = state.copy(isSaving = false)
                }
            }
        }
    }

    fun onHistoryExpand(noTrx: String) {
        // Tapping the expanded row again collapses it. Tapping another row replaces the expanded
        // one.
        if (state.expandedNoTrx == noTrx) { state = state.copy(expandedNoTrx = null); return }
        state = state.copy(expandedNoTrx = noTrx)
        // Details are cached per transaction number, so later expansions skip the repository. A
        // failed load is not cached and is retried on the next expand.
        if (!state.expandedDetails.containsKey(noTrx)) {
            scope.launch {
                try {
                    val list = localReturJualRepository.getDetails(noTrx)
                    state = state.copy(expandedDetails = state.expandedDetails + (noTrx to (list ?: emptyList())))
                } catch (e: Exception) { println("Error loading details: ${e.message}") }
            }
        }
    }

    /**
     * The UI calls this after showing a toast so the same message is not shown twice.
     */
    fun consumeToast() { state = state.copy(toastMessage = null) }
    fun resetFocus()   { state = state.copy(focusTarget = ReturJualState.FocusTarget.None) }
    fun updateFocusTarget(target: ReturJualState.FocusTarget?) { state = state.copy(focusTarget = target) }
    fun toggleCustomerInfo() { state = state.copy(isCustomerInfoExpanded = !state.isCustomerInfoExpanded) }
    fun openFindBarang()     { state = state.copy(showFindBarangDialog = true) }
    fun closeFindBarang()    { state = state.copy(showFindBarangDialog = false) }

    // ════════════════════════════════════════════
    // PEMBAYARAN NON-TUNAI
    // ════════════════════════════════════════════

    fun onBankChange(bank: String) {
        // Example: "kode - nama" is stored as "kode", because only the text before " - " is kept
        // and then trimmed.
        state = state.copy(returHead = state.returHead.copy(bank = bank.substringBefore(" - ").trim()))
    }

    fun toggleCardPayment(enabled: Boolean) {
        state = state.copy(isCardPayment = enabled)
        // Amounts here come from state.totalBayar, read after isCardPayment has been updated.
        val total = state.totalBayar
        state = if (enabled) {
            // Card: full amount goes to nonTunai
            state.copy(returHead = state.returHead.copy(nominal = total, nonTunai = total, tunai = 0.0))
        } else {
            // Cash/tunai: full amount goes to tunai
            state.copy(returHead = state.returHead.copy(nominal = total, nonTunai = 0.0, tunai = total, bank = null))
        }
    }

    // ────────────────────────────────────────────
    // AUTHORIZATION / HELPER
    // ────────────────────────────────────────────

    private fun loadBankList() {
        scope.launch {
            try {
                val coARepo = repositorySwitcher.coARepository
                // Only account groups whose categoryId equals this value are searched for bank
                // headers.
                val bankCategoryId = 1
                val groupIds = coARepo.getAllGroups()
                    .first().filter { it.categoryId == bankCategoryId }.map { it.id }.toSet()
                // Within those groups, only headers whose name contains "BANK" in any letter case
                // are used.
                val headerIds = coARepo.getAllHeaders()
                    .first().filter { it.groupId in groupIds && it.nama.contains("BANK", ignoreCase = true) }
                    .map { it.id }.toSet()
                availableBanks = coARepo.getAllAkun().first()
                    .filter { it.headerId in headerIds }
                    .map { "${it.kodeAkun} - ${it.nama}" }
            } catch (e: Exception) { println("Error loading banks: ${e.message}") }
        }
    }

    fun checkAuthorization(action: () -> Unit) {
        val hakAkses = sessionManager.getCurrentHakAkses()
        // A session whose access rights include "Editing" runs the action at once. Otherwise the
        // action is parked and a dialog lists eligible users.
        if (hakAkses != null && hakAkses.hasPermission("Editing")) { action() }
        else {
            pendingAuthAction = action
            scope.launch {
                val levels = hakAksesRepository.getAllHakAkses().filter { it.hasPermission("Editing") }.map { it.level }
                // Eligible users are those whose level belongs to an access profile with Editing;
                // a null level is compared as an empty string.
                val users = userRepository.getAllUsers().filter { (it.level ?: "") in levels }
                state = state.copy(authState = state.authState.copy(showAuthDialog = true, authorizedUsers = users,
                    selectedAuthUser = users.firstOrNull(), authPasswordInput = "", authError = null))
            }
        }
    }

    fun onAuthUserSelected(user: UserEntity) { state = state.copy(authState = state.authState.copy(selectedAuthUser = user)) }
    fun onAuthPasswordChange(value: String) { state = state.copy(authState = state.authState.copy(authPasswordInput = value)) }
    fun closeAuth() { state = state.copy(authState = state.authState.copy(showAuthDialog = false)); pendingAuthAction = null }

    fun confirmAuth() {
        // With no user selected, confirming does nothing and shows no error.
        val selectedUser = state.authState.selectedAuthUser ?: return
        if (selectedUser.password == state.authState.authPasswordInput) {
            val action = pendingAuthAction
            state = state.copy(authState = state.authState.copy(showAuthDialog = false))
            // The pending action is cleared before it runs, so a second confirm cannot run it
            // twice.
            pendingAuthAction = null
            action?.invoke()
        } else {
            // A wrong password keeps the dialog open and the pending action in place for another
            // try.
            state = state.copy(authState = state.authState.copy(authError = "Password salah"))
        }
    }

    /**
     * Used as the customer name for a new transaction and whenever the chosen customer code is not
     * found.
     */
    companion object { private const val CUST_RESERVED = "RESERVED" }
}
