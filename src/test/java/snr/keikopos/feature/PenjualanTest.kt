/*
 * Drives the point-of-sale view model against a fresh home directory and checks what it leaves in
 * state, in the database and in the files that act as the drawer, the customer pole and the
 * printer. newVm builds the view model and waits for its asynchronous first load. scan adds one
 * code and waits until the cart grows. Each test then steps through one flow (item entry, editing,
 * customers, checkout, journal posting, void) and polls with waitFor wherever the view model
 * finishes work in the background.
 */
package snr.keikopos.feature

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.akuntansi.jurnal.prosesJurnalAuto
import snr.keikopos.feature.transaksi.penjualan.*
import snr.keikopos.freshHome
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.waitFor

/**
 * One directory per run, made unique by nanoTime, shared by every test in the package. The drawer,
 * pole and printer paths point at plain files inside it, so a test can read back exactly what was
 * sent to each device.
 */
internal val devices = File(System.getProperty("java.io.tmpdir"), "keikopos-dev-${System.nanoTime()}").apply { mkdirs() }

/**
 * Extra settings are appended after the three device paths. The wait holds until both the sale
 * number and the EDC list are loaded, because the constructor fills them asynchronously and every
 * test reads them.
 */
internal fun newVm(vararg settings: Pair<String, String>): PenjualanViewModel {
    val (session, repos) = freshHome(
        "drawerPath" to "$devices/drawer", "polePath" to "$devices/pole", "printerPath" to "$devices/printer", *settings)
    return PenjualanViewModel(repos, session).also { vm -> waitFor("initial data") { vm.state.noTrx.isNotBlank() && vm.state.edcList.isNotEmpty() } }
}

/**
 * Waits on the summed quantity rather than the row count, so it also returns when a scan merges
 * into an existing row. A barcode row adds 40 base units, and that still raises the sum.
 */
internal fun PenjualanViewModel.scan(kode: String) {
    val before = state.cartItems.sumOf { it.qty ?: 0.0 }
    setState(state.copy(inputKode = kode))
    addFromKodeInput()
    waitFor("item $kode") { state.cartItems.sumOf { it.qty ?: 0.0 } > before }
}

class PenjualanTest {
    /**
     * Reads the audit rows of one type from jual_void. Row has defaults on every field so the
     * query can build it before filling the columns.
     */
    private fun voids(tipe: String) = DatabaseHelper.database.query<Row>("SELECT tipe, noReferensi, alasan FROM jual_void WHERE tipe = ?", tipe)
    data class Row(val tipe: String = "", val noReferensi: String = "", val alasan: String = "")

    @Test
    fun `opening fills number, locations, EDC list and PPN rate`() {
        val vm = newVm()
        // The number loads asynchronously, so it is read only after newVm has waited for it.
        assertTrue(vm.state.noTrx.startsWith("PJ"))
        assertEquals(listOf("TK", "GD"), vm.state.daftarLokasi)
        assertEquals(listOf("1201 - Bank BCA", "1202 - Bank Mandiri"), vm.state.edcList)
        assertEquals("1201", vm.state.edcCode)
        assertEquals(11.0, vm.state.ppnRate)
        assertEquals(PenjualanState.FocusTarget.Kode, vm.state.focusTarget)
    }

    @Test
    fun `items by code merge per code and unit, a barcode picks its unit, the pole shows each add`() {
        val vm = newVm()
        // The second scan differs only in case and still merges into the first row. The barcode
        // resolves to DUS of the same item, and its row keeps qty in base units: 40 at 3250 each
        // gives 130000, shown on the pole as 1 x Rp 130.000.
        vm.scan("BRG002")
        vm.scan("brg002")
        vm.scan("8990040")
        val (pcs, dus) = vm.state.cartItems
        assertEquals(listOf(2.0, "PCS", 3500.0, 7000.0), listOf(pcs.qty, pcs.satuan, pcs.harga, pcs.subTotal))
        assertEquals(listOf(40.0, "DUS", 3250.0, 130000.0, 130000.0), listOf(dus.qty, dus.satuan, dus.harga, dus.hargaSatuan, dus.subTotal))
        assertEquals(112000.0, dus.subhpp)
        assertTrue(File(devices, "pole").readText().endsWith("Mie Instan Goreng\r\n1 x Rp 130.000"))
    }

    @Test
    fun `blank and unknown codes warn, manual price stops at the price field`() {
        val vm = newVm()
        // The input code is still empty here, so no lookup runs and the toast is set at once, with
        // no wait.
        vm.addFromKodeInput()
        assertEquals("Kode barang belum diisi", vm.state.toastMessage)
        vm.setState(vm.state.copy(inputKode = "NOPE"))
        vm.addFromKodeInput()
        waitFor("not found") { vm.state.toastMessage == "Barang dengan kode 'NOPE' tidak ditemukan" }
        vm.setState(vm.state.copy(inputKode = "BRG001", manualPrice = true))
        vm.addFromKodeInput()
        waitFor("focus on price") { vm.state.focusTarget == PenjualanState.FocusTarget.Harga }
        assertTrue(vm.state.cartItems.isEmpty())
        // The price uses Indonesian separators: "4.500,5" parses to 4500.5, and 3 × 4500.5 =
        // 13501.5.
        vm.setState(vm.state.copy(hargaInput = "4.500,5", qtyInput = "3"))
        vm.addItemToCart()
        assertEquals(listOf(3.0, 13501.5), vm.state.cartItems.map { it.qty }.plus(vm.state.cartItems.single().subTotal))
    }

    @Test
    fun `edit dialog round-trips, a price change and a removal write audit rows`() {
        val vm = newVm()
        vm.scan("8990040")
        val before = vm.state.cartItems.single()
        // The dialog shows the row in its chosen unit (qty 1 DUS at 130000) even though the cart
        // stores 40 base units. Saving it unchanged must leave the row equal and write no
        // PRICE_CHANGE row.
        vm.openEditItem(0)
        waitFor("edit loaded") { vm.state.editItemIndex == 0 && !vm.state.editItemIsLoadingSatuan && !vm.state.editItemIsLoadingLokasi }
        assertEquals(listOf("1", "130000", "DUS", "TK"), listOf(vm.state.editItemQtyInput, vm.state.editItemHargaInput, vm.state.editItemSatuan, vm.state.editItemLokasi))
        assertEquals(listOf("PCS", "DUS"), vm.state.availableSatuan.map { it.satuan })
        vm.saveEditItem()
        assertEquals(before, vm.state.cartItems.single())
        assertTrue(voids("PRICE_CHANGE").isEmpty())

        vm.openEditItem(0)
        waitFor("edit loaded") { vm.state.editItemIndex == 0 && !vm.state.editItemIsLoadingSatuan && !vm.state.editItemIsLoadingLokasi }
        // Switching to PCS and qty 5 gives 5 × 3500 = 17500. The per-unit price changes, so one
        // PRICE_CHANGE audit row is written asynchronously.
        vm.onEditSatuanChange("PCS")
        vm.onEditQtyChange("5")
        vm.saveEditItem()
        val row = vm.state.cartItems.single()
        assertEquals(listOf(5.0, "PCS", 17500.0), listOf(row.qty, row.satuan, row.subTotal))
        waitFor("price audit") { voids("PRICE_CHANGE").size == 1 }

        vm.removeCartItem(0)
        assertTrue(vm.state.cartItems.isEmpty())
        // The barcode row's item is BRG002, so the REMOVE reason names that code, not the barcode.
        waitFor("remove audit") { voids("REMOVE").singleOrNull()?.alasan?.contains("BRG002") == true }
    }

    @Test
    fun `customer by code, price type re-prices the cart, new customer is saved, panel state survives restart`() {
        val vm = newVm()
        vm.scan("BRG001")
        vm.setState(vm.state.copy(customerKode = "C999"))
        vm.addCustomerFromKodeInput()
        waitFor("unknown customer") { vm.state.toastMessage == "Customer dengan kode 'C999' tidak ditemukan" }
        vm.setState(vm.state.copy(customerKode = "C002"))
        vm.addCustomerFromKodeInput()
        // C002 has price type GROSIR, which re-prices the single BRG001 row to 3600. Code "000"
        // then returns to the walk-in customer and clears both the customer and the price type.
        waitFor("GROSIR price") { vm.state.cartItems.single().subTotal == 3600.0 }
        assertEquals(listOf("Toko Sari", "GROSIR"), listOf(vm.state.customerNama, vm.state.custTipe))
        vm.setState(vm.state.copy(customerKode = "000"))
        vm.addCustomerFromKodeInput()
        assertEquals("UMUM", vm.state.customerNama)
        assertNull(vm.state.customer)
        assertNull(vm.state.custTipe)

        vm.openAddCustomer()
        vm.saveNewCustomer("C100", "Ani", "0811")
        waitFor("new customer selected") { vm.state.customer?.kode == "C100" && !vm.state.showAddCustomer }

        val expanded = vm.state.isCustomerInfoExpanded
        vm.toggleCustomerInfo()
        // A new SessionManager reads the stored flag, which shows the toggle is persisted and not
        // only held in state.
        assertEquals(!expanded, SessionManager().isCustomerInfoExpanded)
    }

    @Test
    fun `checkout asks when underpaid, then saves, opens the drawer, prints, registers the member and starts anew`() {
        val vm = newVm()
        vm.setState(vm.state.copy(customerKode = "C001"))
        vm.addCustomerFromKodeInput()
        waitFor("customer") { vm.state.customer != null }
        repeat(3) { vm.scan("BRG001") }
        vm.scan("8990040")
        val noTrx = vm.state.noTrx
        // Three BRG001 at 4000 plus one DUS at 130000 total 142000. Paying 100000 is short, so a
        // confirmation appears instead of a save; cancelling it leaves both rows.
        vm.openCheckout()
        vm.onBayarChange("100000")
        vm.processCheckout()
        assertTrue(vm.state.showUnderpaidConfirm)
        vm.handleUnderpaidCancel()
        assertFalse(vm.state.showUnderpaidConfirm)
        assertEquals(2, vm.state.cartItems.size)
        vm.onBayarChange("150000")
        // Deleting the drawer file first means its later length reflects only the bytes this
        // checkout writes.
        File(devices, "drawer").delete()
        vm.processCheckout()
        waitFor("new sale") { vm.state.noTrx != noTrx && vm.state.cartItems.isEmpty() }
        val repos = snr.keikopos.shared.repository.JualRepository()
        val saved = kotlinx.coroutines.runBlocking { repos.getJual(noTrx) }!!
        // tunai is stored as the amount applied (142000), not the 150000 tendered, and the 8000
        // difference goes to kembali.
        assertEquals(listOf(142000.0, 142000.0, 8000.0, 14.0, "SAVED"), listOf(saved.total, saved.tunai, saved.kembali, saved.point, saved.status))
        assertEquals(5, File(devices, "drawer").length())
        assertTrue(File(devices, "printer").readText().contains("No: $noTrx"))
        // Registration happens after the save, so this polls until the customer row has a
        // registered value before checking its points.
        waitFor("registered") { DatabaseHelper.database.scalar("SELECT registered FROM customer WHERE kode = 'C001'") != null }
        assertEquals(14.0, DatabaseHelper.database.scalar("SELECT point FROM customer WHERE kode = 'C001'"))
    }

    @Test
    fun `a sale keeps every row after a removal, and its journal credits the PPN of taxable rows`() {
        val vm = newVm()
        listOf("BRG001", "BRG002", "BRG003").forEach { vm.scan(it) }
        // Removes BRG001, and the next scan adds it back as a new row. The saved details must
        // still hold all three codes, each once.
        vm.removeCartItem(0)
        vm.scan("BRG001")
        val noTrx = vm.state.noTrx
        val refresh = vm.state.kodeInputRefresh
        vm.openCheckout()
        vm.processCheckout()
        waitFor("saved") { vm.state.noTrx != noTrx }
        assertTrue(vm.state.kodeInputRefresh > refresh, "the code field takes the focus again")
        val repos = RepositorySwitcher(SessionManager())
        val lines = kotlinx.coroutines.runBlocking {
            assertEquals(listOf("BRG001", "BRG002", "BRG003"), repos.jualRepository.getJualDetails(noTrx).map { it.kodeBarang }.sorted())
            // The first ten characters of tanggal are the day passed to both prosesJurnalAuto and
            // getJurnalByDate.
            val day = repos.jualRepository.getJual(noTrx)!!.tanggal!!.take(10)
            prosesJurnalAuto(repos, day)
            // With rows of 4000, 3500 and 18000 the total is 25500. The taxable part is 7500, so
            // PPN is 7500 × 11 / 111 = 743.24 and sales are 25500 − 743.24 = 24756.76. The 5101
            // and 1301 lines are equal and opposite at 20300.
            repos.jurnalRepository.getDetails(repos.jurnalRepository.getJurnalByDate(day).single().id)
        }
        // KAS = total, Penjualan = total - PPN, PPN = 11/111 of the taxable rows (BRG003 is not taxable)
        assertEquals(mapOf("1101" to 25500.0, "4101" to -24756.76, "2101" to -743.24, "5101" to 20300.0, "1301" to -20300.0),
            lines.associate { it.kodeAkun to it.debet - it.kredit })
    }

    @Test
    fun `void needs a reason, over 200,000 a supervisor PIN, and writes its row`() {
        val vm = newVm()
        val emptyNo = vm.state.noTrx
        // With an empty cart no dialog opens; the sale simply gets a new number.
        vm.showVoidReason()
        assertTrue(vm.state.noTrx != emptyNo && !vm.state.isVoidReasonDialogVisible)

        vm.scan("8990040")
        vm.scan("8990040")
        vm.showVoidReason()
        // The reason is trimmed before its length is checked, so "  x " counts as one character.
        vm.onVoidReasonChange("  x ")
        vm.confirmVoid()
        assertEquals("Alasan minimal 3 karakter", vm.state.toastMessage)
        vm.onVoidReasonChange("salah input")
        vm.confirmVoid()
        // Two DUS rows total 260000, which is over 200000, so a valid reason leads to the
        // supervisor PIN rather than the void.
        assertTrue(vm.state.isSupervisorPinVisible)
        vm.onSupervisorPinChange("kasir123")
        vm.confirmSupervisorPin()
        waitFor("PIN error") { vm.state.supervisorPinError == "PIN supervisor salah" }
        val noTrx = vm.state.noTrx
        vm.onSupervisorPinChange("admin123")
        vm.confirmSupervisorPin()
        waitFor("voided") { vm.state.cartItems.isEmpty() && vm.state.noTrx != noTrx }
        // The ABANDON row carries the number of the sale being voided, read before the void
        // replaced it.
        assertEquals(Row("ABANDON", noTrx, "salah input"), voids("ABANDON").single())

        vm.scan("BRG003")
        vm.showVoidReason()
        vm.onVoidReasonChange("batal")
        // BRG003 alone is 18000, under the limit, so the void completes at once without a PIN.
        vm.confirmVoid()
        assertFalse(vm.state.isSupervisorPinVisible)
        assertTrue(vm.state.cartItems.isEmpty())
        assertEquals(2, voids("ABANDON").size)
    }
}
