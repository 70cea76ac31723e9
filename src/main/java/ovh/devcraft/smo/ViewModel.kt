/*
 * Holds app-wide UI state as flows: the overlay state, the current screen, an update string and
 * the chosen display. A coroutine started in init watches overlayState and completes each
 * requested transition by calling WSClientController. The display list is read once from AWT when
 * the object first loads, and selectedDisplay cycles through it. getOverlayCoordinates turns
 * absolute screen positions into positions local to that display. onClose disconnects and cancels
 * the scope, which also stops the state watcher.
 */
package ovh.devcraft.smo

import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import ovh.devcraft.smo.ui.Screen

enum class FeatureState { DISABLED, ENABLING, ENABLED, DISABLING }

data class DisplayInfo(val id: String, val bounds: Rectangle)

object ViewModel {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    val overlayState = MutableStateFlow(FeatureState.DISABLED)
    val currentScreen = MutableStateFlow(Screen.Loading)
    val update = MutableStateFlow<String?>(null)

    val displays = GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
        .map { DisplayInfo(it.iDstring, it.defaultConfiguration.bounds) }
    /**
     * first() throws on an empty list, so loading this object needs at least one screen device.
     */
    val selectedDisplay = MutableStateFlow(displays.first())

    init {
        // A click only requests ENABLING or DISABLING; the transition is completed here.
        scope.launch {
            overlayState.collect { state ->
                when (state) {
                    // Any exception from connect is caught and turns into DISABLED. The value set
                    // here is collected again and falls through to the else branch.
                    FeatureState.ENABLING -> overlayState.value =
                        if (runCatching { WSClientController.connect() }.isSuccess) FeatureState.ENABLED
                        else FeatureState.DISABLED
                    FeatureState.DISABLING -> {
                        WSClientController.disconnect()
                        overlayState.value = FeatureState.DISABLED
                    }
                    else -> Unit
                }
            }
        }
    }

    fun moveOverlayToNextDisplay() {
        // With 3 displays, index 2 wraps to (2 + 1) % 3 = 0. A selection not in the list gives
        // indexOf -1 and so lands on index 0.
        selectedDisplay.value = displays[(displays.indexOf(selectedDisplay.value) + 1) % displays.size]
    }

    @OptIn(ExperimentalCoroutinesApi::class)
    fun <T> emitWithTimeout(flow: Flow<T>, millis: Long, default: T): Flow<T> = flow.transformLatest {
        emit(it)
        delay(millis)
        emit(default)
    }

    fun getOverlayCoordinates(position: CursorPosition): CursorPosition {
        val bounds = selectedDisplay.value.bounds
        // Rectangle.contains is half-open, so x = bounds.x + width is outside and throws
        // IllegalArgumentException.
        require(bounds.contains(position.x, position.y)) { "$position is outside $bounds" }
        // With bounds starting at (1920, 0), the position (1930, 20) becomes (10, 20). copy keeps
        // the original timestamp.
        return position.copy(x = position.x - bounds.x, y = position.y - bounds.y)
    }

    fun onClose() {
        WSClientController.disconnect()
        scope.cancel()
    }
}
