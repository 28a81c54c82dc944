package snr.keikopos.feature.transaksi.penjualan

import kotlinx.coroutines.launch
import snr.keikopos.getPlatform
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatDecimal
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.hardware.PeripheralManager
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.util.DateTimeUtils

fun PenjualanViewModel.addItemToCart() {
    val item = state.activeBarang ?: return
    addSelectedBarang(item)
}

fun PenjualanViewModel.addSelectedBarang(barang: v_BarangModel) {
    // A blank, zero or negative qty input becomes at least 1 (whatever parseNumber returns is
    // clamped), so an item always adds at least one selected unit.
    val qty = parseNumber(state.qtyInput).coerceAtLeast(1.0)
    val selectedSatuan = state.availableSatuan.find { it.satuan == state.selectedSatuan }
    // Konversi comes from the chosen satuan first, then the active konversi, then 1, so qty and
    // price default to base units.
    val konv = selectedSatuan?.qty ?: state.activeKonversi ?: 1.0
    val baseHarga = if (selectedSatuan != null) selectedSatuan.hargaGab ?: 0.0 else barang.harga ?: 0.0
    val hargaInputStr = state.hargaInput
    // A typed price overrides the satuan or barang price; blank input uses the base price, which
    // is 0 when none is set.
    val hargaSatuan = if (hargaInputStr.isBlank()) baseHarga else toDoubleLocale(hargaInputStr)
    val itemDisc = toDoubleLocale(state.itemDiscInput)
    
    // Find an existing cart row with the same item code (case-insensitive) and the same satuan
    val existingIndex = state.cartItems.indexOfFirst { 
        it.kodeBarang.equals(barang.kode, ignoreCase = true) && it.satuan == state.selectedSatuan
    }
    
    val newCart = state.cartItems.toMutableList()
    val currentTime = DateTimeUtils.getCurrentDateTimeString()

    if (existingIndex >= 0) {
        // Merge qty instead of adding a duplicate row
        val existingItem = newCart[existingIndex]
        // Merging re-adds qty scaled by the selected satuan's konversi, so the row's qty stays in
        // base units, e.g. 2 BOX at konversi 12 adds 24.
        val totalQtyDb = qty * konv
        val newTotalQty = (existingItem.qty ?: 0.0) + totalQtyDb
        val updatedItem = existingItem.recalculate(newTotalQty)
        // Keeps the row's existing pointEnabled, falling back to 0 when it is null, so a merge
        // never takes the flag from the newly scanned barang.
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
        // Math.rint rounds half to even, so 12.345 stays 12.34 here rather than 12.35 (and 0.125
        // becomes 0.12); the item discount is subtracted before rounding.
        val subTotal = Math.rint(rawSubTotal * 100.0) / 100.0
        // Round sub-HPP
        val rawSubHpp = (barang.hpp ?: 0.0) * totalQtyDb
        val subHpp = Math.rint(rawSubHpp * 100.0) / 100.0
        
        println("DEBUG addSelectedBarang: kode=${barang.kode} harga=$hargaSatuan inputQty=${state.qtyInput} qtyParsed=$qty konversi=$konv totalQty=$totalQtyDb hargaPokok=$rawHargaPokok roundedHargaPokok=$hargaPokok subTotalRaw=${hargaSatuan * qty - itemDisc} roundedSubTotal=$subTotal subHppRaw=${(barang.hpp ?: 0.0) * totalQtyDb} roundedSubHpp=$subHpp")

        // The line number and nota suffix come from the cart size before the add, so each appended
        // row gets the next number, e.g. third row is "<noTrx>-3".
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

    // Resets every item input after the add; focus returns to the code field only on devices with
    // a hardware keyboard.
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
        // The pole shows the qty and price in the selected satuan, not the base-unit values stored
        // on the row.
        val qtyDisplay = formatDecimal(qty, 2)
        val priceDisplay = formatCurrency(hargaSatuan)
        // Any exception from the customer display is swallowed so a pole failure never undoes or
        // blocks the cart update.
        PeripheralManager.showOnPole(sessionManager, "${barang.nama}\n$qtyDisplay x $priceDisplay")
    } catch (_: Exception) {}
}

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
    // The code is trimmed so a padded customer code is stored without spaces.
    val cleanKode = customer.kode.trim()
    // Only a non-blank price type other than STANDARD counts as a special customer price type
    val tipeHarga = customer.tipeHarga?.takeIf { it.isNotBlank() && !it.equals("STANDARD", ignoreCase = true) }
    
    state = state.copy(
        selectedCust = cleanKode,
        selectedCustName = customer.nama,
        selectedCustSaldo = customer.saldo ?: 0.0,
        selectedCustomer = customer,
        custTipe = tipeHarga,
        showFindCustomer = false,
        focusTarget = PenjualanState.FocusTarget.Kode
    )

    // Re-fetch prices for items already in the cart using the customer's price type
    if (state.cartItems.isNotEmpty() && tipeHarga != null) {
        scope.launch {
            reloadCartPricing(tipeHarga)
        }
    }
}

fun PenjualanViewModel.openPendingList() {
    // The transaction list load is started before the dialog opens.
    loadTransactions()
    state = state.copy(showPendingList = true)
}

fun PenjualanViewModel.closePendingList() {
    state = state.copy(showPendingList = false)
}

fun PenjualanViewModel.openPendingSave() {
    // A pending save needs at least one cart item; an empty cart only shows a warning.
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
