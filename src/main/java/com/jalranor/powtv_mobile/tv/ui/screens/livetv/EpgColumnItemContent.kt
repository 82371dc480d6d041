/*
 * Renders one EPG programme as a focusable button in a lazy column. It classifies the programme
 * against now, picks colours from that, and hands clicks and keys to separate handler objects
 * built from the same values. The instance holds the column's data, so invoke needs only the item
 * scope and an index.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.livetv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.MaterialTheme

import com.jalranor.powtv_mobile.data.model.EpgProgram
import com.jalranor.powtv_mobile.data.model.PlaylistItem

import java.time.format.DateTimeFormatter

internal class EpgColumnItemContent(
    private val items: List<EpgProgram>,
    private val now: Long,
    private val channel: PlaylistItem,
    private val rows: List<List<EpgProgram>>,
    private val onProgramSelected: (PlaylistItem, EpgProgram) -> Unit,
    private val formatter: DateTimeFormatter,
    private val scheduledKeys: Set<String>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val program = items[index]
        // Intervals are half-open, start inclusive and stop exclusive: with start 100, stop 200
        // and now 200, the programme is past, not current, so exactly one of the three flags is
        // true.
        val isNow = program.start <= now && program.stop > now
        val isPast = program.stop <= now
        val isFuture = program.start > now
        // Archive applies only to finished programmes on channels whose tvArchive equals 1.
        val hasArchive = channel.tvArchive == 1 && isPast
        Button(
            onClick = remember(hasArchive, isFuture, onProgramSelected, channel, program) {
                EpgColumnClickHandler(hasArchive, isFuture, onProgramSelected, channel, program)
            },
            modifier = Modifier
                .fillMaxWidth()
                .onPreviewKeyEvent(remember(index, rows) { EpgColumnKeyHandler(index, rows) }),
            shape = ButtonDefaults.shape(shape = RoundedCornerShape(8.dp)),
            colors = ButtonDefaults.colors(
                containerColor = if (isNow) MaterialTheme.colorScheme.primary.copy(alpha = 0.18f) else Color.Transparent,
                contentColor = if (isNow) MaterialTheme.colorScheme.primary else Color.White.copy(alpha = 0.85f),
                focusedContainerColor = MaterialTheme.colorScheme.primary,
                focusedContentColor = Color.White,
            ),
        ) {
            EpgColumnButtonContent(program, isNow, formatter, hasArchive, isFuture, scheduledKeys, channel)
        }
    }
}
