package snr.keikopos.feature.transaksi.penjualan

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatInputNumber
import snr.keikopos.models.BarangMultiPriceModel

/**
 * Looks up a product from the typed code or multi-price barcode, fills the entry fields, then
 * either adds it to the cart at once or moves focus to the first field still needing input.
 */
fun PenjualanViewModel.addFromKodeInput() {
    // The code is trimmed so spaces around a scanned or typed value do not change the lookup. The
    // trimmed value is also what the not-found toast shows.
    val kodeInput = state.inputKode.trim()

    // A blank code stops here before the loading flag is set, so nothing has to be reset.
    if (kodeInput.isBlank()) {
        notify("Kode barang belum diisi", ToastLevel.Warning)
        return
    }

    // Tandai proses pencarian barang sedang berjalan.
    state = state.copy(
        isLoadingSelectedBarang = true
    )

    // The lookup is suspending. The loading flag is set before launch so the UI shows it before
    // the first repository call.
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
                .getMultiPriceByBarcode(kodeInput)
                .firstOrNull()

            // When the barcode matches, the lookup uses the product code stored on the multi-price
            // row; otherwise the typed code is used as the product code.
            val activeKode = multiPriceByBarcode?.kode?.trim()
                ?: kodeInput

            // The lookup is scoped to state.selectedLokasi. A null result goes to the not-found
            // branch below.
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

            // The units are loaded by the found product's own code, not the typed value, so a
            // barcode scan still lists every unit of the product.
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
                // Without a barcode match, the price comes from getBestPriceForCustomer, which is
                // given the full unit list.
                getBestPriceForCustomer(selectedBarang, barangMultiPrice)
            }

            // qty on the multi-price row is the unit conversion, for example 12 for a box of 12;
            // without a barcode match the conversion is 1.0.
            val initialKonversi = multiPriceByBarcode?.qty ?: 1.0
            // addItemToCart takes no arguments, so the product, unit, price and discount fields
            // must be written here before the branches below use them.
            state = state.copy(
                activeBarang = selectedBarang,
                selectedBarangLokasi = selectedBarang.lokasi.orEmpty(),
                availableSatuan = barangMultiPrice,

                selectedSatuan = initialSatuan,
                activeKonversi = initialKonversi,
                qtyInput = "1",
                hargaInput = formatInputNumber(baseHarga),
                itemDiscInput = formatInputNumber(selectedBarang.disc ?: 0.0),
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

                // Reached only when fast add did not apply and a unit is already filled in.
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
                    // Reached only when all three settings allow fast add but the product has
                    // several units and was typed by code. The item is then added with the unit
                    // set above.
                    addItemToCart()
                }
            }
        } catch (e: Exception) {
            // Errors are only shown as a toast; the state already written in this try stays as it
            // is.
            notify("Error: ${e.message}", ToastLevel.Danger)
        } finally {
            // The finally block runs on every path, including not found, errors and fast add. The
            // flag therefore always stays up at least 300 ms after the work ends.
            delay(300)
            state = state.copy(
                isLoadingSelectedBarang = false,
            )
        }
    }
}

/**
 * Only the underpaid prompt is hidden. showCheckout is untouched, so the checkout dialog stays
 * open and the payment can be changed.
 */
internal fun PenjualanViewModel.handleUnderpaidCancel() {
    state = state.copy(
        showUnderpaidConfirm  = false
    )
}

internal fun PenjualanViewModel.openEditItem(index: Int) {
    // An index outside the cart is ignored, so a stale index cannot open the editor.
    if (index !in state.cartItems.indices) return
    // This snapshot feeds every later step. Cart changes made while units and locations load are
    // not picked up here.
    val item = state.cartItems[index]

    // The first copy opens the editor immediately with the cart values and loading flags set. The
    // later copies fill in units and locations as they load, so the loading flags must be cleared
    // in every path.
    scope.launch {
        // The index is checked before launch. The first copy below divides the stored qty by
        // konversi, so qty 24 with konversi 12 shows as 2; a null konversi divides by 1.
        val dbValue = item.lokasi
        // Mulai dengan menetapkan editItemLokasi dari DB agar UI langsung menampilkan nilai yang benar
        state = state.copy(
            editItemIndex             = index,
            editItemQtyInput          = formatInputNumber((item.qty ?: 0.0) / (item.konversi ?: 1.0)),
            editItemHargaInput        = formatInputNumber(item.hargaSatuan),
            editItemHarga             = item.hargaSatuan,
            editItemDiscountInput     = formatInputNumber(item.itemDiscount),
            editItemDiscount          = item.itemDiscount,
            editItemSatuan            = item.satuan,
            editItemSatuanTouched     = false,
            availableSatuan           = emptyList(),
            editItemIsLoadingSatuan   = true,
            editItemLokasi            = dbValue,  // set langsung dari DB
            availableLokasiGudang     = emptyList(),
            editItemIsLoadingLokasi   = true
        )

        // ── Load satuan & multi-harga ──────────────────────────────
        val pluData = barangRepository.getMasterPlu(item.nama)

        // The base unit defaults to "PCS" when the PLU record is missing or its unit is blank. Its
        // group price falls back to the retail price when no positive hargaGab exists.
        val base = SatuanOption(
            satuan = pluData?.satuan?.takeIf { it.isNotBlank() } ?: "PCS",
            hargaEceran = pluData?.hargaEceran,
            hargaGab = firstPositive(pluData?.hargaGab, pluData?.hargaEceran),
            isDefault = true
        )

        // Without idPlu there is no support lookup, so only the base unit and the cart unit are
        // offered.
        val support = if (item.idPlu.isNotBlank()) {
            barangRepository.getSatuanPluBySatuanMaster(item.idPlu, USE_SATUAN_PLU)
        } else {
            null
        }
        // A null or blank cart unit becomes "", which the checks below treat as no unit in the
        // cart.
        val activeSatuan = item.satuan?.takeIf { it.isNotBlank() } ?: ""
        // The unit already in the cart takes priority; the support's selected unit or the base
        // unit is used only when the cart item has no unit.
        val selectedSatuan = activeSatuan.ifBlank {
            support?.selectedSatuan?.takeIf { it.isNotBlank() } ?: base.satuan
        }
        // Option building runs on Dispatchers.IO because it may call resolveRatioToBase once per
        // candidate.
        val available = withContext(Dispatchers.IO) {
            runCatching {
                if (support == null) {
                    val allCandidates = buildList {
                        add(base)
                        if (activeSatuan.isNotBlank()) add(SatuanOption(activeSatuan, null, null, isDefault = false))
                    }.distinctBy { it.satuan.uppercase() }
                    buildDetectedOptions(
                        baseSatuan = base.satuan,
                        satuanPluData = null,
                        multiSatuanData = emptyList(),
                        pluData = pluData,
                        item = item,
                        candidates = allCandidates
                    )
                } else {
                    // distinctBy keeps the first entry for each label ignoring case. The base wins
                    // over an equal cart unit, and the cart unit wins over a support option with
                    // the same label.
                    val allCandidates = buildList {
                        add(base)
                        if (activeSatuan.isNotBlank()) add(SatuanOption(activeSatuan, null, null, isDefault = false))
                        addAll(buildSatuanOptionsFromSupport(support))
                    }.distinctBy { it.satuan.uppercase() }

                    buildList {
                        allCandidates.forEach { opt ->
                            val isBase = opt.satuan.equals(base.satuan, true)
                            val ratio = if (isBase) {
                                1.0
                            } else {
                                // isActiveUnit is true only when the option is the cart unit and
                                // the support's selected unit is that same unit.
                                barangRepository.resolveRatioToBase(
                                    idPlu = item.idPlu,
                                    idSatuanMaster = pluData?.id_satuan ?: "",
                                    targetSatuanLabel = opt.satuan,
                                    baseSatuanLabel = base.satuan,
                                    conversionFallback = opt.conversion,
                                    isPcsBase = base.satuan.isPcsLike(),
                                    preferred = opt.source,
                                    isActiveUnit = opt.satuan.equals(activeSatuan, true) && support.selectedSatuan?.equals(activeSatuan, true) == true,
                                    activeSatuanRecord = support.activeSatuan
                                )
                            }
                            // The ratio is 1.0 for the base unit. Otherwise the resolved ratio is
                            // used, then the option's own conversion, then 1.0, so no option
                            // reaches the list without a conversion.
                            add(opt.copy(isDefault = isBase, conversion = ratio ?: opt.conversion ?: 1.0))
                        }
                    }
                }
            }.getOrElse { e ->
                DebugLogger.e(TAG, "Failed to get satuan options: ${e.message}", e)
                // If option building fails, the editor still opens with the base unit alone rather
                // than staying in its loading state.
                listOf(base)
            }
        }
        // finalList only gets the PLU price (harga) on the default unit; every other unit gets 0.0
        // and must rely on hargaGab for its price.
        val finalList = withContext(Dispatchers.IO) {
            // isActive marks the option equal to the cart unit ignoring case, which may differ
            // from the unit chosen as initialSatuan.
            available.map { opt ->
                BarangMultiPriceModel(
                    satuan = opt.satuan,
                    idSatuanPlu = support?.idSatuanPlu,
                    isDefault = opt.isDefault,
                    isActive = opt.satuan.equals(activeSatuan, true),
                    qty = opt.conversion,
                    harga = if (opt.isDefault) pluData?.harga ?: 0.0 else 0.0,
                    hargaGab = opt.hargaGab
                )
            }
        }
        // The choice falls back in order: the option matching selectedSatuan, then the default
        // option, then the first option. It is null only when available is empty, which cannot
        // happen because base is always added.
        val activeOpt = selectedSatuan.takeIf { it.isNotBlank() }?.let { sat ->
            available.firstOrNull { it.satuan.equals(sat, ignoreCase = true) }
        } ?: available.firstOrNull { it.isDefault } ?: available.firstOrNull()
        // Because selectedSatuan always falls back to base.satuan or the cart unit, it is normally
        // non-blank; the later fallbacks only cover a blank base label.
        val initialSatuan = selectedSatuan.takeIf { it.isNotBlank() } ?: activeOpt?.satuan ?: base.satuan
        // Keeping the unit already in the cart keeps its stored price, so a manual price edit
        // survives reopening. Otherwise the option's hargaGab is used, falling back to the cart
        // price when that is null.
        val initialHarga = if (activeSatuan.isNotBlank() && initialSatuan.equals(activeSatuan, true)) {
            item.hargaSatuan
        } else {
            activeOpt?.hargaGab ?: item.hargaSatuan
        }

        // Clearing editItemIsLoadingSatuan here is what enables the dialog's Simpan button. A
        // price of 0 or less leaves the price field empty.
        state = state.copy(
            availableSatuan         = finalList,
            editItemSatuan          = initialSatuan,
            editItemHargaInput      = if (initialHarga > 0) formatInputNumber(initialHarga) else "",
            editItemHarga           = initialHarga,
            editItemIsLoadingSatuan = false
        )

        // ── Cari lokasi valid dari daftar gudang ──────────────────────────────
        // dbValue sudah di-set di awal sebagai fallback.
        if (item.barcode.isNotBlank()) {

            // When the barcode is blank, this fetch is skipped and only the loading flag is
            // cleared, so the location from the cart stays in place.
            val gudangList = barangRepository.getStokByBarcode(item.idPlu, item.barcode, withContext(Dispatchers.IO) { gudangCache.resolve() })

            // editItemLokasi is not changed here, so the cart location stays selected even when it
            // is not in gudangList.
            state = state.copy(
                availableLokasiGudang   = gudangList,
                editItemIsLoadingLokasi = false
            )
        } else {
            // Tidak ada barcode — tidak bisa fetch lokasi, tapi nilai dari DB tetap ditampilkan
            state = state.copy(editItemIsLoadingLokasi = false)
        }
    }
}

internal fun PenjualanViewModel.openEditTopItem() {
    // An empty cart does nothing. Otherwise the last item in the cart is opened.
    if (state.cartItems.isEmpty()) return
    openEditItem(state.cartItems.size - 1)
}

/**
 * Only the index is reset; the other edit fields keep their values until the next openEditItem
 * overwrites them.
 */
internal fun PenjualanViewModel.closeEditItem() {
    // Focus returns to the code field. If focusTarget is already Kode, the screen's focus effect
    // only runs again when kodeInputRefresh changes.
    state = state.copy(
        editItemIndex           = -1,
        editItemIsLoadingSatuan = false,
        focusTarget = PenjualanState.FocusTarget.Kode
    )
}

/**
 * Only digits, '.' and ',' are kept; an empty result becomes "1", so quantity never drops to a
 * blank field.
 */
internal fun PenjualanViewModel.onEditQtyChange(value: String) {
    // Both separators are kept as typed, so "1,5kg" becomes "1,5" and "1.000" stays "1.000"; no
    // separator is normalised.
    val raw     = value.filter { it.isDigit() || it == '.' || it == ',' }
    val cleaned = raw.ifBlank { "1" }
    state = state.copy(editItemQtyInput = cleaned)
}

/**
 * An empty result becomes "0", so clearing the field shows a zero price instead of leaving it
 * blank.
 */
internal fun PenjualanViewModel.onEditHargaChange(value: String) {
    val raw     = value.filter { it.isDigit() || it == '.' || it == ',' }
    val cleaned = raw.ifBlank { "0" }

    state = state.copy(
        editItemHargaInput = cleaned
    )
}

internal fun PenjualanViewModel.onEditDiscountChange(value: String) {
    // Same filter as quantity and price. Clearing the field gives "0", so the discount is never
    // blank.
    val raw     = value.filter { it.isDigit() || it == '.' || it == ',' }
    val cleaned = raw.ifBlank { "0" }
    state = state.copy(
        editItemDiscountInput = cleaned
    )
}

internal fun PenjualanViewModel.onEditSatuanChange(value: String) {
    // Cari opsi satuan yang dipilih untuk menyinkronkan harga ke field input (Card)
    val selectedMulti = state.availableSatuan.find { it.satuan == value }
    // An option with a null hargaGab sets the price field to 0. An unknown unit leaves the price
    // as it is. The match here is case-sensitive, unlike the matching in openEditItem.
    val hargaFinal = if (selectedMulti != null) {
        val h = selectedMulti.hargaGab ?: 0.0
        formatInputNumber(h) // Unit Harga (ie Dus) langsung muncul di field harga Card
    } else {
        state.editItemHargaInput // Tetap di angka terakhir kalau data altenatif tidak ada
    }

    // The unit is stored even when it matched no option, in which case only the price was left
    // unchanged.
    state = state.copy(
        editItemSatuan        = value,
        editItemHargaInput     = hargaFinal
    )
}

internal fun PenjualanViewModel.onEditLokasiChange(value: String) {

    // The location is stored as chosen, without a check against availableLokasiGudang.
    state = state.copy(editItemLokasi = value)
}
