/*
 * Exercises the purchase-return and sales-return view models: adding items by code, barcode and
 * find dialog, merging rows, payment split, saving, and the approval-gated delete of history
 * entries. Each test builds its view model on a fresh home whose drawer writes to a file in the
 * shared device directory. It waits until the asynchronous load has supplied a number, a PPN rate
 * and the bank list. The pick helpers start a lookup and wait for its selection; addItem then
 * turns that selection into a cart row.
 */
package snr.keikopos.feature

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import snr.keikopos.feature.transaksi.returbeli.ReturBeliViewModel
import snr.keikopos.feature.transaksi.returjual.ReturJualViewModel
import snr.keikopos.freshHome
import snr.keikopos.waitFor

class ReturTest {
    /**
     * Builds a purchase-return view model; jual below differs only in the view model type.
     */
    private fun beli(): ReturBeliViewModel {
        val (session, repos) = freshHome("drawerPath" to "$devices/retur-drawer")
        return ReturBeliViewModel(repos, session).also { vm ->
            waitFor("ready") { vm.state.returHead.noTrx.isNotBlank() && vm.state.ppnRate > 0 && vm.availableBanks.isNotEmpty() }
        }
    }

    private fun jual(): ReturJualViewModel {
        val (session, repos) = freshHome("drawerPath" to "$devices/retur-drawer")
        return ReturJualViewModel(repos, session).also { vm ->
            waitFor("ready") { vm.state.returHead.noTrx.isNotBlank() && vm.state.ppnRate > 0 && vm.availableBanks.isNotEmpty() }
        }
    }

    /**
     * Waits until the selected item's code equals the input field. For a barcode, this holds only
     * once the field has been replaced by the item code, so addItem never runs on a stale
     * selection.
     */
    private fun ReturBeliViewModel.pick(kode: String) { checkBarang(kode); waitFor("barang $kode") { state.inputKodeBrg == state.selectedBarang?.kode && state.selectedBarang != null } }
    private fun ReturJualViewModel.pick(kode: String) { checkBarang(kode); waitFor("barang $kode") { state.inputKodeBrg == state.selectedBarang?.kode && state.selectedBarang != null } }

    @Test
    fun `purchase return takes items by code, barcode and the find dialog, merges them, and removes a row`() {
        val vm = beli()
        assertTrue(vm.state.returHead.noTrx.startsWith("RB"))
        vm.onSupplierChange("S001")
        vm.toggleSupplierInfo()
        vm.onLokasiChange("GD")
        assertEquals(listOf("PT Sumber Makmur", true, "GD"), listOf(vm.state.returHead.supNama, vm.state.isSupplierInfoExpanded, vm.state.selectedLokasi))
        // The first add uses qty 2 and the second the default 1, and they merge: 3 × 2800 = 8400.
        vm.pick("BRG002")
        vm.onQtyChange(2.0)
        vm.addItem()
        vm.pick("BRG002")
        vm.addItem()
        vm.pick("8990040")
        // The barcode selects DUS with conversion 40 and a purchase price of 112000 for the whole
        // DUS.
        assertEquals(listOf("DUS", 40.0, 112000.0), listOf(vm.state.satuan2, vm.state.konversi, vm.state.inputHarga))
        // Switching to PCS and back must restore the DUS unit before the price is overridden to
        // 110000.
        vm.onSatuanChange("PCS")
        vm.onSatuanChange("DUS")
        vm.onHargaChange(110000.0)
        vm.addItem()
        assertEquals(listOf(3.0 to 8400.0, 40.0 to 110000.0), vm.state.cartItems.map { it.qty to it.subtotal })
        vm.removeItem(0)
        // After removing the first row only the DUS row is left. Cash defaults to the whole total,
        // since nothing is paid non-cash.
        assertEquals(110000.0, vm.state.grandTotal)
        assertEquals(110000.0, vm.state.returHead.tunai)

        // An unknown code opens the find dialog with a message; choosing a row there selects it
        // and closes the dialog.
        vm.checkBarang("NOPE")
        waitFor("find dialog") { vm.state.showFindBarangModal && vm.state.infoMessage == "Barang tidak ditemukan" }
        vm.onBarangSelected(snr.keikopos.models.v_BarangModel(kode = "BRG003", nama = "Gula"))
        waitFor("selected") { vm.state.selectedBarang?.kode == "BRG003" && !vm.state.showFindBarangModal }
    }

    @Test
    fun `purchase return payment keeps non-cash within the total, saves with its rows and shows in the history`() {
        val vm = beli()
        vm.pick("BRG003")
        vm.addItem()
        // Non-cash is clamped to the range 0 to the total, and cash is the total minus non-cash:
        // −5 becomes 0, 99999 becomes 15000, and 4000 leaves 11000.
        vm.onNonTunaiChange(-5.0)
        assertEquals(0.0 to 15000.0, vm.state.returHead.nonTunai to vm.state.returHead.tunai)
        vm.onNonTunaiChange(99999.0)
        assertEquals(15000.0 to 0.0, vm.state.returHead.nonTunai to vm.state.returHead.tunai)
        vm.onNonTunaiChange(4000.0)
        assertEquals(4000.0 to 11000.0, vm.state.returHead.nonTunai to vm.state.returHead.tunai)
        // Card payment moves the whole total to non-cash. The bank field keeps only the code
        // before " - ".
        vm.toggleCardPayment(true)
        vm.onBankChange("1201 - Bank BCA")
        assertEquals(listOf(15000.0, 0.0, "1201"), listOf(vm.state.returHead.nonTunai, vm.state.returHead.tunai, vm.state.returHead.bank))
        val noTrx = vm.state.returHead.noTrx
        vm.saveTransaction()
        // After saving, the list view shows; the new number must appear in the paged history and
        // its total in the page summary.
        waitFor("history") { vm.state.showList && vm.state.pagedHistoryList?.items?.any { it.noTrx == noTrx } == true }
        assertEquals(15000.0, vm.state.pagedSummaryTotal)
        assertEquals(5, File(devices, "retur-drawer").length())
        // Expanding an entry loads its rows asynchronously into expandedDetails, keyed by number.
        vm.onHistoryExpand(noTrx)
        waitFor("rows") { vm.state.expandedDetails[noTrx]?.single()?.kodeBarang == "BRG003" }
    }

    @Test
    fun `purchase return delete needs approval and leaves the page total`() {
        val vm = beli()
        vm.pick("BRG001")
        vm.addItem()
        vm.saveTransaction()
        waitFor("history") { vm.state.pagedSummaryTotal == 2500.0 }
        val head = vm.state.pagedHistoryList!!.items!!.single()
        // Delete first opens an approval dialog, and a wrong password leaves an error without
        // deleting.
        vm.deleteHistory(head)
        waitFor("approval") { vm.state.authState.showAuthDialog }
        vm.onAuthPasswordChange("nope")
        vm.confirmAuth()
        assertEquals("Password salah", vm.state.authState.authError)
        vm.onAuthPasswordChange("admin123")
        vm.confirmAuth()
        // A deleted entry stays in the list marked isDeleted but no longer counts in the page
        // total. Undelete needs approval again and brings the 2500 back.
        waitFor("deleted") { vm.state.pagedSummaryTotal == 0.0 && vm.state.pagedHistoryList!!.items!!.single().isDeleted }
        vm.undeleteHistory(head)
        waitFor("approval") { vm.state.authState.showAuthDialog }
        vm.onAuthPasswordChange("admin123")
        vm.confirmAuth()
        waitFor("restored") { vm.state.pagedSummaryTotal == 2500.0 }
    }

    @Test
    fun `sales return takes items, merges, clamps non-cash and saves into its history`() {
        val vm = jual()
        // Sales-return numbers start with RJ, purchase returns with RB.
        assertTrue(vm.state.returHead.noTrx.startsWith("RJ"))
        vm.onCustomerChange("C001")
        vm.toggleCustomerInfo()
        assertEquals("Budi Santoso" to true, vm.state.returHead.namaCustomer to vm.state.isCustomerInfoExpanded)
        vm.pick("8990040")
        // For sales the barcode's DUS price is 140000, not the 112000 cost used by purchase
        // returns.
        assertEquals(listOf("DUS", 40.0, 140000.0), listOf(vm.state.satuan2, vm.state.konversi, vm.state.inputHarga))
        vm.addItem()
        vm.pick("BRG001")
        vm.addItem()
        vm.pick("BRG001")
        vm.onQtyChange(2.0)
        // Qty 1 and qty 2 of BRG001 merge into one row: 3 × 4000 = 12000.
        vm.addItem()
        assertEquals(listOf(40.0 to 140000.0, 3.0 to 12000.0), vm.state.cartItems.map { it.qty to it.subtotal })
        vm.removeItem(0)
        // Non-cash is clamped to the 12000 total; switching card payment off moves the whole total
        // back to cash.
        vm.onNonTunaiChange(50000.0)
        assertEquals(12000.0 to 0.0, vm.state.returHead.nonTunai to vm.state.returHead.tunai)
        vm.toggleCardPayment(false)
        assertEquals(12000.0 to 0.0, vm.state.returHead.tunai to vm.state.returHead.nonTunai)
        // An empty code opens the find dialog directly, without a lookup.
        vm.checkBarang("")
        assertTrue(vm.state.showFindBarangDialog)
        vm.closeFindBarang()

        val noTrx = vm.state.returHead.noTrx
        vm.saveTransaction()
        // The sales-return history keeps its list in history and its sum in historyTotalNominal.
        waitFor("history") { vm.state.showList && vm.state.history?.items?.any { it.noTrx == noTrx } == true }
        assertEquals(12000.0, vm.state.historyTotalNominal)
        vm.onHistoryExpand(noTrx)
        waitFor("rows") { vm.state.expandedDetails[noTrx]?.single()?.qty == 3.0 }
    }

    @Test
    fun `sales return delete lists the approving users and needs the right password`() {
        val vm = jual()
        vm.pick("BRG003")
        vm.addItem()
        vm.saveTransaction()
        waitFor("history") { vm.state.historyTotalNominal == 18000.0 }
        val head = vm.state.history!!.items!!.single()
        vm.deleteHistory(head)
        waitFor("approval") { vm.state.authState.showAuthDialog }
        // Only the user listed here may approve, so a cashier's password is rejected even though
        // it is a real account.
        assertEquals(listOf("admin"), vm.state.authState.authorizedUsers.map { it.userId })
        vm.onAuthPasswordChange("kasir123")
        vm.confirmAuth()
        assertEquals("Password salah", vm.state.authState.authError)
        vm.onAuthPasswordChange("admin123")
        vm.confirmAuth()
        waitFor("deleted") { vm.state.historyTotalNominal == 0.0 }
    }
}
