/*
 * Checks a release endpoint for a newer version and opens a download link. fetchUpdateInfo reads
 * the endpoint from the smo.updateUrl system property each call, decodes the JSON body into
 * ReleaseInfo and compares its version with APP_VERSION. openUpdateUrl tries the desktop browse
 * action first and falls back to xdg-open on Linux.
 */
package ovh.devcraft.smo

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import java.awt.Desktop
import java.net.URI
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import ovh.devcraft.smo.updater.OS
import ovh.devcraft.smo.updater.currentOperatingSystem

const val APP_VERSION = "1.0.0"

@Serializable
data class ReleaseInfo(val version: String, val downloadUrl: String)

/** Returns (isUpdateAvailable, version, downloadUrl) of the latest release. */
suspend fun fetchUpdateInfo(): Triple<Boolean, String, String> {
    val url = System.getProperty("smo.updateUrl", "http://localhost:8080/update")
    /**
     * A fresh client is created for each check and closed by use once the body is decoded.
     */
    val release = HttpClient(CIO).use { Json.decodeFromString<ReleaseInfo>(it.get(url).bodyAsText()) }
    return Triple(isNewer(release.version, APP_VERSION), release.version, release.downloadUrl)
}

private fun isNewer(version: String, current: String): Boolean {
    // Versions are compared numerically, part by part, and missing parts count as 0. So "1.10.0"
    // beats "1.0.0" at the second part, and "1.0" equals "1.0.0" and returns false. A non-numeric
    // part makes toInt throw.
    val new = version.split('.').map(String::toInt)
    val old = current.split('.').map(String::toInt)
    for (i in 0 until maxOf(new.size, old.size)) {
        val difference = new.getOrElse(i) { 0 } - old.getOrElse(i) { 0 }
        if (difference != 0) return difference > 0
    }
    return false
}

fun openUpdateUrl(url: String) {
    if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(URI(url))
    } else if (currentOperatingSystem == OS.LINUX) {
        ProcessBuilder("xdg-open", url).start()
    }
}
