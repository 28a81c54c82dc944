/*
 * Resets the sale screen's state for a new transaction, taking defaults from the first EDC and
 * PPOB entries and clearing the cart.
 */
package snr.keikopos.feature.transaksi.penjualan

fun PenjualanViewModel.applyInitialData(
    edcList: List<String>,
    ppobItems: List<Pair<String, String>>,
    nextNo: String,
    selectedLokasi: String,
    lokasiList: List<String>,
    ppnRate: Double,
) {
    // Keeps only the text before " - ", so an entry "E1 - Bank" gives "E1"; an empty list gives an
    // empty code.
    val firstEdc = edcList.firstOrNull().orEmpty().substringBefore(" - ").trim()
    val ppobDescription = ppobItems.firstOrNull()?.second.orEmpty()
    // Branch and customer type are fixed values here, not taken from the inputs.
    setState(
        state.copy(
            noTrx = nextNo,
            kodeCabang = "000",
            tipeCustomer = "UMUM",
            selectedLokasi = selectedLokasi,
            daftarLokasi = lokasiList,
            edcCode = firstEdc,
            edcList = edcList,
            ppobDescription = ppobDescription,
            ppobCode = ppobItems.firstOrNull()?.first.orEmpty(),
            ppobItems = ppobItems,
            ppnRate = ppnRate,
            focusTarget = PenjualanState.FocusTarget.Kode,
            cartItems = emptyList(),
        ),
    )
}
