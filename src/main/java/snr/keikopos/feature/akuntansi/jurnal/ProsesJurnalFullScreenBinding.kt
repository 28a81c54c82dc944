/*
 * Voyager screen that shows ProsesJurnalScreen inside ResponsiveScaleBox and
 * CommonGradientBackground, and wires its back action to pop the current navigator.
 */
package snr.keikopos.feature.akuntansi.jurnal

import androidx.compose.runtime.Composable
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class ProsesJurnalFullScreenBinding : Screen {
	/**
	 * Must be shown under a Voyager Navigator, because currentOrThrow throws when no navigator is
	 * provided.
	 */
	@Composable
	override fun Content() {
		// Ambil navigator lokal
		val nav = LocalNavigator.currentOrThrow

		// Bungkus dengan ResponsiveScaleBox
		ResponsiveScaleBox {

			// Background gradient
			CommonGradientBackground {

				// Panggil layar inti
				ProsesJurnalScreen(
					onBack = { nav.pop() } // tombol kembali
				)
			}
		}
	}
}
