/*
 * Runs a purchase-return screen as Compose-observable state. It builds a cart of returned items
 * for one supplier, splits the total into cash and non-cash, saves the result through a
 * repository, and pages through saved history with delete and undelete. Each change replaces the
 * immutable `state` with a copy, so the UI always reads a whole snapshot. Item entry flows from
 * checkBarang through the unit, quantity and price setters into addItem, which calls
 * refreshPaymentFields so the head's payment fields follow grandTotal. Delete and undelete go
 * through checkAuthorization, which either runs the action at once or holds it in
 * pendingAuthAction until confirmAuth accepts a password.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import java.util.UUID
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.global.ToastLevel
import snr.keikopos.hardware.PeripheralManager
import snr.keikopos.models.ReturBeliHeadModel
import snr.keikopos.models.ReturBeliModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange

@OptIn(ExperimentalTime::class)
class ReturBeliViewModel(
    private val repositorySwitcher: RepositorySwitcher,
    private val sessionManager: SessionManager

) {
    /**
     * Because of the Main dispatcher, launched work writes `state` on the main thread. The
     * SupervisorJob keeps one failed child coroutine from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Outside code can only read this; every update is a `copy` of the previous value.
     */
    var state by mutableStateOf(ReturBeliState())
        private set

    /**
     * Holds entries in the form "kodeAkun - nama", filled by loadBankList; onBankChange keeps only
     * the code part when one is picked.
     */
    var availableBanks by mutableStateOf<List<String>>(emptyList())
        private set
    /**
     * Holds at most one deferred action. A new checkAuthorization call overwrites it, and
     * closeAuth or confirmAuth clears it.
     */
    private var pendingAuthAction: (() -> Unit)? = null

    /**
     * These are getters, not stored fields, so each access asks the switcher again and always uses
     * whichever repository it currently returns.
     */
    private val localReturBeliRepository get() = repositorySwitcher.localReturBeliRepository
    private val returBeliRepository get() = repositorySwitcher.returBeliRepository
    private val lokasiRepository get() = repositorySwitcher.lokasiRepository
    private val barangRepository get() = repositorySwitcher.barangRepository
    private val userRepository get() = repositorySwitcher.userRepository
    private val hakAksesRepository get() = repositorySwitcher.hakAksesRepository
    private val supplierRepository get() = repositorySwitcher.supplierRepository

    /**
     * Each of these three starts its own coroutine, so construction does not wait on any
     * repository call.
     */
    init {
        loadInitialData()
        newTransaction()
        loadBankList()
    }

    private fun loadInitialData() {
        // Runs in one coroutine, one load after another. Each loader catches its own errors, so a
        // failed supplier load still lets lokasi and PPN load.
        scope.launch {
            loadSuppliers()
            loadLokasi()
            loadPpnRate()
        }
    }

    private suspend fun loadPpnRate() {
        try {
            val perusahaan = repositorySwitcher.perusahaanRepository.getPerusahaan()
            // A rate is used only when the company has pkp == 1. For example, pkp 1 with ppnVal
            // 11.0 gives 11.0, while pkp 0 or a null ppnVal gives 0.0.
            val ppnRate = if (perusahaan != null && perusahaan.pkp == 1) perusahaan.ppnVal ?: 0.0 else 0.0
            state = state.copy(ppnRate = ppnRate)
        } catch (e: Exception) {
            state = state.copy(infoMessage = "Gagal memuat PPN: ${e.message}", infoMessageLevel = ToastLevel.Danger)
        }
    }

    /**
     * Loads the page given by state.currentPage, 15 rows per page, filtered by searchTerm and a
     * date range. The range comes from the filter label and the stored start and end dates.
     */
    suspend fun loadHistory() {
        state = state.copy(isLoading = true)
        try {

            val now = Clock.System.now()
            val tz = TimeZone.currentSystemDefault()
            // The date range is resolved against today's date in the device's time zone.
            val today = now.toLocalDateTime(tz).date

            val filterEnum = mapLabelToDateFilter(state.historyDateFilter)

            val range = resolveDateRange(filterEnum, today, state.historyStartDate, state.historyEndDate)

            val paged = localReturBeliRepository.getPagedHistory(
                nomorBukti = state.searchTerm,
                page = state.currentPage,
                pageSize = 15,
                startDate = range.from,
                endDate = range.to
            )

            // isLoading is cleared as soon as the page arrives, before the summary is computed.
            state = state.copy(pagedHistoryList = paged, isLoading = false)

            // Total ringkasan dari item halaman ini yang tidak dihapus
            val fullList = paged?.items?.filter { !it.isDeleted } ?: emptyList()
            // The total covers only rows on this page, not every match. For example, a page with
            // nominals 100, null and 50, where the 50 row is deleted, sums to 100.
            val totalAll = fullList.sumOf { it.nominal ?: 0.0 }

            state = state.copy(pagedSummaryTotal = totalAll)

        } catch (e: Exception) {
            // Clears isLoading on failure too, so the loading indicator does not stay on.
            state =
                state.copy(
                    isLoading = false,
                    infoMessage = "Gagal memuat riwayat: ${e.message}",
                    infoMessageLevel = ToastLevel.Danger
                )
        }
    }

    private suspend fun loadSuppliers() {
        try {
            // first() takes only the current emission, so later supplier changes do not show until
            // this runs again.
            val list = supplierRepository.getSupplierFlow().first()
            state = state.copy(listSupplier = list)
        } catch (e: Exception) {
            println("Error load suppliers: ${e.message}")
        }
    }

    private suspend fun loadLokasi() {
        try {
            val list = lokasiRepository.getLokasiList()
            // An empty result leaves the previous list and selection unchanged. "TK" is used only
            // when the first entry's kode is null.
            if (list.isNotEmpty()) {
                state =
                    state.copy(
                        listLokasi = list,
                        selectedLokasi = list.firstOrNull()?.kode ?: "TK"
                    )
            }
        } catch (e: Exception) {
            println("Error load lokasi: ${e.message}")
        }
    }

    /**
     * Switching to the list reloads history. Switching back to entry starts a new transaction and
     * drops the current cart.
     */
    fun toggleView() {
        val newState = !state.showList
        state = state.copy(showList = newState)
        if (newState) {
            scope.launch { loadHistory() }
        } else {
            newTransaction()
        }
    }

    fun newTransaction() {
        scope.launch {
            // Each transaction gets a random UUID id and a generated number. The supplier stays
            // the "000"/"RESERVED" placeholder until onSupplierChange.
            val newTrxId = UUID.randomUUID().toString()
            val trxNo =
                IdGenerator.generateTrxNo(TransactionType.RETUR_PEMBELIAN)
            val userId = sessionManager.userId

            state = state.copy(
                returHead =
                    ReturBeliHeadModel(
                        id = newTrxId,
                        noTrx = trxNo,
                        supKode = "000",
                        supNama = "RESERVED",
                        nominal = 0.0,
                        tunai = 0.0,
                        nonTunai = 0.0,
                        userId = userId
                    ),
                cartItems = emptyList(),
                selectedBarang = null,
                inputKodeBrg = "",
                inputQty = 1.0,
                inputHarga = 0.0
            )
            updateFocusTarget(ReturBeliState.FocusTarget.Barcode)
        }
    }

    /**
     * Only stores the term; history reloads only when loadHistory runs again.
     */
    fun onSearchTermChange(value: String) {
        state = state.copy(searchTerm = value)
    }

    fun onDateFilterChange(filter: String) {
        // Resets to page 1 so the new filter does not open on a page past its results.
        state = state.copy(historyDateFilter = filter, currentPage = 1)
        scope.launch { loadHistory() }
    }

    fun onStartDateChange(date: String) {
        state = state.copy(historyStartDate = date, currentPage = 1)
        // Dates only trigger a reload under the "Custom" filter; under other filters they are just
        // kept for later.
        if (state.historyDateFilter == "Custom") {
            scope.launch { loadHistory() }
        }
    }

    fun onEndDateChange(date: String) {
        state = state.copy(historyEndDate = date, currentPage = 1)
        if (state.historyDateFilter == "Custom") {
            scope.launch { loadHistory() }
        }
    }

    fun onKodeInputChange(value: String) {
        state = state.copy(inputKodeBrg = value)
    }

    /**
     * A blank code opens the find dialog instead. Otherwise the lookup tries the code at the
     * selected location first. If nothing matches, it treats the code as a barcode in the
     * multi-price table, and the first match supplies both the item code and the unit.
     */
    fun checkBarang(kode: String? = null) {
        val searchKode = kode ?: state.inputKodeBrg
        if (searchKode.isBlank()) {
            openFindBarang()
            return
        }
        scope.launch {
            try {
                var barang = barangRepository.getVBarangByKodeAndLokasi(searchKode, state.selectedLokasi)
                var selectedSatuan = ""

                if (barang == null) {
                    val multiMatch = barangRepository.getMultiPriceByBarcode(searchKode).firstOrNull()
                    if (multiMatch != null) {
                        barang = barangRepository.getVBarangByKodeAndLokasi(multiMatch.kode ?: "", state.selectedLokasi)
                        selectedSatuan = multiMatch.satuan ?: ""
                    }
                }

                if (barang != null) {
                    val multiPriceModels = barangRepository.getMultiPriceByBarang(barang.kode)
                    // The unit comes from the barcode match if there was one, otherwise from the
                    // item's base unit.
                    val targetSatuan = if (selectedSatuan.isNotBlank()) selectedSatuan else barang.satuan ?: ""
                    var conv = 1.0
                    var price = barang.hpp ?: 0.0

                    // An alternate unit's price is hpp times its conversion. For example, hpp 2000
                    // and a unit with qty 12 give konversi 12 and price 24000. If that unit is not
                    // in the list, konversi stays 1.0 and the price stays the base hpp.
                    if (targetSatuan != barang.satuan) {
                        val mp = multiPriceModels.find { it.satuan == targetSatuan }
                        if (mp != null) {
                            conv = mp.qty ?: 1.0
                            price = (barang.hpp ?: 0.0) * conv
                        }
                    }

                    // Focus moves to the unit picker when the item has alternate units, and
                    // straight to quantity when it has none.
                    state = state.copy(
                        inputKodeBrg = barang.kode,
                        selectedBarang = barang,
                        listMultiPrice = multiPriceModels,
                        satuan2 = targetSatuan,
                        konversi = conv,
                        inputHarga = price,
                        inputQty = 1.0,
                        focusTarget = if (multiPriceModels.isNotEmpty()) ReturBeliState.FocusTarget.Satuan else ReturBeliState.FocusTarget.Qty
                    )
                } else {
                    state = state.copy(
                        infoMessage = "Barang tidak ditemukan",
                        infoMessageLevel = ToastLevel.Warning
                    )
                    // Shows a warning and opens the find dialog so the user can pick the item by
                    // hand.
                    openFindBarang()
                }
            } catch (e: Exception) {
                state =
                    state.copy(
                        infoMessage = "Error: ${e.message}",
                        infoMessageLevel = ToastLevel.Danger
                    )
            }
        }
    }

    fun onBarangSelected(barang: v_BarangModel) {
        state = state.copy(showFindBarangModal = false)
        // Runs the full lookup again with the chosen code, so unit and price are derived the same
        // way as for a typed code.
        checkBarang(barang.kode)
    }

    fun onSatuanChange(satuan: String) {
        // Does nothing when no item is selected. A unit that is neither the base unit nor in
        // listMultiPrice leaves state unchanged.
        val barang = state.selectedBarang ?: return
        if (satuan == barang.satuan) {
            state =
                state.copy(satuan2 = satuan, konversi = 1.0, inputHarga = barang.hpp ?: 0.0)
        } else {
            val mp = state.listMultiPrice.find { it.satuan == satuan }
            if (mp != null) {
                val conv = mp.qty ?: 1.0
                state =
                    state.copy(satuan2 = satuan, konversi = conv, inputHarga = (barang.hpp ?: 0.0) * conv)
            }
        }
    }

    fun onQtyChange(value: Double) {
        state = state.copy(inputQty = value)
    }

    fun onHargaChange(value: Double) {
        state = state.copy(inputHarga = value)
    }

    fun onSupplierChange(kode: String) {
        // An unknown code is still stored, with the name falling back to "RESERVED".
        val supplier = state.listSupplier.find { it.kode == kode }
        state = state.copy(
            returHead = state.returHead.copy(
                supKode = kode,
                supNama = supplier?.nama ?: "RESERVED"
            )
        )
    }

    fun onLokasiChange(kode: String) {
        // Affects later lookups and new cart lines only; items already in the cart keep their
        // lokasi.
        state = state.copy(selectedLokasi = kode)
    }

    /**
     * Cart lines store base-unit quantity and price: qty = inputQty × konversi and harga =
     * inputHarga / konversi. For example, 2 units at 24000 with konversi 12 give qty 24, harga
     * 2000 and subtotal 48000. Lines are merged by item code plus satuan2.
     */
    fun addItem() {
        val barang = state.selectedBarang ?: return
        val existing =
            state.cartItems.find { it.kodeBarang == barang.kode && it.satuan2 == state.satuan2 }
        if (existing != null) {
            // A merge adds the base quantity and recomputes the subtotal from the line's stored
            // harga, so the current inputHarga is not used. For example, 24 @ 2000 plus 1 unit of
            // konversi 12 gives 36 and 72000.
            val newQty = (existing.qty ?: 0.0) + (state.inputQty * state.konversi)
            val updated =
                existing.copy(
                    qty = newQty,
                    subtotal = newQty * (existing.harga ?: 0.0)
                )
            state =
                state.copy(cartItems = state.cartItems.map { item ->
                    if (item.id == existing.id) updated else item
                })
        } else {
            val now = DateTimeUtils.getCurrentDateTimeString()
            val newItem =
                ReturBeliModel(
                    id = UUID.randomUUID().toString(),
                    noTrx = state.returHead.noTrx,
                    trxDate = now,
                    urutan = state.cartItems.size + 1,
                    kodeBarang = barang.kode,
                    namaBarang = barang.nama,
                    qty = state.inputQty * state.konversi,
                    satuan = barang.satuan,
                    harga = state.inputHarga / state.konversi,
                    subtotal = state.inputHarga * state.inputQty,
                    lokasi = state.selectedLokasi,
                    bkp = barang.bkp,
                    satuan2 = state.satuan2,
                    konversi = state.konversi
                )
            state = state.copy(cartItems = state.cartItems + newItem)
        }
        // Input is cleared first, then the payment fields are recalculated against the new
        // grandTotal, then focus returns to the barcode field for the next scan.
        resetInput()
        refreshPaymentFields()
        state = state.copy(focusTarget = ReturBeliState.FocusTarget.Barcode)
    }

    private fun resetInput() {
        state =
            state.copy(
                inputKodeBrg = "",
                inputQty = 1.0,
                inputHarga = 0.0,
                selectedBarang = null,
                listMultiPrice = emptyList()
            )
    }

    /**
     * Clamps the value: NaN or a negative becomes 0, and anything above grandTotal becomes
     * grandTotal. Cash is the remainder. For example, with a total of 100000, an input of 120000
     * gives non-cash 100000 and cash 0, while 30000 gives cash 70000.
     */
    fun onNonTunaiChange(value: Double) {
        val nonTunai =
            when {
                value.isNaN() -> 0.0
                value < 0 -> 0.0
                value > state.grandTotal -> state.grandTotal
                else -> value
            }
        val tunai = state.grandTotal - nonTunai
        state =
            state.copy(
                returHead = state.returHead.copy(nominal = state.grandTotal, nonTunai = nonTunai, tunai = tunai)
            )
    }

    /**
     * Keeps the current non-cash amount but clamps it to the new total. For example, non-cash
     * 80000 with the total dropping to 50000 gives non-cash 50000 and cash 0.
     */
    private fun refreshPaymentFields() {
        val grandTotal = state.grandTotal
        val currentNonTunai = (state.returHead.nonTunai ?: 0.0).let { nt ->
            when {
                nt < 0 -> 0.0
                nt > grandTotal -> grandTotal
                else -> nt
            }
        }
        val tunai = grandTotal - currentNonTunai
        state =
            state.copy(
                    returHead =
                        state.returHead.copy(
                            nominal = grandTotal,
                            tunai = tunai,
                            nonTunai = currentNonTunai
                        )
            )
    }

    fun removeItem(index: Int) {
        // index must be a valid cart position. The remaining lines are renumbered from 1.
        val newList = state.cartItems.toMutableList().apply { removeAt(index) }.mapIndexed { i, item -> item.copy(urutan = i + 1) }
        state = state.copy(cartItems = newList)

        // Sinkronisasi ulang pembayaran setelah item dihapus
        refreshPaymentFields()
    }

    fun saveTransaction() {
        // Returns before setting isSaving when the cart is empty.
        if (state.cartItems.isEmpty()) return
        state = state.copy(isSaving = true)
        val now = DateTimeUtils.getCurrentDateTimeString()
        // Items are stamped with noTrx, the transaction number, not the UUID id, so they match the
        // head.
        val trxId = state.returHead.noTrx
        // Rekalkulasi final sebelum simpan
        val finalNonTunai = state.returHead.nonTunai ?: 0.0
        // Non-cash is taken as stored, since onNonTunaiChange and refreshPaymentFields already
        // clamp it; cash is recomputed as the remainder.
        val finalTunai = state.grandTotal - finalNonTunai
        
        // The head and items are built before launching, so edits made while the save runs do not
        // change what is saved.
        val finalHead = state.returHead.copy(
            trxDate = now, 
            nominal = state.grandTotal,
            tunai = finalTunai,
            nonTunai = finalNonTunai
        )
        val finalItems = state.cartItems.map { it.copy(noTrx = trxId) }

        scope.launch {
            try {
                returBeliRepository.saveTransaction(finalHead, finalItems)
                try {
                    // The drawer gets the cash amount. Any failure here is swallowed, so a saved
                    // transaction is still reported as a success.
                    PeripheralManager.openCashDrawerIfConfigured(
                        finalHead.tunai ?: 0.0,
                        sessionManager
                    )
                } catch (e: Exception) {
                    // Ignore if cash drawer fails
                }

                // Runs in its own coroutine so the message and view switch do not wait on the
                // reload.
                scope.launch {
                    loadHistory()
                }

                state =
                    state.copy(
                        infoMessage = "Retur Beli berhasil disimpan",
                        infoMessageLevel = ToastLevel.Success
                    )

                // From the entry view this switches to the list; from the list view it starts a
                // new transaction.
                toggleView()
            } catch (e: Exception) {
                state =
                    state.copy(
                        infoMessage = "Error: ${e.message}",
                        infoMessageLevel = ToastLevel.Danger
                    )
            } finally {
                // Clears isSaving whether the save succeeded or failed.
                state = state.copy(isSaving = false)
            }
        }
    }

    fun deleteHistory(item: ReturBeliHeadModel) {
        // The block runs now if the session level has "Editing" permission, and otherwise later
        // from confirmAuth.
        checkAuthorization {
            state = state.copy(isSaving = true)

            scope.launch {
                try {
                    returBeliRepository.deleteTransaction(item.noTrx)
                    // The reload shows the changed row. loadHistory leaves isDeleted rows out of
                    // the summary total only.
                    loadHistory()
                } catch (e: Exception) {
                    state = state.copy(
                        infoMessage = "Error: ${e.message}",
                        infoMessageLevel = ToastLevel.Danger
                    )
                } finally {
                    state = state.copy(isSaving = false)
                }
            }
        }
    }

    fun undeleteHistory(item: ReturBeliHeadModel) {
        // Follows the same authorization and reload path as deleteHistory.
        checkAuthorization {
            state = state.copy(isSaving = true)

            scope.launch {
                try {
                    returBeliRepository.undeleteTransaction(item.noTrx)
                    loadHistory()
                } catch (e: Exception) {
                    state = state.copy(
                        infoMessage = "Error: ${e.message}",
                        infoMessageLevel = ToastLevel.Danger
                    )
                } finally {
                    state = state.copy(isSaving = false)
                }
            }
        }
    }

    fun onHistoryExpand(noTrx: String) {
        // Works like an accordion: tapping the open row closes it, and only one row is open at a
        // time.
        if (state.expandedNoTrx == noTrx) {
            state = state.copy(expandedNoTrx = null)
            return
        }

        state = state.copy(expandedNoTrx = noTrx)

        // Muat detail jika belum pernah dimuat
        if (!state.expandedDetails.containsKey(noTrx)) {
            scope.launch {
                try {
                    // Details are cached per noTrx and never reloaded here. A null result is
                    // cached as an empty list, so it is not fetched again.
                    val details =
                        localReturBeliRepository.getDetails(noTrx)
                    state =
                        state.copy(
                            expandedDetails =
                                state.expandedDetails +
                                        (noTrx to (details ?: emptyList()))
                        )
                } catch (e: Exception) {
                    println("Error loading details: ${e.message}")
                }
            }
        }
    }

    fun consumeToast() {
        // Clears the message only; infoMessageLevel keeps its last value.
        state = state.copy(infoMessage = null)
    }

    fun resetFocus() {
        state = state.copy(focusTarget = ReturBeliState.FocusTarget.None)
    }

    fun updateFocusTarget(target: ReturBeliState.FocusTarget?) {
        state = state.copy(focusTarget = target)
    }

    fun toggleSupplierInfo() {
        state = state.copy(
            isSupplierInfoExpanded = !state.isSupplierInfoExpanded
        )
    }

    fun openFindBarang() {
        state = state.copy(showFindBarangModal = true)
    }

    fun closeFindBarang() {
        state = state.copy(showFindBarangModal = false)
    }

    fun onBankChange(bank: String) {
        // Dari format "Kode - Nama" hanya bagian kode yang disimpan
        val cleanBank = bank.substringBefore(" - ").trim()
        state = state.copy(
            returHead = state.returHead.copy(bank = cleanBank)
        )
    }
    fun toggleCardPayment(enabled: Boolean) {
        state = state.copy(isCardPaymentChecked = enabled)
        // Saat checkbox berubah, update field pembayaran
        val currentTotal = state.totalBayar
        if(enabled) {
            state = state.copy(returHead = state.returHead.copy(nominal = currentTotal, nonTunai = currentTotal, tunai = 0.0))
        } else {
            state = state.copy(returHead = state.returHead.copy(nominal = currentTotal, nonTunai = 0.0, tunai = currentTotal, bank = null))
        }
    }

    private fun loadBankList() {
        scope.launch {
            try {
                val coAR = repositorySwitcher.coARepository
                // Akun bank: akun di bawah header bernama "BANK" dalam grup berkategori 1
                val allGroups = coAR.getAllGroups().first()
                // Only groups with categoryId 1 qualify.
                val assetGroupIds = allGroups.filter { it.categoryId == 1 }.map { it.id }.toSet()

                val allHeaders = coAR.getAllHeaders().first()
                // Keeps headers in those groups whose name contains "BANK" in any letter case.
                val bankHeaderIds = allHeaders.filter { it.groupId in assetGroupIds && it.nama.contains("BANK", ignoreCase = true) }.map { it.id }.toSet()

                val allAkun = coAR.getAllAkun().first()
                // This "kode - nama" format is what onBankChange splits back into a code.
                val bankList = allAkun.filter { it.headerId in bankHeaderIds }.map { "${it.kodeAkun} - ${it.nama}" }

                availableBanks = bankList
            } catch (e: Exception) {
                println("Error loading banks: ${e.message}")
            }
        }
    }

    fun checkAuthorization(action: () -> Unit) {
        // With no current level, access is denied and the dialog path is taken.
        val level = sessionManager.getCurrentHakAkses()

        val hasAccess = if (level != null) {
            level.hasPermission("Editing")
        } else {
            false
        }

        if (hasAccess) {
            action()
        } else {
            // Jika tidak punya akses, buka dialog auth
            pendingAuthAction = action
            scope.launch {
                val allUsers = userRepository.getAllUsers()
                val allHakAkses = hakAksesRepository.getAllHakAkses()

                // Collects every level whose permissions include "Editing", then keeps users whose
                // level is in that set. Users with a null level are compared as "" and match only
                // a level of "".
                val authorizedLevels = allHakAkses
                    .filter { it.hasPermission("Editing") }
                    .map { it.level }

                val authorizedUsers = allUsers.filter {
                    (it.level ?: "") in authorizedLevels
                }


                // Users are converted to UserEntity because the auth dialog state holds that type.
                val userEntities = authorizedUsers.map { user ->
                    UserEntity(
                        user.id,
                        user.userId,
                        user.userName,
                        user.password,
                        user.level,
                        user.rowVersion,
                        user.isDeleted,
                        0
                    )
                }

                // Each time the dialog opens, the password and error are reset and the first
                // authorized user is preselected.
                state = state.copy(
                    authState = state.authState.copy(
                        showAuthDialog = true,
                        authorizedUsers = userEntities,
                        selectedAuthUser = userEntities.firstOrNull(),
                        authPasswordInput = "",
                        authError = null
                    )
                )
            }
        }
    }

    fun onAuthUserSelected(user: UserEntity) {
        state =
            state.copy(
                authState =
                    state.authState.copy(selectedAuthUser = user)
            )
    }

    fun onAuthPasswordChange(value: String) {
        state =
            state.copy(
                authState =
                    state.authState.copy(authPasswordInput = value)
            )
    }

    fun closeAuth() {
        state =
            state.copy(
                authState =
                    state.authState.copy(showAuthDialog = false)
            )
        // Dropping the action means a cancelled request never runs later.
        pendingAuthAction = null
    }

    fun confirmAuth() {
        // Does nothing when no user is selected.
        val user =
            state.authState.selectedAuthUser ?: return
        if (user.password ==
            state.authState.authPasswordInput
        ) {
            // The action is taken and cleared before it is invoked, so if it calls
            // checkAuthorization again, its newly stored action is not wiped.
            val action = pendingAuthAction
            state =
                state.copy(
                    authState =
                        state.authState.copy(showAuthDialog = false)
                )
            pendingAuthAction = null
            action?.invoke()
        } else {
            // On a mismatch the dialog stays open and the pending action is kept for another try.
            state =
                state.copy(
                    authState =
                        state.authState.copy(authError = "Password salah")
                )
        }
    }

}
