package snr.keikopos.feature.transaksi.penjualan

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatInputNumber

/**
 * Looks up a product from the typed code or multi-price barcode, fills the entry fields, then
 * either adds it to the cart at once or moves focus to the first field still needing input.
 */
fun PenjualanViewModel.addFromKodeInput() {
    val kodeInput = state.kodeInput.trim()

    // A blank code stops here before the loading flag is set, so nothing has to be reset.
    if (kodeInput.isBlank()) {
        notify("Kode barang belum diisi", ToastLevel.Warning)
        return
    }

    val searchKode = kodeInput.trim()

    // Tandai proses pencarian barang sedang berjalan.
    state = state.copy(
        isLoadingSelectedBarang = true
    )

    scope.launch {
        try {
            /**
             * Mode ini mendukung 2 input:
             * 1) kode barang utama
             * 2) barcode pada barang_multiprice
             *
             * Kalau input cocok dengan barcode multi-price, kode utama barang diambil
             * dari barang_multiprice.kode lalu dipakai untuk mencari barang utama.
             */
            val multiPriceByBarcode = barangRepository
                .getMultiPriceByBarcode(searchKode)
                .firstOrNull()

            // When the barcode matches, the lookup uses the product code stored on the multi-price
            // row; otherwise the typed code is used as the product code.
            val activeKode = multiPriceByBarcode?.kode?.trim()
                ?: searchKode

            val selectedBarang = barangRepository.getVBarangByKodeAndLokasi(
                kode = activeKode,
                lokasi = state.selectedLokasi
            )

            // The finally block also clears the loading flag, so this early reset only makes the
            // flag drop without the 300 ms delay.
            if (selectedBarang == null) {
                notify("Barang dengan kode '$kodeInput' tidak ditemukan", ToastLevel.Warning)

                state = state.copy(
                    isLoadingSelectedBarang = false,
                )
                return@launch
            }

            val barangMultiPrice = barangRepository.getMultiPriceByBarang(
                selectedBarang.kode,
            )

            /**
             * Kalau barcode dari barang_multiprice ditemukan:
             * - satuan, harga (hargaGab) dan konversi (qty) diambil dari barang_multiprice
             *
             * Kalau barcode bukan multi-price:
             * - satuan default memakai satuan utama/satuan barang
             * - harga dihitung best price berdasarkan customer
             */
            val initialSatuan = multiPriceByBarcode?.satuan
                ?: selectedBarang.satuan.orEmpty()

            // A multi-price row with no hargaGab gives a price of 0.0 instead of falling back to
            // the customer best price.
            val baseHarga = if (multiPriceByBarcode != null) {
                multiPriceByBarcode.hargaGab ?: 0.0
            } else {
                getBestPriceForCustomer(selectedBarang, barangMultiPrice)
            }

            val initialHarga = baseHarga

            // qty on the multi-price row is the unit conversion, for example 12 for a box of 12;
            // without a barcode match the conversion is 1.0.
            val initialKonversi = multiPriceByBarcode?.qty ?: 1.0
            state = state.copy(
                selectedBarang = selectedBarang,
                selectedBarangLokasi = selectedBarang.lokasi.orEmpty(),
                selectedBarangMultiPrice = barangMultiPrice,

                selectedSatuan = initialSatuan,
                selectedKonversi = initialKonversi,
                inputQty = "1",
                inputHarga = formatInputNumber(initialHarga),
                inputDisc = formatInputNumber(selectedBarang.disc ?: 0.0),
            )

            /**
             * Logika setelah barang ditemukan:
             *
             * 1) Fast add:
             * Kalau autoQty aktif, barang punya paling banyak 1 pilihan satuan
             * (atau ditemukan lewat barcode multi-price), harga tidak manual,
             * dan diskon tidak manual, langsung tambah ke keranjang.
             *
             * 2) Tetap di satuan:
             * Kalau barang punya multi-price tapi belum ada satuan terpilih,
             * langsung fokus ke satuan.
             *
             * 3) Tetap di qty:
             * Kalau autoQty tidak aktif, fokus diarahkan ke field qty.
             *
             * 4) Tetap di harga:
             * Kalau harga manual aktif, fokus diarahkan ke field harga.
             *
             * 5) Tetap di diskon:
             * Kalau diskon manual aktif, fokus diarahkan ke field diskon.
             *
             * 6) Tambah ke cart:
             * Kalau autoQty aktif, langsung masukkan barang ke keranjang.
             */
            when {
                // Branch order matters: only the first matching case runs, so fast add wins over
                // every focus rule. A product with several price units still goes to fast add when
                // it was scanned by barcode, since the unit is already fixed.
                state.autoQty &&
                        (barangMultiPrice.size <= 1 || multiPriceByBarcode != null) &&
                        !state.manualPrice &&
                        state.autoDisc -> {
                    addItemToCart()
                }

                // Because selectedSatuan was filled just above, this branch only runs when both
                // the multi-price satuan and the product satuan are null or blank.
                barangMultiPrice.isNotEmpty() && state.selectedSatuan.isBlank() -> {
                    state = state.copy(
                        focusTarget = PenjualanState.FocusTarget.Satuan
                    )
                }

                !state.autoQty -> {
                    state = state.copy(
                        focusTarget = PenjualanState.FocusTarget.Qty
                    )
                }

                state.manualPrice -> {
                    state = state.copy(
                        focusTarget = PenjualanState.FocusTarget.Harga
                    )
                }

                !state.autoDisc -> {
                    state = state.copy(
                        focusTarget = PenjualanState.FocusTarget.Disc
                    )
                }

                else -> {
                    addItemToCart()
                }
            }
        } catch (e: Exception) {
            // Errors are only shown as a toast; the state already written in this try stays as it
            // is.
            notify("Error: ${e.message}", ToastLevel.Danger)
        } finally {
            delay(300)
            state = state.copy(
                isLoadingSelectedBarang = false,
            )
        }
    }
}
