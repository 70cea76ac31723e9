// Written by hand in place of what the Compose Gradle plugin generates, since this build uses Maven.
@file:OptIn(InternalResourceApi::class)

package sharedmouseoverlay.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

object Res {
    object drawable
}

private val coopcursorsNobg128 = DrawableResource(
    "drawable:coopcursors_nobg_128",
    setOf(ResourceItem(setOf(), "composeResources/sharedmouseoverlay.composeapp.generated.resources/drawable/coopcursors_nobg_128.png", -1, -1))
)

val Res.drawable.coopcursors_nobg_128: DrawableResource get() = coopcursorsNobg128
