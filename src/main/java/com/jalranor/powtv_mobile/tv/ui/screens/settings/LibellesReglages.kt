/*
 * Turns stored settings values into display text and provides small shared pieces of the settings
 * UI. A decoder mode becomes a pair of string resource ids, which optionDepuis resolves into an
 * OptionReglage. DNS, subtitle colour and subtitle size become localized labels, and the colour is
 * matched by its position in COULEURS_ST. formatBytes scales a byte count by 1024 per unit, and
 * ApercuSousTitres draws sample text in the chosen size and colour. PreviewKeyHandler builds a key
 * callback that sends focus back to one entry of a section focus map.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.jalranor.powtv_mobile.tv.R
import java.util.Locale

/** Libellé et explication d'une option de réglage. */
data class OptionReglage(val libelle: String, val description: String)

/** Textes (libellé, explication) du décodeur [mode] : 0 automatique, 1 matériel, 2 logiciel. */
fun texteMoteur(mode: Int): Pair<Int, Int> = when (mode) {
    /**
     * Any mode other than 1 or 2 falls through to the automatic pair, including negative or
     * unknown values.
     */
    1 -> R.string.engine_hw to R.string.engine_hw_desc
    2 -> R.string.engine_sw to R.string.engine_sw_desc
    else -> R.string.engine_auto to R.string.engine_auto_desc
}

@Composable
fun optionDepuis(textes: Pair<Int, Int>): OptionReglage =
    OptionReglage(stringResource(textes.first), stringResource(textes.second))

@Composable
fun libelleDns(dns: String?): String =
    if (dns == null || dns == "System") stringResource(R.string.dns_system) else dns

@Composable
fun libelleCouleurSousTitres(color: Int): String = stringResource(
    when (COULEURS_ST.indexOf(color)) {
        1 -> R.string.color_yellow
        2 -> R.string.color_green
        3 -> R.string.color_cyan
        else -> R.string.color_white
    }
)

@Composable
fun libelleTailleSousTitres(sizeSp: Int): String = stringResource(
    when {
        sizeSp <= 16 -> R.string.subtitle_size_small
        sizeSp <= 20 -> R.string.subtitle_size_normal
        sizeSp <= 24 -> R.string.subtitle_size_large
        else -> R.string.subtitle_size_xlarge
    }
) + " ($sizeSp sp)"

/** Taille lisible, en unités binaires : 1536 donne « 1,5 Ko ». */
fun formatBytes(bytes: Long): String {
    val unites = listOf("o", "Ko", "Mo", "Go", "To")
    var valeur = bytes.toDouble()
    var i = 0
    // The loop divides until the value drops below 1024 or the last unit is reached, so huge
    // counts stay in the last unit instead of running past the list. For example, 3145728 becomes
    // 3072 after one pass and 3 after two, giving "3,0 Mo" in a French locale.
    while (valeur >= 1024 && i < unites.lastIndex) {
        valeur /= 1024
        i++
    }
    // Counts below 1024 print as the exact integer with no decimals. Larger values get one decimal
    // in the device locale, so the decimal separator can be a comma or a point.
    return if (i == 0) "$bytes o" else String.format(Locale.getDefault(), "%.1f %s", valeur, unites[i])
}

/** Aperçu des sous-titres à la taille et dans la couleur choisies, sur un fond d'image sombre. */
@Composable
fun ApercuSousTitres(sizeSp: Int, color: Int) {
    Box(
        Modifier.fillMaxWidth().height(120.dp)
            .background(Brush.verticalGradient(listOf(Color(0xFF2B3A55), Color(0xFF0E1420))), RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.BottomCenter,
    ) {
        Text(
            stringResource(R.string.subtitle_preview_text),
            style = TextStyle(shadow = Shadow(Color.Black, blurRadius = 6f)),
            color = Color(color),
            fontSize = sizeSp.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.padding(bottom = 16.dp),
        )
    }
}

/** Gauche sur la ligne : le focus revient à la section [key] de la liste des sections. */
fun PreviewKeyHandler(sectionFocus: Map<String, FocusRequester>, key: String): (KeyEvent) -> Boolean = { event ->
    if (event.type == KeyEventType.KeyDown && event.key == Key.DirectionLeft) {
        // requestFocus throws if the requester is not attached to a composed node, and runCatching
        // absorbs that. A key absent from the map does nothing.
        runCatching { sectionFocus[key]?.requestFocus() }
        // The left press is consumed even when focus could not move, so the default focus search
        // never sees it.
        true
    } else {
        false
    }
}
