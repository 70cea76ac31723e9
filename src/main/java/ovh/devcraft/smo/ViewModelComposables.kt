/*
 * Draws the overlay content: a red-bordered box filling the window, with one cursor for each peer
 * received by WSClientController. Each peer's cursor flow goes through ViewModel.emitWithTimeout
 * with a 300 ms timeout and a (-1, -1) fallback. The position is then mapped to overlay
 * coordinates and drawn only while it is set and less than 300 ms old.
 */
package ovh.devcraft.smo

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import ovh.devcraft.smo.ui.SimpleCursor
import java.time.Instant

@Composable
fun FrameWindowScope.MainScreen() {
    Box(modifier = Modifier.fillMaxWidth().fillMaxHeight().border(2.dp, Color.Red)) {
        val receivedPeers = WSClientController.receivedPeers.collectAsState()

        // One SimpleCursor is composed for each peer, and the set is recomposed whenever
        // receivedPeers emits a new list.
        receivedPeers.value.forEach { currentPeer ->

            val peerCursorPosition = ViewModel.emitWithTimeout(currentPeer.cursorFlow, 300, CursorPosition(-1, -1)).collectAsState(
                CursorPosition(-1, -1)
            ).value

            val currentTime = Instant.now()
            // Any mapping failure falls back to (-1, -1) with the original timestamp, which hides
            // the cursor.
            val overlayNewPos = try {
                ViewModel.getOverlayCoordinates(peerCursorPosition)
            } catch (e: Exception) {
                println("Exception caught $e")
                peerCursorPosition.copy(x= -1, y= -1)
            }

            // A cursor is hidden only when both coordinates are -1, so (-1, 50) still shows; it is
            // also hidden once its timestamp is 300 ms or more in the past.
            val isVisible = (overlayNewPos.x != -1 || overlayNewPos.y != -1) &&
                    overlayNewPos.timestamp.plusMillis(300).isAfter(currentTime)

            // The cursor is drawn 34 dp up and to the left of the mapped point.
            SimpleCursor(modifier = Modifier.offset(
                x= overlayNewPos.x.dp - 34.dp,
                y= overlayNewPos.y.dp - 34.dp),
                color = Color(currentPeer.peer.color),
                isVisible = isVisible
            )
        }
    }
}
