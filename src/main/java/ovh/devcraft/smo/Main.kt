/*
 * Starts the Compose desktop application and shows MainAppContent as its content.
 */
package ovh.devcraft.smo

import androidx.compose.ui.window.application

fun main() = application { MainAppContent() }
