package snr.keikopos.feature.laporan.rekap_kasir

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.models.RekapKasirModel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.DateTimeUtils

data class RekapKasirState(
    val tanggal: String = DateTimeUtils.today().toString(),
    val rows: List<RekapKasirModel> = emptyList(),
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
) {
    val total: RekapKasirModel get() = RekapKasirModel("TOTAL", rows.sumOf { it.jumlah }, rows.sumOf { it.total }, rows.sumOf { it.tunai }, rows.sumOf { it.nonTunai })
}

/** The day's sales per cashier. */
class RekapKasirViewModel(
    private val sessionManager: SessionManager,
    private val repositorySwitcher: RepositorySwitcher,
) {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    var state by mutableStateOf(RekapKasirState())
        private set

    fun onTanggalChange(value: String) {
        state = state.copy(tanggal = value)
        load()
    }

    fun load() {
        scope.launch {
            state = state.copy(isLoading = true)
            state = runCatching { repositorySwitcher.jualRepository.getRekapKasir(state.tanggal) }.fold(
                { state.copy(rows = it, isLoading = false, errorMessage = null) },
                { state.copy(isLoading = false, errorMessage = "Gagal memuat rekap: ${it.message}") },
            )
        }
    }
}
