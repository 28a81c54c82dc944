/*
 * Checks the shared building blocks: the daily automatic journal of sales, the per-cashier recap,
 * the date-filter ranges, transaction numbering and permission-list matching. Every test that
 * touches data starts with freshHome, so counters, sales and journals begin empty. Sales are
 * written straight through the repository, with no view model involved. The recap test then polls
 * the view model's state because it loads asynchronously.
 */
package snr.keikopos

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalDate
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.akuntansi.jurnal.prosesJurnalAuto
import snr.keikopos.feature.laporan.rekap_kasir.RekapKasirViewModel
import snr.keikopos.feature.transaksi.penjualan.TransaksiModel
import snr.keikopos.models.JualDetailModel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.DateFilter
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange

class FoundationTest {
    /**
     * Writes one sale with a single detail row, with cash taken as total minus nonTunai. For
     * example, 8000 with 3000 non-cash stores 5000 as tunai. The row's cost is fixed at 2 × 2500 =
     * 5000.
     */
    private fun sale(repos: RepositorySwitcher, noTrx: String, tanggal: String, user: String, total: Double, nonTunai: Double) = runBlocking {
        repos.jualRepository.saveJual(
            TransaksiModel(id = noTrx, noTrx = noTrx, tanggal = tanggal, total = total, tunai = total - nonTunai, nonTunai = nonTunai, userId = user),
            listOf(JualDetailModel(no = 1, kodeBarang = "BRG001", barang = "Air", hpp = 2500.0, harga = 4000.0, qty = 2.0, subhpp = 5000.0, subTotal = total, konversi = 1.0)),
        )
    }

    @Test
    fun `journal run makes one journal per sale of the day, a repeat makes none, cancel deletes them`() = runBlocking {
        val (_, repos) = freshHome()
        sale(repos, "PJ1", "2026-03-01 09:00:00", "kasir1", 8000.0, 0.0)
        sale(repos, "PJ2", "2026-03-01 10:00:00", "kasir1", 8000.0, 3000.0)
        // PJ3 falls on another day and must stay out of the 2026-03-01 run.
        sale(repos, "PJ3", "2026-03-02 10:00:00", "kasir1", 8000.0, 0.0)

        // The returned count is the number of journals created, one for each of the two sales on
        // that day.
        assertEquals(2, prosesJurnalAuto(repos, "2026-03-01"))
        val journals = repos.jurnalRepository.getJurnalByDate("2026-03-01")
        // sumber carries the sale number each journal came from.
        assertEquals(listOf("PJ1", "PJ2"), journals.map { it.sumber })
        // Journal ids carry the JU prefix of TransactionType.JURNAL.
        assertTrue(journals.all { it.id.startsWith("JU") })
        // journals[1] belongs to PJ2, the sale split into 5000 cash and 3000 non-cash.
        val lines = repos.jurnalRepository.getDetails(journals[1].id)
        // KAS, BANK, PENJUALAN, HPP, PERSEDIAAN; a sale without PPN has no PPN line
        assertEquals(listOf("1101", "1201", "4101", "5101", "1301"), lines.map { it.kodeAkun })
        // Every journal must balance, with total debit equal to total credit.
        assertEquals(lines.sumOf { it.debet }, lines.sumOf { it.kredit })
        // The cash account is debited only the cash part, 8000 − 3000 = 5000.
        assertEquals(5000.0, lines.first { it.kodeAkun == "1101" }.debet)
        assertEquals("Kas Toko", lines.first().namaAkun)

        // A repeat run for the same day finds every sale already journaled and creates nothing.
        assertEquals(0, prosesJurnalAuto(repos, "2026-03-01"))
        // deleteAutoByDate returns how many journals it removed. After that, the next run can
        // create both journals again.
        assertEquals(2, repos.jurnalRepository.deleteAutoByDate("2026-03-01"))
        assertTrue(repos.jurnalRepository.getJurnalByDate("2026-03-01").isEmpty())
        assertEquals(2, prosesJurnalAuto(repos, "2026-03-01"))
    }

    @Test
    fun `cashier recap sums each cashier's sales of the day`() {
        val (session, repos) = freshHome()
        sale(repos, "PJ1", "2026-03-01 09:00:00", "kasir1", 10000.0, 0.0)
        sale(repos, "PJ2", "2026-03-01 10:00:00", "kasir1", 20000.0, 5000.0)
        sale(repos, "PJ3", "2026-03-01 11:00:00", "kasir2", 7000.0, 7000.0)
        sale(repos, "PJ4", "2026-03-02 11:00:00", "kasir2", 9000.0, 0.0)

        val vm = RekapKasirViewModel(session, repos)
        vm.onTanggalChange("2026-03-01")
        // The view model loads on its own, so the test polls until both cashiers are present and
        // loading has finished.
        waitFor("recap") { vm.state.rows.size == 2 && !vm.state.isLoading }
        val (k1, k2) = vm.state.rows
        // kasir1 totals 10000 + 20000 = 30000, cash 10000 + 15000 = 25000, and non-cash 5000.
        assertEquals(listOf("kasir1", 2, 30000.0, 25000.0, 5000.0), listOf(k1.userId, k1.jumlah, k1.total, k1.tunai, k1.nonTunai))
        // kasir2's only sale that day was fully non-cash, and PJ4 on 2 March is excluded.
        assertEquals(listOf("kasir2", 1, 7000.0, 0.0, 7000.0), listOf(k2.userId, k2.jumlah, k2.total, k2.tunai, k2.nonTunai))
        // The grand total adds the two cashiers: 30000 + 7000.
        assertEquals(37000.0, vm.state.total.total)
    }

    @Test
    fun `date filter labels resolve to their ranges`() {
        // A fixed date keeps the expected ranges independent of the clock.
        val today = LocalDate(2026, 3, 15)
        fun range(label: String, start: String = "", end: String = "") = resolveDateRange(mapLabelToDateFilter(label), today, start, end).let { it.from to it.to }
        assertEquals("2026-03-15" to "2026-03-15 23:59:59", range("Hari Ini"))
        assertEquals("2026-03-14" to "2026-03-14 23:59:59", range("Kemarin"))
        assertEquals("2026-03-09" to "2026-03-15 23:59:59", range("7 Hari"))
        assertEquals("2026-03-01" to "2026-03-31 23:59:59", range("Bulan Ini"))
        assertEquals("2026-02-01" to "2026-02-10 23:59:59", range("Custom", "2026-02-01", "2026-02-10"))
        // Custom with both bounds blank falls back to today for each bound.
        assertEquals("2026-03-15" to "2026-03-15 23:59:59", range("Custom"))
        assertEquals(DateFilter.TODAY, mapLabelToDateFilter("unknown"))
    }

    @Test
    fun `transaction numbers count per type and per day`() {
        // Only the fresh, empty counter table matters here, so the returned pair is ignored.
        freshHome()
        val day = LocalDate(2026, 3, 15)
        assertEquals("PJ260315-0001", IdGenerator.generateTrxNo(TransactionType.PENJUALAN, day))
        assertEquals("PJ260315-0002", IdGenerator.generateTrxNo(TransactionType.PENJUALAN, day))
        // JURNAL has its own counter, so it starts at 0001 on the same day the PJ counter is at
        // 0002.
        assertEquals("JU260315-0001", IdGenerator.generateTrxNo(TransactionType.JURNAL, day))
        // A new day starts the count over at 0001.
        assertEquals("PJ260316-0001", IdGenerator.generateTrxNo(TransactionType.PENJUALAN, LocalDate(2026, 3, 16)))
    }

    @Test
    fun `permission check reads the comma-separated list`() {
        // The test expects entries to be matched after trimming spaces and without regard to case,
        // so " editing" grants "Editing".
        assertTrue(HakAksesEntity("ADMIN", "Laporan, editing").hasPermission("Editing"))
        // Only whole entries match, so "EditingX" does not grant "Editing".
        assertFalse(HakAksesEntity("KASIR", "Penjualan,EditingX").hasPermission("Editing"))
        // An empty list grants nothing.
        assertFalse(HakAksesEntity("NONE", "").hasPermission("Editing"))
    }
}
