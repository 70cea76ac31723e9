/*
 * Picks the operating system from the os.name prefix, treating anything not Windows or Mac as
 * Linux, and sets the installer folder as CoopCursors under the user's home.
 */
package ovh.devcraft.smo.updater

import java.nio.file.Paths

enum class OS { WINDOWS, MAC, LINUX }

val currentOperatingSystem: OS = System.getProperty("os.name").lowercase().let {
    when {
        it.startsWith("windows") -> OS.WINDOWS
        it.startsWith("mac") -> OS.MAC
        else -> OS.LINUX
    }
}

val installerSavePath: String = Paths.get(System.getProperty("user.home"), "CoopCursors").toString()

interface FakeLogger {
    fun info(message: () -> String) = println(message())
}
