/*
 * Drives PembelianViewModel through purchasing: header choices, cart editing with unit, HPP and
 * discount changes, PPN totals, card payment, debt rules, and history actions behind approval.
 * Each test gets a view model over a fresh data folder whose drawerPath points into devices. The
 * view model works asynchronously, so each step that loads or saves is followed by waitFor on its
 * state. The helpers wrap the common sequences: wait until ready, add an item by code, and save
 * then wait for the purchase to appear in history.
 */
package snr.keikopos.feature

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.datetime.DatePeriod
import kotlinx.datetime.plus
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.transaksi.pembelian.*
import snr.keikopos.freshHome
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.waitFor

class PembelianTest {
    /**
     * Extra settings are appended after drawerPath, so a caller can override any key because later
     * pairs win in the map that freshHome builds.
     */
    private fun newVm(vararg settings: Pair<String, String>): PembelianViewModel {
        val (session, repos) = freshHome("drawerPath" to "$devices/beli-drawer", *settings)
        return PembelianViewModel(repos, session).also { vm ->
            waitFor("ready") { vm.state.beliHead.noTrx != null && vm.state.listSupplier.isNotEmpty() && vm.state.ppnRate > 0 && vm.availableBanks.isNotEmpty() }
        }
    }

    /**
     * Waits on the total quantity, not the row count, so an item merged into an existing row also
     * counts as added.
     */
    private fun PembelianViewModel.add(kode: String) {
        val before = state.cartItems.sumOf { it.qty }
        onKodeInputChange(kode)
        addItemFromKode()
        waitFor("item $kode") { state.cartItems.sumOf { it.qty } > before }
    }

    /**
     * The number is captured before saving because the wait checks that this same number has
     * reached the history page.
     */
    private fun PembelianViewModel.saveAndWait() {
        val noTrx = state.beliHead.noTrx
        saveTransaction()
        waitFor("saved") { state.showReceiptDialog && state.historyPagedResult?.items.orEmpty().any { it.noTrx == noTrx } }
    }

    @Test
    fun `new purchase has its number, supplier, location and supplier info`() {
        val vm = newVm()
        // Purchases are numbered with the PB prefix.
        assertTrue(vm.state.beliHead.noTrx!!.startsWith("PB"))
        vm.onSupplierChange("S001")
        vm.onLokasiChange("GD")
        vm.toggleSupplierInfo()
        // Choosing a location sets both kodeLokasi and the header's lokasi, and the supplier's
        // name is filled from its code.
        assertEquals(listOf("S001", "PT Sumber Makmur", "GD", "GD", true),
            listOf(vm.state.beliHead.supplier, vm.state.beliHead.supplierNama, vm.state.kodeLokasi, vm.state.beliHead.lokasi, vm.state.isSupplierInfoExpanded))
    }

    @Test
    fun `items by code merge, the edit dialog changes unit, HPP and discount, totals carry PPN`() {
        val vm = newVm()
        vm.add("BRG001")
        // The second BRG001 merges into the first row and raises its quantity to 2.
        vm.add("BRG001")
        vm.add("8990040")
        // 8990040 arrives as one unit at an HPP of 112000.
        assertEquals(listOf(2.0 to 2500.0, 1.0 to 112000.0), vm.state.cartItems.map { it.qty to it.hpp })
        // Index 1 is the 8990040 row.
        vm.openEditItem(1)
        waitFor("units") { vm.state.showEditItem }
        assertEquals(listOf("PCS", "DUS"), vm.state.listMultiPrice.map { it.satuan })
        vm.onEditSatuanChange("PCS")
        // Switching to PCS replaces the HPP input with the per-PCS value of 3500.
        assertEquals("3500", vm.state.editHPPInput)
        // 10 PCS at 3500 gives the 35000 line checked below.
        vm.onEditQtyChange("10")
        vm.saveEditItem()
        vm.openEditItem(0)
        waitFor("edit") { vm.state.showEditItem }
        // Row 0 becomes 2 × 2400 = 4800, with 800 discount entered in the same dialog.
        vm.onEditHPPChange("2400")
        vm.onEditDiscountChange("800")
        vm.saveEditItem()
        assertEquals(false, vm.state.showEditItem)
        assertEquals(listOf(4800.0, 35000.0), vm.state.cartItems.map { it.qty * it.hpp })
        // Subtotal 4800 + 35000 = 39800, less the 800 discount, gives a DPP of 39000. The PPN of
        // 4290 is 11% of that DPP, and the grand total is 39000 + 4290 = 43290.
        assertEquals(listOf(39800.0, 800.0, 39000.0, 4290.0, 43290.0),
            listOf(vm.state.subtotalAll, vm.state.discountAll, vm.state.dpp, vm.state.ppnAmount, vm.state.grandTotal))
    }

    @Test
    fun `card payment takes the total to a bank from the chart of accounts`() {
        val vm = newVm()
        vm.add("BRG003")
        // Banks are shown as "code - name" entries from the chart of accounts.
        assertEquals(listOf("1201 - Bank BCA", "1202 - Bank Mandiri"), vm.availableBanks)
        vm.toggleCardPayment(true)
        vm.onBankChange("1202 - Bank Mandiri")
        // Card payment moves the whole 16650 to nonTunai and leaves nothing outstanding. The
        // header stores only the code before " - " as bank.
        assertEquals(listOf(0.0, 16650.0, "1202", 0.0), listOf(vm.state.beliHead.tunai, vm.state.beliHead.nonTunai, vm.state.beliHead.bank, vm.state.sisa))
        vm.toggleCardPayment(false)
        // Turning card payment off moves the total back to cash and clears the bank.
        assertEquals(listOf(16650.0, 0.0, null), listOf(vm.state.beliHead.tunai, vm.state.beliHead.nonTunai, vm.state.beliHead.bank))
    }

    @Test
    fun `walk-in supplier may not owe, others owe with a due date, HPP changes reach the item`() {
        val vm = newVm()
        // Saving an empty cart does nothing, with no saving flag and no error.
        vm.saveTransaction()
        assertTrue(!vm.state.isSaving && vm.state.errorMessage == null)
        vm.add("BRG003")
        vm.saveTransaction()
        // With the default supplier an underpayment is refused, and the cash field is then filled
        // with the grand total, so the next save succeeds.
        assertEquals("Tidak diizinkan Kurang Bayar", vm.state.errorMessage)
        assertEquals(vm.state.grandTotal, vm.state.beliHead.tunai)
        vm.saveAndWait()
        // Saving writes 5 bytes to the drawer file set up in newVm.
        assertEquals(5, File(devices, "beli-drawer").length())
        // The rows just saved stay available in savedCartItems after the cart is cleared.
        assertEquals(listOf("BRG003"), vm.state.savedCartItems.map { it.kodeBarang })

        vm.toggleView()
        waitFor("editor") { !vm.state.showList && vm.state.cartItems.isEmpty() }
        // Supplier S002 is allowed to leave a balance owing.
        vm.onSupplierChange("S002")
        vm.add("BRG001")
        vm.openEditItem(0)
        waitFor("edit") { vm.state.showEditItem }
        // One BRG001 at 2600 plus 11% PPN makes 2886, all of it owed because no payment was
        // entered.
        vm.onEditHPPChange("2600")
        vm.saveEditItem()
        vm.saveAndWait()
        val debt = vm.state.historyPagedResult!!.items!!.first { it.supplier == "S002" }
        // The owed purchase is unpaid and falls due 30 days after today.
        assertEquals(listOf(2886.0, false, DateTimeUtils.today().plus(DatePeriod(days = 30)).toString()),
            listOf(debt.sisa, debt.paid, debt.jatuhTempo))
        // Saving writes the edited HPP back to the item's master row.
        assertEquals(2600.0, DatabaseHelper.database.scalar("SELECT hpp FROM barang WHERE kode = 'BRG001'"))
    }

    @Test
    fun `history summary skips deleted purchases, delete and undelete need approval, rows open and edit`() {
        val vm = newVm()
        vm.onSupplierChange("S001")
        vm.add("BRG001")
        vm.saveAndWait()
        vm.toggleView()
        waitFor("editor") { !vm.state.showList && vm.state.cartItems.isEmpty() }
        vm.onSupplierChange("S002")
        vm.add("BRG003")
        vm.saveAndWait()
        // The summary covers both purchases, and the S001 one accounts for 2500 of it, as the drop
        // after deleting it shows.
        assertEquals(17500.0, vm.state.summaryGrandtotal)
        val first = vm.state.historyPagedResult!!.items!!.first { it.supplier == "S001" }

        // Deleting a saved purchase first opens the approval dialog, which here offers a single
        // approver.
        vm.deleteHistory(first)
        waitFor("approval") { vm.state.authState.showAuthDialog }
        vm.onAuthUserSelected(vm.state.authState.authorizedUsers.single())
        vm.onAuthPasswordChange("salah")
        vm.confirmAuth()
        // A wrong password leaves the dialog open with an error and deletes nothing.
        assertEquals("Password salah", vm.state.authState.authError)
        vm.onAuthPasswordChange("admin123")
        vm.confirmAuth()
        // Once deleted, the S001 purchase no longer counts in the summary.
        waitFor("deleted") { vm.state.summaryGrandtotal == 15000.0 && !vm.state.isSaving }
        vm.undeleteHistory(first)
        waitFor("approval") { vm.state.authState.showAuthDialog }
        vm.onAuthUserSelected(vm.state.authState.authorizedUsers.single())
        vm.onAuthPasswordChange("admin123")
        vm.confirmAuth()
        // Undeleting, also approved, brings the summary back to 17500.
        waitFor("restored") { vm.state.summaryGrandtotal == 17500.0 }

        vm.openDetail(first)
        // Details are stored per purchase number and hold the single BRG001 row.
        waitFor("detail") { vm.state.showDetailDialog && vm.state.historyDetails[first.noTrx]?.single()?.kodeBarang == "BRG001" }
        vm.closeDetail()
        // Editing also needs approval. It then loads the purchase back into the editor under its
        // own number.
        vm.editHistory(first)
        waitFor("approval") { vm.state.authState.showAuthDialog }
        vm.onAuthUserSelected(vm.state.authState.authorizedUsers.single())
        vm.onAuthPasswordChange("admin123")
        vm.confirmAuth()
        waitFor("in editor") { !vm.state.showList && vm.state.beliHead.noTrx == first.noTrx && vm.state.cartItems.size == 1 }
    }
}
