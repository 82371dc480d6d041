/*
 * Shows a full-screen playlist import screen. etapeCourante turns the current ImportProgress into
 * an index into EtapesChargement, and that single index colors, bolds and ticks the step labels.
 * The same progress object also drives the bar and the status message. A null progress gives step
 * -1 and an indeterminate bar.
 */
package com.jalranor.powtv_mobile.tv.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text
import com.jalranor.powtv_mobile.data.model.ImportProgress
import com.jalranor.powtv_mobile.data.model.ImportStage
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.tv.R

/** Étapes affichées pendant le chargement d'une playlist, dans l'ordre. */
private val EtapesChargement = listOf(
    R.string.playlist_step_channels,
    R.string.playlist_step_movies,
    R.string.playlist_step_series,
    R.string.playlist_step_home,
)

/** Index de l'étape en cours, ou -1 tant qu'aucun type n'est en cours d'import. */
private fun etapeCourante(progres: ImportProgress?): Int = when {
    progres == null -> -1
    // Stage is checked before stream type. Once home preparation or the finished stage is reached,
    // the last step is current even if streamType is still set.
    progres.stage == ImportStage.PREPARING_HOME || progres.stage == ImportStage.FINISHED -> 3
    else -> when (progres.streamType) {
        StreamType.LIVE -> 0
        StreamType.MOVIE -> 1
        StreamType.SERIES -> 2
        // A non-null progress whose streamType is null also maps to -1, so no label is highlighted
        // or ticked.
        null -> -1
    }
}

/** Écran plein de chargement d'une playlist : nom, barre d'avancement et étapes. */
@Composable
fun TvPlaylistLoadingScreen(title: String, progress: ImportProgress?) {
    val etape = etapeCourante(progress)
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(Modifier.width(560.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(stringResource(R.string.playlist_loading_title), color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            if (title.isNotBlank()) {
                Text(title, color = RougeMarqueTv, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.padding(top = 8.dp))
            }
            Text(
                stringResource(R.string.playlist_loading_subtitle),
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 16.sp,
                modifier = Modifier.padding(top = 12.dp),
            )
            Spacer(Modifier.height(28.dp))
            // A known fraction gives a determinate bar clamped to 0..1, so 1.2 shows as full. A
            // null fraction, or no progress at all, falls back to the animated indeterminate bar.
            val fraction = progress?.progress
            if (fraction != null) {
                LinearProgressIndicator(
                    progress = { fraction.coerceIn(0f, 1f) },
                    modifier = Modifier.width(560.dp).height(6.dp),
                    color = RougeMarqueTv,
                    trackColor = Color.White.copy(alpha = 0.15f),
                )
            } else {
                LinearProgressIndicator(
                    modifier = Modifier.width(560.dp).height(6.dp),
                    color = RougeMarqueTv,
                    trackColor = Color.White.copy(alpha = 0.15f),
                )
            }
            // The message line appears only when present and not blank. It is cut to one line so a
            // long message keeps the layout height fixed.
            progress?.message?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp, modifier = Modifier.padding(top = 10.dp), maxLines = 1)
            }
            Row(Modifier.padding(top = 24.dp), horizontalArrangement = Arrangement.spacedBy(28.dp)) {
                EtapesChargement.forEachIndexed { i, libelle ->
                    // Faites : blanc discret ; en cours : rouge ; à venir : gris.
                    val couleur = when {
                        // Worked example: with etape = 1, index 0 is ticked, index 1 is red and
                        // bold, and indexes 2 and 3 are grey. With etape = 3 the first three are
                        // ticked and the last is red. With -1 every label is grey and unticked.
                        i == etape -> RougeMarqueTv
                        i < etape -> Color.White.copy(alpha = 0.8f)
                        else -> Color.White.copy(alpha = 0.35f)
                    }
                    Text(
                        (if (i < etape) "✓ " else "") + stringResource(libelle),
                        color = couleur,
                        fontSize = 16.sp,
                        fontWeight = if (i == etape) FontWeight.Bold else FontWeight.Normal,
                    )
                }
            }
            Text(
                stringResource(R.string.playlist_loading_stay),
                color = Color.White.copy(alpha = 0.5f),
                fontSize = 14.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 32.dp),
            )
        }
    }
}
