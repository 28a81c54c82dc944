package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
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
import snr.keikopos.global.AuthDialog
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.Dropdown
import snr.keikopos.global.ResponsiveScaleBox
import snr.keikopos.global.Toast
import snr.keikopos.global.TotalsRow
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatInputNumber
import snr.keikopos.global.onEnter
import snr.keikopos.localRepositorySwitcher
import snr.keikopos.localSessionManager
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.util.dateFilterLabels

class PembelianFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val sessionManager = localSessionManager.current
        val repositorySwitcher = localRepositorySwitcher.current
        val vm = remember { PembelianViewModel(repositorySwitcher, sessionManager) }
        ResponsiveScaleBox { CommonGradientBackground { PembelianScreen(vm, onBack = { navigator.pop() }) } }
    }
}

@Composable
private fun DetailRows(rows: List<BeliDetailModel>, onClick: ((Int) -> Unit)? = null) {
    rows.forEachIndexed { i, d ->
        Text("${d.idx}. ${d.kodeBarang} ${d.namaBarang}  ${formatInputNumber(d.qty)} ${d.satuan.orEmpty()} x ${formatCurrency(d.hpp)}  - ${formatCurrency(d.discount)}  = ${formatCurrency(d.subtotal)}  [${d.lokasi.orEmpty()}]",
            Modifier.fillMaxWidth().let { m -> if (onClick != null) m.clickable { onClick(i) } else m }.padding(6.dp))
    }
}

@Composable
fun PembelianScreen(vm: PembelianViewModel, onBack: () -> Unit) {
    val state = vm.state
    val head = state.beliHead
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onBack) { Text("Kembali") }
                Text(if (state.showList) "Riwayat Pembelian" else "Pembelian ${head.noTrx.orEmpty()}", style = MaterialTheme.typography.headlineSmall)
                Spacer(Modifier.weight(1f))
                OutlinedButton(onClick = { vm.toggleView() }) { Text(if (state.showList) "Transaksi Baru" else "Riwayat") }
            }
            if (state.showList) History(vm) else Editor(vm)
        }
        Box(Modifier.align(Alignment.BottomCenter)) { Toast(state.errorMessage, state.toastLevel, vm::consumeToast) }
    }
    if (state.showEditItem) AlertDialog(
        onDismissRequest = { vm.closeEditItem() },
        title = { Text("Ubah ${state.cartItems.getOrNull(state.editItemIndex)?.namaBarang.orEmpty()}") },
        text = {
            Column {
                Dropdown("Satuan", state.editSatuanInput, state.listMultiPrice.mapNotNull { it.satuan }, { vm.onEditSatuanChange(it) })
                OutlinedTextField(state.editQtyInput, vm::onEditQtyChange, label = { Text("Qty") }, singleLine = true)
                OutlinedTextField(state.editHPPInput, vm::onEditHPPChange, label = { Text("HPP") }, singleLine = true)
                OutlinedTextField(state.editDiscountInput, vm::onEditDiscountChange, label = { Text("Diskon") }, singleLine = true)
                Dropdown("Lokasi", state.editLokasiInput, state.listLokasi.map { it.kode }, { vm.onEditLokasiChange(it) })
            }
        },
        confirmButton = { TextButton(onClick = { vm.saveEditItem() }) { Text("Simpan") } },
        dismissButton = { TextButton(onClick = { vm.closeEditItem() }) { Text("Batal") } },
    )
    if (state.showReceiptDialog) AlertDialog(
        onDismissRequest = { vm.state = vm.state.copy(showReceiptDialog = false) },
        title = { Text("Pembelian tersimpan") },
        text = { Column { DetailRows(state.savedCartItems) } },
        confirmButton = { TextButton(onClick = { vm.state = vm.state.copy(showReceiptDialog = false) }) { Text("OK") } },
    )
    if (state.showDetailDialog) AlertDialog(
        onDismissRequest = { vm.closeDetail() },
        title = { Text("Detail ${state.detailKey}") },
        text = { Column { DetailRows(state.historyDetails[state.detailKey].orEmpty()) } },
        confirmButton = { TextButton(onClick = { vm.closeDetail() }) { Text("Tutup") } },
    )
    AuthDialog(state.authState, vm::onAuthUserSelected, vm::onAuthPasswordChange, vm::confirmAuth, vm::closeAuth)
}

@Composable
private fun ColumnScope.Editor(vm: PembelianViewModel) {
    val state = vm.state
    val head = state.beliHead
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Dropdown("Supplier", "${head.supplier.orEmpty()} ${head.supplierNama.orEmpty()}", state.listSupplier.map { "${it.kode} - ${it.nama}" },
            { vm.onSupplierChange(it.substringBefore(" - ")) })
        TextButton(onClick = { vm.toggleSupplierInfo() }) { Text(if (state.isSupplierInfoExpanded) "Sembunyikan info" else "Info supplier") }
        Dropdown("Lokasi", state.kodeLokasi, state.listLokasi.map { it.kode }, { vm.onLokasiChange(it) })
    }
    if (state.isSupplierInfoExpanded) state.listSupplier.find { it.kode == head.supplier }?.let {
        Text("${it.nama}, ${it.alamat.orEmpty()}, telp ${it.telepon.orEmpty()}")
    }
    OutlinedTextField(state.kodeInput, vm::onKodeInputChange, label = { Text("Kode / barcode, Enter") }, singleLine = true,
        modifier = Modifier.width(280.dp).onEnter { vm.addItemFromKode() })
    Card(Modifier.fillMaxWidth().weight(1f)) {
        LazyColumn(Modifier.padding(8.dp)) { item { DetailRows(state.cartItems) { vm.openEditItem(it) } } }
    }
    TotalsRow("Subtotal" to state.subtotalAll, "Diskon" to state.discountAll, "DPP" to state.dpp, "PPN" to state.ppnAmount, "Grand total" to state.grandTotal)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Checkbox(state.cardPaymentEnabled, { vm.toggleCardPayment(it) }); Text("Bayar dengan kartu")
        if (state.cardPaymentEnabled) Dropdown("Bank", head.bank.orEmpty(), vm.availableBanks, { vm.onBankChange(it) })
        TotalsRow("Tunai" to (head.tunai ?: 0.0), "Non tunai" to (head.nonTunai ?: 0.0), "Sisa (hutang)" to state.sisa)
        Spacer(Modifier.weight(1f))
        Button(onClick = { vm.saveTransaction() }, enabled = !state.isSaving) { Text("Simpan") }
    }
}

@Composable
private fun History(vm: PembelianViewModel) {
    val state = vm.state
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Dropdown("Periode", state.historyDateFilter, dateFilterLabels, { vm.onDateFilterChange(it) })
        if (state.historyDateFilter == "Custom") {
            OutlinedTextField(state.historyStartDate, vm::onStartDateChange, label = { Text("Dari (yyyy-MM-dd)") }, singleLine = true, modifier = Modifier.width(170.dp))
            OutlinedTextField(state.historyEndDate, vm::onEndDateChange, label = { Text("Sampai") }, singleLine = true, modifier = Modifier.width(170.dp))
        }
        OutlinedTextField(state.searchTerm, vm::onSearchTermChange, label = { Text("Cari no / supplier, Enter") }, singleLine = true,
            modifier = Modifier.width(240.dp).onEnter { vm.onPageChange(1) })
        val pages = state.historyPagedResult?.totalPages ?: 1
        TextButton(onClick = { vm.onPageChange(state.page - 1) }, enabled = state.page > 1) { Text("<") }
        Text("Hal ${state.page}/$pages")
        TextButton(onClick = { vm.onPageChange(state.page + 1) }, enabled = state.page < pages) { Text(">") }
    }
    TotalsRow("Grand total" to state.summaryGrandtotal, "Dibayar" to state.summaryTotalBayar, "Sisa" to state.summarySisa)
    LazyColumn {
        itemsIndexed(state.historyPagedResult?.items.orEmpty()) { _, h ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("${h.noTrx.orEmpty()}  ${h.tanggal.orEmpty()}  ${h.supplierNama.orEmpty()}  ${formatCurrency((h.total ?: 0.0) - (h.discount ?: 0.0))}  sisa ${formatCurrency(h.sisa ?: 0.0)}  jatuh tempo ${h.jatuhTempo.orEmpty()}${if (h.isDeleted == true) "  (DIHAPUS)" else ""}",
                    Modifier.weight(1f))
                TextButton(onClick = { vm.openDetail(h) }) { Text("Detail") }
                TextButton(onClick = { vm.editHistory(h) }) { Text("Ubah") }
                if (h.isDeleted == true) TextButton(onClick = { vm.undeleteHistory(h) }) { Text("Pulihkan") }
                else TextButton(onClick = { vm.deleteHistory(h) }) { Text("Hapus", color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}
