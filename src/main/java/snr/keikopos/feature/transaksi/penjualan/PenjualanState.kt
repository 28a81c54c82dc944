/*
 * Data model of the sales screen. TransaksiModel is one sale header as listed in history and in
 * held sales, and PenjualanState is the single immutable snapshot the screen renders. The view
 * model replaces the snapshot with copy, and the screen reads it field by field. Derived values
 * such as total and historyList are getters rather than stored fields, so they cannot fall out of
 * step with the lists they read.
 */
package snr.keikopos.feature.transaksi.penjualan

import kotlinx.coroutines.Job
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.AuthState
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.VoidPreviewData
import snr.keikopos.models.v_BarangModel

/** A sale's head (table jual): saved, held (status PENDING) or voided. */
data class TransaksiModel(
    val id: String = "",
    val noTrx: String = "",
    val tanggal: String? = null,
    val kodeCustomer: String? = null,
    val namaCustomer: String = "",
    val lokasi: String? = null,
    val total: Double? = null,
    val ppn: Double? = null,
    val tunai: Double? = null,
    val nonTunai: Double? = null,
    val kembali: Double? = null,
    val noKartu: String? = null,
    val edc: String? = null,
    val point: Double? = null,
    val userId: String? = null,
    val status: String = "SAVED",
    val isDeleted: Boolean = false,
) {
    /**
     * Same value as noTrx. The history panel passes it to print and void, and compares it with
     * voidKasirId to disable the row being voided.
     */
    val kasirId: String get() = noTrx
}

/**
 * The defaults describe an empty walk-in sale: customer UMUM, location TK, quantity 1, discount 0,
 * with auto quantity and auto discount on. Some fields act as markers: editItemIndex -1 means no
 * line is being edited, focusTarget Kode puts the cursor in the code field, and a change to the
 * kodeInputRefresh counter re-runs the screen's focus effect. Input fields hold the raw typed
 * text.
 */
data class PenjualanState(
    // Sale
    val noTrx: String = "",
    val kodeCabang: String = "000",
    val tipeCustomer: String = "UMUM",
    val selectedLokasi: String = "TK",
    val daftarLokasi: List<String> = emptyList(),
    val ppnRate: Double = 0.0,
    val cartItems: List<JualDetailModel> = emptyList(),
    val focusTarget: FocusTarget = FocusTarget.Kode,
    // Item entry
    val inputKode: String = "",
    val kodeInputRefresh: Int = 0,
    val activeBarang: v_BarangModel? = null,
    val activeKonversi: Double? = null,
    val availableSatuan: List<BarangMultiPriceModel> = emptyList(),
    val selectedSatuan: String = "",
    val selectedBarangLokasi: String = "",
    val qtyInput: String = "1",
    val hargaInput: String = "",
    val itemDiscInput: String = "0",
    val isLoadingSelectedBarang: Boolean = false,
    val autoQty: Boolean = true,
    val manualPrice: Boolean = false,
    val autoDisc: Boolean = true,
    val showFindDialog: Boolean = false,
    // Edit dialog
    val editItemIndex: Int = -1,
    val editItemQtyInput: String = "",
    val editItemHargaInput: String = "",
    val editItemHarga: Double = 0.0,
    val editItemDiscountInput: String = "",
    val editItemDiscount: Double = 0.0,
    val editItemSatuan: String? = null,
    val editItemSatuanTouched: Boolean = false,
    val editItemIsLoadingSatuan: Boolean = false,
    val editItemLokasi: String? = null,
    val availableLokasiGudang: List<String> = emptyList(),
    val editItemIsLoadingLokasi: Boolean = false,
    val isEditQtyVisible: Boolean = false,
    // Customer
    val customer: CustomerModel? = null,
    val customerKode: String = "",
    val customerNama: String = "UMUM",
    val customerValue: Double = 0.0,
    val custTipe: String? = null,
    val points: Double = 0.0,
    val isCustomerInfoExpanded: Boolean = true,
    val showFindCustomer: Boolean = false,
    val showAddCustomer: Boolean = false,
    // Payment
    val edcCode: String = "",
    val edcList: List<String> = emptyList(),
    val showCheckout: Boolean = false,
    val bayarInput: String = "",
    val isCardPayment: Boolean = false,
    val noKartu: String = "",
    val showUnderpaidConfirm: Boolean = false,
    // PPOB
    val ppobCode: String = "",
    val ppobDescription: String = "",
    val ppobItems: List<Pair<String, String>> = emptyList(),
    val isPpobExpanded: Boolean = false,
    val mopulPhoneInput: String = "",
    val mopulCustomerName: String = "",
    val mopulCustomerPhone: String = "",
    val mopulCustomerSegmentPower: String = "",
    val mopulCustomerSaldo: String = "",
    val mopulCustomerAddress: String = "",
    val mopulSearchLoading: Boolean = false,
    val mopulSearchButton: Boolean = false,
    val mopulSearchError: String? = null,
    val isMopulSearchError: Boolean = false,
    val debounceInquiryJob: Job? = null,
    val showPostpaidList: Boolean = false,
    // History and held sales
    val showHistory: Boolean = false,
    val historyDateFilter: String = "Hari Ini",
    val historyStartDate: String = "",
    val historyEndDate: String = "",
    val isStartDatePickerVisible: Boolean = false,
    val isEndDatePickerVisible: Boolean = false,
    val transactions: List<TransaksiModel> = emptyList(),
    val historyDetails: Map<String, List<JualDetailModel>> = emptyMap(),
    val pendingList: List<TransaksiModel> = emptyList(),
    val showPendingList: Boolean = false,
    val showPendingSave: Boolean = false,
    val showPendingConfirm: Boolean = false,
    val pendingTransaction: TransaksiModel? = null,
    val isVoidLoading: Boolean = false,
    val voidKasirId: String? = null,
    // Voids
    val showDeleteVoidConfirm: Boolean = false,
    val deleteVoidReason: String = "",
    val pendingDeleteVoidType: String = "",
    val pendingDeleteVoidNoTrxOrItemName: String = "",
    val deletePreviewData: VoidPreviewData? = null,
    val isVoidReasonDialogVisible: Boolean = false,
    val voidReason: String = "",
    val voidReasonPreset: String = "",
    val voidReasonNote: String = "",
    val voidPreview: VoidPreviewData? = null,
    val isSupervisorPinVisible: Boolean = false,
    val supervisorPinInput: String = "",
    val supervisorPinError: String? = null,
    val authState: AuthState = AuthState(),
    val isLoading: Boolean = false,
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Success,
) {
    // Names the fields the screen can focus. The screen makes a requester for every entry but
    // attaches only Kode, Qty, Harga and Disc, so requests for None, Satuan or History fail inside
    // its runCatching.
    enum class FocusTarget { None, Kode, Satuan, Qty, Harga, Disc, History }

    /** The history list is the cashier's list of sales. */
    val historyList: List<TransaksiModel> get() = transactions
    // Sum of line subtotals, with null counted as 0, recomputed on each read. Subtotals 10000,
    // null and 2500 give 12500, and an empty cart gives 0.0. The total bar, checkout and hold
    // dialogs all show this value.
    val total: Double get() = cartItems.sumOf { it.subTotal ?: 0.0 }
}
