/*
 * Renders one season pill in a lazy row. It reads the season number at the given index and
 * compares it with the shared selected-season state to choose colours, border and font weight. A
 * click asks the view model to select that season. The selection is read during composition, so a
 * change to it recomposes the button.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.details

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.tv.material3.Border
import androidx.tv.material3.Button
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.ui.viewmodel.DetailsViewModel

internal class SeasonButtonContent(
    private val items: List<Int>,
    private val viewModel: DetailsViewModel,
    private val selectedSeason: State<Int?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val seasonNumber = items[index]
        // A null selection matches no season, so every button then shows as unselected.
        val isSelected = selectedSeason.value == seasonNumber

        Button(
            onClick = { viewModel.selectSeason(seasonNumber) },
            shape = ButtonDefaults.shape(shape = RoundedCornerShape(50)),
            colors = ButtonDefaults.colors(
                containerColor = if (isSelected) AccentRed else BgGlass,
                contentColor = TextPrimary,
                focusedContainerColor = AccentRed,
                focusedContentColor = TextPrimary,
            ),
            border = ButtonDefaults.border(
                border = Border(BorderStroke(1.dp, if (isSelected) Color.Transparent else SurfaceBorder)),
                focusedBorder = Border(BorderStroke(2.dp, Color.White)),
            ),
            contentPadding = PaddingValues(horizontal = 22.dp, vertical = 10.dp),
        ) {
            // The label shows the localized season string with the number, in bold when selected
            // and medium weight otherwise.
            Text(
                text = stringResource(R.string.season_n, seasonNumber),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Medium,
            )
        }
    }
}
