/*
 * Tests ConfigManager against the real config.json in the home CoopCursors folder. It checks that
 * the defaults are written on first start, and that a missing default shortcut is put ahead of the
 * stored ones. Saving is awaited by polling the file.
 */
package ovh.devcraft.smo

import java.io.File
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Test

class ConfigManagerTest {
    /**
     * The real user file is used, so these tests delete and overwrite it.
     */
    private val file = File(System.getProperty("user.home"), "CoopCursors/config.json")

    /**
     * Polls up to 100 times, 50 ms apart (about 5 s), until the file parses and until holds. Parse
     * errors from a half-written file are ignored.
     */
    private fun savedConfig(until: (Config) -> Boolean): Config {
        repeat(100) {
            runCatching { Json.decodeFromString<Config>(file.readText()) }.getOrNull()?.let { if (until(it)) return it }
            Thread.sleep(50)
        }
        throw AssertionError("config.json was not saved")
    }

    @Test
    fun firstStartWritesTheDefaults() {
        file.delete()
        ConfigManager.initializeConfigManager()
        val defaults = Config(System.getProperty("user.name"), 0xFF0000FF.toInt(), Config.DEFAULT_SHORTCUTS)
        assertEquals(defaults, ConfigManager.config())
        assertEquals(defaults, savedConfig { true })
    }

    @Test
    fun missingDefaultShortcutsAreAddedInFrontAndSaved() {
        file.parentFile.mkdirs()
        file.writeText(
            """{"username":"ann","color":-65536,"theme":"dark","shortcuts":[
              {"name":"ToggleOverlay","keyCombo":"Ctrl + O"},{"name":"ToggleOwnCursorTx","keyCombo":"Alt + C"}]}"""
        )
        ConfigManager.initializeConfigManager()
        val expected = listOf(
            Shortcut("ShortToggleOverlay", "Ctrl + Shift + Space"),
            Shortcut("ToggleOverlay", "Ctrl + O"),
            Shortcut("ToggleOwnCursorTx", "Alt + C")
        )
        assertEquals(expected, ConfigManager.config().shortcuts)
        // Waits for three entries, because until the save the file still holds only the two
        // written above.
        assertEquals(expected, savedConfig { it.shortcuts.size == 3 }.shortcuts)
    }
}
