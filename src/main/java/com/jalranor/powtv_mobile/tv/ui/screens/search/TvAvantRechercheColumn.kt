/*
 * Builds the empty-search "Récentes" section: a title over a horizontal row of pill buttons, with
 * one pill per recent query followed by a pill that clears the history. It runs inside the
 * caller's LazyItemScope. The first recent pill carries premierFocus, so the caller can move focus
 * there. Every pill, including the clear pill, appends versFiltres.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.search

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.History
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.jalranor.powtv_mobile.tv.R

/** Colonne Accueil recherche vide : ligne « Récentes ». */
@Composable
internal fun tvAvantRechercheColumn(
    enHaut: Modifier,
    recentes: List<String>,
    premierFocus: FocusRequester,
    versFiltres: Modifier,
    onRecente: (String) -> Unit,
    onEffacer: () -> Unit,
    itemScope: LazyItemScope,
) = with(itemScope) {
    Column(
        modifier = enHaut,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        TitreRangee(
            stringResource(R.string.search_recent),
        )
        LazyRow(
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Items are indexed by position. An empty recentes list leaves only the clear pill,
            // and then premierFocus is attached to nothing.
            items(recentes.size) { i ->
                val q = recentes[i]
                // The click lambda is remembered per (onRecente, q), so each pill keeps a stable
                // callback across recompositions.
                PiluleTv(
                    label = q,
                    icon = Icons.Default.History,
                    modifier = (if (i == 0) Modifier.focusRequester(premierFocus) else Modifier)
                        .then(versFiltres),
                    onClick = remember(onRecente, q) { { onRecente(q) } },
                )
            }
            // The clear pill always comes last and never takes premierFocus.
            item {
                PiluleTv(
                    label = stringResource(R.string.search_clear_recent),
                    icon = Icons.Default.Close,
                    modifier = versFiltres,
                    onClick = onEffacer,
                )
            }
        }
    }
}
