/*
 * Renders the bold white heading shown above each day's group in the sport list, its text taken
 * from the view model's label for that day's date.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.sport

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.jalranor.powtv_mobile.ui.viewmodel.SportJour
import com.jalranor.powtv_mobile.ui.viewmodel.SportViewModel

/** Titre d'une rubrique jour. */
@Composable
fun LazyItemScope.TvSportJour(viewModel: SportViewModel, jour: SportJour) {
    Text(
        text = viewModel.intituleJour(jour.date),
        color = Color.White,
        fontSize = 19.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 14.dp, bottom = 2.dp),
    )
}
