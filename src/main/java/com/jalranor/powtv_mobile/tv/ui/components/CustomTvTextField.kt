/*
 * Draws a single-line, pill-shaped text field for TV whose text is owned by the caller through
 * value and onValueChange. Local state tracks focus and is read by the decoration box, so the
 * background and border brighten while the field is focused. An optional focus request runs once
 * when the field enters composition.
 */
package com.jalranor.powtv_mobile.tv.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Icon
import androidx.tv.material3.Text

/** Champ de saisie TV : icône, texte d'invite ; prend le focus à l'ouverture si [focusInitial]. */
@Composable
fun CustomTvTextField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    leadingIcon: ImageVector,
    modifier: Modifier = Modifier,
    focusInitial: Boolean = false,
) {
    // Attached to the field below; requestFocus only succeeds once that modifier is part of the
    // composed tree.
    val focus = remember { FocusRequester() }
    // When focused, the background alpha is 0.12 instead of 0.06, and the border is 2 dp of opaque
    // white instead of 1 dp at 0.14 alpha.
    var aFocus by remember { mutableStateOf(false) }
    // Keyed on Unit, so it runs once per entry into composition. A later change to focusInitial
    // does not request focus again.
    LaunchedEffect(Unit) {
        // runCatching absorbs the IllegalStateException that requestFocus throws if the requester
        // is not yet attached to a node.
        if (focusInitial) runCatching { focus.requestFocus() }
    }
    // A 50 % corner radius gives fully rounded ends at any height.
    val forme = RoundedCornerShape(50)
    // ImeAction.Search shows a search action on the keyboard. The field passes no keyboard actions
    // handler.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .focusRequester(focus)
            .onFocusChanged { aFocus = it.isFocused },
        singleLine = true,
        textStyle = TextStyle(color = Color.White, fontSize = 18.sp),
        cursorBrush = SolidColor(RougeMarqueTv),
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        decorationBox = { champ ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .background(Color.White.copy(alpha = if (aFocus) 0.12f else 0.06f), forme)
                    .border(if (aFocus) 2.dp else 1.dp, Color.White.copy(alpha = if (aFocus) 1f else 0.14f), forme)
                    .padding(horizontal = 20.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon is purely decorative, so it carries no content description.
                Icon(leadingIcon, contentDescription = null, modifier = Modifier.size(22.dp), tint = Color.White.copy(alpha = 0.7f))
                Spacer(Modifier.width(12.dp))
                // weight(1f) gives the text area all the width left after the 20 dp side padding,
                // the 22 dp icon and the 12 dp spacer.
                Box(Modifier.weight(1f)) {
                    // The placeholder is drawn only while value is empty. The inner field is drawn
                    // after it in the same Box, so the cursor sits on top of the hint at the same
                    // start position.
                    if (value.isEmpty()) Text(placeholder, color = Color.White.copy(alpha = 0.45f), fontSize = 18.sp, maxLines = 1)
                    champ()
                }
            }
        },
    )
}
