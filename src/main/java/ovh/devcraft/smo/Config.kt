/*
 * Holds the user's saved settings and can add back any default shortcut whose name is missing from
 * the saved list. It returns the merged config together with a flag that says whether the result
 * needs saving.
 */
package ovh.devcraft.smo

import kotlinx.serialization.Serializable

@Serializable
data class Config(
    val username: String,
    val color: Int,
    val shortcuts: List<Shortcut> = DEFAULT_SHORTCUTS
) {
    fun checkedForShortcuts(): ConfigCheckResult {
        // Matching is by name only, so a saved shortcut keeps its own key combo. For example, if
        // only ToggleOverlay is saved, the other two defaults are added and the flag is true.
        val missingDefaults = DEFAULT_SHORTCUTS.filter { it.name !in shortcuts.map(Shortcut::name) }
        val updatedList = missingDefaults + shortcuts
        return ConfigCheckResult(copy(shortcuts = updatedList), missingDefaults.isNotEmpty())
    }

    companion object {
        val DEFAULT_SHORTCUTS = listOf(
            Shortcut("ToggleOverlay", "Ctrl + Space"),
            Shortcut("ShortToggleOverlay", "Ctrl + Shift + Space"),
            Shortcut("ToggleOwnCursorTx", "Alt + Shift + C"),
        )
    }

    data class ConfigCheckResult(val config: Config, val shouldSaveConfig: Boolean)
}

@Serializable
data class Shortcut(val name: String, val keyCombo: String)
