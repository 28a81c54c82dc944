/*
 * Formatting and layout helpers shared across screens: toast levels, Indonesian number formatting
 * and parsing for display and input fields, a box that scales the UI to fit small windows, and a
 * background. All formatters share the id-ID symbols, so grouping uses '.' and decimals use ','.
 */
package snr.keikopos.global

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

/**
 * Toast maps each level to a colour in a when expression, so a new level needs a branch there.
 */
enum class ToastLevel { Success, Warning, Danger, Active }

/**
 * Built once and shared; each formatter creates its own DecimalFormat per call.
 */
private val idSymbols = DecimalFormatSymbols(Locale.forLanguageTag("id-ID"))

/** Rupiah with dot thousands, e.g. 12500.0 gives "Rp 12.500". */
fun formatCurrency(value: Double): String = "Rp " + DecimalFormat("#,##0.##", idSymbols).format(value)

/**
 * Shows up to digits fraction places and drops trailing zeros: formatDecimal(1234.5, 2) gives
 * "1.234,5".
 */
fun formatDecimal(value: Double, digits: Int): String =
    DecimalFormat("#,##0." + "#".repeat(digits), idSymbols).format(value)

/** Plain number for an input field: no grouping, no trailing ".0". */
fun formatInputNumber(value: Double?): String {
    // Null shows as 0.
    val v = value ?: 0.0
    return if (v == Math.rint(v)) v.toLong().toString() else v.toString()
}

/** Reads "1.234,5" as well as "1234.5"; anything unreadable is 0. */
fun String.toDoubleLocale(): Double {
    val s = trim()
    // A comma marks the decimal, so dots are grouping and are removed. Without a comma the dot is
    // the decimal, so "1.234" reads as 1.234, not 1234.
    val normal = if (s.contains(',')) s.replace(".", "").replace(',', '.') else s
    // Blank or unreadable text gives 0.0 instead of failing.
    return normal.toDoubleOrNull() ?: 0.0
}

/**
 * A separate JVM name, because this function and the extension would otherwise have the same JVM
 * signature.
 */
@JvmName("toDoubleLocaleOf")
fun toDoubleLocale(value: String): Double = value.toDoubleLocale()

/** Scales its content down on windows smaller than the 1280 x 800 design size. */
@Composable
fun ResponsiveScaleBox(content: @Composable () -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Takes the smaller window-to-design ratio, capped at 1 and floored at 0.5. A 960 x 800
        // window gives 0.75, and 1920 x 1080 gives 1.
        val scale = minOf(maxWidth / 1280.dp, maxHeight / 800.dp, 1f).coerceAtLeast(0.5f)
        val density = LocalDensity.current
        // Shrinking density makes every dp draw smaller; fontScale is kept.
        CompositionLocalProvider(LocalDensity provides Density(density.density * scale, density.fontScale)) {
            // The box is laid out at window size divided by scale in the new density. At 0.75, a
            // 960 dp wide window gives 1280 dp, so the content is laid out as on a design-width
            // window while filling the real one.
            Box(Modifier.requiredSize(maxWidth / scale, maxHeight / scale), contentAlignment = Alignment.TopStart) { content() }
        }
    }
}

@Composable
fun CommonGradientBackground(content: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFFE3F2FD), Color(0xFFFFFFFF))))) { content() }
}
