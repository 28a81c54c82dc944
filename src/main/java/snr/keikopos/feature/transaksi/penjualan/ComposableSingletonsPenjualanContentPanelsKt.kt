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
object `ComposableSingletons$PenjualanContentPanelsKt` {

    internal val `lambda$_1326158415`: @Composable () -> Unit = {
        Icon(Icons.Default.Person, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
    }

    /**
     * Unlike the other icons here, this one has a description, at 18 dp; the entry at 83 draws the
     * same icon with the same size and tint.
     */
    internal val `lambda$_1721605712`: @Composable () -> Unit = {
        Icon(
            Icons.Default.PersonAdd,
            contentDescription = "Tambah Pelanggan",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    internal val `lambda$1856731161`: @Composable () -> Unit = {
        Icon(Icons.Default.QrCode, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
    }

    internal val `lambda$1337781432`: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
    }

    internal val `lambda$_1127105013`: @Composable () -> Unit = {
        Icon(
            Icons.Default.ElectricalServices,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    /**
     * No tint is passed, so the icon takes the local content colour of whatever surrounds it.
     */
    internal val `lambda$414532336`: @Composable () -> Unit = {
        Icon(Icons.Default.HourglassEmpty, contentDescription = null, modifier = Modifier.size(24.dp))
    }

    /**
     * The fixed orange tint does not follow the theme, so it looks the same in light and dark
     * schemes; only the description text tells it apart from the cash-in icon for accessibility.
     */
    internal val `lambda$_895207193`: @Composable () -> Unit = {
        Icon(
            Icons.Default.MoneyOff,
            contentDescription = "Kas Keluar",
            modifier = Modifier.size(24.dp),
            tint = Color(0xFFFF9800)
        )
    }

    /**
     * The fixed green tint pairs with the orange outflow icon; both are 24 dp and carry a
     * description because they are the only cue besides colour.
     */
    internal val `lambda$_95632664`: @Composable () -> Unit = {
        Icon(
            Icons.Default.AttachMoney,
            contentDescription = "Kas Masuk",
            modifier = Modifier.size(24.dp),
            tint = Color(0xFF4CAF50)
        )
    }

    internal val `lambda$2058859962`: @Composable () -> Unit = {
        Icon(
            Icons.Default.PersonAdd,
            contentDescription = "Tambah Pelanggan",
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }

    internal val `lambda$_1168050601`: @Composable () -> Unit = {
        Icon(Icons.Default.QrCode, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
    }

    internal val `lambda$_1298619634`: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
    }

    internal val `lambda$_1738345245`: @Composable () -> Unit = {
        Icon(Icons.Default.Search, contentDescription = null)
    }

    /**
     * Content for a row-scoped slot such as a button body, so the icon, the 6 dp spacer and the
     * label are laid out side by side in that order.
     */
    internal val `lambda$363304902`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.ContentCopy, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Copy", style = MaterialTheme.typography.labelSmall)
    }

    /**
     * Row-scoped content with text only, coloured with the theme's error colour so this action
     * stands apart from the neutral Copy label.
     */
    internal val `lambda$92242158`: @Composable RowScope.() -> Unit = {
        Text(
            "Reset",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.labelSmall
        )
    }

    /**
     * The 8 dp start padding is applied before the size, so the icon stays 20 dp and the padding
     * adds space outside it.
     */
    internal val `lambda$_1929486816`: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Payments,
            contentDescription = null,
            modifier = Modifier.padding(start = 8.dp).size(20.dp),
            tint = MaterialTheme.colorScheme.primary
        )
    }
}
