/*
 * Draws the pill button used in TV dialogs, overriding only shape and colors and keeping the
 * library's default size, padding and border.
 */
package com.jalranor.powtv_mobile.tv.ui.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text

/** Bouton d'une boîte de dialogue TV : discret au repos, blanc au focus. */
@Composable
fun TvDialogButton(text: String, onClick: () -> Unit) {
    // The 50 percent corner radius keeps the ends round whatever the text length.
    Button(
        onClick = onClick,
        shape = ButtonDefaults.shape(RoundedCornerShape(50)),
        colors = ButtonDefaults.colors(
            containerColor = Color.White.copy(alpha = 0.1f),
            contentColor = Color.White,
            focusedContainerColor = Color.White,
            focusedContentColor = Color.Black,
        ),
    ) {
        Text(text)
    }
}
