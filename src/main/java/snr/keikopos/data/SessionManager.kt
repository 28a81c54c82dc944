package snr.keikopos.data

import java.io.File
import java.util.Properties
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.HakAksesEntity

/**
 * The signed-in user and the device settings, read from settings.properties in the data folder.
 * Sign-in itself is not part of this program: the file names the user (userId, email).
 */
class SessionManager(private val file: File = File(DatabaseHelper.home, "settings.properties")) {
    private val props = Properties().apply { if (file.exists()) file.reader().use { load(it) } }

    val userId: String? get() = props.getProperty("userId")?.takeIf { it.isNotBlank() }
    val muEmail: String? get() = props.getProperty("email")?.takeIf { it.isNotBlank() }

    /** A device path or URL from the settings; blank means not configured. */
    fun setting(key: String): String = props.getProperty(key).orEmpty().trim()

    fun getCurrentHakAkses(): HakAksesEntity? {
        val db = DatabaseHelper.database
        return db.query<HakAksesEntity>(
            "SELECT h.* FROM hak_akses h JOIN users u ON u.level = h.level WHERE u.userId = ?", userId
        ).firstOrNull()
    }

    val isCustomerInfoExpanded: Boolean get() = props.getProperty("customerInfoExpanded", "true").toBoolean()
    val isPpobExpanded: Boolean get() = props.getProperty("ppobExpanded", "false").toBoolean()

    fun setCustomerInfoExpanded(expanded: Boolean) = save("customerInfoExpanded", expanded)
    fun setPpobExpanded(expanded: Boolean) = save("ppobExpanded", expanded)

    @Synchronized
    private fun save(key: String, value: Any) {
        props.setProperty(key, value.toString())
        file.parentFile.mkdirs()
        file.writer().use { props.store(it, "KeikoPOS settings") }
    }
}
