/*
 * Drives PenjualanViewModel through held carts, the history list and its date filter, approval
 * before editing or voiding a saved sale, void refusal for journaled sales, printing, and PPOB
 * customer look-up against a local HTTP process. Sales are made through sell, which scans, checks
 * out and waits for the number to roll over. Statuses and void audit rows are then read straight
 * from the repository and the database, independent of the view model. The view model works
 * asynchronously, so each action is followed by waitFor on its state.
 */
package snr.keikopos.feature

import java.io.File
import java.net.ServerSocket
import java.net.Socket
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.JualVoidEntity
import snr.keikopos.feature.transaksi.penjualan.*
import snr.keikopos.feature.akuntansi.jurnal.prosesJurnalAuto
import snr.keikopos.shared.repository.JualRepository
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.waitFor

class PenjualanHistoryTest {
    /**
     * The process started by the PPOB test; it is destroyed after each test so no server is left
     * running.
     */
    private var stub: Process? = null

    @AfterTest
    fun stopStub() { stub?.destroy() }

    /**
     * The number is captured before checkout because a saved sale moves the state to a new number
     * and an empty cart, which is what the wait detects.
     */
    private fun PenjualanViewModel.sell(kode: String): String {
        val noTrx = state.noTrx
        scan(kode)
        openCheckout()
        processCheckout()
        waitFor("sale saved") { state.noTrx != noTrx && state.cartItems.isEmpty() }
        return noTrx
    }

    /**
     * A new JualRepository reads the stored status with no view model involved.
     */
    private fun status(noTrx: String) = runBlocking { JualRepository().getJual(noTrx) }?.status

    /**
     * Returns null when the sale has no VOID row, and also when it has more than one.
     */
    private fun voidRow(noTrx: String) =
        DatabaseHelper.database.query<JualVoidEntity>("SELECT * FROM jual_void WHERE tipe = 'VOID' AND noReferensi = ?", noTrx).singleOrNull()

    @Test
    fun `a held cart is saved and comes back with its rows and customer`() {
        val vm = newVm()
        vm.openPendingSave()
        // An empty cart cannot be held, and the attempt only shows a toast.
        assertEquals("Keranjang masih kosong", vm.state.toastMessage)
        vm.setState(vm.state.copy(customerKode = "C002"))
        vm.addCustomerFromKodeInput()
        waitFor("customer") { vm.state.customer != null }
        vm.scan("BRG003")
        // Holding the cart gives the state a new number, so the held one is remembered for the
        // comparison after it is taken back.
        val held = vm.state.noTrx
        vm.openPendingSave()
        assertTrue(vm.state.showPendingSave)
        vm.savePending()
        waitFor("held") { vm.state.noTrx != held && !vm.state.showPendingSave }
        vm.openPendingList()
        waitFor("held list") { vm.state.pendingList.size == 1 && vm.state.showPendingList }
        vm.openPendingConfirm(vm.state.pendingList[0])
        // Taking the held cart back restores its number, rows and customer name.
        vm.applyPending(0)
        waitFor("taken back") { vm.state.noTrx == held }
        assertEquals(listOf("BRG003"), vm.state.cartItems.map { it.kodeBarang })
        assertEquals("Toko Sari", vm.state.customerNama)
    }

    @Test
    fun `history follows the date filter and expands a sale's rows`() {
        val vm = newVm()
        val noTrx = vm.sell("BRG001")
        vm.toggleHistory()
        waitFor("history") { vm.state.historyList.map { it.noTrx } == listOf(noTrx) }
        // Today's sale falls outside "Kemarin", so the list empties.
        vm.onHistoryDateFilterChange("Kemarin")
        waitFor("yesterday is empty") { vm.state.historyList.isEmpty() }
        vm.onHistoryDateFilterChange("Custom")
        // With a blank end, resolveDateRange runs the custom range up to today, so the sale is
        // listed again.
        vm.onHistoryStartDateChange("2000-01-01")
        waitFor("custom range") { vm.state.historyList.size == 1 }
        vm.onHistoryExpand(noTrx)
        waitFor("rows") { vm.state.historyDetails[noTrx]?.single()?.kodeBarang == "BRG001" }
        // Reloading the list drops the expanded rows.
        vm.loadTransactions()
        waitFor("rows dropped on reload") { vm.state.historyDetails.isEmpty() }
    }

    @Test
    fun `changes to a saved sale need approval, a wrong password is refused`() {
        val vm = newVm()
        val noTrx = vm.sell("BRG001")
        vm.toggleHistory()
        waitFor("history") { vm.state.historyList.isNotEmpty() }
        vm.editHistory(0)
        waitFor("approval") { vm.state.authState.showAuthDialog }
        // Only admin is offered as an approver.
        assertEquals(listOf("admin"), vm.state.authState.authorizedUsers.map { it.userId })
        vm.onAuthUserSelected(vm.state.authState.authorizedUsers[0])
        // Approval checks the selected approver's password, so kasir123 is refused for admin.
        vm.onAuthPasswordChange("kasir123")
        vm.confirmAuth()
        assertEquals("Password salah", vm.state.authState.authError)
        vm.onAuthPasswordChange("admin123")
        vm.confirmAuth()
        waitFor("sale in cart") { vm.state.noTrx == noTrx && vm.state.cartItems.size == 1 }
        // Scanning BRG001 again and checking out resaves the same number, now totalling 8000.
        vm.scan("BRG001")
        vm.openCheckout()
        vm.processCheckout()
        waitFor("saved again") { vm.state.noTrx != noTrx }
        assertEquals(8000.0, runBlocking { JualRepository().getJual(noTrx) }!!.total)

        // The void's audit row names the approving user and the voided sale's customer, not the open cart's
        vm.setState(vm.state.copy(customerKode = "C002"))
        vm.addCustomerFromKodeInput()
        waitFor("customer") { vm.state.customer != null }
        vm.toggleHistory()
        waitFor("history") { vm.state.historyList.isNotEmpty() }
        // Voiding from history asks for approval first, then for a reason before confirming.
        vm.deleteHistory(0)
        waitFor("approval") { vm.state.authState.showAuthDialog }
        vm.onAuthUserSelected(vm.state.authState.authorizedUsers[0])
        vm.onAuthPasswordChange("admin123")
        vm.confirmAuth()
        vm.onDeleteVoidReasonChange("dobel")
        vm.confirmDeleteVoid()
        waitFor("void row") { voidRow(noTrx) != null }
        // diinputOleh is the session user, disetujuiOleh the approver, and customerNama comes from
        // the voided sale, not the C002 customer now in the cart.
        assertEquals(listOf("kasir1", "admin", "UMUM"), voidRow(noTrx)!!.let { listOf(it.diinputOleh, it.disetujuiOleh, it.customerNama) })

        // Logged in as admin, the delete goes straight to the reason confirmation with no approval
        // dialog.
        val admin = newVm("userId" to "admin")
        val sold = admin.sell("BRG002")
        // A new SessionManager reads the same data folder, so this repository set sees the admin's
        // sale.
        val repos = RepositorySwitcher(SessionManager())
        // The first 10 characters of tanggal give the yyyy-MM-dd day that the journal run takes.
        val day = runBlocking { JualRepository().getJual(sold) }!!.tanggal!!.take(10)
        runBlocking { prosesJurnalAuto(repos, day) }
        admin.toggleHistory()
        waitFor("history") { admin.state.historyList.isNotEmpty() }
        admin.deleteHistory(0)
        admin.onDeleteVoidReasonChange("dobel")
        admin.confirmDeleteVoid()
        // A sale already in an automatic journal cannot be voided, and no void row is written.
        waitFor("refused") { admin.state.toastMessage == "Transaksi sudah dijurnal" }
        assertNull(voidRow(sold))
        // Removing that day's automatic journals makes the void possible again.
        runBlocking { repos.jurnalRepository.deleteAutoByDate(day) }
        admin.deleteHistory(0)
        assertTrue(admin.state.showDeleteVoidConfirm)
        admin.onDeleteVoidReasonChange("dobel")
        admin.confirmDeleteVoid()
        waitFor("voided") { status(sold) == "VOID" }
        // A voided sale stays in the history list, marked as deleted.
        waitFor("list reloaded") { admin.state.historyList.single().isDeleted }
        admin.undeleteHistory(0)
        // Undeleting sets the status back to SAVED.
        waitFor("restored") { status(sold) == "SAVED" }
    }

    @Test
    fun `print, print the last five, and a void that is refused shows its reason`() {
        val vm = newVm()
        vm.printLastFive()
        // With no sales yet, printing the last five only shows a toast.
        waitFor("nothing to print") { vm.state.toastMessage == "Tidak ada transaksi" }
        val first = vm.sell("BRG001")
        val second = vm.sell("BRG003")
        vm.toggleHistory()
        waitFor("history") { vm.state.transactions.size == 2 }
        // The printer file is removed so the wait sees only what this print writes.
        File(devices, "printer").delete()
        vm.printLastFive()
        waitFor("printed") { File(devices, "printer").let { it.exists() && first in it.readText() && second in it.readText() } }

        vm.voidTransaction(first)
        // voidKasirId is cleared once the void finishes.
        waitFor("voided") { status(first) == "VOID" && vm.state.voidKasirId == null }
        vm.voidTransaction(first)
        // Voiding an already voided sale is refused with its own message.
        waitFor("refused") { vm.state.toastMessage == "Transaksi sudah di-void" }
        val day = runBlocking { JualRepository().getJual(second) }!!.tanggal!!.take(10)
        runBlocking { prosesJurnalAuto(RepositorySwitcher(SessionManager()), day) }
        vm.voidTransaction(second)
        // The second sale was journaled just before, so its void is refused for that reason.
        waitFor("journaled") { vm.state.toastMessage == "Transaksi sudah dijurnal" }
    }

    @Test
    fun `PPOB look-up at the stand-in finds a customer and its balance, an unknown number is not found`() {
        // Binding to port 0 finds a free port, which is released for the process to bind.
        val port = ServerSocket(0).use { it.localPort }
        stub = ProcessBuilder("java", "stubs/PpobStub.java", "$port").redirectErrorStream(true).start()
        // Allows up to 60 s for the java process to start and accept connections.
        waitFor("stand-in", 60000) { runCatching { Socket("127.0.0.1", port).close() }.isSuccess }
        // ppobUrl points the view model's look-ups at the local process.
        val vm = newVm("ppobUrl" to "http://127.0.0.1:$port")
        val expanded = vm.state.isPpobExpanded
        vm.togglePpobExpanded()
        // The expanded flag is persisted, so a new SessionManager reads the flipped value.
        assertEquals(!expanded, SessionManager().isPpobExpanded)

        vm.inquiryCustomer("532100001111")
        waitFor("customer") { vm.state.mopulCustomerSaldo == "150000" }
        assertEquals(listOf("Budi Santoso", "081234567890", "R1/1300VA"), listOf(vm.state.mopulCustomerName, vm.state.mopulCustomerPhone, vm.state.mopulCustomerSegmentPower))
        val sold = vm.sell("BRG001")
        // A sale made after a PPOB look-up is stored with customer code "000".
        assertEquals("000", runBlocking { JualRepository().getJual(sold) }!!.kodeCustomer)
        vm.inquiryCustomer("0800000")
        waitFor("not found") { vm.state.isMopulSearchError }
        // When the customer is not found, the error text fills both the name and the error, and
        // the phone field keeps the searched number.
        assertEquals(listOf("customer not found", "customer not found", "0800000"), listOf(vm.state.mopulCustomerName, vm.state.mopulSearchError, vm.state.mopulCustomerPhone))
    }
}
