/*
 * Loads, caches and writes the JSON settings file, and exposes the current settings as a state
 * flow. initializeConfigManager must be called first; it reads the file through loadConfig.
 * loadConfig falls back to defaults or fills in missing shortcuts, and saves the result in the
 * background. saveConfig writes to disk and then publishes the new value to the flow once the flow
 * exists.
 */
package ovh.devcraft.smo

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import ovh.devcraft.smo.updater.OS
import ovh.devcraft.smo.updater.currentOperatingSystem
import ovh.devcraft.smo.updater.installerSavePath

object ConfigManager {
    val localAppData = System.getenv("LOCALAPPDATA") ?: System.getenv("APPDATA")

    /**
     * On Mac and Linux the directory comes from installerSavePath. Other systems need LOCALAPPDATA
     * or APPDATA set, or the !! throws while the object initializes.
     */
    private val configDirPath: Path = when (currentOperatingSystem) {
        OS.MAC, OS.LINUX -> Paths.get(installerSavePath)
        else -> Paths.get(localAppData!!, "CoopCursors")
    }

    private val configFilePath: Path = configDirPath.resolve("config.json")

    /**
     * ignoreUnknownKeys lets files with extra fields still load, and encodeDefaults writes the
     * shortcuts even when they equal the defaults.
     */
    private val jsonFormat = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private lateinit var _configFlow: MutableStateFlow<Config>
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    lateinit var configFlow: StateFlow<Config>

    fun config(): Config = _configFlow.value

    suspend fun updateConfig(config: Config) = withContext(Dispatchers.IO) {
        saveConfig(config)
    }

    fun initializeConfigManager() {
        // This must run before config() or configFlow, since both read the lateinit fields.
        _configFlow = MutableStateFlow(loadConfig())
        configFlow = _configFlow.asStateFlow()
    }

    fun loadConfig(): Config {
        if (!Files.exists(configFilePath)) {
            val config = defaultConfig()

            // The default config is returned at once while the file is written on the IO scope, so
            // the caller does not wait for the disk write.
            scope.launch {
                updateConfig(config)
            }

            return config
        }

        val jsonString = configFilePath.toFile().readText()
        val config = jsonFormat.decodeFromString(Config.serializer(), jsonString)

        val configCheckResult = config.checkedForShortcuts()
        val configToReturn = configCheckResult.config

        // Saves only when shortcuts were added, so an unchanged file is not rewritten at every
        // start.
        if (configCheckResult.shouldSaveConfig) scope.launch {
            updateConfig(configToReturn)
        }

        return configToReturn
    }

    /**
     * Creates the directory and the file if they are absent, then overwrites the whole file with
     * pretty-printed JSON.
     */
    suspend fun saveConfig(config: Config) = withContext(Dispatchers.IO) {
            if (!Files.exists(configDirPath)) {
                Files.createDirectories(configDirPath)
            }
            if (!Files.exists(configFilePath)) {
                Files.createFile(configFilePath)
            }

            Files.writeString(
                configFilePath,
                jsonFormat.encodeToString(Config.serializer(), config),
            )
            // Covers the case where the background save started by loadConfig finishes before
            // initializeConfigManager has assigned the flow.
            if (::_configFlow.isInitialized) _configFlow.value = config
    }

    // Convenience functions for shortcuts
    fun getOverlayToggleShortcut(): String = config().shortcuts
        .find { it.name == "ToggleOverlay" }?.keyCombo ?: "Ctrl + Space"
    
    /**
     * Like the getter above, this returns the stored combo for the name, or the built-in combo
     * when no shortcut has that name.
     */
    fun getShortOverlayToggleShortcut(): String = config().shortcuts
        .find { it.name == "ShortToggleOverlay" }?.keyCombo ?: "Ctrl + Shift + Space"
    
    fun getOwnCursorTxToggleShortcut(): String = config().shortcuts
        .find { it.name == "ToggleOwnCursorTx" }?.keyCombo ?: "Alt + Shift + C"

    /**
     * Used only when no config file exists; the username comes from the JVM user.name property.
     */
    private fun defaultConfig(): Config = Config(
        username = System.getProperty("user.name"),
        // Opaque blue (ARGB 0xFF0000FF)
        color = 0xFF0000FF.toInt(),
        shortcuts = Config.DEFAULT_SHORTCUTS
    )
}
