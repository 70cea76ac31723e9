/*
 * Builds the desktop app's windows: a main window with an update notice and the overlay controls,
 * and a borderless, transparent, always-on-top window over the selected display while the overlay
 * is enabled. On first composition it initializes the configuration and starts a background update
 * check. When that check ends, whether it succeeded or not, the current screen switches to Main,
 * so the main window shows nothing until then. Both windows read ViewModel state through
 * collectAsState, and closing the main window calls ViewModel.onClose before the app exits.
 */
package ovh.devcraft.smo

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.compose.resources.painterResource
import ovh.devcraft.smo.ui.Screen
import ovh.devcraft.smo.updater.FakeLogger
import sharedmouseoverlay.composeapp.generated.resources.Res
import sharedmouseoverlay.composeapp.generated.resources.coopcursors_nobg_128

@Composable
fun ApplicationScope.MainAppContent() {
    val logger = object : FakeLogger {}
    // The scope is remembered so recomposition does not create a new one, and SupervisorJob keeps
    // one failing child from cancelling the whole scope.
    val scope = remember { CoroutineScope(SupervisorJob() + Dispatchers.Default) }

    val icon = painterResource(Res.drawable.coopcursors_nobg_128)

    // Remember with no keys runs the initialization once for the life of this composition, not on
    // every recomposition.
    remember { ConfigManager.initializeConfigManager() }

    // Vérifier les mises à jour au démarrage
    remember { scope.launch {
        // The finally block sets Screen.Main even when fetching throws, so a failed check never
        // leaves the main window blank; the exception itself is not caught here.
        try {
            // The result is split into availability, version and download URL, and the fetch runs
            // on the IO dispatcher.
            val (isUpdateAvailable, version, downloadUrl) = withContext(Dispatchers.IO) {
                fetchUpdateInfo()
            }
            if (isUpdateAvailable) {
                logger.info { "Update possible $downloadUrl"}
                // Emitting the version makes MainWindowContent show "Update <version> available".
                ViewModel.update.emit(version)
                withContext(Dispatchers.IO) {
                    openUpdateUrl(downloadUrl)
                }
            }
        } finally {
            ViewModel.currentScreen.update { Screen.Main }
        }
    } }

    // The state is remembered so the floating, centered 585 x 800 dp window keeps its size and
    // position across recompositions.
    val windowState = remember { WindowState(
        placement = WindowPlacement.Floating,
        position = WindowPosition(Alignment.Center),
        width = 585.dp,
        height = 800.dp
    ) }

    Window(
        title = "SharedMouseOverlay",
        icon = icon,
        state = windowState,
        onCloseRequest = {
            ViewModel.onClose()
            exitApplication()
        }
    ) {
        MainWindowContent()
    }
    // This is called outside Window, so the overlay is a separate top-level window and not content
    // of the main one.
    OverlayWindow()
}

@Composable
fun MainWindowContent() {
    val screen by ViewModel.currentScreen.collectAsState()
    val update by ViewModel.update.collectAsState()
    val overlayState by ViewModel.overlayState.collectAsState()
    // The MutableState object itself is passed to AppOverlayRowContent, which can then change the
    // button's enabled flag.
    val toggleOverlayButtonEnabled = remember { mutableStateOf(true) }
    // The overlayState key rebuilds the label on every state change; for example, ENABLING yields
    // "Enabling…".
    val enableButtonText = remember(overlayState) {
        mutableStateOf(
            when (overlayState) {
                FeatureState.DISABLED -> "Enable overlay"
                FeatureState.ENABLING -> "Enabling…"
                FeatureState.ENABLED -> "Disable overlay"
                FeatureState.DISABLING -> "Disabling…"
            }
        )
    }
    // Nothing is drawn until the startup update check has finished and set Screen.Main.
    if (screen == Screen.Main) Column(Modifier.padding(16.dp)) {
        update?.let { Text("Update $it available") }
        // The trailing () calls the composable returned by AppOverlayRowContent.
        AppOverlayRowContent(ViewModel.displays, toggleOverlayButtonEnabled, enableButtonText)()
    }
}

@Composable
fun ApplicationScope.OverlayWindow() {
    val overlayState by ViewModel.overlayState.collectAsState()
    val display by ViewModel.selectedDisplay.collectAsState()
    // key(display) recreates the window with a fresh WindowState whenever the selected display
    // changes.
    if (overlayState == FeatureState.ENABLED) key(display) {
        // Bounds values are used directly as dp; for example, x = 1920 becomes 1920.dp.
        val bounds = display.bounds
        // The close request does nothing, and focusable = false keeps the overlay from taking
        // input focus.
        Window(
            state = WindowState(
                position = WindowPosition(bounds.x.dp, bounds.y.dp),
                size = DpSize(bounds.width.dp, bounds.height.dp)
            ),
            onCloseRequest = {},
            undecorated = true,
            transparent = true,
            alwaysOnTop = true,
            focusable = false
        ) {
            MainScreen()
        }
    }
}
