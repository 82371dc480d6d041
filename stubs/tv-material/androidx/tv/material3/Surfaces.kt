// Stand-in for androidx.tv:tv-material (not served by any registry reachable here): Button, Card
// and Surface with their *Defaults, as the app calls them, built on Compose foundation. A
// focusable item takes its focused colours, scale, border and glow while it holds the focus; the
// D-pad centre or Enter key, a tap or the semantics click action calls onClick.
package androidx.tv.material3

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Contour : trait et forme ([shape] null : la forme du composant). */
class Border(val border: BorderStroke, val shape: Shape? = null)

/** Halo coloré autour d'un élément qui a le focus. */
class Glow(val elevationColor: Color, val elevation: Dp)

/** Couleurs du fond et du contenu, au repos et au focus (boutons, cartes, surfaces). */
class ButtonColors internal constructor(
    internal val containerColor: Color,
    internal val contentColor: Color,
    internal val focusedContainerColor: Color,
    internal val focusedContentColor: Color,
)

/** Contour au repos et au focus (null : aucun). */
class FocusBorder internal constructor(internal val border: Border?, internal val focusedBorder: Border?)

private val AucunContour = FocusBorder(null, null)

/**
 * Each shape method returns the single shape it is given, used in every state, whereas
 * tv-material's shape defaults also take focused, pressed and disabled shapes and return a
 * dedicated shape type.
 */
object ButtonDefaults {
    fun shape(shape: Shape): Shape = shape

    fun colors(
        containerColor: Color,
        contentColor: Color,
        focusedContainerColor: Color,
        focusedContentColor: Color,
    ) = ButtonColors(containerColor, contentColor, focusedContainerColor, focusedContentColor)

    fun border(border: Border, focusedBorder: Border) = FocusBorder(border, focusedBorder)

    /** Échelle appliquée au focus. */
    fun scale(focusedScale: Float): Float = focusedScale
}

object CardDefaults {
    fun shape(shape: Shape): Shape = shape

    @Composable
    fun colors(containerColor: Color, focusedContainerColor: Color = containerColor) =
        MaterialTheme.colorScheme.onSurface.let { ButtonColors(containerColor, it, focusedContainerColor, it) }

    fun border(border: Border? = null, focusedBorder: Border) = FocusBorder(border, focusedBorder)

    fun scale(focusedScale: Float): Float = focusedScale

    /**
     * Only a focused glow exists here, so a card casts no shadow until it holds the focus;
     * tv-material's CardDefaults.glow also takes a resting and a pressed glow.
     */
    fun glow(focusedGlow: Glow): Glow = focusedGlow
}

object SurfaceDefaults {
    /**
     * The content colour is always the theme's onSurface, whatever the container colour, whereas
     * tv-material's SurfaceDefaults.colors defaults it to contentColorFor(containerColor).
     */
    @Composable
    fun colors(containerColor: Color) =
        MaterialTheme.colorScheme.onSurface.let { ButtonColors(containerColor, it, containerColor, it) }
}

object ClickableSurfaceDefaults {
    fun shape(shape: Shape): Shape = shape

    fun colors(
        containerColor: Color,
        contentColor: Color,
        focusedContainerColor: Color,
        focusedContentColor: Color,
    ) = ButtonColors(containerColor, contentColor, focusedContainerColor, focusedContentColor)

    fun scale(focusedScale: Float): Float = focusedScale

    fun border(border: Border, focusedBorder: Border) = FocusBorder(border, focusedBorder)
}

/**
 * This Button has no enabled flag, onLongClick or pressed state, and its scale is a bare focused
 * factor instead of tv-material's ButtonScale.
 */
@Composable
fun Button(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    scale: Float = 1.1f,
    shape: Shape = RoundedCornerShape(50),
    colors: ButtonColors = couleursParDefaut(),
    border: FocusBorder = AucunContour,
    contentPadding: PaddingValues = PaddingValues(horizontal = 16.dp, vertical = 10.dp),
    content: @Composable RowScope.() -> Unit,
) {
    SurfaceFocalisable(onClick, modifier, shape, colors, scale, border, null, Role.Button) {
        Row(
            Modifier.padding(contentPadding),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
            content = content,
        )
    }
}

@Composable
fun Card(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(8.dp),
    colors: ButtonColors = CardDefaults.colors(MaterialTheme.colorScheme.surfaceVariant),
    scale: Float = 1.1f,
    border: FocusBorder = AucunContour,
    glow: Glow? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    SurfaceFocalisable(onClick, modifier, shape, colors, scale, border, glow, null) { Column(content = content) }
}

/** Surface cliquable et focalisable. */
@Composable
fun Surface(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(8.dp),
    colors: ButtonColors = couleursParDefaut(),
    scale: Float = 1.1f,
    border: FocusBorder = AucunContour,
    content: @Composable BoxScope.() -> Unit,
) {
    SurfaceFocalisable(onClick, modifier, shape, colors, scale, border, null, null, content)
}

/** Surface simple : un fond dans sa forme, et la couleur de contenu pour ses enfants. */
@Composable
fun Surface(
    modifier: Modifier = Modifier,
    shape: Shape = RectangleShape,
    colors: ButtonColors = SurfaceDefaults.colors(MaterialTheme.colorScheme.surface),
    content: @Composable BoxScope.() -> Unit,
) {
    Box(modifier.background(colors.containerColor, shape).clip(shape), propagateMinConstraints = true) {
        CompositionLocalProvider(LocalContentColor provides colors.contentColor) { content() }
    }
}

@Composable
private fun couleursParDefaut() = MaterialTheme.colorScheme.let {
    ButtonColors(it.surfaceVariant, it.onSurface, it.inverseSurface, it.inverseOnSurface)
}

private val TouchesValider = setOf(Key.DirectionCenter, Key.Enter, Key.NumPadEnter)

@Composable
private fun SurfaceFocalisable(
    onClick: () -> Unit,
    modifier: Modifier,
    shape: Shape,
    colors: ButtonColors,
    focusedScale: Float,
    border: FocusBorder,
    focusedGlow: Glow?,
    role: Role?,
    content: @Composable BoxScope.() -> Unit,
) {
    // Colours, border, glow and scale change only with focus; tv-material also varies them for the
    // pressed and disabled states, which this stub never enters.
    val interactions = remember { MutableInteractionSource() }
    val focus by interactions.collectIsFocusedAsState()
    val clic by rememberUpdatedState(onClick)
    val echelle by animateFloatAsState(if (focus) focusedScale else 1f, label = "echelle")
    val contour = if (focus) border.focusedBorder else border.border
    val halo = if (focus) focusedGlow else null
    Box(
        modifier
            .graphicsLayer { scaleX = echelle; scaleY = echelle }
            .then(if (halo != null) Modifier.shadow(halo.elevation, shape, clip = false, ambientColor = halo.elevationColor, spotColor = halo.elevationColor) else Modifier)
            .then(if (contour != null) Modifier.border(contour.border, contour.shape ?: shape) else Modifier)
            .background(if (focus) colors.focusedContainerColor else colors.containerColor, shape)
            .clip(shape)
            .semantics {
                onClick { clic(); true }
                if (role != null) this.role = role
            }
            // Toujours focalisable (pas seulement hors mode tactile) : la télécommande mène le jeu.
            .onKeyEvent {
                if (it.key !in TouchesValider) return@onKeyEvent false
                if (it.type == KeyEventType.KeyUp) clic()
                true
            }
            .focusable(interactionSource = interactions)
            .pointerInput(Unit) { detectTapGestures { clic() } },
        propagateMinConstraints = true,
    ) {
        CompositionLocalProvider(
            LocalContentColor provides if (focus) colors.focusedContentColor else colors.contentColor,
        ) { content() }
    }
}
