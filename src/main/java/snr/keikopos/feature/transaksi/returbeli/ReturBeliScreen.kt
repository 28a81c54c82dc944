/*
 * Draws the purchase-return screen, switching between a history list and an entry form for a new
 * return. It reads everything from the view model's state and sends every tap and edit back to
 * view model methods. The history side shows a date and search filter, then paged rows that can be
 * deleted, restored or expanded into their item lines. The entry side chooses supplier and
 * location, adds items with a unit, quantity and price, lists the cart, and takes payment. A
 * toast, the product search dialog and the approval dialog sit on top of whichever side is shown.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.*
import snr.keikopos.localRepositorySwitcher
import snr.keikopos.localSessionManager
import snr.keikopos.shared.repository.BarangRepository

class ReturBeliFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val repositorySwitcher = localRepositorySwitcher.current
        val sessionManager = localSessionManager.current
        // remember without keys keeps one view model across recompositions of this content. A new
        // one is created only when the content leaves and re-enters composition.
        val vm = remember { ReturBeliViewModel(repositorySwitcher, sessionManager) }
        // Back pops this screen from the navigator. The product search dialog gets the switcher's
        // current barang repository.
        ResponsiveScaleBox { CommonGradientBackground { ReturBeliScreen(vm, repositorySwitcher.barangRepository, onBack = { navigator.pop() }) } }
    }
}

@Composable
fun ReturBeliScreen(vm: ReturBeliViewModel, barangRepository: BarangRepository, onBack: () -> Unit) {
    val state = vm.state
    val head = state.returHead
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onBack) { Text("Kembali") }
                // In entry mode the title carries the number of the return being built.
                Text(if (state.showList) "Riwayat Retur Beli" else "Retur Beli ${head.noTrx}", style = MaterialTheme.typography.headlineSmall)
                Spacer(Modifier.weight(1f))
                OutlinedButton(onClick = { vm.toggleView() }) { Text(if (state.showList) "Retur Baru" else "Riwayat") }
            }
            if (state.showList) {
                // The refresh action re-applies the current date filter through
                // onDateFilterChange. The last argument is the summary total of the paged result.
                ReturHistoryFilter(state.historyDateFilter, vm::onDateFilterChange, state.historyStartDate, vm::onStartDateChange, state.historyEndDate,
                    vm::onEndDateChange, state.searchTerm, vm::onSearchTermChange, { vm.onDateFilterChange(state.historyDateFilter) }, state.pagedSummaryTotal)
                LazyColumn {
                    // A null page shows an empty list.
                    itemsIndexed(state.pagedHistoryList?.items.orEmpty()) { _, h ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Tapping the text expands that return. Deleted returns are tagged
                            // "(DIHAPUS)" and offer restore in place of delete.
                            Text("${h.noTrx}  ${h.trxDate.orEmpty()}  ${h.supNama.orEmpty()}  ${formatCurrency(h.nominal ?: 0.0)}${if (h.isDeleted) "  (DIHAPUS)" else ""}",
                                Modifier.weight(1f).clickable { vm.onHistoryExpand(h.noTrx) })
                            if (h.isDeleted) TextButton(onClick = { vm.undeleteHistory(h) }) { Text("Pulihkan") }
                            else TextButton(onClick = { vm.deleteHistory(h) }) { Text("Hapus", color = MaterialTheme.colorScheme.error) }
                        }
                        // Details appear only under the one expanded number. A number with no
                        // loaded details shows nothing.
                        if (state.expandedNoTrx == h.noTrx) state.expandedDetails[h.noTrx].orEmpty().forEach {
                            // The quantity is shown in the line's unit as qty divided by konversi
                            // (1 when null), so qty 24 with konversi 12 shows 2.
                            Text("    ${it.kodeBarang} ${it.namaBarang.orEmpty()}  ${formatInputNumber((it.qty ?: 0.0) / (it.konversi ?: 1.0))} ${it.satuan2.orEmpty()}  ${formatCurrency(it.subtotal ?: 0.0)}")
                        }
                    }
                }
            } else {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Choices read "kode - nama", and only the code before " - " goes back to the
                    // view model.
                    Dropdown("Supplier", "${head.supKode.orEmpty()} ${head.supNama.orEmpty()}", state.listSupplier.map { "${it.kode} - ${it.nama}" },
                        { vm.onSupplierChange(it.substringBefore(" - ")) })
                    TextButton(onClick = { vm.toggleSupplierInfo() }) { Text("Info supplier") }
                    Dropdown("Lokasi", state.selectedLokasi, state.listLokasi.map { it.kode }, vm::onLokasiChange)
                }
                // Supplier details come from the list entry whose code matches the head.
                if (state.isSupplierInfoExpanded) state.listSupplier.find { it.kode == head.supKode }?.let { Text("${it.nama}, ${it.alamat.orEmpty()}, telp ${it.telepon.orEmpty()}") }
                ReturItemEntry(state.inputKodeBrg, vm::onKodeInputChange, { vm.checkBarang() }, vm::openFindBarang, state.selectedBarang,
                    (listOfNotNull(state.selectedBarang?.satuan) + state.listMultiPrice.filter { it.tipeHarga.isNullOrBlank() }.mapNotNull { it.satuan }).distinct(),
                    state.satuan2, vm::onSatuanChange, state.inputQty, vm::onQtyChange, state.inputHarga, vm::onHargaChange, vm::addItem)
                LazyColumn(Modifier.weight(1f)) {
                    itemsIndexed(state.cartItems) { i, it ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // urutan is the line number stored on the cart row, and remove passes
                            // the list index.
                            Text("${it.urutan}. ${it.kodeBarang} ${it.namaBarang.orEmpty()}  ${formatInputNumber((it.qty ?: 0.0) / (it.konversi ?: 1.0))} ${it.satuan2.orEmpty()}  ${formatCurrency(it.subtotal ?: 0.0)}", Modifier.weight(1f))
                            TextButton(onClick = { vm.removeItem(i) }) { Text("Hapus", color = MaterialTheme.colorScheme.error) }
                        }
                    }
                }
                // Null cash and non-cash amounts on the head are shown as 0. The saving flag goes
                // to the payment block along with the save action.
                ReturPayment(state.grandTotal, head.tunai ?: 0.0, head.nonTunai ?: 0.0, vm::onNonTunaiChange, state.isCardPaymentChecked, vm::toggleCardPayment,
                    head.bank.orEmpty(), vm.availableBanks, vm::onBankChange, state.isSaving, vm::saveTransaction)
            }
        }
        // The toast sits over the content at the bottom, and consumeToast clears it.
        Box(Modifier.align(Alignment.BottomCenter)) { Toast(state.infoMessage, state.infoMessageLevel, vm::consumeToast) }
    }
    if (state.showFindBarangModal) FindBarangDialog(barangRepository, state.selectedLokasi, vm::onBarangSelected, vm::closeFindBarang)
    // AuthDialog is composed on every pass with the whole authState, and whether it appears is
    // left to that state.
    AuthDialog(state.authState, vm::onAuthUserSelected, vm::onAuthPasswordChange, vm::confirmAuth, vm::closeAuth)
}
