package snr.keikopos.db.entities

data class UserEntity(
    val id: String = "",
    val userId: String = "",
    val userName: String = "",
    val password: String = "",
    val level: String? = null,
    val rowVersion: Long? = null,
    val isDeleted: Boolean? = null,
    val syncStatus: Int = 0,
)

/** An access level; permissions is a comma-separated list such as "Editing,Laporan". */
data class HakAksesEntity(val level: String = "", val permissions: String = "")

fun HakAksesEntity.hasPermission(name: String): Boolean =
    permissions.split(',').any { it.trim().equals(name, ignoreCase = true) }

/** Maps a journal function (KAS, BANK, PENJUALAN, PPN, HPP, PERSEDIAAN) to an account code. */
data class ConnectedAccountEntity(val functionCode: String = "", val kodeAkun: String = "")

data class JualVoidEntity(
    val id: String,
    val tipe: String,
    val noReferensi: String,
    val jumlahPoint: Double,
    val jumlahItem: Int,
    val diinputOleh: String,
    val disetujuiOleh: String,
    val alasan: String,
    val customerNama: String,
    val tanggal: String,
)
