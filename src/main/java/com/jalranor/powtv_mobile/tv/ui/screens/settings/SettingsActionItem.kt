/*
 * Draws one clickable settings row on a TV Surface, with a look that follows focus and the kind of
 * row. A local flag fed by onFocusChanged tracks focus, and the help text is shown only while that
 * flag is set. The Surface swaps its container and content colours on focus. The subtitle colour
 * gives the error state priority over the enabled state. A trailing element is chosen from
 * TypeReglage: a drawn switch for INTERRUPTEUR, a chevron for CHOIX, and nothing for INFO or null.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isSpecified
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Surface
import androidx.tv.material3.Text

/** Nature d'une ligne de réglage : interrupteur, choix dans une liste, ou simple information. */
enum class TypeReglage { INTERRUPTEUR, CHOIX, INFO }

/**
 * Ligne de réglage : icône, titre, valeur ([subtitle]) et, au focus, l'aide ([description]).
 * [enabled] met la valeur en vert (compte connecté, licence acquise), [isError] en rouge.
 */
@Composable
fun SettingsActionItem(
    title: String,
    subtitle: String?,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = false,
    deviceValueFontSize: TextUnit = TextUnit.Unspecified,
    maxLines: Int = 1,
    type: TypeReglage? = null,
    switchValue: Boolean = false,
    description: String? = null,
    isError: Boolean = false,
) {
    // The flag belongs to this row and starts false each time the row enters composition. Its only
    // use is to show or hide the description.
    var focus by remember { mutableStateOf(false) }
    Surface(
        onClick = onClick,
        modifier = modifier.fillMaxWidth().onFocusChanged { focus = it.isFocused },
        shape = ClickableSurfaceDefaults.shape(RoundedCornerShape(12.dp)),
        colors = ClickableSurfaceDefaults.colors(
            containerColor = Color.White.copy(alpha = 0.05f),
            contentColor = Color.White,
            focusedContainerColor = Color.White,
            focusedContentColor = Color.Black,
        ),
        scale = ButtonDefaults.scale(focusedScale = 1.02f),
    ) {
        Row(Modifier.padding(horizontal = 20.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp))
            Column(Modifier.weight(1f).padding(horizontal = 16.dp)) {
                Text(title, fontSize = 17.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // A null subtitle removes the value line, so rows such as switches show only the
                // title. A deviceValueFontSize left Unspecified means 14 sp.
                if (subtitle != null) Text(
                    subtitle,
                    color = when {
                        // isError is tested first, so a row that is both in error and enabled
                        // takes the error colour. When neither flag is set, the row uses the
                        // current content colour at 70% alpha. That colour itself changes between
                        // the focused and unfocused states.
                        isError -> Color(0xFFE50914)
                        enabled -> Color(0xFF2E9E4F)
                        else -> LocalContentColor.current.copy(alpha = 0.7f)
                    },
                    fontSize = if (deviceValueFontSize.isSpecified) deviceValueFontSize else 14.sp,
                    maxLines = maxLines,
                    overflow = TextOverflow.Ellipsis,
                )
                // The row grows in height while focused, because the help line is added only then.
                // A null description never shows.
                if (focus && description != null) Text(
                    description,
                    color = LocalContentColor.current.copy(alpha = 0.6f),
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            // switchValue only matters for INTERRUPTEUR rows. The knob sits at the end when the
            // switch is on and at the start when it is off, and the track colour follows the same
            // value.
            when (type) {
                TypeReglage.INTERRUPTEUR -> Box(
                    Modifier.size(44.dp, 24.dp)
                        .background(if (switchValue) Color(0xFF2E9E4F) else Color.Gray.copy(alpha = 0.5f), RoundedCornerShape(12.dp))
                        .padding(3.dp),
                    contentAlignment = if (switchValue) Alignment.CenterEnd else Alignment.CenterStart,
                ) { Box(Modifier.size(18.dp).background(Color.White, CircleShape)) }
                TypeReglage.CHOIX -> Text("›", fontSize = 24.sp)
                else -> Unit
            }
        }
    }
}
