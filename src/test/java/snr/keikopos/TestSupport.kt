package snr.keikopos

import java.nio.file.Files
import snr.keikopos.data.SessionManager
import snr.keikopos.shared.repository.RepositorySwitcher

/** A fresh data folder with the seed data and the given settings; returns the session and repositories. */
fun freshHome(vararg settings: Pair<String, String>): Pair<SessionManager, RepositorySwitcher> {
    val home = Files.createTempDirectory("keikopos-test").toFile()
    // Each call points keikopos.home at a new temp folder, so nothing carries over from an earlier
    // test through that folder.
    System.setProperty("keikopos.home", home.path)
    // Given settings come after the defaults in the map sum, so they override userId or email.
    val all = mapOf("userId" to "kasir1", "email" to "kasir1@toko.test") + settings
    home.resolve("settings.properties").writeText(all.entries.joinToString("\n") { "${it.key}=${it.value}" })
    val session = SessionManager()
    return session to RepositorySwitcher(session)
}

/** Polls until the condition holds, failing after the time bound. */
fun waitFor(message: String = "condition", timeoutMs: Long = 5000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        // The bound is checked only while the condition is false, so a condition already true
        // returns at once.
        if (System.currentTimeMillis() > end) throw AssertionError("Timed out waiting for $message")
        Thread.sleep(20)
    }
}
