package snr.keikopos.hardware

import java.io.File
import snr.keikopos.data.SessionManager

/**
 * Cash drawer and customer pole display, written to the device paths of settings.properties
 * (drawerPath, polePath); an empty path means the device is not configured and nothing is sent.
 */
object PeripheralManager {
    /** ESC p 0: the ESC/POS pulse that kicks the drawer open. */
    private val DRAWER_KICK = byteArrayOf(0x1B, 0x70, 0x00, 0x19, 0xFA.toByte())

    /** Opens the drawer whatever the amount, zero included. */
    fun openCashDrawerIfConfigured(amountWritten: Double, sessionManager: SessionManager) {
        send(sessionManager.setting("drawerPath"), DRAWER_KICK)
    }

    /** Clears the pole (0x0C) and shows up to two lines of text. */
    fun showOnPole(sessionManager: SessionManager, text: String) {
        // Lines after the second are dropped. The two kept lines are joined with CR LF.
        send(sessionManager.setting("polePath"), byteArrayOf(0x0C) + text.lines().take(2).joinToString("\r\n").toByteArray())
    }

    fun printText(sessionManager: SessionManager, text: String) {
        // Three line feeds follow the text so it is fed past the print head.
        send(sessionManager.setting("printerPath"), text.toByteArray() + "\n\n\n".toByteArray())
    }

    private fun send(path: String, bytes: ByteArray) {
        // A blank setting sends nothing and raises no error.
        if (path.isBlank()) return
        // Appends to the device file without truncating it. The file is opened and closed on every
        // call.
        File(path).appendBytes(bytes)
    }
}
