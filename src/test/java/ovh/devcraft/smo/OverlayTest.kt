/*
 * Tests the main window and ViewModel. They cover the overlay state through button clicks, the
 * fallback when the server is unreachable, a config flow that survives recomposition with a new
 * ApplicationScope, coordinate mapping, emitWithTimeout timing and display cycling. ViewModel is a
 * single object, so its state carries over from one test to the next.
 */
package ovh.devcraft.smo

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.window.ApplicationScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import ovh.devcraft.smo.ui.Screen

class OverlayTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun enableThenDisableTheOverlay() {
        // Touching TestRelay starts the relay and sets the server properties before the window
        // connects.
        TestRelay.start()
        ViewModel.currentScreen.value = Screen.Main
        compose.setContent { MainWindowContent() }
        compose.onNodeWithText("Enable overlay").performClick()
        // The click only requests ENABLING, and the background collector finishes the change, so
        // the test waits.
        compose.waitUntil(5000) { ViewModel.overlayState.value == FeatureState.ENABLED }
        compose.onNodeWithText("Disable overlay").performClick()
        compose.waitUntil(5000) { ViewModel.overlayState.value == FeatureState.DISABLED }
    }

    @Test
    fun recomposingTheAppKeepsTheLoadedConfig() {
        // An update file with the current version makes the update check find nothing newer.
        TestRelay.updateFile.writeText("""{"version":"$APP_VERSION","downloadUrl":""}""")
        // Two distinct scopes, so swapping app.value recomposes MainAppContent with a different
        // receiver.
        val apps = List(2) { object : ApplicationScope { override fun exitApplication() = Unit } }
        val app = mutableStateOf(apps[0])
        compose.setContent { app.value.MainAppContent() }
        val configFlow = ConfigManager.configFlow
        app.value = apps[1]
        compose.waitForIdle()
        // The same flow instance must remain, so recomposition must not reload the config.
        assertSame(configFlow, ConfigManager.configFlow)
    }

    @Test
    fun enablingFallsBackToDisabledWhenTheServerIsDown() = runBlocking<Unit> {
        TestRelay.start()
        // Points at a local port where the connect is expected to fail.
        System.setProperty("smo.server", "ws://localhost:1/ws")
        ViewModel.overlayState.value = FeatureState.ENABLING
        withTimeout(5000) { ViewModel.overlayState.first { it == FeatureState.DISABLED } }
        // Restores the relay URL for the tests that follow.
        System.setProperty("smo.server", TestRelay.WS_URL)
    }

    @Test
    fun overlayCoordinatesAreRelativeToTheSelectedDisplay() {
        val bounds = ViewModel.selectedDisplay.value.bounds
        val inside = CursorPosition(bounds.x + 10, bounds.y + 20)
        assertEquals(CursorPosition(10, 20, inside.timestamp), ViewModel.getOverlayCoordinates(inside))
        assertThrows(IllegalArgumentException::class.java) {
            // x = bounds.x + width is the first column outside the half-open bounds.
            ViewModel.getOverlayCoordinates(CursorPosition(bounds.x + bounds.width, bounds.y))
        }
    }

    @Test
    fun emitWithTimeoutGivesTheDefaultOnlyAfterTheLastValue() = runBlocking {
        // 1 is emitted, and 2 comes 20 ms later and cancels the 200 ms wait. 0 follows 200 ms
        // after 2.
        val values = ViewModel.emitWithTimeout(flow { emit(1); delay(20); emit(2) }, 200, 0).toList()
        assertEquals(listOf(1, 2, 0), values)
    }

    @Test
    fun nextDisplayVisitsEveryDisplayAndWrapsRound() {
        val start = ViewModel.selectedDisplay.value
        // Stepping displays.size times must visit each display and end back at the start.
        val seen = List(ViewModel.displays.size) {
            ViewModel.moveOverlayToNextDisplay()
            ViewModel.selectedDisplay.value
        }
        assertEquals(ViewModel.displays.toSet(), seen.toSet())
        assertEquals(start, seen.last())
    }
}
