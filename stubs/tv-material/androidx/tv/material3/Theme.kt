// Stand-in for androidx.tv:tv-material (not served by any registry reachable here): the theme
// members that the app calls, written from its callers and built on Compose material3.
package androidx.tv.material3

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color

/** Couleurs et styles du thème courant. */
object MaterialTheme {
    val colorScheme: ColorScheme
        @Composable @ReadOnlyComposable get() = androidx.compose.material3.MaterialTheme.colorScheme

    val typography: Typography
        @Composable @ReadOnlyComposable get() = androidx.compose.material3.MaterialTheme.typography
}

/** Installe [colorScheme] (et la typographie par défaut) pour [content]. */
@Composable
fun MaterialTheme(colorScheme: ColorScheme, content: @Composable () -> Unit) {
    androidx.compose.material3.MaterialTheme(colorScheme = colorScheme, content = content)
}

/** Couleur du contenu posée par Button, Card et Surface ; Text et Icon la prennent par défaut. */
val LocalContentColor = compositionLocalOf { Color.Black }

@RequiresOptIn(level = RequiresOptIn.Level.WARNING)
@Retention(AnnotationRetention.BINARY)
annotation class ExperimentalTvMaterial3Api
