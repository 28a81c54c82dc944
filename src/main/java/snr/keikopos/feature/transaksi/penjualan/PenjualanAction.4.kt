package snr.keikopos.feature.transaksi.penjualan

import kotlin.math.round
import kotlinx.coroutines.launch
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.VoidPreviewData
import snr.keikopos.util.DateTimeUtils

// Top-level action functions for the sales screen. These cover saving and removing
// cart items, starting and closing the void flow, and updating the void reason and
// supervisor PIN in the view state.
fun PenjualanViewModel.saveEditItem() {
    val idx = state.editItemIndex
    // A stale or cleared index only closes the dialog, so the cart is never touched.
    if (idx !in state.cartItems.indices) { closeEditItem(); return }
    val unitQty   = state.editQtyInput.toDoubleLocale()
    val unitHarga = state.editHargaInput.toDoubleLocale()
    val disc      = state.editDiscountInput.toDoubleLocale()
    val updated   = state.cartItems.toMutableList()
    val current   = updated[idx]
    // Preserve/recompute multi-satuan
    val konversi = state.availableSatuan.find { it.satuan == state.editSatuanInput }?.qty
        ?: (current.konversi ?: 1.0)

    // Quantity is stored in the base unit, e.g. 2 units of a satuan with konversi 12 gives jumlah
    // 24.
    val totalQty  = unitQty * konversi
    // A zero conversion factor yields a base-unit price of 0 instead of dividing by zero or
    // producing Infinity.
    val hargaPokok = if (konversi != 0.0) unitHarga / konversi else 0.0
    // Subtotal uses the entered unit price and unit quantity, e.g. 2 × 15000 − 1000 = 29000, so it
    // does not depend on the base-unit conversion.
    val newSubTotal = (unitHarga * unitQty) - disc
    // Pembulatan konsisten (2 dp)
    val roundedHargaPokok = round(hargaPokok * 100) / 100
    val roundedSubTotal = round(newSubTotal * 100) / 100
    // Cost is hpp per base unit times the base quantity; a missing hpp counts as 0.
    val roundedSubHpp = round((current.hpp ?: 0.0) * totalQty * 100) / 100
    println(
        "DEBUG editItemSave: idx=$idx kode=${current.kodeBarang} editQty=${state.editQtyInput} " +
            "unitQty=$unitQty konversi=$konversi totalQty=$totalQty unitHarga=$unitHarga " +
            "hargaPokok=$hargaPokok roundedHargaPokok=$roundedHargaPokok newSubTotalRaw=$newSubTotal " +
            "roundedSubTotal=$roundedSubTotal subHppRaw=${(current.hpp ?: 0.0) * totalQty} " +
            "roundedSubHpp=$roundedSubHpp"
    )
    // A null pointEnabled is normalised to 0 on every edit.
    updated[idx] = current.copy(
        satuan      = state.editSatuanInput,
        lokasiId    = state.editLokasiInput,
        harga       = roundedHargaPokok,          // harga per satuan pokok
        jumlah      = totalQty,                   // qty dalam satuan pokok
        konversi    = konversi,
        subTotal    = roundedSubTotal,
        subDiscount = disc,
        subHpp      = roundedSubHpp,
        pointEnabled = current.pointEnabled ?: 0
    )
    state = state.copy(cartItems = updated, isEditQtyVisible = false, editItemIndex = -1,
        focusTarget = PenjualanState.FocusTarget.Kode)
    // Jika harga atau diskon berubah, proses perubahan di background
    if (kotlin.math.abs((current.harga ?: 0.0) - unitHarga) > 0.01 ||
        kotlin.math.abs((current.subDiscount ?: 0.0) - disc) > 0.01) {
        // The old price and discount are captured from the item before the copy, so the background
        // job sees both values even though state has already changed.
        scope.launch { saveEditItemPriceChange(current, current.harga ?: 0.0, unitHarga,
            current.subDiscount ?: 0.0, disc) }
    }
}
fun PenjualanViewModel.removeCartItem(index: Int) {
    if (index !in state.cartItems.indices) return
    val removed = state.cartItems[index]
    // The item is removed from state before the audit write, so a failed write never restores it.
    val updated = state.cartItems.toMutableList().also { it.removeAt(index) }
    state = state.copy(cartItems = updated)
    // Catat hapus item ke audit void (fire-and-forget).
    scope.launch {
        try {
            val db = snr.keikopos.db.DatabaseHelper.database
            db.jualVoidDao().upsert(
                snr.keikopos.db.entities.JualVoidEntity(
                    id = "JV-RM-${kotlin.time.Clock.System.now().toEpochMilliseconds()}",
                    tipe = "REMOVE",
                    noReferensi = "CART-${state.noTrx}",
                    jumlahPoint = (removed.harga ?: 0.0),
                    jumlahItem = 1,
                    diinputOleh = sessionManager.userId ?: "",
                    disetujuiOleh = sessionManager.userId ?: "",
                    alasan = "Hapus item: ${removed.kodeBarang} - ${removed.namaBarang} (${formatCurrency(removed.harga ?: 0.0)})",                    customerNama = state.customerNama,
                    tanggal = DateTimeUtils.getCurrentDateTimeString()
                )
            )
        } catch (e: Exception) {
            // Audit failures are only printed; the removal stays in effect.
            println("[CartRemove] Gagal catat audit: ${e.message}")
        }
    }
}

// ── Void Reason dialog ────────────────────────────────────────────────────────
fun PenjualanViewModel.showVoidReason() {
    // With an empty cart there is nothing to void, so the transaction is reset without a dialog.
    if (state.cartItems.isEmpty()) { resetTransaction(); return }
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
fun PenjualanViewModel.closeVoidReason() { state = state.copy(isVoidReasonDialogVisible = false, voidReason = "") }
fun PenjualanViewModel.onVoidReasonChange(value: String) { state = state.copy(voidReason = value) }

fun PenjualanViewModel.confirmVoid() {
    val reason = state.voidReason.trim()
    // Length is checked after trimming, so whitespace padding does not count toward the 3
    // characters.
    if (reason.length < 3) { notify("Alasan minimal 3 karakter", ToastLevel.Warning); return }
    // Jika > threshold → minta PIN supervisor
    val total = state.voidPreview?.total ?: 0.0
    val voidThreshold = 200000.0
    // A total of exactly 200000 does not need a supervisor PIN; only totals above it do.
    if (total > voidThreshold) {
        state = state.copy(isVoidReasonDialogVisible = false, isSupervisorPinVisible = true,
            supervisorPinInput = "", supervisorPinError = null)
        return
    }
    executeVoid(reason)
}
fun PenjualanViewModel.closeSupervisorPin() { state = state.copy(isSupervisorPinVisible = false, supervisorPinInput = "", supervisorPinError = null) }
/**
 * Typing clears any previous PIN error message.
 */
fun PenjualanViewModel.onSupervisorPinChange(value: String) { state = state.copy(supervisorPinInput = value, supervisorPinError = null) }
