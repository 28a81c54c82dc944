package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.global.ToastLevel
import snr.keikopos.models.AuthState
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.PagedResult
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType
import snr.keikopos.shared.repository.BeliRepository

data class PembelianState(
    val beliHead: BeliHeadModel = BeliHeadModel(),
    val cartItems: List<BeliDetailModel> = emptyList(),
    val listSupplier: List<SupplierModel> = emptyList(),
    val listLokasi: List<LokasiModel> = emptyList(),
    val kodeLokasi: String = "TK",
    val ppnRate: Double = 0.0,
    val kodeInput: String = "",
    val selectedItem: v_BarangModel? = null,
    val qty: Double = 1.0,
    val hpp: Double = 0.0,
    val diskon: Double = 0.0,
    val inputJatuhTempoDays: Int = 30,
    val cardPaymentEnabled: Boolean = false,
    val isEditMode: Boolean = false,
    val isSupplierInfoExpanded: Boolean = false,
    val focusTarget: FocusTarget? = FocusTarget.None,
    val showList: Boolean = false,
    val searchTerm: String = "",
    val historyDateFilter: String = "Hari Ini",
    val historyStartDate: String = "",
    val historyEndDate: String = "",
    val page: Int = 1,
    val historyPagedResult: PagedResult<BeliHeadModel>? = null,
    val historyDetails: Map<String, List<BeliDetailModel>> = emptyMap(),
    val showDetailDialog: Boolean = false,
    val detailKey: String = "",
    val summaryGrandtotal: Double = 0.0,
    val summaryTotalBayar: Double = 0.0,
    val summarySisa: Double = 0.0,
    val showEditItem: Boolean = false,
    val editItemIndex: Int = -1,
    val editQtyInput: String = "",
    val editHPPInput: String = "",
    val editDiscountInput: String = "",
    val editSatuanInput: String = "",
    val editLokasiInput: String = "",
    val listMultiPrice: List<BarangMultiPriceModel> = emptyList(),
    val pendingBarangUpdates: List<v_BarangModel> = emptyList(),
    val pendingBarangMultiPriceUpdates: List<BarangMultiPriceModel> = emptyList(),
    val savedCartItems: List<BeliDetailModel> = emptyList(),
    val showReceiptDialog: Boolean = false,
    val authState: AuthState = AuthState(),
    val isAuthRequired: Boolean = false,
    val isLoading: Boolean = false,
    val isSaving: Boolean = false,
    val errorMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Success,
) {
    enum class FocusTarget { None, Kode, Qty }

    val subtotalAll: Double get() = cartItems.sumOf { it.qty * it.hpp }
    val discountAll: Double get() = cartItems.sumOf { it.discount } + (beliHead.discAkhir ?: 0.0)
    val dpp: Double get() = subtotalAll - discountAll
    val ppnAmount: Double get() = Math.rint(dpp * ppnRate) / 100.0
    val grandTotal: Double get() = dpp + ppnAmount
    val totalBayar: Double get() = grandTotal
    val sisa: Double get() = grandTotal - (beliHead.tunai ?: 0.0) - (beliHead.nonTunai ?: 0.0)
}

/** What one save sends: the head, its rows and the item price updates. */
data class PembelianPayload(
    val head: BeliHeadModel,
    val details: List<BeliDetailModel>,
    val barangUpdates: List<v_BarangModel>?,
    val barangMultiPriceUpdates: List<BarangMultiPriceModel>?,
)

/** Starting a purchase: a blank head for the location with the walk-in supplier, stamped now. */
object EntryExitCore {
    fun newTransactionLogic(head: BeliHeadModel, kodeLokasi: String): BeliHeadModel = head.copy(
        supplier = "000", supplierNama = "UMUM", lokasi = kodeLokasi, tanggal = DateTimeUtils.getCurrentDateTimeString(),
        tunai = 0.0, nonTunai = 0.0,
    )
}

/** The local purchase repository, keeping the rows of purchases already read until clearCache. */
class OptimizedBeliRepository : BeliRepository() {
    private val detailCache = java.util.concurrent.ConcurrentHashMap<String, List<BeliDetailModel>>()

    override suspend fun getBeliDetails(noTrx: String): List<BeliDetailModel> =
        detailCache[noTrx] ?: super.getBeliDetails(noTrx).also { detailCache[noTrx] = it }

    override suspend fun saveTransaction(head: BeliHeadModel, details: List<BeliDetailModel>, barangUpdates: List<v_BarangModel>?, barangMultiPriceUpdates: List<BarangMultiPriceModel>?) {
        detailCache.remove(head.id)
        super.saveTransaction(head, details, barangUpdates, barangMultiPriceUpdates)
    }

    fun clearCache() = detailCache.clear()
}

/** The next purchase number into the head. */
internal fun PembelianViewModel.refreshNextInvoice() {
    val noTrx = IdGenerator.generateTrxNo(TransactionType.PEMBELIAN)
    state = state.copy(beliHead = state.beliHead.copy(id = noTrx, noTrx = noTrx, userId = sessionManager.userId))
}
