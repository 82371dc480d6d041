package com.jalranor.powtv_mobile.tv.ui.screens.home

import androidx.compose.foundation.gestures.BringIntoViewSpec
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

private val TextPrimary = Color.White
private val RowTrailingSpace = 20.dp

/**
 * A null default means TvRow falls back to the surrounding LocalBringIntoViewSpec. Because the
 * local is static, changing its value recomposes the whole subtree that reads it.
 */
private val LocalSpecRangee = staticCompositionLocalOf<BringIntoViewSpec?> { null }

/**
 * Rangee horizontale TV :
 *  - Titre en 19 sp, ExtraBold, blanc, letterSpacing 0.2 sp,
 *    decale de 56 dp a gauche.
 *  - Items affiches sous le titre, espaces de itemSpacing (14 dp par defaut).
 *
 * Le BringIntoViewSpec de LocalSpecRangee est applique aux items s'il est
 * fourni, sinon celui par defaut.
 *
 * @param onIndexChanged appele avec l'index de la card focused
 */
@Composable
fun <T> TvRow(
    title: String,
    items: List<T>,
    modifier: Modifier = Modifier,
    itemLabel: ((T) -> Any)? = null,
    itemSpacing: Dp = 14.dp,
    onFocus: (() -> Unit)? = null,
    onIndexChanged: ((Int) -> Unit)? = null,
    content: @Composable (T) -> Unit,
) {
    // An empty list emits nothing: no title, no trailing space, and onFocus can never fire.
    if (items.isEmpty()) return
    Column(
        modifier = modifier.then(
            if (onFocus != null) Modifier.onFocusChanged { if (it.hasFocus) onFocus() }
            else Modifier
        ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = title,
            modifier = Modifier.padding(start = 56.dp, bottom = 4.dp),
            color = TextPrimary,
            fontSize = 19.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = 0.2.sp,
        )

        // Scroll spec de la rangee si fourni, sinon celui par defaut.
        val currentSpec = LocalSpecRangee.current ?: LocalBringIntoViewSpec.current
        // Only the items get the chosen spec. The title and the trailing spacer keep the outer
        // one.
        CompositionLocalProvider(LocalBringIntoViewSpec provides currentSpec) {
        TvRowItems(itemSpacing, itemLabel, items, onIndexChanged, content)
        }
        // Espace en bas de la rangee
        Spacer(Modifier.height(RowTrailingSpace))
    }
}

// Wrapper simple : focusRequester optionnel et rappel onFocus a chaque
// changement de focus.
@Composable
private fun RowCardWrapper(
    requester: FocusRequester?,
    info: HeroInfo,
    onFocus: (HeroInfo, Boolean) -> Unit,
    content: @Composable () -> Unit,
) {
    // onFocusChanged fires on both gain and loss, so onFocus receives false as well. hasFocus is
    // also true while a child inside content holds focus.
    Box(
        modifier = Modifier
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .onFocusChanged { fs -> onFocus(info, fs.hasFocus) },
        contentAlignment = Alignment.TopStart,
    ) {
        // The requester, when given, sits on this Box, not on the content.
        content()
    }
}
