/*
 * Wraps TV screens in a TV Material theme built on a dark color scheme. Backgrounds and surfaces
 * are black with white content, and the accent, variant and outline colors come from fixed ARGB
 * values.
 */
package com.jalranor.powtv_mobile.tv.ui.theme

import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.tv.material3.MaterialTheme

/** Thème TV : fond noir, accent rouge de la marque. */
@Composable
fun TvTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Color(0xFFE50914),
            onPrimary = Color.White,
            background = Color.Black,
            onBackground = Color.White,
            surface = Color.Black,
            onSurface = Color.White,
            surfaceVariant = Color(0xFF141414),
            onSurfaceVariant = Color(0xFFB3B3B3),
            outlineVariant = Color(0x33FFFFFF),
        ),
        content = content,
    )
}
