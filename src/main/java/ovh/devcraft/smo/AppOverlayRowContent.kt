/*
 * Draws the overlay controls: a toggle button, a button that moves the overlay to the next
 * display, then a bordered "Shortcuts" pane with empty content. The class itself is a composable
 * lambda, so it can be passed wherever a @Composable () -> Unit is expected. The toggle's label
 * and enabled flag come from MutableState values owned by the caller, so changes made there redraw
 * this row.
 */
package ovh.devcraft.smo

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ovh.devcraft.smo.ui.OutlinedPaneWithTitle

class AppOverlayRowContent(
    private val displays: List<DisplayInfo>,
    private val toggleOverlayButtonEnabled: MutableState<Boolean>,
    private val enableButtonText: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Reading overlayState through collectAsState redraws the row when that state changes. The
        // result is true only with two or more displays, an enabled toggle and the overlay fully
        // ENABLED. With one display it is always false.
        val changeDisplayButtonEnabled = displays.size > 1 && toggleOverlayButtonEnabled.value &&
                ViewModel.overlayState.collectAsState().value == FeatureState.ENABLED

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // 1st button : Enable/Disable
            Button(
                onClick = {
                    when (ViewModel.overlayState.value) {
                        // A click only requests an intermediate state; nothing here moves it on to
                        // ENABLED or DISABLED.
                        FeatureState.DISABLED -> ViewModel.overlayState.value = FeatureState.ENABLING
                        // Clicks while ENABLING or DISABLING fall to the else branch and are
                        // ignored, so repeated taps during a transition do nothing.
                        FeatureState.ENABLED -> ViewModel.overlayState.value = FeatureState.DISABLING
                        else -> Unit
                    }
                },
                enabled = toggleOverlayButtonEnabled.value
            ) {
                Text(enableButtonText.value)
            }
            // 2nd button : Change Display with >1 display.
            Button(
                onClick = {
                    ViewModel.moveOverlayToNextDisplay()
                },
                enabled = changeDisplayButtonEnabled
            ) {
                Text("Next display")
            }
        }
        // The Spacer and pane sit outside the Row, so the caller's layout decides how they are
        // arranged.
        Spacer(Modifier.height(16.dp))
        OutlinedPaneWithTitle(
            Modifier
                .fillMaxHeight()
                .fillMaxWidth()
                .border(1.dp, Color.DarkGray, shape = RoundedCornerShape(8.dp))
                .padding(16.dp),
            "Shortcuts",
            true
        ) {}
    }
}
