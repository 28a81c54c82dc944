/*
 * Supplies ready-made composable slot lambdas for the sales screens, each drawing one Material
 * icon or a short label when a caller invokes it inside its own composition. The lambdas hold no
 * state and take no arguments, so they can be invoked in any order, and their look is fixed by the
 * icon, size and tint chosen here. Theme-tinted entries read MaterialTheme.colorScheme when they
 * are composed, so they follow whichever theme encloses the caller.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.ElectricalServices
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.MoneyOff
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by the sales content panels.
object PenjualanIcons {

    /**
     * The null content description marks the icon as decorative, so accessibility services skip it
     * and the surrounding field's label must carry the meaning.
     */
    internal val customer: @Composable () -> Unit = {
        Icon(Icons.Default.Person, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
    }

    /**
     * Carries a description, at 18 dp; addCustomerTwin draws the same icon with the same size and
     * tint.
     */
    internal val addCustomer: @Composable () -> Unit = {
        Icon(
            Icons.Default.PersonAdd,
            contentDescription = "Tambah Pelanggan",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    internal val barcode: @Composable () -> Unit = {
        Icon(Icons.Default.QrCode, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
    }

    internal val findCustomer: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
    }

    internal val ppob: @Composable () -> Unit = {
        Icon(
            Icons.Default.ElectricalServices,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * No tint is passed, so the icon takes the local content colour of the surface it is placed
     * on, as historyFilter does too.
     */
    internal val pending: @Composable () -> Unit = {
        Icon(Icons.Default.HourglassEmpty, contentDescription = null, modifier = Modifier.size(24.dp))
    }

    /**
     * The fixed ARGB colour ignores the theme, so it stays the same in light and dark schemes;
     * cashIn follows the same pattern with its own colour.
     */
    internal val cashOut: @Composable () -> Unit = {
        Icon(
            Icons.Default.MoneyOff,
            contentDescription = "Kas Keluar",
            modifier = Modifier.size(24.dp),
            tint = Color(0xFFFF9800)
        )
    }

    internal val cashIn: @Composable () -> Unit = {
        Icon(
            Icons.Default.AttachMoney,
            contentDescription = "Kas Masuk",
            modifier = Modifier.size(24.dp),
            tint = Color(0xFF4CAF50)
        )
    }

    internal val addCustomerTwin: @Composable () -> Unit = {
        Icon(
            Icons.Default.PersonAdd,
            contentDescription = "Tambah Pelanggan",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    internal val ppobInquiry: @Composable () -> Unit = {
        Icon(Icons.Default.QrCode, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
    }

    internal val findBarang: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
    }

    internal val historyFilter: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null)
    }

    /**
     * The RowScope receiver means this must be called inside a Row, such as a button content slot:
     * a 16 dp icon, then a 6 dp gap, so the label starts 22 dp in.
     */
    internal val copyButton: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.ContentCopy, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Copy", style = MaterialTheme.typography.labelSmall)
    }

    /**
     * Only text, drawn in the theme's error colour; the RowScope receiver ties it to the same
     * Row-based slots as copyButton.
     */
    internal val resetButton: @Composable RowScope.() -> Unit = {
        Text(
            "Reset",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.labelSmall
        )
    }

    /**
     * Padding is applied before size, so the 20 dp box is the icon itself and the 8 dp start inset
     * is added outside it, taking 28 dp of width; reversing the order would squeeze the drawn icon
     * into 12 dp of width.
     */
    internal val bayar: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Payments,
            contentDescription = null,
            modifier = Modifier.padding(start = 8.dp).size(20.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }
}
