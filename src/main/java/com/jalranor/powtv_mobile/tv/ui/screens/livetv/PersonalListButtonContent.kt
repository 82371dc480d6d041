/*
 * Shows the personal-list button's icon from a passed-in Boolean state, switching between a
 * remove-person and an add-person icon with a scale animation when the state changes. The class
 * never writes that state, so the icon follows whatever code toggles it.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.livetv

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PersonRemove
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Personal list button content
class PersonalListButtonContent(
    private val localIsPersonalList: androidx.compose.runtime.MutableState<Boolean>
) {
    @Composable
    fun invoke(row: RowScope) {
        // The value is read inside composition, so each change to the state schedules a
        // recomposition that retargets the animation below.
        val isPersonalList = localIsPersonalList.value
        // The entering icon scales in on a soft spring (stiffness 200, damping 0.5, so it bounces
        // past full size) while the leaving icon scales out over 150 ms.
        AnimatedContent(
            targetState = isPersonalList,
            transitionSpec = {
                scaleIn(animationSpec = spring(dampingRatio = 0.5f, stiffness = 200f)) togetherWith
                        scaleOut(animationSpec = tween(durationMillis = 150))
            },
            label = "personal_list_animation",
            content = { isInList ->
                if (isInList) {
                    // In the list, the icon offers removal.
                    Icon(
                        Icons.Default.PersonRemove,
                        contentDescription = "Remove from Personal List",
                        modifier = Modifier.size(30.dp),
                        tint = Color.White
                    )
                } else {
                    // Not in the list, the icon offers adding.
                    Icon(
                        Icons.Default.PersonAdd,
                        contentDescription = "Add to Personal List",
                        modifier = Modifier.size(30.dp),
                        tint = Color.White
                    )
                }
            }
        )
    }
}
