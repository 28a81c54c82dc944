/*
 * Plain data classes for database rows and for values passed between repositories and screens:
 * master data, sale, purchase and return heads and rows, journal and recap rows, PPOB replies and
 * the approval dialog state. Defaults let a row be built from only the columns a query returns. A
 * few classes derive values: JualDetailModel converts between base and chosen units and
 * recalculates its totals, and BeliDetailModel works out its subtotal.
 */
package snr.keikopos.models

import snr.keikopos.db.entities.UserEntity

// Rows of the local database; property names are the column names (DatabaseHelper maps by name).

data class LokasiModel(val kode: String = "", val nama: String? = null)

data class SupplierModel(val kode: String = "", val nama: String = "", val alamat: String? = null, val telepon: String? = null)

data class PerusahaanModel(val nama: String? = null, val alamat: String? = null, val pkp: Int? = null, val ppnVal: Double? = null)

/** A product at a location; lokasi is the location it was asked for. */
data class v_BarangModel(
    val kode: String = "",
    val nama: String = "",
    val jenis: String? = null,
    val satuan: String? = null,
    val harga: Double? = null,
    val hpp: Double? = null,
    val disc: Double? = null,
    val bkp: Int? = null,
    val pointEnabled: Int? = null,
    val lokasi: String? = null,
)

/** A unit of a product (qty is its conversion to the base unit) or, with tipeHarga, a customer price type's price. */
data class BarangMultiPriceModel(
    val id: String? = null,
    val kode: String? = null,
    val satuan: String? = null,
    val barcode: String? = null,
    val qty: Double? = null,
    val hargaGab: Double? = null,
    val tipeHarga: String? = null,
    val harga: Double? = null,
    val idSatuanPlu: String? = null,
    val isDefault: Boolean = false,
    val isActive: Boolean = false,
)

/**
 * tipeHarga links to the price-type rows of BarangMultiPriceModel. point is raised by
 * JualRepository.addPoint, and registered is filled by registerCustomerFromKasir.
 */
data class CustomerModel(
    val id: String = "",
    val kode: String = "",
    val nama: String = "",
    val alamat: String? = null,
    val region: String? = null,
    val telepon: String? = null,
    val email: String? = null,
    val npwp: String? = null,
    val nonPoint: Int? = null,
    val saldoAwal: Double? = null,
    val saldo: Double? = null,
    val point: Double? = null,
    val registered: String? = null,
    val modified: String? = null,
    val userId: String? = null,
    val tipeHarga: String? = null,
)

/** A sale's row: qty in base units, harga per base unit, subTotal in the chosen unit (satuan, konversi). */
data class JualDetailModel(
    val nota: String = "",
    val notrx: String = "",
    val jam: String? = null,
    val no: Int = 0,
    val jenis: String? = null,
    val kodeBarang: String = "",
    val barang: String = "",
    val hpp: Double? = null,
    val harga: Double? = null,
    val disc: Double? = null,
    val qty: Double? = null,
    val satuan: String? = null,
    val subhpp: Double? = null,
    val subTotal: Double? = null,
    val subdisc: Double? = null,
    val bkp: Int? = null,
    val pointEnabled: Int? = null,
    val vendor: String? = null,
    val konversi: Double? = null,
    val lokasi: String? = null,
) {
    // Price of one chosen unit: harga per base unit times konversi, e.g. 2500 x 12 = 30000. A null
    // konversi counts as 1.
    val hargaSatuan: Double get() = (harga ?: 0.0) * (konversi ?: 1.0)
    // A null subdisc counts as no discount.
    val itemDiscount: Double get() = subdisc ?: 0.0
    val nama: String get() = barang
    // idPlu and barcode both return kodeBarang.
    val idPlu: String get() = kodeBarang
    val barcode: String get() = kodeBarang

    /** The row at a new base quantity, its totals rounded to 2 places. */
    fun recalculate(newQty: Double): JualDetailModel = copy(
        qty = newQty,
        subTotal = Math.rint(((harga ?: 0.0) * newQty - (subdisc ?: 0.0)) * 100.0) / 100.0,
        subhpp = Math.rint((hpp ?: 0.0) * newQty * 100.0) / 100.0,
    )
}

data class VoidPreviewData(val noTrx: String, val total: Double, val itemCount: Int, val customerNama: String, val tipeVoid: String)

/**
 * items is nullable, so callers read it with a fallback. totalPages defaults to 1, and pagedQuery
 * never gives less, even for no rows.
 */
data class PagedResult<T>(val items: List<T>? = null, val totalItems: Int = 0, val page: Int = 1, val totalPages: Int = 1)

/**
 * id and noTrx are separate keys: BeliRepository replaces rows by id but flags deletion by noTrx.
 */
data class BeliHeadModel(
    val id: String = "",
    val noTrx: String? = null,
    val tanggal: String? = null,
    val jatuhTempo: String? = null,
    val supplier: String? = null,
    val supplierNama: String? = null,
    val lokasi: String? = null,
    val bank: String? = null,
    val total: Double? = null,
    val discount: Double? = null,
    val discAkhir: Double? = null,
    val dpp: Double? = null,
    val ppnRate: Double? = null,
    val ppnAmount: Double? = null,
    val totalBayar: Double? = null,
    val tunai: Double? = null,
    val nonTunai: Double? = null,
    val hutang: Double? = null,
    val sisa: Double? = null,
    val paid: Boolean? = null,
    val userId: String? = null,
    val isDeleted: Boolean? = null,
)

/** A purchase row: qty in the chosen unit, hpp per that unit. */
data class BeliDetailModel(
    val id: String = "",
    val beliHeadId: String = "",
    val idx: Int = 0,
    val kodeBarang: String = "",
    val namaBarang: String = "",
    val qty: Double = 0.0,
    val satuan: String? = null,
    val konversi: Double = 1.0,
    val hpp: Double = 0.0,
    val discount: Double = 0.0,
    val lokasi: String? = null,
) {
    /**
     * Subtotal of the row: 3 x 10000 - 500 gives 29500. discount is an amount, not a rate.
     */
    val subtotal: Double get() = qty * hpp - discount
}

/**
 * Head of a purchase return, stored in retur_beli_head by ReturRepository, with trxDate as its
 * date column.
 */
data class ReturBeliHeadModel(
    val id: String = "",
    val noTrx: String = "",
    val trxDate: String? = null,
    val supKode: String? = null,
    val supNama: String? = null,
    val nominal: Double? = null,
    val tunai: Double? = null,
    val nonTunai: Double? = null,
    val bank: String? = null,
    val userId: String? = null,
    val isDeleted: Boolean = false,
)

/**
 * Row of retur_beli, fetched for its head by noTrx.
 */
data class ReturBeliModel(
    val id: String = "",
    val noTrx: String = "",
    val trxDate: String? = null,
    val urutan: Int = 0,
    val kodeBarang: String = "",
    val namaBarang: String? = null,
    val qty: Double? = null,
    val satuan: String? = null,
    val harga: Double? = null,
    val subtotal: Double? = null,
    val lokasi: String? = null,
    val bkp: Int? = null,
    val satuan2: String? = null,
    val konversi: Double? = null,
)

/**
 * Head of a sales return in retur_jual_head. Its history is filtered and sorted by tgl, and
 * isDeleted is only a flag; the row stays.
 */
data class ReturJualHeadModel(
    val id: String = "",
    val noTrx: String = "",
    val tgl: String? = null,
    val kodeCustomer: String? = null,
    val namaCustomer: String? = null,
    val nominal: Double? = null,
    val tunai: Double? = null,
    val nonTunai: Double? = null,
    val bank: String? = null,
    val idUser: String? = null,
    val isDeleted: Boolean = false,
)

/**
 * Row of retur_jual, fetched for a head by noTrx. The cart of ReturJualState is a list of these,
 * and grandTotal sums their subtotal.
 */
data class ReturJualModel(
    val id: String = "",
    val noTrx: String = "",
    val tgl: String? = null,
    val line: Int = 0,
    val kodeBarang: String = "",
    val namaBarang: String? = null,
    val qty: Double? = null,
    val satuan: String? = null,
    val harga: Double? = null,
    val subtotal: Double? = null,
    val hpp: Double? = null,
    val kodeGudang: String? = null,
    val satuan2: String? = null,
    val konversi: Double? = null,
    val bkp: Int? = null,
)

/**
 * Chart-of-accounts levels linked by id: an account's headerId points to a header, and a header's
 * groupId points to a group.
 */
data class CoAGroupModel(val id: Int = 0, val nama: String = "", val categoryId: Int = 0)
data class CoAHeaderModel(val id: Int = 0, val groupId: Int = 0, val nama: String = "")
data class CoAAkunModel(val kodeAkun: String = "", val nama: String = "", val headerId: Int = 0)

/**
 * auto marks the journals that JurnalRepository.deleteAutoByDate may remove; it defaults to true.
 */
data class JurnalModel(val id: String = "", val tanggal: String = "", val sumber: String = "", val keterangan: String? = null, val auto: Boolean = true)
/**
 * Lines are tied to a journal by jurnalId, which saveJurnal overwrites with the journal's id.
 */
data class JurnalDetailModel(val jurnalId: String = "", val kodeAkun: String = "", val namaAkun: String = "", val debet: Double = 0.0, val kredit: Double = 0.0)

/** Cashier recap of one user for one day. */
data class RekapKasirModel(val userId: String = "", val jumlah: Int = 0, val total: Double = 0.0, val tunai: Double = 0.0, val nonTunai: Double = 0.0)

/** A product seen as a PLU record: id_satuan is its base unit's id, harga its retail price. */
data class PluModel(val kode: String = "", val satuan: String? = null, val id_satuan: String? = null, val hargaEceran: Double? = null, val hargaGab: Double? = null, val harga: Double? = null)

/** The units a product has besides its base unit. */
data class SatuanPluSupport(val idSatuanPlu: String, val rows: List<BarangMultiPriceModel>, val selectedSatuan: String? = null, val activeSatuan: BarangMultiPriceModel? = null)

/**
 * saldo is kept as the text the PPOB reply gave.
 */
data class SaldoModel(val name: String, val saldo: String)

/**
 * Any field is null when the PPOB reply lacks its key.
 */
data class MopulCustomerModel(val name: String?, val msisdn: String?, val idPel: String?, val segmentPower: String?)

/**
 * A refused void has success = false and a failedReason; an accepted one carries a message.
 */
data class VoidResponse(val success: Boolean, val message: String? = null, val failedReason: String? = null)

/** The approval dialog: a user whose level has "Editing" confirms with a password. */
data class AuthState(
    val showAuthDialog: Boolean = false,
    val authorizedUsers: List<UserEntity> = emptyList(),
    val selectedAuthUser: UserEntity? = null,
    val authPasswordInput: String = "",
    val authError: String? = null,
)
