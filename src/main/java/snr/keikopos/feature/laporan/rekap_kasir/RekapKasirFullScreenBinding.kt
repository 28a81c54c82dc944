/*
 * Shows RekapKasirScreen full-screen as a Voyager screen, wrapped in ResponsiveScaleBox and
 * CommonGradientBackground. It uses either a view model passed in or one it builds from the
 * composition locals.
 */
package snr.keikopos.feature.laporan.rekap_kasir

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox
import snr.keikopos.localRepositorySwitcher
import snr.keikopos.localSessionManager

/**
 * A non-null viewModel is used as is. With null, Content builds and remembers its own.
 */
class RekapKasirFullScreenBinding(
    private val viewModel: RekapKasirViewModel? = null
) : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow fails if this screen is composed outside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow
        val sessionManager = localSessionManager.current // Dependencies
        val repositorySwitcher = localRepositorySwitcher.current // Dependencies

        // Use remember to avoid recreating viewModel on recomposition
        val vm = viewModel ?: remember {
            // Built only when no viewModel was passed. The remember has no keys, so later changes
            // to the session manager or repository switcher do not rebuild it.
            RekapKasirViewModel(
                sessionManager,
                repositorySwitcher
            )
        }

        ResponsiveScaleBox {
            CommonGradientBackground {
                // onBack pops this screen off the navigator read above.
                RekapKasirScreen(
                    viewModel = vm,
                    onBack = { navigator.pop() },
                )
            }
        }
    }
}
