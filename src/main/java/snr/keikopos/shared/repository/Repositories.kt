/*
 * Data access for the point-of-sale app. Small repository classes run SQL through DatabaseHelper's
 * shared database, and RepositorySwitcher builds one of each for the screens. Paged histories go
 * through pagedQuery, which counts the matching rows and then fetches one page with the same
 * filter and values. Saves that touch several tables run inside db.transaction, and several
 * replace a transaction's rows by deleting and rewriting them. Two paths leave the database: PPOB
 * lookups go over HTTP through ppobGet, and receipts go to the printer through PeripheralManager.
 */
package snr.keikopos.shared.repository

import java.net.URI
import java.net.URLEncoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.Properties
import kotlin.reflect.KClass
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.ConnectedAccountEntity
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.feature.transaksi.pembelian.OptimizedBeliRepository
import snr.keikopos.feature.transaksi.penjualan.TransaksiModel
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatInputNumber
import snr.keikopos.hardware.PeripheralManager
import snr.keikopos.models.*
import snr.keikopos.util.DateTimeUtils

/**
 * Read on each access, so every query reaches whatever database DatabaseHelper holds at that
 * moment.
 */
private val db get() = DatabaseHelper.database

/** One page of rows `FROM ... WHERE ...` in the given order, with the count of all matching rows. */
private fun <T : Any> pagedQuery(type: KClass<T>, fromWhere: String, orderBy: String, params: List<Any?>, page: Int, pageSize: Int): PagedResult<T> {
    // Counts first with the same filter values, so totalItems covers every matching row, not just
    // this page.
    val count = (db.scalar("SELECT COUNT(*) $fromWhere", *params.toTypedArray()) as Number).toInt()
    // LIMIT and OFFSET values are appended after the filter values, in placeholder order; page 3
    // at 20 a page gives OFFSET 40.
    val items = db.query(type, "SELECT * $fromWhere ORDER BY $orderBy LIMIT ? OFFSET ?", *(params + pageSize + (page - 1) * pageSize).toTypedArray())
    // Pages are rounded up and never fall below 1: 45 rows at 20 a page give 3 pages, and 0 rows
    // give 1.
    return PagedResult(items, count, page, maxOf(1, (count + pageSize - 1) / pageSize))
}

/** Hands out the repositories; every one works on the local database (no server protocol is given). */
class RepositorySwitcher(sessionManager: SessionManager) {
    /**
     * Each getter returns the same local instance, so the local and plain names are
     * interchangeable.
     */
    val localBeliRepository: BeliRepository = OptimizedBeliRepository()
    val beliRepository: BeliRepository get() = localBeliRepository
    val supplierRepository = SupplierRepository()
    val lokasiRepository = LokasiRepository()
    val barangRepository = BarangRepository()
    val userRepository = UserRepository()
    val hakAksesRepository = HakAksesRepository()
    val perusahaanRepository = PerusahaanRepository()
    val coARepository = CoARepository()
    val customerRepository = CustomerRepository(sessionManager)
    val mopulRepository = MopulRepository(sessionManager)
    val localJualRepository = JualRepository()
    val jualRepository get() = localJualRepository
    val kasirRepository = KasirRepository(sessionManager)
    val jurnalRepository = JurnalRepository()
    /**
     * The retur_beli tables are dated by trxDate and the retur_jual tables by tgl, matching the
     * date fields of their head models.
     */
    val localReturBeliRepository = ReturRepository(ReturBeliHeadModel::class, ReturBeliModel::class, "retur_beli", "trxDate")
    val returBeliRepository get() = localReturBeliRepository
    val localReturJualRepository = ReturRepository(ReturJualHeadModel::class, ReturJualModel::class, "retur_jual", "tgl")
    val returJualRepository get() = localReturJualRepository
}

class SupplierRepository {
    /**
     * Queries once when collected and emits a single list; later changes are not followed.
     */
    fun getSupplierFlow(): Flow<List<SupplierModel>> = flow { emit(db.query<SupplierModel>("SELECT * FROM supplier ORDER BY kode")) }
}

class LokasiRepository {
    suspend fun getLokasiList(): List<LokasiModel> = db.query("SELECT * FROM lokasi ORDER BY kode DESC")
}

class UserRepository {
    /**
     * A null isDeleted counts as not deleted.
     */
    suspend fun getAllUsers(): List<UserEntity> = db.query("SELECT * FROM users WHERE COALESCE(isDeleted, 0) = 0 ORDER BY userId")
}

class HakAksesRepository {
    suspend fun getAllHakAkses(): List<HakAksesEntity> = db.query("SELECT * FROM hak_akses")
}

class PerusahaanRepository {
    /**
     * Reads only the first row; an empty table gives null.
     */
    suspend fun getPerusahaan(): PerusahaanModel? = db.query<PerusahaanModel>("SELECT * FROM perusahaan LIMIT 1").firstOrNull()
}

class CoARepository {
    fun getAllGroups(): Flow<List<CoAGroupModel>> = flow { emit(db.query<CoAGroupModel>("SELECT * FROM coa_group")) }
    fun getAllHeaders(): Flow<List<CoAHeaderModel>> = flow { emit(db.query<CoAHeaderModel>("SELECT * FROM coa_header")) }
    fun getAllAkun(): Flow<List<CoAAkunModel>> = flow { emit(db.query<CoAAkunModel>("SELECT * FROM coa_akun ORDER BY kodeAkun")) }
    suspend fun getAkunById(kode: String): CoAAkunModel? = db.query<CoAAkunModel>("SELECT * FROM coa_akun WHERE kodeAkun = ?", kode).firstOrNull()
    suspend fun getConnectedAccounts(): List<ConnectedAccountEntity> = db.query("SELECT * FROM connected_account")
}

class BarangRepository {
    /**
     * The test is 0 for rows without a price type and 1 otherwise, so unit rows come first. Each
     * group is then ordered by qty, e.g. PCS 1, DUS 12, then the price-type rows.
     */
    private val multiPriceOrder = "ORDER BY COALESCE(tipeHarga, '') <> '', qty"

    suspend fun getVBarangByKodeAndLokasi(kode: String, lokasi: String): v_BarangModel? =
        db.query<v_BarangModel>("SELECT *, ? AS lokasi FROM barang WHERE kode = ? COLLATE NOCASE", lokasi, kode).firstOrNull()

    suspend fun searchBarang(term: String, lokasi: String): List<v_BarangModel> =
        db.query("SELECT *, ? AS lokasi FROM barang WHERE kode LIKE ? OR nama LIKE ? ORDER BY nama LIMIT 50", lokasi, "%$term%", "%$term%")

    suspend fun getMultiPriceByBarcode(barcode: String): List<BarangMultiPriceModel> =
        db.query("SELECT * FROM barang_multiprice WHERE barcode = ? $multiPriceOrder", barcode)

    suspend fun getMultiPriceByBarang(kode: String): List<BarangMultiPriceModel> =
        db.query("SELECT * FROM barang_multiprice WHERE kode = ? $multiPriceOrder", kode)

    /** The product as a PLU record: its base unit and retail price, found by name or code. */
    suspend fun getMasterPlu(namaOrKode: String): PluModel? = db.query<PluModel>(
        "SELECT kode, satuan, satuan AS id_satuan, harga AS hargaEceran, harga AS hargaGab, harga FROM barang WHERE nama = ? OR kode = ?",
        namaOrKode, namaOrKode
    ).firstOrNull()

    /** The product's own units (multi-price rows without a price type), null when it has none or units are off. */
    suspend fun getSatuanPluBySatuanMaster(idPlu: String, useSatuanPlu: Boolean): SatuanPluSupport? {
        // With units off the answer is null, the same as for a product that has no unit rows.
        if (!useSatuanPlu) return null
        // Price-type rows are dropped, leaving the product's own units.
        val rows = getMultiPriceByBarang(idPlu).filter { it.tipeHarga.isNullOrBlank() }
        return if (rows.isEmpty()) null else SatuanPluSupport(idSatuanPlu = idPlu, rows = rows)
    }

    /** How many base units one target unit holds: the active record's, else the unit row's, else the fallback. */
    suspend fun resolveRatioToBase(
        idPlu: String, idSatuanMaster: String, targetSatuanLabel: String, baseSatuanLabel: String, conversionFallback: Double?,
        isPcsBase: Boolean, preferred: String?, isActiveUnit: Boolean, activeSatuanRecord: BarangMultiPriceModel?,
    ): Double? {
        // A target equal to the base, ignoring case, always gives 1.
        if (targetSatuanLabel.equals(baseSatuanLabel, true)) return 1.0
        // An active unit's record is used first, but only when it has a qty.
        if (isActiveUnit) activeSatuanRecord?.qty?.let { return it }
        // Otherwise the unit row with that label is used, e.g. DUS with qty 12 gives 12. With no
        // such row the fallback is returned, which may be null.
        return getMultiPriceByBarang(idPlu).firstOrNull { it.satuan.equals(targetSatuanLabel, true) && it.tipeHarga.isNullOrBlank() }?.qty
            ?: conversionFallback
    }

    /** The warehouses of the given list that hold stock of the product. */
    suspend fun getStokByBarcode(idPlu: String, barcode: String, gudang: List<String>): List<String> =
        db.query<LokasiModel>("SELECT lokasi AS kode FROM stok WHERE kode = ? AND qty > 0", idPlu).map { it.kode }.filter { it in gudang }
}

class CustomerRepository(private val sessionManager: SessionManager) {
    fun getCustomerFlow(): Flow<List<CustomerModel>> = flow { emit(db.query<CustomerModel>("SELECT * FROM customer ORDER BY kode")) }

    suspend fun getCustomerByKode(kode: String): CustomerModel? =
        db.query<CustomerModel>("SELECT * FROM customer WHERE kode = ?", kode).firstOrNull()

    suspend fun saveCustomer(customer: CustomerModel) = db.upsert("customer", customer)

    /** Marks a checkout's customer as a registered member, adding it when it is not known yet. */
    suspend fun registerCustomerFromKasir(customer: CustomerModel): Result<Unit> = runCatching {
        // One timestamp serves both branches.
        val today = DateTimeUtils.getCurrentDateTimeString()
        // A new customer is saved with registered set. A known one keeps an earlier registered
        // date, because COALESCE fills only a null.
        if (getCustomerByKode(customer.kode) == null) saveCustomer(customer.copy(registered = today))
        else db.execute("UPDATE customer SET registered = COALESCE(registered, ?) WHERE kode = ?", today, customer.kode)
    }

    /** The PPOB balance of a phone number. */
    suspend fun inquirySaldoCustomer(nomorHp: String): Result<SaldoModel> = runCatching {
        // getOrThrow turns a failed lookup into the failure of this Result; missing keys become
        // empty strings.
        val p = ppobGet(sessionManager, "saldo", nomorHp).getOrThrow()
        SaldoModel(name = p.getProperty("name").orEmpty(), saldo = p.getProperty("saldo").orEmpty())
    }
}

/** The PPOB customer service at the URL of the ppobUrl setting. */
class MopulRepository(private val sessionManager: SessionManager) {
    suspend fun getCustomer(nomorHp: String, onSuccess: (MopulCustomerModel?) -> Unit, onError: (String) -> Unit) {
        // The outcome is delivered through the callbacks, not a return value. Missing keys leave
        // fields null, and a failure without a message reports "error".
        ppobGet(sessionManager, "customer", nomorHp).fold(
            onSuccess = { p ->
                onSuccess(MopulCustomerModel(p.getProperty("name"), p.getProperty("msisdn"), p.getProperty("idPel"), p.getProperty("segmentPower")))
            },
            onFailure = { onError(it.message ?: "error") }
        )
    }
}

/**
 * One client serves all PPOB calls and is created on first use.
 */
private val http: HttpClient by lazy { HttpClient.newHttpClient() }

/** GET {ppobUrl}/{path}?msisdn=..: the answer is key=value lines; a 404 fails with its body as the message. */
private suspend fun ppobGet(sessionManager: SessionManager, path: String, msisdn: String): Result<Properties> = withContext(Dispatchers.IO) {
    runCatching {
        // A blank ppobUrl fails the call before any request is made. A trailing slash is trimmed
        // so the path joins with a single '/'.
        val base = sessionManager.setting("ppobUrl").ifBlank { error("PPOB belum diatur (ppobUrl)") }.trimEnd('/')
        // msisdn is URL-encoded, e.g. "a+b c" becomes "a%2Bb+c".
        val request = HttpRequest.newBuilder(URI("$base/$path?msisdn=${URLEncoder.encode(msisdn, Charsets.UTF_8)}")).GET().build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        // Any status other than 200 fails, with the trimmed body as the message, or "HTTP <code>"
        // when the body is blank.
        if (response.statusCode() != 200) error(response.body().trim().ifBlank { "HTTP ${response.statusCode()}" })
        // The body is parsed as key=value lines into Properties.
        Properties().apply { load(response.body().reader()) }
    }
}

class JualRepository {
    /** Saves a sale's head and rows, replacing any rows it had. */
    suspend fun saveJual(head: TransaksiModel, details: List<JualDetailModel>) = db.transaction {
        // All three steps run inside one db.transaction.
        db.upsert("jual", head)
        // Old rows are deleted first, so a shorter list leaves no extra rows behind.
        db.execute("DELETE FROM jual_detail WHERE notrx = ?", head.noTrx)
        // Rows are tied to the head's noTrx and numbered from 1: the second row of J1 gets nota
        // "J1-2".
        details.forEachIndexed { i, it -> db.upsert("jual_detail", it.copy(notrx = head.noTrx, nota = "${head.noTrx}-${i + 1}")) }
    }

    suspend fun getJualDetails(noTrx: String): List<JualDetailModel> = db.query("SELECT * FROM jual_detail WHERE notrx = ? ORDER BY no", noTrx)

    suspend fun getJual(noTrx: String): TransaksiModel? = db.query<TransaksiModel>("SELECT * FROM jual WHERE noTrx = ?", noTrx).firstOrNull()

    /** Saved sales between two times, newest first; held ones are left out. */
    suspend fun getTransactions(from: String, to: String): List<TransaksiModel> =
        db.query("SELECT * FROM jual WHERE status <> 'PENDING' AND tanggal BETWEEN ? AND ? ORDER BY tanggal DESC, noTrx DESC", from, to)

    suspend fun getPending(): List<TransaksiModel> = db.query("SELECT * FROM jual WHERE status = 'PENDING' ORDER BY tanggal DESC")

    suspend fun deleteJual(noTrx: String) = db.execute("DELETE FROM jual WHERE noTrx = ?", noTrx).also {
        db.execute("DELETE FROM jual_detail WHERE notrx = ?", noTrx)
    }

    /**
     * A void keeps the row, flagging it deleted with status VOID; undeleteJual sets it back to
     * SAVED.
     */
    suspend fun voidJual(noTrx: String) = db.execute("UPDATE jual SET isDeleted = 1, status = 'VOID' WHERE noTrx = ?", noTrx)

    suspend fun undeleteJual(noTrx: String) = db.execute("UPDATE jual SET isDeleted = 0, status = 'SAVED' WHERE noTrx = ?", noTrx)

    /**
     * A null point starts from 0, and a negative point takes points off.
     */
    suspend fun addPoint(kodeCustomer: String, point: Double) =
        db.execute("UPDATE customer SET point = COALESCE(point, 0) + ? WHERE kode = ?", point, kodeCustomer)

    /** Each cashier's saved, not voided sales of one day. */
    suspend fun getRekapKasir(day: String): List<RekapKasirModel> = db.query(
        "SELECT userId, COUNT(*) AS jumlah, SUM(total) AS total, SUM(COALESCE(tunai, 0)) AS tunai, SUM(COALESCE(nonTunai, 0)) AS nonTunai " +
            "FROM jual WHERE status = 'SAVED' AND COALESCE(isDeleted, 0) = 0 AND substr(tanggal, 1, 10) = ? GROUP BY userId ORDER BY userId", day
    )

    /**
     * Uses the same filter as getRekapKasir: saved, not deleted, and the first 10 characters of
     * tanggal equal to day, so day must be written like the start of the stored date.
     */
    suspend fun getSalesOfDay(day: String): List<TransaksiModel> = db.query(
        "SELECT * FROM jual WHERE status = 'SAVED' AND COALESCE(isDeleted, 0) = 0 AND substr(tanggal, 1, 10) = ? ORDER BY noTrx", day
    )
}

/** Receipts and voids of saved sales. */
class KasirRepository(private val sessionManager: SessionManager) {
    /**
     * Works through a JualRepository of its own, on the same shared database.
     */
    private val jual = JualRepository()

    suspend fun printKasir(id: String): Result<Unit> = runCatching {
        // A missing sale fails the Result through error().
        val head = jual.getJual(id) ?: error("Transaksi $id tidak ditemukan")
        // Printing goes to the printerPath device; a blank path prints nothing.
        PeripheralManager.printText(sessionManager, buildReceipt(head, jual.getJualDetails(id)))
    }

    suspend fun voidTransaction(kasirId: String): Result<VoidResponse> = runCatching {
        // A missing sale is a normal result with success = false, not a failed Result.
        val head = jual.getJual(kasirId) ?: return@runCatching VoidResponse(false, failedReason = "Transaksi $kasirId tidak ditemukan")
        // Checks run in order: already voided first, then any journal whose sumber is this number.
        // Only a sale that passes both is voided.
        when {
            head.status == "VOID" -> VoidResponse(false, failedReason = "Transaksi sudah di-void")
            db.scalar("SELECT 1 FROM jurnal WHERE sumber = ?", kasirId) != null -> VoidResponse(false, failedReason = "Transaksi sudah dijurnal")
            else -> { jual.voidJual(kasirId); VoidResponse(true, message = "OK") }
        }
    }
}

/**
 * Builds a plain-text receipt: one header line, a customer line, two lines per row, then the
 * totals.
 */
fun buildReceipt(head: TransaksiModel, details: List<JualDetailModel>): String = buildString {
    appendLine("No: ${head.noTrx}  ${head.tanggal.orEmpty()}")
    appendLine("Pelanggan: ${head.namaCustomer}")
    details.forEach { d ->
        appendLine(d.barang)
        // Stored qty is in base units, so dividing by konversi gives the chosen unit: qty 24,
        // konversi 12, harga 2500 and subTotal 60000 print "2 DUS x Rp 30.000 = Rp 60.000".
        appendLine("  ${formatInputNumber((d.qty ?: 0.0) / (d.konversi ?: 1.0))} ${d.satuan.orEmpty()} x ${formatCurrency(d.hargaSatuan)} = ${formatCurrency(d.subTotal ?: 0.0)}")
    }
    appendLine("Total: ${formatCurrency(head.total ?: 0.0)}")
    appendLine("Tunai: ${formatCurrency(head.tunai ?: 0.0)}  Non tunai: ${formatCurrency(head.nonTunai ?: 0.0)}")
    // The last line uses append, so the text has no trailing newline; printText adds the paper
    // feed.
    append("Kembali: ${formatCurrency(head.kembali ?: 0.0)}")
}

class JurnalRepository {
    /**
     * day is compared with the whole tanggal value, not a prefix as in the sales queries.
     */
    suspend fun getJurnalByDate(day: String): List<JurnalModel> = db.query("SELECT * FROM jurnal WHERE tanggal = ? ORDER BY id", day)

    suspend fun getDetails(jurnalId: String): List<JurnalDetailModel> = db.query("SELECT * FROM jurnal_detail WHERE jurnalId = ? ORDER BY id", jurnalId)

    suspend fun saveJurnal(jurnal: JurnalModel, lines: List<JurnalDetailModel>) = db.transaction {
        // Each line is set to this journal's id before it is written.
        db.upsert("jurnal", jurnal)
        lines.forEach { db.upsert("jurnal_detail", it.copy(jurnalId = jurnal.id)) }
    }

    /** Deletes the day's automatic journals and their lines; returns how many journals went. */
    suspend fun deleteAutoByDate(day: String): Int = db.transaction {
        // Lines are deleted first, because the subquery finds them through the journals that the
        // next statement removes.
        db.execute("DELETE FROM jurnal_detail WHERE jurnalId IN (SELECT id FROM jurnal WHERE tanggal = ? AND auto = 1)", day)
        // Journals with auto = 0 are left in place.
        db.execute("DELETE FROM jurnal WHERE tanggal = ? AND auto = 1", day)
    }
}

/** Return heads ({table}_head) and their rows ({table}), keyed by noTrx; one class serves both kinds of return. */
class ReturRepository<H : Any, D : Any>(
    private val headType: KClass<H>, private val detailType: KClass<D>, private val table: String, private val dateColumn: String,
) {
    suspend fun getPagedHistory(nomorBukti: String, page: Int, pageSize: Int, startDate: String, endDate: String): PagedResult<H>? {
        // nomorBukti matches anywhere in noTrx, and an empty one matches all. BETWEEN makes both
        // dates inclusive, and heads flagged isDeleted are listed too.
        return pagedQuery(headType, "FROM ${table}_head WHERE noTrx LIKE ? AND $dateColumn BETWEEN ? AND ?", "$dateColumn DESC",
            listOf("%$nomorBukti%", startDate, endDate), page, pageSize)
    }

    /**
     * Rows come back in rowid order.
     */
    suspend fun getDetails(noTrx: String): List<D>? = db.query(detailType, "SELECT * FROM $table WHERE noTrx = ? ORDER BY rowid", noTrx)

    suspend fun saveTransaction(head: H, items: List<D>) = db.transaction {
        // Head and rows are upserted in one transaction; existing rows are not deleted first.
        db.upsert("${table}_head", head)
        items.forEach { db.upsert(table, it) }
    }

    /**
     * Only the flag on the head changes; its rows stay.
     */
    suspend fun deleteTransaction(noTrx: String) = db.execute("UPDATE ${table}_head SET isDeleted = 1 WHERE noTrx = ?", noTrx)
    suspend fun undeleteTransaction(noTrx: String) = db.execute("UPDATE ${table}_head SET isDeleted = 0 WHERE noTrx = ?", noTrx)
}

/** Purchases (beli_head, beli_detail). */
open class BeliRepository {
    /**
     * Emits once per collection, newest first.
     */
    val beliHeadFlow: Flow<List<BeliHeadModel>> = flow { emit(db.query<BeliHeadModel>("SELECT * FROM beli_head ORDER BY tanggal DESC")) }

    suspend fun getRecentPurchases(page: Int, itemsPerPage: Int, searchTerm: String, fromDate: String, toDate: String): PagedResult<BeliHeadModel>? {
        // One pattern serves both noTrx and supplierNama, so a term can match either one.
        val term = "%$searchTerm%"
        return pagedQuery(BeliHeadModel::class, "FROM beli_head WHERE (noTrx LIKE ? OR supplierNama LIKE ?) AND tanggal BETWEEN ? AND ?",
            "tanggal DESC", listOf(term, term, fromDate, toDate), page, itemsPerPage)
    }

    /**
     * Returns the rows whose beliHeadId equals the argument, in idx order.
     */
    open suspend fun getBeliDetails(noTrx: String): List<BeliDetailModel> =
        db.query("SELECT * FROM beli_detail WHERE beliHeadId = ? ORDER BY idx", noTrx)

    /** Saves the purchase, replacing its rows, and writes the new purchase prices (hpp) of the items. */
    open suspend fun saveTransaction(head: BeliHeadModel, details: List<BeliDetailModel>, barangUpdates: List<v_BarangModel>?, barangMultiPriceUpdates: List<BarangMultiPriceModel>?) =
        db.transaction {
            // Rows are removed by head.id and then rewritten, so the saved list replaces the old
            // one.
            db.upsert("beli_head", head)
            db.execute("DELETE FROM beli_detail WHERE beliHeadId = ?", head.id)
            details.forEach { db.upsert("beli_detail", it) }
            // Only each item's hpp is written; the other fields of these models are not used.
            barangUpdates?.forEach { db.execute("UPDATE barang SET hpp = ? WHERE kode = ?", it.hpp, it.kode) }
            // Unit and price rows are upserted whole.
            barangMultiPriceUpdates?.forEach { db.upsert("barang_multiprice", it) }
        }

    /**
     * Matched by noTrx, while saveTransaction keys rows by id.
     */
    open suspend fun setDeleted(noTrx: String, deleted: Boolean) = db.execute("UPDATE beli_head SET isDeleted = ? WHERE noTrx = ?", deleted, noTrx)
}
