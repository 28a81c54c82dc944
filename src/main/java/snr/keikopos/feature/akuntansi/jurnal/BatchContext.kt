package snr.keikopos.feature.akuntansi.jurnal

import snr.keikopos.db.entities.ConnectedAccountEntity
import snr.keikopos.models.JurnalDetailModel
import snr.keikopos.models.JurnalModel
import snr.keikopos.shared.repository.CoARepository
import snr.keikopos.shared.repository.JualRepository
import snr.keikopos.shared.repository.JurnalRepository
import snr.keikopos.shared.repository.RepositorySwitcher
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

/** One line per connected function, skipped when its account code is blank or its amount is zero. */
private suspend fun BatchContext.line(functionCode: String, debet: Double, kredit: Double): JurnalDetailModel? {
    val kode = findKode(functionCode)
    if (kode.isBlank() || (debet == 0.0 && kredit == 0.0)) return null
    return JurnalDetailModel(kodeAkun = kode, namaAkun = getNama(kode), debet = debet, kredit = kredit)
}

/**
 * Makes one automatic journal for each saved sale of the day that has none yet: cash and non-cash
 * debit against sales and PPN credit, and the cost of goods against stock. Returns how many it made.
 */
suspend fun prosesJurnalAuto(repositorySwitcher: RepositorySwitcher, day: String): Int {
    val jurnalRepository = repositorySwitcher.jurnalRepository
    val ctx = BatchContext(
        connectedAccounts = repositorySwitcher.coARepository.getConnectedAccounts(),
        jurnalRepository = jurnalRepository,
        coARepository = repositorySwitcher.coARepository,
        jualRepo = repositorySwitcher.jualRepository,
        currentDayStr = day,
        existingSourceIds = jurnalRepository.getJurnalByDate(day).map { it.sumber }.toSet(),
    )
    val sales = ctx.jualRepo.getSalesOfDay(ctx.currentDayStr).filter { it.noTrx !in ctx.existingSourceIds }
    sales.forEach { sale ->
        val total = sale.total ?: 0.0
        val nonTunai = sale.nonTunai ?: 0.0
        val ppn = sale.ppn ?: 0.0
        val hpp = ctx.jualRepo.getJualDetails(sale.noTrx).sumOf { it.subhpp ?: 0.0 }
        val lines = listOfNotNull(
            ctx.line("KAS", total - nonTunai, 0.0),
            ctx.line("BANK", nonTunai, 0.0),
            ctx.line("PENJUALAN", 0.0, total - ppn),
            ctx.line("PPN", 0.0, ppn),
            ctx.line("HPP", hpp, 0.0),
            ctx.line("PERSEDIAAN", 0.0, hpp),
        )
        ctx.jurnalRepository.saveJurnal(JurnalModel(ctx.createId(), ctx.currentDayStr, sale.noTrx, "Penjualan ${sale.noTrx}", true), lines)
    }
    return sales.size
}
