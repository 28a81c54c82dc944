/*
 * Extension functions on PenjualanViewModel that run the sales screen. Each one reads the current
 * state, builds a new one with copy and assigns it back, so every change replaces the whole state
 * object. Cart functions turn the quantity and price typed for the chosen unit into a base-unit
 * qty and a per-base-unit price, both rounded to two decimals. Customer lookups, printing, voiding
 * and history loads run their repository calls in coroutines launched on scope and write the
 * results back to state. Editing, voiding and undeleting history go through checkAuthorization,
 * and a cart void runs showVoidReason, then confirmVoid, then either executeVoid or the supervisor
 * PIN dialog.
 */
package snr.keikopos.feature.transaksi.penjualan

import kotlin.math.abs
import kotlin.math.round
import kotlin.time.Clock
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.JualVoidEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.getPlatform
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatDecimal
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.hardware.PeripheralManager
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.VoidPreviewData
import snr.keikopos.models.v_BarangModel
import snr.keikopos.util.DateTimeUtils

// ═══════════════════════════════════════════════════════════════
// 📱 PPOB INTEGRATION
// ═══════════════════════════════════════════════════════════════

/**
 * Shared logic: simpan saldo customer dari API, populate FormState.customer, load points
 */
fun PenjualanViewModel.applyCustomerData(nomorHp: String) {
    // Runs in a coroutine so the saldo inquiry does not block the caller. The customer in state is
    // rebuilt from mopulCustomerName whether the inquiry succeeds, fails or throws, so it ends up
    // with whatever name inquiryCustomer set earlier if no new name arrives.
    scope.launch {
        try {
            val saldoResult = customerRepository.inquirySaldoCustomer(nomorHp)
            // On success both saldo and name are taken from the response. A failure result changes
            // neither, so the previous values stay in state.
            saldoResult.onSuccess { saldoData ->
                state = state.copy(
                    mopulCustomerSaldo = saldoData.saldo
                )
                state = state.copy(
                    mopulCustomerName = saldoData.name
                )
            }.onFailure {}

            // Only nama is passed, so every other CustomerModel field takes the default that type
            // declares.
            state = state.copy(
                customer = CustomerModel(
                    nama = state.mopulCustomerName
                )
            )

            // Points are recalculated only after the customer is set. This call is skipped when
            // anything above throws.
            calculatePoints()
        } catch (e: Exception) {
            // The catch path sets the same name-only customer but does not call calculatePoints.
            state = state.copy(
                customer = CustomerModel(
                    nama = state.mopulCustomerName
                )
            )
        }
    }
}

/**
 * Inquiry customer — dipakai auto-check (SearchButton=false) dan auto-refresh saat tambah item (SearchButton=true).
 * Selalu set searchButton true secara interal. Digunakan oleh:
 * - onCustomerInfoChanged auto-check setelah 9+ digit
 * - onAddToCart / onConfirmPrepaid auto-refresh saldo
 */
fun PenjualanViewModel.inquiryCustomer(nomorHp: String) {
    scope.launch {
        // If a debounce job is recorded in state, the inquiry returns before any loading flag
        // changes. This function never sets or clears debounceInquiryJob itself.
        if (state.debounceInquiryJob != null) return@launch

        // Loading is set before the repository call and cleared again in both the success and the
        // error callback.
        state = state.copy(mopulSearchLoading = true, mopulSearchError = null)

        // On success the phone prefers msisdn, falls back to idPel when msisdn is blank, and falls
        // back to nomorHp when the customer or msisdn is null. Example: msisdn "" and idPel "123"
        // gives "123". Saldo and address are blanked so the previous customer's values do not
        // linger until applyCustomerData fills in the saldo.
        mopulRepository.getCustomer(
            nomorHp,
            onSuccess = { customer ->
                state = state.copy(
                    mopulSearchButton = true,
                    mopulCustomerName = customer?.name ?: "",
                    mopulCustomerPhone = customer?.msisdn?.ifBlank { customer.idPel ?: "" } ?: nomorHp,
                    mopulCustomerSegmentPower = customer?.segmentPower ?: "",
                    mopulSearchLoading = false,
                    mopulCustomerSaldo = "",
                    mopulCustomerAddress = "",
                    isMopulSearchError = false,
                    mopulSearchError = null,
                )
                applyCustomerData(nomorHp)
            },
            onError = { message ->
                val isSearchError = message == "customer not found"

                state = state.copy(
                    isMopulSearchError = isSearchError,
                    mopulCustomerName = if (isSearchError) "customer not found" else "",
                    mopulCustomerPhone = nomorHp,
                    mopulCustomerSegmentPower = "-",
                    mopulSearchLoading = false,
                    mopulSearchButton = true,
                    mopulSearchError = message,
                )

                scope.launch {
                    // Even after an error, the saldo is queried for the typed number in its own
                    // coroutine. This mirrors applyCustomerData, except that the name from the
                    // saldo response is not used here. Only the exact message "customer not found"
                    // sets isMopulSearchError.
                    try {
                        val saldoResult = customerRepository.inquirySaldoCustomer(nomorHp)
                        saldoResult.onSuccess { saldoData ->
                            state = state.copy(mopulCustomerSaldo = saldoData.saldo)
                        }.onFailure {}

                        // Runs on both success and failure of the saldo inquiry; the name here is
                        // the one set by the error branch above, which is the text "customer not
                        // found" for "customer not found" and blank for any other error.
                        state = state.copy(
                            customer = CustomerModel(
                                nama = state.mopulCustomerName
                            )
                        )

                        // Points are computed for the name-only customer built from the error
                        // branch.
                        calculatePoints()
                    } catch (e: Exception) {
                        state = state.copy(
                            customer = CustomerModel(
                                nama = state.mopulCustomerName
                            )
                        )
                    }
                }
            }
        )
    }
}

/** Tambah customer dari input manual kode customer. */
fun PenjualanViewModel.addCustomerFromKodeInput() {
    // The code is trimmed before any check, so input made only of spaces counts as blank.
    val kode = state.customerKode.trim()
    // Blank input does nothing, and no notification is shown.
    if (kode.isBlank()) return

    // "000" = Umum, clear customer
    if (kode == "000") {
        // Switching to UMUM clears the customer value and the price type. It does not reprice the
        // cart, and customerKode is left as it was typed.
        state = state.copy(
            customer = null,
            customerNama = "UMUM",
            customerValue = 0.0,
            custTipe = null,
        )
        return
    }

    scope.launch {
        try {
            // A null lookup result shows a warning that names the code. A thrown exception shows
            // its message as a danger toast instead.
            customerRepository.getCustomerByKode(kode)?.let { customer ->
                // Kosongkan field nullable dengan nilai default sebelum dipilih
                val vCustomer = CustomerModel(
                    id = customer.id,
                    kode = customer.kode,
                    nama = customer.nama,
                    alamat = customer.alamat ?: "",
                    region = customer.region ?: "",
                    telepon = customer.telepon ?: "",
                    email = customer.email ?: "",
                    npwp = customer.npwp ?: "",
                    nonPoint = customer.nonPoint ?: 1,
                    saldoAwal = customer.saldoAwal ?: 0.0,
                    saldo = customer.saldo ?: 0.0,
                    point = customer.point ?: 0.0,
                    registered = customer.registered ?: "",
                    modified = customer.modified ?: "",
                    userId = customer.userId ?: "",
                    tipeHarga = customer.tipeHarga,
                )
                // addSelectedCustomer does the state update, and reprices the cart when the
                // customer has a special price type.
                addSelectedCustomer(vCustomer)
            } ?: run {
                notify(
                    "Customer dengan kode '$kode' tidak ditemukan",
                    ToastLevel.Warning
                )
            }
        } catch (e: Exception) {
            notify("Error: ${e.message}", ToastLevel.Danger)
        }
    }
}

fun PenjualanViewModel.onNoKartuChange(value: String) {
    state = state.copy(
        noKartu = value
    )
}

fun PenjualanViewModel.toggleHistory() {
    // Opening history moves focus to the History list, and closing it moves focus back to the Kode
    // input.
    val newShowHistory = !state.showHistory
    state = state.copy(
        showHistory = newShowHistory,
        focusTarget = if (newShowHistory) PenjualanState.FocusTarget.History else PenjualanState.FocusTarget.Kode
    )
    // Transactions are loaded only when the panel opens, not when it closes.
    if (newShowHistory) loadTransactions()
}

fun PenjualanViewModel.closePostpaidList() {
    state = state.copy(
        showPostpaidList = false
    )
}

fun PenjualanViewModel.toggleCustomerInfo() {
    val isExpanded = !state.isCustomerInfoExpanded

    // State changes before persisting, so a failed save is only printed and the UI still shows the
    // new value.
    state = state.copy(isCustomerInfoExpanded = isExpanded)

    try {
        sessionManager.setCustomerInfoExpanded(isExpanded)
    } catch (e: Exception) {
        println("Failed to save customer info expanded state: ${e.message}")
    }
}

fun PenjualanViewModel.togglePpobExpanded() {
    val isExpanded = !state.isPpobExpanded
    // Same order as toggleCustomerInfo: the UI flag changes first, and a persistence failure is
    // only printed.
    state = state.copy(isPpobExpanded = isExpanded)
    try {
        sessionManager.setPpobExpanded(isExpanded)
    } catch (e: Exception) {
        println("Failed to save PPOB expanded state: ${e.message}")
    }
}

/**
 * A date is replaced by today only when it is empty, and dates already set are kept whatever the
 * filter is. Example: start "" and end set gives start = today with end unchanged.
 */
fun PenjualanViewModel.onHistoryDateFilterChange(filter: String) {
    // Always auto-fill with today if any date is empty
    val timeZone = TimeZone.currentSystemDefault()
    // LocalDate.toString gives the ISO yyyy-MM-dd form of today in the system time zone.
    val today = Clock.System.now()
        .toLocalDateTime(timeZone)
        .date
        .toString()

    val finalStartDate = state.historyStartDate.ifEmpty { today }
    val finalEndDate = state.historyEndDate.ifEmpty { today }

    state = state.copy(
        historyDateFilter = filter,
        historyStartDate = finalStartDate,
        historyEndDate = finalEndDate
    )
    // Reloads with the new filter and the filled-in dates.
    loadTransactions()
}

fun PenjualanViewModel.onHistoryStartDateChange(date: String) {
    // Each date change reloads at once. Nothing here checks that the start date is on or before
    // the end date.
    state = state.copy(
        historyStartDate = date
    )
    loadTransactions()
}

fun PenjualanViewModel.onHistoryEndDateChange(date: String) {
    state = state.copy(
        historyEndDate = date
    )
    loadTransactions()
}

/**
 * One handler serves both pickers, and only the picker chosen by isStart changes.
 */
fun PenjualanViewModel.onDatePickerVisibilityChange(isStart: Boolean, visible: Boolean) {
    if (isStart) {
        state = state.copy(isStartDatePickerVisible = visible)
    } else {
        state = state.copy(isEndDatePickerVisible = visible)
    }
}

fun PenjualanViewModel.printKasir(id: String) {
    scope.launch {
        // Only a failure is reported, and a successful print is silent.
        kasirRepository.printKasir(id).onFailure {
            notify("Failed to print: ${it.message}", ToastLevel.Danger)
        }
    }
}

fun PenjualanViewModel.printLastFive() {
    scope.launch {
        // Takes the first five entries of state.transactions in list order, or fewer if the list
        // is shorter.
        val lastFive = state.transactions.take(5)
        if (lastFive.isEmpty()) {
            notify("Tidak ada transaksi", ToastLevel.Warning)
            return@launch
        }

        // Prints follow list order. A failed print shows a warning and the loop goes on to the
        // next transaction.
        lastFive.forEach { trx ->
            kasirRepository.printKasir(trx.kasirId).onFailure { error ->
                notify(
                    "Gagal print: ${error.message}",
                    ToastLevel.Warning
                )
            }
        }
    }
}

/**
 * isVoidLoading together with voidKasirId marks which row shows progress. Every outcome path
 * (server success, server refusal, failed Result, exception) clears both flags.
 */
fun PenjualanViewModel.voidTransaction(kasirId: String, onVoided: () -> Unit = {}) {
    scope.launch {
        try {
            // Set void loading for this specific transaction
            state = state.copy(
                isVoidLoading = true,
                voidKasirId = kasirId
            )

            // A successful Result does not mean the void happened; response.success decides that
            // below.
            val result = kasirRepository.voidTransaction(kasirId)

            result.onSuccess { response ->
                if (response.success) {
                    // The caller's callback runs before the list reload starts and before the
                    // loading flags are cleared.
                    onVoided()
                    // Success - reload transactions to get updated list
                    loadTransactions()
                    // Clear void loading
                    state = state.copy(
                        isVoidLoading = false,
                        voidKasirId = null
                    )
                    notify("Transaksi berhasil di void", ToastLevel.Active)
                } else {
                    // Failed - show error message
                    val errorMessage =
                        response.failedReason ?: response.message ?: "Unknown error occurred"
                    // Clear void loading
                    state = state.copy(
                        isVoidLoading = false,
                        voidKasirId = null
                    )
                    // The message shown is failedReason, else message, else a fixed fallback text.
                    notify(errorMessage, ToastLevel.Danger)
                }
            }.onFailure { error ->
                // Error - show error message
                val errorMessage = error.message ?: "Failed to void transaction"
                // Clear void loading
                state = state.copy(
                    isVoidLoading = false,
                    voidKasirId = null
                )
                notify("Error: $errorMessage", ToastLevel.Danger)
            }

        } catch (e: Exception) {
            // Exception - show error message
            val errorMessage = e.message ?: "Exception occurred while voiding transaction"
            // Clear void loading
            state = state.copy(
                isVoidLoading = false,
                voidKasirId = null
            )
            notify("Error: $errorMessage", ToastLevel.Danger)
        }
    }
}

/** Register customer memberAktif dari kasir untuk sinkronisasi server. */
fun PenjualanViewModel.registerCustomerFromCheckout(kode: String, nama: String) {
    // A blank code or "000" is never registered.
    if (kode.isBlank() || kode == "000") return
    scope.launch {
        try {
            // The id is "C" followed by the current epoch seconds, so epochSeconds 1234 gives
            // "C1234".
            val id = "C${Clock.System.now().epochSeconds}"
            customerRepository.registerCustomerFromKasir(
                CustomerModel(
                    id = id,
                    kode = kode,
                    nama = nama,
                )
            ).onFailure { error ->
                notify("Gagal register customer: ${error.message}", ToastLevel.Danger)
            }
        } catch (e: Exception) {
            notify("Error register customer: ${e.message}", ToastLevel.Danger)
        }
    }
}

fun PenjualanViewModel.addItemToCart() {
    // With no active item this does nothing.
    val item = state.activeBarang ?: return
    addSelectedBarang(item)
}

fun PenjualanViewModel.addSelectedBarang(barang: v_BarangModel) {
    // A blank, zero or negative qty input becomes at least 1 (whatever toDoubleLocale returns is
    // clamped), so an item always adds at least one selected unit.
    val qty = toDoubleLocale(state.qtyInput).coerceAtLeast(1.0)
    // The selected unit is looked up by name among availableSatuan. Its qty is the conversion
    // factor, falling back to activeKonversi and then to 1.0.
    val selectedSatuan = state.availableSatuan.find { it.satuan == state.selectedSatuan }
    val konv = selectedSatuan?.qty ?: state.activeKonversi ?: 1.0
    // The base price is hargaGab of the selected unit (0.0 when null), or the item's own harga
    // when no unit matched.
    val baseHarga = if (selectedSatuan != null) selectedSatuan.hargaGab ?: 0.0 else barang.harga ?: 0.0
    val hargaInputStr = state.hargaInput
    // A non-blank typed price overrides the base price and is read as the price per selected unit.
    val hargaSatuan = if (hargaInputStr.isBlank()) baseHarga else toDoubleLocale(hargaInputStr)
    // The discount is a single row amount, subtracted once from the subtotal and not per unit.
    val itemDisc = toDoubleLocale(state.itemDiscInput)
    
    // Find an existing cart row with the same item code (case-insensitive) and the same satuan
    val existingIndex = state.cartItems.indexOfFirst { 
        // Rows merge only when both the code (ignoring case) and the selected unit match. The same
        // item in a different unit gets its own row.
        it.kodeBarang.equals(barang.kode, ignoreCase = true) && it.satuan == state.selectedSatuan
    }
    
    val newCart = state.cartItems.toMutableList()
    val currentTime = DateTimeUtils.getCurrentDateTimeString()

    // When merging, only the total base qty goes to recalculate, so the price and discount typed
    // now are not applied to the existing row. Example: an existing qty of 12 plus 2 units with
    // konv 6 gives 24.
    if (existingIndex >= 0) {
        // Merge qty instead of adding a duplicate row
        val existingItem = newCart[existingIndex]
        val totalQtyDb = qty * konv
        val newTotalQty = (existingItem.qty ?: 0.0) + totalQtyDb
        val updatedItem = existingItem.recalculate(newTotalQty)
        newCart[existingIndex] = updatedItem.copy(pointEnabled = existingItem.pointEnabled ?: 0)
    } else {
        // qty dari input dalam satuan yang dipilih.
        // kali dengan konversi supaya total qty sudah dalam base unit
        val totalQtyDb = qty * konv
        // hargaSatuan dari input adalah harga per satuan yang dipilih. konversi ke harga per-base-unit
        val rawHargaPokok = hargaSatuan / konv
        // Round hargaPokok ke 2 decimal places
        val hargaPokok = Math.rint(rawHargaPokok * 100.0) / 100.0
        // Round sub-total
        val rawSubTotal = (hargaSatuan * qty) - itemDisc
        // Math.rint rounds ties to even. Example: hargaSatuan 12000 for a unit of konv 12, qty 2,
        // disc 500 gives totalQty 24, hargaPokok 1000.0 and subTotal 23500.0.
        val subTotal = Math.rint(rawSubTotal * 100.0) / 100.0
        // Round sub-HPP
        val rawSubHpp = (barang.hpp ?: 0.0) * totalQtyDb
        // HPP is treated as a per-base-unit cost, so it is multiplied by the base qty, not the
        // typed qty.
        val subHpp = Math.rint(rawSubHpp * 100.0) / 100.0
        
        println("DEBUG addSelectedBarang: kode=${barang.kode} harga=$hargaSatuan inputQty=${state.qtyInput} qtyParsed=$qty konversi=$konv totalQty=$totalQtyDb hargaPokok=$rawHargaPokok roundedHargaPokok=$hargaPokok subTotalRaw=${hargaSatuan * qty - itemDisc} roundedSubTotal=$subTotal subHppRaw=${(barang.hpp ?: 0.0) * totalQtyDb} roundedSubHpp=$subHpp")

        // no and nota use the cart size before the add, so a cart of 2 gives no 3 and nota
        // "<noTrx>-3". satuan falls back to the item's own unit, and lokasi falls back to the
        // selected location, then the item's location, then "TK".
        newCart.add(JualDetailModel(
            nota = "${state.noTrx}-${newCart.size + 1}",
            notrx = state.noTrx,
            jam = currentTime,
            no = newCart.size + 1,
            jenis = barang.jenis,
            kodeBarang = barang.kode,
            barang = barang.nama,
            hpp = barang.hpp,
            harga = hargaPokok,
            disc = itemDisc,
            qty = totalQtyDb,
            satuan = state.selectedSatuan.ifBlank { barang.satuan },
            subhpp = subHpp,
            subTotal = subTotal,
            subdisc = itemDisc,
            bkp = barang.bkp,
            pointEnabled = barang.pointEnabled ?: 0,
            vendor = barang.satuan,
            konversi = konv,
            lokasi = state.selectedLokasi.ifBlank { barang.lokasi ?: "TK" }
        ))
    }

    // Resets every input for the next scan. Bumping kodeInputRefresh changes its value even when
    // inputKode was already blank. Focus returns to Kode only on platforms with a hardware
    // keyboard.
    state = state.copy(
        inputKode = "",
        kodeInputRefresh = state.kodeInputRefresh + 1,
        qtyInput = "1",
        hargaInput = "",
        cartItems = newCart,
        availableSatuan = emptyList(),
        selectedSatuan = "",
        itemDiscInput = "0",
        activeBarang = null,
        focusTarget = if (getPlatform().hasHardwareKeyboard) PenjualanState.FocusTarget.Kode else PenjualanState.FocusTarget.None
    )

    // Send to customer display pole
    try {
        // The pole shows the qty as typed in the selected unit and the price per that unit, not
        // base-unit values. Display errors are swallowed so they never block adding to the cart.
        val qtyDisplay = formatDecimal(qty, 2)
        val priceDisplay = formatCurrency(hargaSatuan)
        PeripheralManager.showOnPole(sessionManager, "${barang.nama}\n$qtyDisplay x $priceDisplay")
    } catch (_: Exception) {}
}

/**
 * Does the same input reset as the end of addSelectedBarang without touching the cart. keepHarga
 * keeps the typed price.
 */
fun PenjualanViewModel.clearInputFields(keepHarga: Boolean = false) {
    state = state.copy(
        inputKode = "",
        kodeInputRefresh = state.kodeInputRefresh + 1,
        qtyInput = "1",
        hargaInput = if (keepHarga) state.hargaInput else "",
        availableSatuan = emptyList(),
        selectedSatuan = "",
        itemDiscInput = "0",
        activeBarang = null,
        focusTarget = if (getPlatform().hasHardwareKeyboard) PenjualanState.FocusTarget.Kode else PenjualanState.FocusTarget.None
    )
}

fun PenjualanViewModel.openFindCustomer() {
    state = state.copy(showFindCustomer = true)
}

fun PenjualanViewModel.closeFindCustomer() {
    state = state.copy(showFindCustomer = false)
}

fun PenjualanViewModel.openAddCustomer() {
    state = state.copy(showAddCustomer = true)
}

fun PenjualanViewModel.closeAddCustomer() {
    state = state.copy(showAddCustomer = false)
}

fun PenjualanViewModel.addSelectedCustomer(customer: CustomerModel) {
    val cleanKode = customer.kode.trim()
    // Only a non-blank price type other than STANDARD counts as a special customer price type
    val tipeHarga = customer.tipeHarga?.takeIf { it.isNotBlank() && !it.equals("STANDARD", ignoreCase = true) }
    
    // customerValue comes from the customer's saldo, or 0.0 when it is null. The find dialog
    // closes and focus goes back to Kode.
    state = state.copy(
        customerKode = cleanKode,
        customerNama = customer.nama,
        customerValue = customer.saldo ?: 0.0,
        customer = customer,
        custTipe = tipeHarga,
        showFindCustomer = false,
        focusTarget = PenjualanState.FocusTarget.Kode
    )

    // Re-fetch prices for items already in the cart using the customer's price type
    if (state.cartItems.isNotEmpty() && tipeHarga != null) {
        // Repricing runs only when the cart has items and the customer has a special price type.
        // Picking a STANDARD customer does not trigger repricing.
        scope.launch {
            reloadCartPricing(tipeHarga)
        }
    }
}

fun PenjualanViewModel.openPendingList() {
    // The load starts before the list is shown.
    loadTransactions()
    state = state.copy(showPendingList = true)
}

fun PenjualanViewModel.closePendingList() {
    state = state.copy(showPendingList = false)
}

fun PenjualanViewModel.openPendingSave() {
    // An empty cart shows a warning, and the save dialog is not opened.
    if (state.cartItems.isEmpty()) {
        notify("Keranjang masih kosong", ToastLevel.Warning)
        return
    }
    state = state.copy(showPendingSave = true)
}

fun PenjualanViewModel.closePendingSave() {
    state = state.copy(showPendingSave = false)
}

// ============= FIND BARANG =============
fun PenjualanViewModel.openFindBarang() {
    state = state.copy(showFindDialog = true)
}

fun PenjualanViewModel.openPendingConfirm(trx: TransaksiModel) {
    // The transaction is held in state until it is confirmed, and cancelPendingConfirm clears it
    // again.
    state = state.copy(
        showPendingConfirm = true,
        pendingTransaction = trx
    )
}

fun PenjualanViewModel.cancelPendingConfirm() {
    state = state.copy(
        showPendingConfirm = false,
        pendingTransaction = null
    )
}

// Actions that work on the pending and history sales lists and the
// authorization check that gates them.

// --- History Actions ---
fun PenjualanViewModel.applyPending(index: Int) {
    // An index outside the list is ignored through getOrNull.
    val model = state.pendingList.getOrNull(index) ?: return
    loadPendingFromServer(model)
}

fun PenjualanViewModel.applyHistory(index: Int) {
    val model = state.historyList.getOrNull(index) ?: return
    loadHistoryDetails(model)
}

fun PenjualanViewModel.onHistoryExpand(id: String) {
    // Details are cached per history id. A failed load is only printed and is not cached, so
    // expanding the same row again retries.
    if (state.historyDetails.containsKey(id)) return // Already loaded

    scope.launch {
        // The model is looked up in the current list inside the coroutine, and an id no longer
        // present ends it quietly.
        val model = state.historyList.find { it.id == id } ?: return@launch
        try {
            val details = localJualRepository.getJualDetails(model.noTrx)
            // A new map with the added entry replaces the old one, so state is never changed in
            // place.
            val newDetailsMap = state.historyDetails + (id to details)
            state = state.copy(historyDetails = newDetailsMap)
        } catch (e: Exception) {
            println("Error expanding history: ${e.message}")
        }
    }
}

/**
 * Update & Voiding History
 */
fun PenjualanViewModel.editHistory(index: Int) {
    // History details load only once authorization passes.
    checkAuthorization {
        applyHistory(index)
    }
}

fun PenjualanViewModel.deleteHistory(index: Int) {
    // The model is resolved before authorization, so the action uses the row selected at click
    // time even if the list reloads meanwhile.
    val model = state.historyList.getOrNull(index) ?: return
    checkAuthorization {
        // Opens the delete/void confirm as type "VOID" with a blank reason. The preview has item
        // count 0 and a total of 0.0 when the model has none.
        state = state.copy(
            showDeleteVoidConfirm = true,
            deleteVoidReason = "",
            pendingDeleteVoidType = "VOID",
            pendingDeleteVoidNoTrxOrItemName = model.noTrx,
            deletePreviewData = VoidPreviewData(model.noTrx, model.total ?: 0.0, 0, model.namaCustomer, "VOID")
        )
    }
}

fun PenjualanViewModel.undeleteHistory(index: Int) {
    val model = state.historyList.getOrNull(index) ?: return
    checkAuthorization {
        // The loading flag is set before the coroutine starts, and the finally block clears it on
        // both success and failure.
        state = state.copy(isLoading = true)
        scope.launch {
            try {
                localJualRepository.undeleteJual(model.noTrx)
                loadTransactions()
            } catch (e: Exception) {
                notify("Error undelete: ${e.message}", ToastLevel.Danger)
            } finally {
                state = state.copy(isLoading = false)
            }
        }
    }
}

fun PenjualanViewModel.checkAuthorization(action: () -> Unit) {
    val hakAkses = sessionManager.getCurrentHakAkses()
    // A current access that has the Editing permission runs the action right away on the calling
    // thread.
    if (hakAkses?.hasPermission("Editing") == true) {
        action()
    } else {
        // Set pending action for AuthModal
        pendingAuthAction = action
        // The action is stored and run later by the auth dialog flow. The suggestions list every
        // user whose level has Editing; a user with a null level is matched as "".
        scope.launch {
            try {
                val allUsers = userRepository.getAllUsers()
                val allHakAkses = hakAksesRepository.getAllHakAkses()
                val authorizedLevels = allHakAkses.filter { it.hasPermission("Editing") }.map { it.level }
                val authUsers = allUsers.filter { user -> authorizedLevels.contains(user.level ?: "") }
                val suggestions = authUsers.map {
                    // Each matching user is copied into a new UserEntity with its last constructor
                    // argument set to 0.
                    UserEntity(it.id, it.userId, it.userName, it.password, it.level, it.rowVersion, it.isDeleted, 0)
                }
                
                // The dialog opens with no user selected, a blank password and no error.
                state = state.copy(
                    authState = state.authState.copy(
                        showAuthDialog = true, authorizedUsers = suggestions, selectedAuthUser = null, authPasswordInput = "", authError = null
                    )
                )
            } catch (e: Exception) {
                // On failure the dialog does not open, and pendingAuthAction stays set to this
                // action.
                notify("Error authorization: ${e.message}", ToastLevel.Danger)
            }
        }
    }
}

// Top-level action functions for the sales screen. These cover saving and removing
// cart items, starting and closing the void flow, and updating the void reason and
// supervisor PIN in the view state.
fun PenjualanViewModel.saveEditItem() {
    val idx = state.editItemIndex
    // An index outside the cart closes the edit dialog without changing anything.
    if (idx !in state.cartItems.indices) { closeEditItem(); return }
    // Qty, price and discount are read in the edited unit, not the base unit.
    val unitQty   = state.editItemQtyInput.toDoubleLocale()
    val unitHarga = state.editItemHargaInput.toDoubleLocale()
    val disc      = state.editItemDiscountInput.toDoubleLocale()
    val updated   = state.cartItems.toMutableList()
    val current   = updated[idx]
    // Preserve/recompute multi-satuan
    val konversi = state.availableSatuan.find { it.satuan == state.editItemSatuan }?.qty
        ?: (current.konversi ?: 1.0)

    // konversi comes from the edited unit, then the row's previous konversi, then 1.0. Example:
    // qty 3 of a unit of 12 at 24000 with disc 1000 gives totalQty 36, hargaPokok 2000.0 and
    // subTotal 71000.0.
    val totalQty  = unitQty * konversi
    // A zero conversion gives a base price of 0.0 instead of dividing by zero.
    val hargaPokok = if (konversi != 0.0) unitHarga / konversi else 0.0
    val newSubTotal = (unitHarga * unitQty) - disc
    // Pembulatan konsisten (2 dp)
    val roundedHargaPokok = round(hargaPokok * 100) / 100
    val roundedSubTotal = round(newSubTotal * 100) / 100
    val roundedSubHpp = round((current.hpp ?: 0.0) * totalQty * 100) / 100
    println(
        "DEBUG editItemSave: idx=$idx kode=${current.kodeBarang} editQty=${state.editItemQtyInput} " +
            "unitQty=$unitQty konversi=$konversi totalQty=$totalQty unitHarga=$unitHarga " +
            "hargaPokok=$hargaPokok roundedHargaPokok=$roundedHargaPokok newSubTotalRaw=$newSubTotal " +
            "roundedSubTotal=$roundedSubTotal subHppRaw=${(current.hpp ?: 0.0) * totalQty} " +
            "roundedSubHpp=$roundedSubHpp"
    )
    // The row keeps its position and its other fields; only unit, location, prices, qty,
    // conversion, subdisc and subhpp are replaced.
    updated[idx] = current.copy(
        satuan      = state.editItemSatuan,
        lokasi      = state.editItemLokasi,
        harga       = roundedHargaPokok,          // harga per satuan pokok
        qty         = totalQty,                   // qty dalam satuan pokok
        konversi    = konversi,
        subTotal    = roundedSubTotal,
        subdisc     = disc,
        subhpp      = roundedSubHpp,
        pointEnabled = current.pointEnabled ?: 0
    )
    // The cart is updated and the dialog closed first, so the price change handling below never
    // delays the UI.
    state = state.copy(cartItems = updated, isEditQtyVisible = false, editItemIndex = -1,
        focusTarget = PenjualanState.FocusTarget.Kode)
    // Jika harga atau diskon berubah, proses perubahan di background
    if (abs(current.hargaSatuan - unitHarga) > 0.01 ||
        abs(current.itemDiscount - disc) > 0.01) {
        // The values before the edit are read from the row as it was, so a difference of 0.01 or
        // less counts as unchanged. The old and new price and discount are both handed to
        // saveEditItemPriceChange.
        scope.launch { saveEditItemPriceChange(current, current.hargaSatuan, unitHarga,
            current.itemDiscount, disc) }
    }
}
fun PenjualanViewModel.removeCartItem(index: Int) {
    // An index outside the cart is ignored.
    if (index !in state.cartItems.indices) return
    val removed = state.cartItems[index]
    // The remaining rows are renumbered from 1, so removing row 2 of 3 turns the old row 3 into no
    // 2. nota is left unchanged.
    val updated = state.cartItems.toMutableList().also { it.removeAt(index) }.mapIndexed { i, item -> item.copy(no = i + 1) }
    // The cart updates before the audit write, so removal never waits on the database.
    state = state.copy(cartItems = updated)
    // Catat hapus item ke audit void (fire-and-forget).
    scope.launch {
        try {
            val db = DatabaseHelper.database
            // The audit id is "JV-RM-" plus the current epoch millis, and the reference is "CART-"
            // plus noTrx. The current user is recorded as both the one who entered the change and
            // the one who approved it. Write failures are only printed.
            db.jualVoidDao().upsert(
                JualVoidEntity(
                    id = "JV-RM-${Clock.System.now().toEpochMilliseconds()}",
                    tipe = "REMOVE",
                    noReferensi = "CART-${state.noTrx}",
                    jumlahPoint = (removed.harga ?: 0.0),
                    jumlahItem = 1,
                    diinputOleh = sessionManager.userId ?: "",
                    disetujuiOleh = sessionManager.userId ?: "",
                    alasan = "Hapus item: ${removed.kodeBarang} - ${removed.nama} (${formatCurrency(removed.harga ?: 0.0)})",
                    customerNama = state.customerNama,
                    tanggal = DateTimeUtils.getCurrentDateTimeString()
                )
            )
        } catch (e: Exception) {
            println("[CartRemove] Gagal catat audit: ${e.message}")
        }
    }
}

// ── Void Reason dialog ────────────────────────────────────────────────────────
fun PenjualanViewModel.showVoidReason() {
    // An empty cart skips the dialog and resets the transaction directly.
    if (state.cartItems.isEmpty()) { resetTransaction(); return }
    // The preview totals row subtotals (null counts as 0) under noTrx "DRAFT". That total is what
    // confirmVoid compares against its threshold.
    state = state.copy(
        isVoidReasonDialogVisible = true,
        // Alasan dikosongkan, preset default = "ABANDON"
        voidReason = "",
        voidReasonPreset = "ABANDON",
        voidReasonNote = "",
        voidPreview = VoidPreviewData(
            noTrx = "DRAFT",
            total = state.cartItems.sumOf { it.subTotal ?: 0.0 },
            itemCount = state.cartItems.size,
            customerNama = state.customerNama,
            tipeVoid = "ABANDON"
        )
    )
}
/**
 * Closing also clears the typed reason.
 */
fun PenjualanViewModel.closeVoidReason() { state = state.copy(isVoidReasonDialogVisible = false, voidReason = "") }
fun PenjualanViewModel.onVoidReasonChange(value: String) { state = state.copy(voidReason = value) }

fun PenjualanViewModel.confirmVoid() {
    // The reason is trimmed first, so "ab " becomes "ab" and is rejected.
    val reason = state.voidReason.trim()
    if (reason.length < 3) { notify("Alasan minimal 3 karakter", ToastLevel.Warning); return }
    // Jika > threshold → minta PIN supervisor
    val total = state.voidPreview?.total ?: 0.0
    val voidThreshold = 200000.0
    // Only a total strictly above 200000.0 needs the PIN; exactly 200000.0 voids directly. A
    // missing preview counts as 0.0. voidReason stays in state while the PIN dialog is open.
    if (total > voidThreshold) {
        state = state.copy(isVoidReasonDialogVisible = false, isSupervisorPinVisible = true,
            supervisorPinInput = "", supervisorPinError = null)
        return
    }
    executeVoid(reason)
}
/**
 * Closing the dialog clears both the PIN and any error.
 */
fun PenjualanViewModel.closeSupervisorPin() { state = state.copy(isSupervisorPinVisible = false, supervisorPinInput = "", supervisorPinError = null) }
/**
 * Typing clears the previous error so it stops showing while the PIN is re-entered.
 */
fun PenjualanViewModel.onSupervisorPinChange(value: String) { state = state.copy(supervisorPinInput = value, supervisorPinError = null) }
