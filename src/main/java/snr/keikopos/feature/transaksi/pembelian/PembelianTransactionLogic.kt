/*
 * Extension functions on PembelianViewModel drive the purchase screen: they load and summarise the
 * paged purchase history, save the cart as a transaction, open or edit or soft-delete past
 * purchases, and build cart rows from typed codes. Each function reads and replaces the shared
 * immutable `state` through `copy`, and long work runs in coroutines on `scope` with errors shown
 * as toast messages. Editing, deleting and undeleting history first pass through
 * `checkAuthorization`. Purchase-price changes made in the item editor collect in
 * `pendingBarangUpdates`, are sent with the save, and are cleared by `internalRefreshAfterSave`
 * after the save succeeds.
 */
package snr.keikopos.feature.transaksi.pembelian

import kotlin.time.Clock
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatInputNumber
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.hardware.PeripheralManager
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange

fun PembelianViewModel.loadHistory() {
    scope.launch { internalLoadHistory() }
}

private suspend fun PembelianViewModel.internalLoadHistory() {
    // Every exit path below clears `isLoading`: the early returns, the success path and the catch
    // block.
    state = state.copy(isLoading = true)
    try {
        // Without a logged-in email the history is not queried at all.
        if (sessionManager.muEmail == null) {
            state = state.copy(isLoading = false)
            return
        }
        val currentDate = Clock.System
            .now()
            .toLocalDateTime(TimeZone.currentSystemDefault())
            .date
        // The dropdown label becomes a date filter; the custom start and end dates from state are
        // passed along for the range that uses them.
        val dateRange = resolveDateRange(
            filter = mapLabelToDateFilter(state.historyDateFilter),
            currentDate = currentDate,
            historyStartDate = state.historyStartDate,
            historyEndDate = state.historyEndDate,
        )

        // Fetches one page of 15 rows for the current page number, search term and date range.
        val historyPage = localBeliRepository.getRecentPurchases(
            page = state.page,
            itemsPerPage = 15,
            searchTerm = state.searchTerm,
            fromDate = dateRange.from,
            toDate = dateRange.to,
        )
        if (historyPage == null) {
            state = state.copy(isLoading = false)
            return
        }

        // Hydrate items with matching local entity ids, newest first
        val localTxs = localBeliRepository.beliHeadFlow.first()
        val hydratedItems = historyPage.items?.map { item ->
            val localMatch = localTxs.find { it.id == item.noTrx }
            // `noTrx` becomes the id of the matching local head, or null when no local head has
            // that id.
            item.copy(noTrx = localMatch?.id)
        }
        val sortedItems = hydratedItems?.sortedByDescending { it.tanggal }
        val hydrated = historyPage.copy(items = sortedItems)
        
        state = state.copy(isLoading = false, historyPagedResult = hydrated)
        
        // Calculate summary from current page
        val items = hydrated.items ?: emptyList()
        // Only rows with `isDeleted == true` are left out; a null flag counts as active.
        val activeItems = items.filter { it.isDeleted != true }
        // The totals cover only the rows of this page. For example, total 100000, discount 5000
        // and discAkhir 2000 add 93000 to the grand total, with missing values counted as 0.
        state = state.copy(
            summaryGrandtotal = activeItems.sumOf { (it.total ?: 0.0) - (it.discount ?: 0.0) - (it.discAkhir ?: 0.0) },
            summaryTotalBayar = activeItems.sumOf { (it.tunai ?: 0.0) + (it.nonTunai ?: 0.0) },
            summarySisa = activeItems.sumOf { it.sisa ?: 0.0 },
        )
    } catch (e: Exception) {
        state = state.copy(
            isLoading = false,
            errorMessage = "Gagal memuat riwayat: ${e.message}",
            toastLevel = ToastLevel.Danger,
        )
    }
}

fun PembelianViewModel.saveTransaction() {
    if (state.cartItems.isEmpty()) return
    
    // With supplier "000" nothing may stay unpaid. The save is refused, and the cash amount is set
    // to the grand total with non-cash reset to zero, so a second save goes through.
    if (state.beliHead.supplier == "000" && state.sisa > 0) {
        state = state.copy(
            errorMessage = "Tidak diizinkan Kurang Bayar",
            toastLevel = ToastLevel.Warning,
            beliHead = state.beliHead.copy(tunai = state.grandTotal, nonTunai = 0.0)
        )
        return
    }

    // `isSaving` is raised before the email check, so that check has to lower it again.
    state = state.copy(isSaving = true)
    val email = sessionManager.muEmail
    if (email.isNullOrBlank()) {
        state = state.copy(
            isSaving = false,
            errorMessage = "Email belum tersedia. Silakan login ulang.",
            toastLevel = ToastLevel.Danger,
        )
        return
    }

    val today = Clock.System.now()
        .toLocalDateTime(TimeZone.currentSystemDefault())
        .date
    val currentDate = DateTimeUtils.getCurrentDateTimeString()
    val beliHeadId = state.beliHead.noTrx.orEmpty()

    // The due date moves forward only when something remains unpaid. For example, with sisa > 0
    // and 30 days entered it is today plus 30 days; otherwise it is today.
    val finalJatuhTempo = if (state.sisa > 0) {
        today.plus(state.inputJatuhTempoDays, DateTimeUnit.DAY).toString()
    } else {
        today.toString()
    }

    // `hutang` and `sisa` both take the remaining amount, and `paid` holds only when nothing
    // remains.
    val finalHead = state.beliHead.copy(
        id = beliHeadId,
        tanggal = currentDate,
        jatuhTempo = finalJatuhTempo,
        total = state.subtotalAll,
        discount = state.discountAll,
        hutang = state.sisa,
        sisa = state.sisa,
        paid = state.sisa <= 0,
        dpp = state.dpp,
        ppnRate = state.ppnRate,
        ppnAmount = state.ppnAmount,
        totalBayar = state.totalBayar,
    )

    // Each detail id joins the head number and the row's `idx`, so the ids stay unique within one
    // purchase as long as `idx` values differ.
    val finalDetails = state.cartItems.map { detail ->
        detail.copy(
            id = "${beliHeadId}-${detail.idx}",
            beliHeadId = beliHeadId
        )
    }

    // Empty pending lists are sent as null rather than as empty lists.
    val pendingBarangUpdates = state.pendingBarangUpdates.ifEmpty { null }
    val pendingBarangMultiPriceUpdates = state.pendingBarangMultiPriceUpdates.ifEmpty { null }

    val payloadSnapshot = PembelianPayload(finalHead, finalDetails, pendingBarangUpdates, pendingBarangMultiPriceUpdates)

    scope.launch {
        try {
            // A thrown error skips the refresh, the drawer and the success state, and goes to the
            // catch block.
            beliRepository.saveTransaction(finalHead, payloadSnapshot.details, payloadSnapshot.barangUpdates, payloadSnapshot.barangMultiPriceUpdates)

            // The cache clear and the reset of pending item updates run in their own coroutine,
            // which is not awaited.
            scope.launch {
                internalRefreshAfterSave()
            }

            // Kegagalan laci kasir tidak membatalkan transaksi yang sudah tersimpan
            try {
                PeripheralManager.openCashDrawerIfConfigured(
                    amountWritten = finalHead.tunai ?: 0.0,
                    sessionManager = sessionManager,
                )
            } catch (e: Exception) {
            }

            // The saved details are kept in `savedCartItems` for the receipt dialog.
            state = state.copy(
                savedCartItems = payloadSnapshot.details,
                showReceiptDialog = true,
                errorMessage = "Transaksi berhasil disimpan",
                toastLevel = ToastLevel.Success,
            )
            toggleView()
        } catch (e: Exception) {
            state = state.copy(
                errorMessage = "Error: ${e.message}",
                toastLevel = ToastLevel.Danger,
            )
        } finally {
            // `isSaving` is cleared whether the save succeeded or failed.
            state = state.copy(
                isSaving = false,
            )
        }
    }
}

fun PembelianViewModel.openDetail(item: BeliHeadModel) {
    scope.launch {
        // If loading fails, the dialog is not opened and the cached details stay as they were.
        val details = try {
            localBeliRepository.getBeliDetails(item.noTrx.orEmpty())
        } catch (e: Exception) {
            state = state.copy(errorMessage = "Gagal memuat detail: ${e.message}", toastLevel = ToastLevel.Danger)
            return@launch
        }
        // Details are cached under the head id, or under `noTrx` when the id is blank, and
        // `detailKey` points the dialog at that entry.
        val rowKey = item.id.ifBlank { item.noTrx.orEmpty() }
        state = state.copy(
            historyDetails = state.historyDetails + (rowKey to details),
            showDetailDialog = true,
            detailKey = rowKey,
        )
    }
}

fun PembelianViewModel.closeDetail() {
    state = state.copy(showDetailDialog = false)
}

fun PembelianViewModel.editHistory(item: BeliHeadModel) {
    // The coroutine starts at once for users with editing permission; otherwise the lambda is held
    // until the authorization dialog is completed.
    checkAuthorization {
        scope.launch { applyHistory(item) }
    }
}

// Muat detail records dan mapping transaction item ke editor state
private suspend fun PembelianViewModel.applyHistory(item: BeliHeadModel) {
    try {
        state = state.copy(isLoading = true)

        // Muat detail records dari repository
        val details = localBeliRepository.getBeliDetails(item.noTrx.orEmpty())

        // Mapping transaction item ke editor state
        state = state.copy(
            showList = false,
            isLoading = false,
            beliHead = item.copy(
                // Bank bisa disimpan dalam format "id - name", fallback aman jika format berubah
                bank = item.bank?.substringBefore(" - ")?.trim(),
            ),
            cartItems = details,
        )
    } catch (e: Exception) {
        state = state.copy(
            isLoading = false,
            errorMessage = "Gagal memuat transaksi: ${e.message}",
            toastLevel = ToastLevel.Danger,
        )
    }
}

fun PembelianViewModel.deleteHistory(item: BeliHeadModel) {
    checkAuthorization {
        // `isSaving` is set inside the guarded action, so it only rises once the action actually
        // runs.
        state = state.copy(isSaving = true)
        scope.launch { performDeleteHistory(item) }
    }
}

fun PembelianViewModel.undeleteHistory(item: BeliHeadModel) {
    checkAuthorization {
        state = state.copy(isSaving = true)
        scope.launch { performUndeleteHistory(item) }
    }
}

fun PembelianViewModel.checkAuthorization(action: () -> Unit) {
    // A missing access profile counts as no permission.
    val hasAccess = sessionManager.getCurrentHakAkses()?.hasPermission("Editing") == true
    if (hasAccess) {
        action()
    } else {
        // The action is stored in `pendingAuthAction` instead of running, and the dialog below
        // lists who may authorise it.
        pendingAuthAction = action
        scope.launch {
            val allUsers = userRepository.getAllUsers()
            // Collects every access level that grants "Editing"; only users at one of those levels
            // appear in the dialog.
            val authorizedLevels = hakAksesRepository.getAllHakAkses()
                .filter { it.hasPermission("Editing") }
                .map { it.level }
            
            val users = allUsers.filter { 
                (it.level ?: "") in authorizedLevels 
            }
            // The dialog opens with no user selected, an empty password field and no error.
            state = state.copy(
                authState = state.authState.copy(
                    showAuthDialog = true,
                    authorizedUsers = users.map {
                        UserEntity(it.id, it.userId, it.userName, it.password, it.level, it.rowVersion, it.isDeleted, 0)
                    },
                    selectedAuthUser = null,
                    authPasswordInput = "",
                    authError = null,
                )
            )
        }
    }
}

private suspend fun PembelianViewModel.performDeleteHistory(item: BeliHeadModel) = setDeleted(item, true)
private suspend fun PembelianViewModel.performUndeleteHistory(item: BeliHeadModel) = setDeleted(item, false)

private suspend fun PembelianViewModel.setDeleted(item: BeliHeadModel, deleted: Boolean) {
    try {
        // The history reload runs in this same coroutine, so the list is refreshed before
        // `isSaving` drops in `finally`.
        localBeliRepository.setDeleted(item.noTrx.orEmpty(), deleted)
        internalLoadHistory()
    } catch (e: Exception) {
        state = state.copy(errorMessage = "Error: ${e.message}", toastLevel = ToastLevel.Danger)
    } finally {
        state = state.copy(isSaving = false)
    }
}

private suspend fun PembelianViewModel.internalRefreshAfterSave() {
    (localBeliRepository as? OptimizedBeliRepository)?.clearCache()
    state = state.copy(pendingBarangUpdates = emptyList(), pendingBarangMultiPriceUpdates = emptyList())
}

/** Puts the item of the typed code (or multi-price barcode) into the cart at its purchase price; the same code and unit adds to its row. */
fun PembelianViewModel.addItemFromKode() {
    val kode = state.kodeInput.trim()
    if (kode.isBlank()) return
    scope.launch {
        try {
            // A barcode from the multi-price table wins. Its item code, unit and quantity are
            // used, and a plain item code falls back to the base unit with a conversion of 1.
            val byBarcode = barangRepository.getMultiPriceByBarcode(kode).firstOrNull()
            val barang = barangRepository.getVBarangByKodeAndLokasi(byBarcode?.kode ?: kode, state.kodeLokasi)
            if (barang == null) {
                state = state.copy(errorMessage = "Barang '$kode' tidak ditemukan", toastLevel = ToastLevel.Warning)
                return@launch
            }
            val satuan = byBarcode?.satuan ?: barang.satuan
            val konversi = byBarcode?.qty ?: 1.0
            // Rows merge only when both the item code and the unit match, so a box and a piece of
            // the same item stay on separate rows.
            val existing = state.cartItems.indexOfFirst { it.kodeBarang == barang.kode && it.satuan == satuan }
            val cart = state.cartItems.toMutableList()
            // A new row takes the highest `idx` plus one; rows 1 and 3 give 4. Its price is the
            // base purchase price times the conversion, for example 2000 × 12 = 24000 for a
            // 12-piece box.
            if (existing >= 0) cart[existing] = cart[existing].copy(qty = cart[existing].qty + state.qty)
            else cart += BeliDetailModel(
                idx = (cart.maxOfOrNull { it.idx } ?: 0) + 1, kodeBarang = barang.kode, namaBarang = barang.nama, qty = state.qty,
                satuan = satuan, konversi = konversi, hpp = (barang.hpp ?: 0.0) * konversi, lokasi = state.kodeLokasi,
            )
            // Clearing the code and focusing the code field readies the next scan.
            state = state.copy(cartItems = cart, kodeInput = "", focusTarget = PembelianState.FocusTarget.Kode)
        } catch (e: Exception) {
            state = state.copy(errorMessage = "Error: ${e.message}", toastLevel = ToastLevel.Danger)
        }
    }
}

/** Opens a cart row in the edit dialog with the item's units. */
fun PembelianViewModel.openEditItem(index: Int) {
    val row = state.cartItems.getOrNull(index) ?: return
    scope.launch {
        // Only multi-price entries with a blank price type are offered as units.
        val units = barangRepository.getMultiPriceByBarang(row.kodeBarang).filter { it.tipeHarga.isNullOrBlank() }
        state = state.copy(
            showEditItem = true, editItemIndex = index, editQtyInput = formatInputNumber(row.qty), editHPPInput = formatInputNumber(row.hpp),
            editDiscountInput = formatInputNumber(row.discount), editSatuanInput = row.satuan.orEmpty(),
            editLokasiInput = row.lokasi ?: state.kodeLokasi, listMultiPrice = units,
        )
    }
}

/** Writes the edit dialog into its row; a new purchase price per base unit is kept to update the item on save. */
fun PembelianViewModel.saveEditItem() {
    // An out-of-range index just closes the dialog.
    val row = state.cartItems.getOrNull(state.editItemIndex) ?: return closeEditItem()
    // An unit that is not in the loaded list keeps the row's old conversion.
    val konversi = state.listMultiPrice.find { it.satuan == state.editSatuanInput }?.qty ?: row.konversi
    val updated = row.copy(
        qty = state.editQtyInput.toDoubleLocale(), hpp = state.editHPPInput.toDoubleLocale(), discount = state.editDiscountInput.toDoubleLocale(),
        satuan = state.editSatuanInput, konversi = konversi, lokasi = state.editLokasiInput,
    )
    val cart = state.cartItems.toMutableList().also { it[state.editItemIndex] = updated }
    // A change of unit alone also counts, since it changes the price per base unit.
    val hppChanged = updated.hpp != row.hpp || konversi != row.konversi
    state = state.copy(
        cartItems = cart,
        pendingBarangUpdates = if (!hppChanged) state.pendingBarangUpdates
            else state.pendingBarangUpdates.filter { it.kode != row.kodeBarang } + v_BarangModel(kode = row.kodeBarang, hpp = updated.hpp / konversi),
    )
    closeEditItem()
}
