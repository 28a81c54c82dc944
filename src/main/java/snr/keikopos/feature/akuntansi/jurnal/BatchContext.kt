package snr.keikopos.feature.akuntansi.jurnal

import snr.keikopos.db.entities.ConnectedAccountEntity
import snr.keikopos.shared.repository.CoARepository
import snr.keikopos.shared.repository.JualRepository
import snr.keikopos.shared.repository.JurnalRepository
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType

/**
 * Shared state for one journal batch run, passing repositories, mapped accounts, the day string
 * and already-used source ids to each step.
 */
private class BatchContext(
    val connectedAccounts: List<ConnectedAccountEntity>,
    val jurnalRepository: JurnalRepository,
    val coARepository: CoARepository,
    val jualRepo: JualRepository,
    val currentDayStr: String,
    val existingSourceIds: Set<String>
) {
    /**
     * Returns an empty string when no connected account has this function code, so callers must
     * check for blank.
     */
    fun findKode(functionCode: String): String {
        return connectedAccounts.find { it.functionCode == functionCode }?.kodeAkun ?: ""
    }

    // Falls back to the code itself when the account is missing or the lookup fails
    suspend fun getNama(kode: String): String {
        return try { coARepository.getAkunById(kode)?.nama ?: kode } catch (_: Exception) { kode }
    }

    /**
     * Each call draws a new JURNAL transaction number, so call it once per journal and reuse it.
     */
    suspend fun createId(): String = IdGenerator.generateTrxNo(TransactionType.JURNAL)
}
