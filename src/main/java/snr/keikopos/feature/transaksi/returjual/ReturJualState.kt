/*
 * Holds the whole screen state of a sales return as one immutable value: the head and cart being
 * entered, the item line being edited, customer, location and payment choices, the paged history
 * with its expanded rows, and the approval, loading and toast flags. Changes are made by copying
 * it. The two totals are worked out from cartItems each time they are read.
 */
package snr.keikopos.feature.transaksi.returjual

import snr.keikopos.global.ToastLevel
import snr.keikopos.models.AuthState
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.PagedResult
import snr.keikopos.models.ReturJualHeadModel
import snr.keikopos.models.ReturJualModel
import snr.keikopos.models.v_BarangModel

/**
 * selectedLokasi starts at "TK" and historyDateFilter at "Hari Ini". history stays null until a
 * page is loaded. expandedDetails holds the rows of each opened return, keyed by noTrx.
 */
data class ReturJualState(
    val returHead: ReturJualHeadModel = ReturJualHeadModel(),
    val cartItems: List<ReturJualModel> = emptyList(),
    val listCustomer: List<CustomerModel> = emptyList(),
    val listLokasi: List<LokasiModel> = emptyList(),
    val selectedLokasi: String = "TK",
    val ppnRate: Double = 0.0,
    val inputKodeBrg: String = "",
    val selectedBarang: v_BarangModel? = null,
    val listMultiPrice: List<BarangMultiPriceModel> = emptyList(),
    val satuan2: String = "",
    val konversi: Double = 1.0,
    val inputQty: Double = 1.0,
    val inputHarga: Double = 0.0,
    val isCardPayment: Boolean = false,
    val isCustomerInfoExpanded: Boolean = false,
    val showFindBarangDialog: Boolean = false,
    val focusTarget: FocusTarget? = FocusTarget.None,
    val showList: Boolean = false,
    val searchTerm: String = "",
    val historyDateFilter: String = "Hari Ini",
    val historyStartDate: String = "",
    val historyEndDate: String = "",
    val currentPage: Int = 1,
    val history: PagedResult<ReturJualHeadModel>? = null,
    val historyTotalNominal: Double = 0.0,
    val expandedNoTrx: String? = null,
    val expandedDetails: Map<String, List<ReturJualModel>> = emptyMap(),
    val authState: AuthState = AuthState(),
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Success,
) {
    /**
     * focusTarget is nullable as well, so both null and None can occur.
     */
    enum class FocusTarget { None, Barcode, Satuan, Qty }

    /**
     * A row with a null subtotal counts as 0, e.g. subtotals 12000, null and 3000 give 15000; an
     * empty cart gives 0.
     */
    val grandTotal: Double get() = cartItems.sumOf { it.subtotal ?: 0.0 }
    /**
     * Same value as grandTotal; ppnRate is not applied here.
     */
    val totalBayar: Double get() = grandTotal
}
