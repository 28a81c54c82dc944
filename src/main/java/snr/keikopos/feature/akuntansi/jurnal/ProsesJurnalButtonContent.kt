package snr.keikopos.feature.akuntansi.jurnal

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Holds the button content as one shared lambda so it is built once, not on every recomposition.
 */
internal object ProsesJurnalButtonContent {

    /* * Konten Tombol Batalkan
     * Berisi Icon Delete, Spacer 8dp, teks 'Batalkan Jurnal Auto'
    */
    internal val batalkanJurnalAuto: @Composable RowScope.() -> Unit = {
        // Icon Delete, contentDescription = null
        Icon(imageVector = Icons.Default.Delete, contentDescription = null)

        // Spacer width 8dp
        Spacer(modifier = Modifier.width(8.dp))

        // Text "Batalkan Jurnal Auto"
        Text(text = "Batalkan Jurnal Auto")
    }
}
