package ovh.devcraft.smo

import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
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
    // SupervisorJob keeps one failing child coroutine from cancelling the whole scope.
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val icon = painterResource(Res.drawable.coopcursors_nobg_128)

    ConfigManager.initializeConfigManager()

    // Vérifier les mises à jour au démarrage
    scope.launch {
        try {
            // The update lookup runs on the IO dispatcher so the network wait stays off the
            // Default threads.
            val (isUpdateAvailable, version, downloadUrl) = withContext(Dispatchers.IO) {
                fetchUpdateInfo()
            }
            if (isUpdateAvailable) {
                logger.info { "Update possible $downloadUrl"}
                // The version is published to the UI before the download page is opened.
                ViewModel.update.emit(version)
                withContext(Dispatchers.IO) {
                    openUpdateUrl(downloadUrl)
                }
            }
        } finally {
            // Runs whether the check finds an update, finds none or throws, so the screen always
            // moves on to Main.
            ViewModel.currentScreen.update { Screen.Main }
        }
    }

    val windowState = WindowState(
        placement = WindowPlacement.Floating,
        position = WindowPosition(Alignment.Center),
        width = 585.dp,
        height = 800.dp
    )

    Window(
        title = "SharedMouseOverlay",
        icon = icon,
        state = windowState,
        onCloseRequest = {
            ViewModel.onClose()
            exitApplication()
        }
    ) {
        MainScreen()
    }
}
