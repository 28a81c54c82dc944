/*
 * Point-of-sale sales screen in Compose. A Voyager screen builds one PenjualanViewModel and passes
 * it to PenjualanScreen. That screen lays out a header, the customer and PPOB panels, the item
 * entry row, the cart table and a total bar, or the history panel in their place. Apart from the
 * customer search and new-customer dialogs, which keep typed text locally, every composable reads
 * the vm.state snapshot and writes back through vm.setState(vm.state.copy(...)) or a named
 * view-model action. Each dialog is composed while its flag in state is set and closes through a
 * view-model call. Keyboard focus is steered from state through focusTarget and kodeInputRefresh.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DatePicker
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.rememberDatePickerState
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import snr.keikopos.models.CustomerModel
import snr.keikopos.util.dateFilterLabels
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.AuthDialog
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.Dropdown
import snr.keikopos.global.FindBarangDialog
import snr.keikopos.global.ResponsiveScaleBox
import snr.keikopos.global.Toast
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatInputNumber
import snr.keikopos.global.onEnter
import snr.keikopos.localRepositorySwitcher
import snr.keikopos.localSessionManager
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.feature.transaksi.penjualan.PenjualanIcons as Icons

/**
 * Voyager entry point that takes the navigator, session manager and repository switcher from
 * composition locals.
 */
class PenjualanFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val sessionManager = localSessionManager.current
        val repositorySwitcher = localRepositorySwitcher.current
        // remember keeps one view model while Content stays in composition, so recomposition does
        // not reset the sale in progress.
        val vm = remember { PenjualanViewModel(repositorySwitcher, sessionManager) }
        ResponsiveScaleBox {
            CommonGradientBackground {
                // Back pops this screen off the Voyager stack, and the repository switcher is
                // passed on for the dialogs that query repositories directly.
                PenjualanScreen(vm, repositorySwitcher, onBack = { navigator.pop() })
            }
        }
    }
}

@Composable
fun PenjualanScreen(vm: PenjualanViewModel, repositorySwitcher: RepositorySwitcher, onBack: () -> Unit) {
    val state = vm.state
    // Creates one FocusRequester per FocusTarget entry, once. In this file only Kode, Qty, Harga
    // and Disc are attached to fields.
    val focus = remember { PenjualanState.FocusTarget.entries.associateWith { FocusRequester() } }
    // Keyed on kodeInputRefresh as well as focusTarget, so the view model can re-focus the same
    // field by bumping the counter while the target stays unchanged.
    LaunchedEffect(state.focusTarget, state.kodeInputRefresh) {
        // requestFocus throws when its requester is not attached to a composed field. That is the
        // case for None, Satuan and History, and for every field while history is open, so
        // runCatching drops the failure.
        runCatching { focus[state.focusTarget]?.requestFocus() }
    }
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                TextButton(onClick = onBack) { Text("Kembali") }
                Text("Penjualan ${state.noTrx}", style = MaterialTheme.typography.headlineSmall)
                Dropdown("Lokasi", state.selectedLokasi, state.daftarLokasi, { vm.setState(state.copy(selectedLokasi = it)) })
                Spacer(Modifier.weight(1f))
                OutlinedButton(onClick = { vm.openPendingSave() }) { Icons.pending(); Text(" Tunda") }
                OutlinedButton(onClick = { vm.openPendingList() }) { Text("Daftar Tunda") }
                OutlinedButton(onClick = { vm.toggleHistory() }) { Text(if (state.showHistory) "Tutup Riwayat" else "Riwayat") }
            }
            if (state.showHistory) {
                HistoryPanel(vm)
                // Returning from the Column lambda skips the panels, entry row and cart while
                // history is shown. The toast and dialogs still render because they sit outside
                // this Column.
                return@Column
            }
            CustomerPanel(vm, focus)
            PpobPanel(vm)
            EntryRow(vm, focus)
            // weight(1f) gives the cart the height left between the entry row and the total bar,
            // so its LazyColumn scrolls instead of pushing the buttons off screen.
            CartTable(vm, Modifier.weight(1f))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Total: ${formatCurrency(state.total)}", style = MaterialTheme.typography.headlineSmall)
                Spacer(Modifier.weight(1f))
                OutlinedButton(onClick = { vm.showVoidReason() }) { Text("Batal / Void") }
                Button(onClick = { vm.openCheckout() }) { Text("Bayar"); Icons.bayar() }
            }
        }
        // Placed last in the Box so it draws over the content, with consumeToast passed as the
        // toast's callback.
        Box(Modifier.align(Alignment.BottomCenter)) { Toast(state.toastMessage, state.toastLevel, vm::consumeToast) }
    }
    // Called outside the Box, so the dialogs are composed in both the cart layout and the history
    // layout.
    PenjualanDialogs(vm, repositorySwitcher)
}

@Composable
private fun CustomerPanel(vm: PenjualanViewModel, focus: Map<PenjualanState.FocusTarget, FocusRequester>) {
    val state = vm.state
    Card {
        Column(Modifier.padding(8.dp)) {
            // Tapping the header row flips isCustomerInfoExpanded, which shows or hides the kode
            // row below.
            Row(Modifier.clickable { vm.toggleCustomerInfo() }, verticalAlignment = Alignment.CenterVertically) {
                Icons.customer()
                // Code and points appear only once a CustomerModel is attached. The name comes
                // from customerNama, which defaults to UMUM.
                Text(" Pelanggan: ${state.customerNama}  ${if (state.customer != null) "(${state.customer.kode}, poin ${formatInputNumber(state.customer.point)})" else ""}")
            }
            if (state.isCustomerInfoExpanded) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Enter in the kode field runs addCustomerFromKodeInput. The focus map is passed
                // in, but this field has no requester.
                OutlinedTextField(state.customerKode, { vm.setState(vm.state.copy(customerKode = it)) }, label = { Text("Kode pelanggan") },
                    singleLine = true, modifier = Modifier.width(200.dp).onEnter { vm.addCustomerFromKodeInput() })
                IconButton(onClick = { vm.openFindCustomer() }, content = Icons.findCustomer)
                IconButton(onClick = { vm.openAddCustomer() }, content = Icons.addCustomer)
                // Shows STANDARD when custTipe is null.
                Text("Saldo: ${formatCurrency(state.customerValue)}  Tipe harga: ${state.custTipe ?: "STANDARD"}")
            }
        }
    }
}

@Composable
private fun EntryRow(vm: PenjualanViewModel, focus: Map<PenjualanState.FocusTarget, FocusRequester>) {
    val state = vm.state
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The Kode requester is attached here, so FocusTarget.Kode lands on this field, and Enter
        // runs addFromKodeInput.
        OutlinedTextField(state.inputKode, { vm.setState(vm.state.copy(inputKode = it)) }, label = { Text("Kode / barcode") }, singleLine = true,
            leadingIcon = Icons.barcode,
            modifier = Modifier.width(220.dp).focusRequester(focus.getValue(PenjualanState.FocusTarget.Kode)).onEnter { vm.addFromKodeInput() })
        IconButton(onClick = { vm.openFindBarang() }, content = Icons.findBarang)
        // Lists each satuan name once even when several multi-price rows share it. Picking a unit
        // also rewrites hargaInput with the hargaGab of the first row bearing that name, replacing
        // any price typed before.
        Dropdown("Satuan", state.selectedSatuan, state.availableSatuan.mapNotNull { it.satuan }.distinct(),
            { vm.setState(vm.state.copy(selectedSatuan = it, hargaInput = formatInputNumber(vm.state.availableSatuan.firstOrNull { m -> m.satuan == it }?.hargaGab))) })
        // The three numeric fields share one builder. The FocusTarget in each Triple both attaches
        // the matching requester and picks which state field receives the text, with Disc going to
        // the else branch. Enter in any of them adds the item.
        listOf(
            Triple("Qty", state.qtyInput, PenjualanState.FocusTarget.Qty),
            Triple("Harga", state.hargaInput, PenjualanState.FocusTarget.Harga),
            Triple("Diskon", state.itemDiscInput, PenjualanState.FocusTarget.Disc),
        ).forEach { (label, value, target) ->
            OutlinedTextField(value, { v ->
                vm.setState(when (target) {
                    PenjualanState.FocusTarget.Qty -> vm.state.copy(qtyInput = v)
                    PenjualanState.FocusTarget.Harga -> vm.state.copy(hargaInput = v)
                    else -> vm.state.copy(itemDiscInput = v)
                })
            }, label = { Text(label) }, singleLine = true,
                modifier = Modifier.width(110.dp).focusRequester(focus.getValue(target)).onEnter { vm.addItemToCart() })
        }
        // Disabled until a lookup has set activeBarang.
        Button(onClick = { vm.addItemToCart() }, enabled = state.activeBarang != null) { Text("Tambah") }
        // The when below maps by position: 0 is autoQty, 1 is manualPrice, anything else is
        // autoDisc. Reordering this list without changing the when would swap the flags.
        listOf("Qty otomatis" to state.autoQty, "Harga manual" to state.manualPrice, "Diskon otomatis" to state.autoDisc).forEachIndexed { i, (label, on) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(on, { v ->
                    vm.setState(when (i) { 0 -> vm.state.copy(autoQty = v); 1 -> vm.state.copy(manualPrice = v); else -> vm.state.copy(autoDisc = v) })
                })
                Text(label, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
    // Shows the code and name of the looked-up item under the row, and nothing when no item is
    // active.
    state.activeBarang?.let { Text("${it.kode} ${it.nama}", style = MaterialTheme.typography.bodySmall) }
}

@Composable
private fun CartTable(vm: PenjualanViewModel, modifier: Modifier) {
    // Column widths in dp, one per header cell. Cells indexes this list by position, so a call
    // with more than eight cells throws IndexOutOfBoundsException.
    val widths = listOf(40, 120, 260, 90, 80, 130, 100, 140)
    @Composable
    fun Cells(vararg cells: String) = cells.forEachIndexed { i, c -> Text(c, Modifier.width(widths[i].dp)) }
    Card(modifier.fillMaxWidth()) {
        Column(Modifier.padding(8.dp)) {
            Row { Cells("No", "Kode", "Nama", "Qty", "Satuan", "Harga", "Diskon", "Subtotal") }
            HorizontalDivider()
            LazyColumn {
                itemsIndexed(vm.state.cartItems) { i, row ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // qty is divided by konversi to show it in the line's unit: qty 24 with
                        // konversi 12 shows 2. A null konversi divides by 1, and a null qty shows
                        // 0.
                        Cells("${i + 1}", row.kodeBarang, row.nama, formatInputNumber((row.qty ?: 0.0) / (row.konversi ?: 1.0)), row.satuan.orEmpty(),
                            formatCurrency(row.hargaSatuan), formatCurrency(row.itemDiscount), formatCurrency(row.subTotal ?: 0.0))
                        // Edit and delete address the line by its position in cartItems.
                        TextButton(onClick = { vm.openEditItem(i) }) { Text("Ubah") }
                        TextButton(onClick = { vm.removeCartItem(i) }) { Text("Hapus", color = MaterialTheme.colorScheme.error) }
                    }
                }
            }
        }
    }
}

@Composable
private fun PenjualanDialogs(vm: PenjualanViewModel, repositorySwitcher: RepositorySwitcher) {
    val state = vm.state
    // onSelect closes the search, puts the chosen code into inputKode, then takes the same path as
    // pressing Enter in the kode field.
    if (state.showFindDialog) FindBarangDialog(repositorySwitcher.barangRepository, state.selectedLokasi,
        onSelect = { vm.setState(vm.state.copy(showFindDialog = false, inputKode = it.kode)); vm.addFromKodeInput() },
        onDismiss = { vm.setState(vm.state.copy(showFindDialog = false)) })
    // An editItemIndex of -1 means no edit is open. The title uses getOrNull, so an index past the
    // end of the cart shows an empty name.
    if (state.editItemIndex >= 0) AlertDialog(
        onDismissRequest = { vm.closeEditItem() },
        title = { Text("Ubah ${state.cartItems.getOrNull(state.editItemIndex)?.nama.orEmpty()}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Units come from availableSatuan, the same list the entry row uses, but without
                // the distinct step here.
                Dropdown("Satuan", state.editItemSatuan.orEmpty(), state.availableSatuan.mapNotNull { it.satuan }, { vm.onEditSatuanChange(it) })
                OutlinedTextField(state.editItemQtyInput, { vm.onEditQtyChange(it) }, label = { Text("Qty") }, singleLine = true)
                OutlinedTextField(state.editItemHargaInput, { vm.onEditHargaChange(it) }, label = { Text("Harga") }, singleLine = true)
                OutlinedTextField(state.editItemDiscountInput, { vm.onEditDiscountChange(it) }, label = { Text("Diskon") }, singleLine = true)
                // Warehouse choices come from availableLokasiGudang. Simpan below stays disabled
                // while editItemIsLoadingSatuan is true.
                Dropdown("Gudang", state.editItemLokasi.orEmpty(), state.availableLokasiGudang, { vm.onEditLokasiChange(it) })
            }
        },
        confirmButton = { TextButton(onClick = { vm.saveEditItem() }, enabled = !state.editItemIsLoadingSatuan) { Text("Simpan") } },
        dismissButton = { TextButton(onClick = { vm.closeEditItem() }) { Text("Batal") } },
    )
    if (state.showCheckout) CheckoutDialog(vm)
    // The title shows the voidPreview total, or 0 while no preview is loaded.
    if (state.isVoidReasonDialogVisible) AlertDialog(
        onDismissRequest = { vm.closeVoidReason() },
        title = { Text("Batalkan transaksi (${formatCurrency(state.voidPreview?.total ?: 0.0)})") },
        text = { OutlinedTextField(state.voidReason, { vm.onVoidReasonChange(it) }, label = { Text("Alasan") }, singleLine = true) },
        confirmButton = { TextButton(onClick = { vm.confirmVoid() }) { Text("Void") } },
        dismissButton = { TextButton(onClick = { vm.closeVoidReason() }) { Text("Batal") } },
    )
    if (state.isSupervisorPinVisible) AlertDialog(
        onDismissRequest = { vm.closeSupervisorPin() },
        title = { Text("PIN Supervisor") },
        text = {
            Column {
                // PasswordVisualTransformation only masks the PIN on screen; the plain text still
                // reaches onSupervisorPinChange.
                OutlinedTextField(state.supervisorPinInput, { vm.onSupervisorPinChange(it) }, label = { Text("PIN") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation())
                // The error line appears only while supervisorPinError is non-null.
                state.supervisorPinError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { TextButton(onClick = { vm.confirmSupervisorPin() }) { Text("OK") } },
        dismissButton = { TextButton(onClick = { vm.closeSupervisorPin() }) { Text("Batal") } },
    )
    if (state.showFindCustomer) FindCustomerDialog(vm, repositorySwitcher)
    if (state.showAddCustomer) AddCustomerDialog(vm)
    // Composed on every pass with authState and the view model's callbacks, with no flag check in
    // this file.
    AuthDialog(state.authState, vm::onAuthUserSelected, vm::onAuthPasswordChange, vm::confirmAuth, vm::closeAuth)
    PendingDialogs(vm)
}

@Composable
private fun CheckoutDialog(vm: PenjualanViewModel) {
    val state = vm.state
    AlertDialog(
        onDismissRequest = { vm.closeCheckout() },
        title = { Text("Pembayaran ${formatCurrency(state.total)}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // The EDC dropdown and card number field appear only while isCardPayment is
                // checked.
                Row(verticalAlignment = Alignment.CenterVertically) { Checkbox(state.isCardPayment, { vm.onCardPaymentChange(it) }); Text("Kartu / EDC") }
                if (state.isCardPayment) {
                    Dropdown("EDC", state.edcCode, state.edcList, { vm.onEdcChange(it) })
                    OutlinedTextField(state.noKartu, { vm.onNoKartuChange(it) }, label = { Text("Nomor kartu") }, singleLine = true)
                }
                // Enter in Bayar does the same as Simpan: processCheckout with its default
                // argument.
                OutlinedTextField(state.bayarInput, { vm.onBayarChange(it) }, label = { Text("Bayar") }, singleLine = true,
                    modifier = Modifier.onEnter { vm.processCheckout() })
                Text("Poin: ${formatInputNumber(state.points)}")
                // showUnderpaidConfirm adds a second prompt. Ya, simpan repeats processCheckout
                // with underpaidConfirmed = true, and Kembali calls handleUnderpaidCancel.
                if (state.showUnderpaidConfirm) {
                    Text("Pembayaran kurang dari total. Simpan juga?", color = MaterialTheme.colorScheme.error)
                    Row {
                        TextButton(onClick = { vm.processCheckout(underpaidConfirmed = true) }) { Text("Ya, simpan") }
                        TextButton(onClick = { vm.handleUnderpaidCancel() }) { Text("Kembali") }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { vm.processCheckout() }) { Text("Simpan") } },
        dismissButton = { TextButton(onClick = { vm.closeCheckout() }) { Text("Batal") } },
    )
}

@Composable
private fun FindCustomerDialog(vm: PenjualanViewModel, repositorySwitcher: RepositorySwitcher) {
    // The search text and the loaded customers are remembered only inside the dialog, so both
    // start empty each time it opens.
    var term by remember { mutableStateOf("") }
    var all by remember { mutableStateOf(emptyList<CustomerModel>()) }
    // Collects the repository flow while the dialog is composed, and the collection is cancelled
    // when the dialog leaves. Each emission replaces the whole list.
    LaunchedEffect(Unit) { repositorySwitcher.customerRepository.getCustomerFlow().collect { all = it } }
    AlertDialog(
        onDismissRequest = { vm.closeFindCustomer() },
        title = { Text("Cari Pelanggan") },
        text = {
            Column {
                OutlinedTextField(term, { term = it }, label = { Text("Kode / nama") }, singleLine = true)
                LazyColumn(Modifier.heightIn(max = 320.dp)) {
                    // A blank term shows every customer. Otherwise the match is case-insensitive
                    // on name or code, so the term 01 matches kode C-010. Tapping a row hands the
                    // whole model to addSelectedCustomer.
                    itemsIndexed(all.filter { term.isBlank() || it.nama.contains(term, true) || it.kode.contains(term, true) }) { _, c ->
                        Text("${c.kode}  ${c.nama}  ${c.tipeHarga.orEmpty()}", Modifier.fillMaxWidth().clickable { vm.addSelectedCustomer(c) }.padding(8.dp))
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = { vm.closeFindCustomer() }) { Text("Tutup") } },
    )
}

@Composable
private fun AddCustomerDialog(vm: PenjualanViewModel) {
    // Typed values live only in this dialog, reset each time it opens, and go to saveNewCustomer
    // exactly as typed.
    var kode by remember { mutableStateOf("") }
    var nama by remember { mutableStateOf("") }
    var telepon by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = { vm.closeAddCustomer() },
        title = { Text("Tambah Pelanggan") },
        text = {
            Column {
                OutlinedTextField(kode, { kode = it }, label = { Text("Kode") }, singleLine = true)
                OutlinedTextField(nama, { nama = it }, label = { Text("Nama") }, singleLine = true)
                OutlinedTextField(telepon, { telepon = it }, label = { Text("Telepon") }, singleLine = true)
            }
        },
        confirmButton = { TextButton(onClick = { vm.saveNewCustomer(kode, nama, telepon) }) { Text("Simpan") } },
        dismissButton = { TextButton(onClick = { vm.closeAddCustomer() }) { Text("Batal") } },
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HistoryPanel(vm: PenjualanViewModel) {
    val state = vm.state
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Icons.historyFilter()
        // Choosing Custom reveals the two date buttons below.
        Dropdown("Periode", state.historyDateFilter, dateFilterLabels, { vm.onHistoryDateFilterChange(it) })
        if (state.historyDateFilter == "Custom") {
            // The first argument of onDatePickerVisibilityChange selects the start picker (true)
            // or the end picker (false), and the second sets its visibility.
            OutlinedButton(onClick = { vm.onDatePickerVisibilityChange(true, true) }) { Text("Dari: ${state.historyStartDate}") }
            OutlinedButton(onClick = { vm.onDatePickerVisibilityChange(false, true) }) { Text("Sampai: ${state.historyEndDate}") }
        }
        Spacer(Modifier.weight(1f))
        OutlinedButton(onClick = { vm.printLastFive() }) { Text("Print 5 terakhir") }
    }
    // Builds at most two pickers, one per visible flag. The isStart value from each pair routes
    // both the picked date and the close call to the matching end of the range.
    listOf(true to state.isStartDatePickerVisible, false to state.isEndDatePickerVisible).forEach { (isStart, visible) ->
        if (!visible) return@forEach
        val picker = rememberDatePickerState()
        DatePickerDialog(
            onDismissRequest = { vm.onDatePickerVisibilityChange(isStart, false) },
            confirmButton = {
                TextButton(onClick = {
                    picker.selectedDateMillis?.let { ms ->
                        val date = java.time.Instant.ofEpochMilli(ms).atZone(java.time.ZoneOffset.UTC).toLocalDate().toString()
                        // DatePicker reports the chosen day as UTC midnight in millis, so
                        // converting in UTC keeps the same calendar day, and LocalDate.toString
                        // gives yyyy-MM-dd. With nothing selected, OK only closes the picker.
                        if (isStart) vm.onHistoryStartDateChange(date) else vm.onHistoryEndDateChange(date)
                    }
                    vm.onDatePickerVisibilityChange(isStart, false)
                }) { Text("OK") }
            },
        ) { DatePicker(picker) }
    }
    LazyColumn(Modifier.fillMaxWidth()) {
        // Edit, delete and restore address a row by list index, while print and void pass kasirId,
        // which equals noTrx.
        itemsIndexed(state.historyList) { i, trx ->
            Card(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
                Row(Modifier.padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("${trx.noTrx}  ${trx.tanggal.orEmpty()}  ${trx.namaCustomer}  ${formatCurrency(trx.total ?: 0.0)}  ${trx.status}",
                        Modifier.weight(1f).clickable { vm.onHistoryExpand(trx.id) })
                    TextButton(onClick = { vm.printKasir(trx.kasirId) }) { Text("Print") }
                    TextButton(onClick = { vm.editHistory(i) }) { Text("Ubah") }
                    // A deleted row offers only restore; delete and void are shown only for rows
                    // not deleted.
                    if (trx.isDeleted) TextButton(onClick = { vm.undeleteHistory(i) }) { Text("Pulihkan") }
                    else {
                        TextButton(onClick = { vm.deleteHistory(i) }) { Text("Hapus") }
                        // While a void is loading, only the row whose kasirId equals voidKasirId
                        // is disabled; other rows stay clickable.
                        TextButton(onClick = { vm.voidTransaction(trx.kasirId) }, enabled = !(state.isVoidLoading && state.voidKasirId == trx.kasirId)) {
                            Text("Void", color = MaterialTheme.colorScheme.error)
                        }
                    }
                }
                // Uses the same qty-to-unit division as the cart table.
                state.historyDetails[trx.id]?.forEach { d ->
                    Text("    ${d.kodeBarang} ${d.nama}  ${formatInputNumber((d.qty ?: 0.0) / (d.konversi ?: 1.0))} ${d.satuan.orEmpty()}  ${formatCurrency(d.subTotal ?: 0.0)}",
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}

@Composable
private fun PpobPanel(vm: PenjualanViewModel) {
    val state = vm.state
    val clipboard = LocalClipboardManager.current
    Card {
        Column(Modifier.padding(8.dp)) {
            Row(Modifier.clickable { vm.togglePpobExpanded() }, verticalAlignment = Alignment.CenterVertically) {
                Icons.ppob()
                // The header shows ppobDescription, and tapping it toggles isPpobExpanded.
                Text(" PPOB ${state.ppobDescription}")
            }
            if (state.isPpobExpanded) Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Enter reads vm.state at key time, while the icon button uses this composition's
                // snapshot. Both trim the input before calling inquiryCustomer.
                OutlinedTextField(state.mopulPhoneInput, { vm.setState(vm.state.copy(mopulPhoneInput = it)) }, label = { Text("Nomor HP / ID pelanggan") },
                    singleLine = true, modifier = Modifier.width(240.dp).onEnter { vm.inquiryCustomer(vm.state.mopulPhoneInput.trim()) })
                IconButton(onClick = { vm.inquiryCustomer(state.mopulPhoneInput.trim()) }, content = Icons.ppobInquiry)
                // Loading text takes precedence. Otherwise a result line appears only once
                // mopulSearchButton is set: the not-found flag wins over an error message, which
                // wins over the customer details.
                if (state.mopulSearchLoading) Text("Mencari...")
                else if (state.mopulSearchButton) Text(
                    if (state.isMopulSearchError) "Pelanggan tidak ditemukan (${state.mopulCustomerPhone})"
                    else if (state.mopulSearchError != null) "Gagal mencari pelanggan: ${state.mopulSearchError}"
                    else "${state.mopulCustomerName}  ${state.mopulCustomerPhone}  Daya ${state.mopulCustomerSegmentPower}  Saldo ${state.mopulCustomerSaldo}"
                )
                // Copies mopulCustomerPhone from the last result, an empty string when there is
                // none.
                TextButton(onClick = { clipboard.setText(AnnotatedString(state.mopulCustomerPhone)) }, content = Icons.copyButton)
                // Reset returns the input, the result fields and both error fields to their
                // defaults, leaving ppobCode and ppobDescription as they are.
                TextButton(onClick = {
                    vm.setState(vm.state.copy(mopulPhoneInput = "", mopulSearchButton = false, mopulCustomerName = "", mopulCustomerPhone = "",
                        mopulCustomerSaldo = "", mopulCustomerSegmentPower = "", mopulSearchError = null, isMopulSearchError = false))
                }, content = Icons.resetButton)
            }
        }
    }
}

@Composable
private fun PendingDialogs(vm: PenjualanViewModel) {
    val state = vm.state
    // Previews the number of cart lines and the total before savePending.
    if (state.showPendingSave) AlertDialog(
        onDismissRequest = { vm.closePendingSave() },
        title = { Text("Tunda transaksi ${state.noTrx}?") },
        text = { Text("${state.cartItems.size} item, ${formatCurrency(state.total)}") },
        confirmButton = { TextButton(onClick = { vm.savePending() }) { Text("Tunda") } },
        dismissButton = { TextButton(onClick = { vm.closePendingSave() }) { Text("Batal") } },
    )
    if (state.showPendingList) AlertDialog(
        onDismissRequest = { vm.closePendingList() },
        title = { Text("Transaksi Tertunda") },
        text = {
            LazyColumn(Modifier.heightIn(max = 320.dp)) {
                // Tapping a held sale does not load it yet; openPendingConfirm opens the confirm
                // dialog below.
                itemsIndexed(state.pendingList) { _, trx ->
                    Text("${trx.noTrx}  ${trx.namaCustomer}  ${formatCurrency(trx.total ?: 0.0)}",
                        Modifier.fillMaxWidth().clickable { vm.openPendingConfirm(trx) }.padding(8.dp))
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = { vm.closePendingList() }) { Text("Tutup") } },
    )
    // Copied to a local val so the null check below also smart-casts it inside the dialog lambdas.
    val pending = state.pendingTransaction
    // Needs both the flag and a chosen transaction. applyPending receives the index from indexOf,
    // which uses data-class equality. That gives the first equal entry, or -1 if the list no
    // longer holds one.
    if (state.showPendingConfirm && pending != null) AlertDialog(
        onDismissRequest = { vm.cancelPendingConfirm() },
        title = { Text("Ambil ${pending.noTrx}?") },
        text = { Text("Keranjang sekarang diganti dengan transaksi ini.") },
        confirmButton = { TextButton(onClick = { vm.applyPending(state.pendingList.indexOf(pending)) }) { Text("Ambil") } },
        dismissButton = { TextButton(onClick = { vm.cancelPendingConfirm() }) { Text("Batal") } },
    )
    // The title shows an empty number and a 0 total until deletePreviewData is loaded.
    if (state.showDeleteVoidConfirm) AlertDialog(
        onDismissRequest = { vm.closeDeleteVoidConfirm() },
        title = { Text("Void ${state.deletePreviewData?.noTrx.orEmpty()} (${formatCurrency(state.deletePreviewData?.total ?: 0.0)})") },
        text = { OutlinedTextField(state.deleteVoidReason, { vm.onDeleteVoidReasonChange(it) }, label = { Text("Alasan") }, singleLine = true) },
        confirmButton = { TextButton(onClick = { vm.confirmDeleteVoid() }) { Text("Void") } },
        dismissButton = { TextButton(onClick = { vm.closeDeleteVoidConfirm() }) { Text("Batal") } },
    )
}
