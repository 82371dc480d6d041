/*
 * Builds the play button's row content: a play icon, then a label that reads play or resume and,
 * for a series episode, adds its season and episode tag.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.details

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.LocalContentColor
import androidx.tv.material3.Text
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.ui.viewmodel.EpisodeUi

@Composable
internal fun RowScope.PlayButtonContent(
    currentItem: PlaylistItem,
    targetEp: EpisodeUi?,
    effectiveResumeTime: String?,
) {
    // Tinted with LocalContentColor, so the icon takes whatever content colour the enclosing
    // button provides.
    Icon(Icons.Default.PlayArrow, null, Modifier.size(22.dp), LocalContentColor.current)
    Spacer(Modifier.width(8.dp))
    // The tag appears only for SERIES items with a target episode: season 2, episode 5 gives "S2 ·
    // E5", and a null episodeNum falls back to "S2".
    val episodeTag = if (currentItem.streamType == StreamType.SERIES && targetEp != null)
        targetEp.let { ep -> ep.episodeNum?.let { "S${ep.season} · E$it" } ?: "S${ep.season}" }
    else null
    // A non-null resume time selects the resume string, with that time passed as its format
    // argument.
    val baseLabel = if (effectiveResumeTime != null)
        stringResource(R.string.play_resume, effectiveResumeTime)
    else
        stringResource(R.string.play)
    // Two spaces on each side of the dot separate the label from the tag.
    Text(
        text = if (episodeTag != null) "$baseLabel  ·  $episodeTag" else baseLabel,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
    )
}
