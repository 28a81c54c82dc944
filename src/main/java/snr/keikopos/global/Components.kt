package snr.keikopos.global

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import snr.keikopos.models.AuthState
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.BarangRepository
import snr.keikopos.db.entities.UserEntity

/** Runs the action when Enter is pressed in the field. */
fun Modifier.onEnter(action: () -> Unit) = onPreviewKeyEvent {
    // Only KeyDown triggers the action, so one press fires once. Returning true consumes the event
    // so the field does not also handle Enter, and false lets every other key through.
    if (it.type == KeyEventType.KeyDown && (it.key == Key.Enter || it.key == Key.NumPadEnter)) { action(); true } else false
}

/** A button showing the chosen value that opens the list of options. */
@Composable
fun Dropdown(label: String, selected: String, options: List<String>, onSelect: (String) -> Unit, modifier: Modifier = Modifier) {
    // The open state lives in this composable only, so each Dropdown opens and closes on its own.
    var open by remember { mutableStateOf(false) }
    Box(modifier) {
        // A blank selection is shown as "-".
        OutlinedButton(onClick = { open = true }) { Text("$label: ${selected.ifBlank { "-" }}") }
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Choosing an option closes the menu and passes the option text to onSelect; the
            // button changes only when the caller updates selected.
            options.forEach { DropdownMenuItem(text = { Text(it) }, onClick = { open = false; onSelect(it) }) }
        }
    }
}

/** Shows a message for a few seconds, coloured by its level, then consumes it. */
@Composable
fun Toast(message: String?, level: ToastLevel, onShown: () -> Unit) {
    // A null message draws nothing, and the effect below leaves the composition with it, which
    // stops its timer.
    if (message == null) return
    // Keyed on the message text: a new text restarts the 3.5 s wait, while the same text shown
    // again does not, and onShown is called once per text.
    LaunchedEffect(message) { delay(3500); onShown() }
    val color = when (level) {
        ToastLevel.Success -> Color(0xFF2E7D32); ToastLevel.Warning -> Color(0xFFEF6C00)
        ToastLevel.Danger -> Color(0xFFC62828); ToastLevel.Active -> Color(0xFF1565C0)
    }
    Snackbar(Modifier.padding(16.dp), containerColor = color) { Text(message, color = Color.White) }
}

/** The find-item dialog: search by code or name at the location, pick one. */
@Composable
fun FindBarangDialog(barangRepository: BarangRepository, lokasi: String, onSelect: (v_BarangModel) -> Unit, onDismiss: () -> Unit) {
    // The typed term and its results exist only while the dialog is in the composition.
    var term by remember { mutableStateOf("") }
    var results by remember { mutableStateOf(emptyList<v_BarangModel>()) }
    // Reruns on every change of term and cancels the search still running. An empty term matches
    // every item, up to the repository's limit of 50. lokasi is not a key, so only the term starts
    // a new search.
    LaunchedEffect(term) { results = barangRepository.searchBarang(term, lokasi) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Cari Barang") },
        text = {
            Column {
                OutlinedTextField(term, { term = it }, label = { Text("Kode / nama") }, singleLine = true)
                // Capped height, so a long result list scrolls inside the dialog.
                LazyColumn(Modifier.heightIn(max = 320.dp)) {
                    // Tapping a row only calls onSelect; closing the dialog is left to the caller.
                    items(results) { b ->
                        Text("${b.kode}  ${b.nama}  ${b.satuan.orEmpty()}  ${formatCurrency(b.harga ?: 0.0)}",
                            Modifier.fillMaxWidth().clickable { onSelect(b) }.padding(8.dp))
                    }
                }
            }
        },
        confirmButton = {},
        dismissButton = { TextButton(onClick = onDismiss) { Text("Tutup") } },
    )
}

/** The approval dialog: a user whose level has "Editing" and that user's password. */
@Composable
fun AuthDialog(auth: AuthState, onUserSelected: (UserEntity) -> Unit, onPasswordChange: (String) -> Unit, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // Visibility follows auth.showAuthDialog, so the caller opens and closes the dialog through
    // AuthState.
    if (!auth.showAuthDialog) return
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Otorisasi") },
        text = {
            Column {
                // Users are chosen by userName; the chosen name is mapped back to the first user
                // with that name.
                Dropdown("User", auth.selectedAuthUser?.userName.orEmpty(), auth.authorizedUsers.map { it.userName },
                    { name -> auth.authorizedUsers.firstOrNull { it.userName == name }?.let(onUserSelected) })
                // Pressing Enter in the password field confirms, the same as OK.
                OutlinedTextField(auth.authPasswordInput, onPasswordChange, label = { Text("Password") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(), modifier = Modifier.onEnter(onConfirm))
                // The error line appears only while authError is set.
                auth.authError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { TextButton(onClick = onConfirm) { Text("OK") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Batal") } },
    )
}

/** A row of label: value pairs for totals. */
@Composable
fun TotalsRow(vararg pairs: Pair<String, Double>) {
    Row { pairs.forEach { (label, value) -> Text("$label: ${formatCurrency(value)}", Modifier.padding(end = 24.dp), style = MaterialTheme.typography.titleMedium) } }
}

/** The item line of a return: code (Enter looks it up), find, unit, quantity, price, add. */
@Composable
fun ReturItemEntry(
    kode: String, onKodeChange: (String) -> Unit, onCheck: () -> Unit, onFind: () -> Unit, barang: v_BarangModel?,
    satuanOptions: List<String>, satuan: String, onSatuanChange: (String) -> Unit,
    qty: Double, onQtyChange: (Double) -> Unit, harga: Double, onHargaChange: (Double) -> Unit, onAdd: () -> Unit,
) {
    Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically, horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)) {
        // Enter in the code field runs onCheck for the lookup; typing alone only updates the code.
        OutlinedTextField(kode, onKodeChange, label = { Text("Kode / barcode, Enter") }, singleLine = true,
            modifier = Modifier.width(240.dp).onEnter(onCheck))
        TextButton(onClick = onFind) { Text("Cari") }
        Dropdown("Satuan", satuan, satuanOptions, onSatuanChange)
        OutlinedTextField(formatInputNumber(qty), { onQtyChange(it.toDoubleLocale()) }, label = { Text("Qty") }, singleLine = true, modifier = Modifier.width(100.dp))
        // Same parsing as quantity: "12.500,5" gives 12500.5.
        OutlinedTextField(formatInputNumber(harga), { onHargaChange(it.toDoubleLocale()) }, label = { Text("Harga") }, singleLine = true, modifier = Modifier.width(140.dp))
        // Adding is possible only once an item has been found or picked.
        androidx.compose.material3.Button(onClick = onAdd, enabled = barang != null) { Text("Tambah") }
        // Shows the current item's code and name, or nothing when there is none.
        Text(barang?.let { "${it.kode} ${it.nama}" }.orEmpty())
    }
}

/** The payment line of a return: non-cash amount and bank, cash the rest, save. */
@Composable
fun ReturPayment(
    grandTotal: Double, tunai: Double, nonTunai: Double, onNonTunaiChange: (Double) -> Unit, card: Boolean, onCardChange: (Boolean) -> Unit,
    bank: String, banks: List<String>, onBankChange: (String) -> Unit, saving: Boolean, onSave: () -> Unit,
) {
    Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically, horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)) {
        // tunai comes from the caller; this row shows it but does not work it out.
        TotalsRow("Total" to grandTotal, "Tunai" to tunai)
        // The non-cash amount is read like other numbers, and unreadable text gives 0.
        OutlinedTextField(formatInputNumber(nonTunai), { onNonTunaiChange(it.toDoubleLocale()) }, label = { Text("Non tunai") }, singleLine = true, modifier = Modifier.width(150.dp))
        androidx.compose.material3.Checkbox(card, onCardChange); Text("Kartu")
        // The bank choice shows only while the card box is ticked; unticking it does not clear
        // bank.
        if (card) Dropdown("Bank", bank, banks, onBankChange)
        // Disabled while saving, so a second press cannot start another save.
        androidx.compose.material3.Button(onClick = onSave, enabled = !saving) { Text("Simpan") }
    }
}

/** Period, custom range, search and the page's total of a return history. */
@Composable
fun ReturHistoryFilter(
    filter: String, onFilterChange: (String) -> Unit, start: String, onStartChange: (String) -> Unit, end: String, onEndChange: (String) -> Unit,
    search: String, onSearchChange: (String) -> Unit, onSearch: () -> Unit, total: Double,
) {
    Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically, horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp)) {
        // Period labels come from dateFilterLabels; this row only forwards the choice.
        Dropdown("Periode", filter, snr.keikopos.util.dateFilterLabels, onFilterChange)
        // The start and end fields appear only for "Custom". They are free text, in yyyy-MM-dd as
        // their labels ask.
        if (filter == "Custom") {
            OutlinedTextField(start, onStartChange, label = { Text("Dari (yyyy-MM-dd)") }, singleLine = true, modifier = Modifier.width(170.dp))
            OutlinedTextField(end, onEndChange, label = { Text("Sampai") }, singleLine = true, modifier = Modifier.width(170.dp))
        }
        // The search runs on Enter only; onSearchChange just updates the text.
        OutlinedTextField(search, onSearchChange, label = { Text("Cari nomor, Enter") }, singleLine = true, modifier = Modifier.width(220.dp).onEnter(onSearch))
        TotalsRow("Total" to total)
    }
}
