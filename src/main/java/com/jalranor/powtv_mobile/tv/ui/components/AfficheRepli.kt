/*
 * Draws a placeholder poster from a name alone, for when no artwork is used. The name yields a
 * cleaned title, an optional four-digit year, and a hue that keeps the same name on the same
 * colours. These three values are computed once per name and reused across recompositions. On top
 * of a tinted gradient it layers a corner glow, a faint oversized initial, an accent bar and a
 * darkened caption. The `compact` flag shrinks the initial and allows fewer title lines.
 */
package com.jalranor.powtv_mobile.tv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.jalranor.powtv_mobile.util.TitleCleaner
import java.util.Locale

@Composable
fun AfficheRepli(
    nom: String,
    modifier: Modifier = Modifier,
    compact: Boolean = false,
) {
    val titre = remember(nom) { titreAfficheRepli(nom) }
    // The year is read from the raw name, not from the cleaned title, because cleaning removes it.
    // Only the first match counts: "Dune (2021)" gives "2021".
    val annee = remember(nom) { Regex("""\((\d{4})\)""").find(nom)?.groupValues?.get(1) }
    // Masking with Int.MAX_VALUE clears the sign bit, so the remainder always falls in 0..359 even
    // for negative hash codes. Lowercasing gives names that differ only in case the same hue.
    val teinte = remember(nom) {
        ((nom.lowercase().hashCode() and Int.MAX_VALUE) % 360).toFloat()
    }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(
                Brush.linearGradient(
                    colors = listOf(
                        Color.hsv(teinte, 0.55f, 0.30f),
                        Color.hsv(teinte, 0.40f, 0.08f)
                    )
                )
            )
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.radialGradient(
                        colors = listOf(Color.White.copy(alpha = 0.10f), Color.Transparent),
                        center = Offset.Zero,
                        radius = 700f
                    )
                )
        )

        // Skips leading symbols to take the first letter or digit. If there is none, the result is
        // an empty string and the watermark shows nothing.
        val lettre = titre.firstOrNull { it.isLetterOrDigit() }?.toString()?.uppercase().orEmpty()
        // The offset pushes the large, nearly transparent initial partly past the top-right
        // corner.
        Text(
            text = lettre,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .offset(x = 18.dp, y = (-30).dp),
            color = Color.White.copy(alpha = 0.07f),
            fontSize = if (compact) 120.sp else 170.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1
        )

        Box(
            modifier = Modifier
                .padding(start = 12.dp, top = 14.dp)
                .width(22.dp)
                .height(3.dp)
                .clip(RoundedCornerShape(2.dp))
                .background(Color(0xFFE50914))
        )

        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth()
                .background(
                    Brush.verticalGradient(
                        colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0.45f))
                    )
                )
                .padding(start = 12.dp, top = 24.dp, end = 12.dp, bottom = 14.dp)
        ) {
            Text(
                text = titre.uppercase(),
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = (-0.2).sp,
                lineHeight = 18.sp,
                maxLines = if (compact) 2 else 4,
                overflow = TextOverflow.Ellipsis
            )
            // The year line appears only when the raw name contains a parenthesised four-digit
            // year.
            if (annee != null) {
                Text(
                    text = annee,
                    color = Color.White.copy(alpha = 0.60f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 3.dp)
                )
            }
        }
    }
}

/**
 * Turns a raw name into display text by cleaning it, then turning underscores into spaces.
 */
private fun titreAfficheRepli(brut: String): String {
    val sansSoulignes = TitleCleaner.cleanDisplayTitle(brut).replace('_', ' ')
    // Removes any run of #, whitespace, pipes, dots or dashes at the start, so "# Dune  (2021)"
    // becomes "Dune  (2021)".
    val sansDiese = sansSoulignes.replace(Regex("""^[#\s|.-]+"""), "")
    // Removes every parenthesised four-digit group, not just the first one, leaving "Dune  ".
    val sansAnnee = sansDiese.replace(Regex("""\(\d{4}\)"""), "")
    // Collapses spaces and trims the edges, giving "Dune". If nothing is left, it falls back to
    // the trimmed raw name.
    return sansAnnee
        .replace(Regex("""\s{2,}"""), " ")
        .trim(' ', '-', '|', '.')
        .ifBlank { brut.trim() }
}
