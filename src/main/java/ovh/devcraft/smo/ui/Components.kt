/*
 * Shared UI pieces: the Screen values that ViewModel.currentScreen switches between, a titled
 * column whose body can be hidden, and a round cursor marker.
 */
package ovh.devcraft.smo.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

enum class Screen { Loading, Main }

@Composable
fun OutlinedPaneWithTitle(
    modifier: Modifier,
    title: String,
    isContentVisible: Boolean,
    content: @Composable () -> Unit
) {
    Column(modifier) {
        Text(title)
        if (isContentVisible) content()
    }
}

@Composable
fun SimpleCursor(modifier: Modifier, color: Color, isVisible: Boolean) {
    // When hidden, nothing is composed and no space is taken. When shown, a 10 dp filled circle
    // with a 2 dp dark gray outline is drawn at the centre of a 68 dp canvas.
    if (isVisible) Canvas(modifier.size(68.dp)) {
        drawCircle(color, radius = 10.dp.toPx())
        drawCircle(Color.DarkGray, radius = 10.dp.toPx(), style = Stroke(2.dp.toPx()))
    }
}
