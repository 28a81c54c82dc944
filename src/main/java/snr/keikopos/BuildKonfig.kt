/*
 * Holds the app version name and its matching numeric version code.
 */
package snr.keikopos

object BuildKonfig {
    val APP_VERSION: String = "4.0.2"
    val VERSION_CODE: Int = 402
}
