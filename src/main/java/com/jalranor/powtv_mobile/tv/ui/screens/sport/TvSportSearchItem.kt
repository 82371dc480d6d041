/*
 * Builds the top block of the TV sport screen: a title, a decorative rule, a search field wired to
 * the view model, and below them at most one status message. The message comes from the search
 * results while a search is active, and otherwise from the hub state and the day list; when no
 * case matches, nothing is drawn.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.sport

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Text

import com.jalranor.powtv_mobile.core.R
import com.jalranor.powtv_mobile.data.sport.SportHubEtat
import com.jalranor.powtv_mobile.tv.ui.components.CustomTvTextField
import com.jalranor.powtv_mobile.tv.ui.components.FiletAuroraTv
import com.jalranor.powtv_mobile.ui.viewmodel.SportJour
import com.jalranor.powtv_mobile.ui.viewmodel.SportViewModel

/** En-tête de l'écran sport : titre, champ de recherche et message d'état éventuel. */
@Composable
fun LazyItemScope.TvSportEntete(
    viewModel: SportViewModel,
    enRecherche: Boolean,
    liste: List<SportJour>?,
    recherche: String,
    rechercheEnCours: Boolean,
    etat: SportHubEtat,
    jours: List<SportJour>,
) {
    Column(
        modifier = Modifier.padding(bottom = 6.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.sport_tab_title),
            color = Color.White,
            fontSize = 30.sp,
            fontWeight = FontWeight.ExtraBold,
        )
        FiletAuroraTv()
        // Each change goes straight to viewModel.rechercher, and the text shown comes back through
        // the recherche parameter.
        CustomTvTextField(
            value = recherche,
            onValueChange = viewModel::rechercher,
            placeholder = stringResource(R.string.sport_search_hint),
            leadingIcon = Icons.Rounded.Search,
            focusInitial = true,
            modifier = Modifier
                .padding(top = 16.dp)
                .widthIn(max = 640.dp),
        )
        // Cases are tested in order and the first match wins. Example: when not searching, with
        // etat.chargement true and jours empty, the loading text appears, not the empty one.
        val messageVide = when {
            enRecherche && liste == null -> stringResource(R.string.sport_loading)
            // Reached only when liste is non-null, so this means an empty result; while
            // rechercheEnCours is true no message shows yet.
            enRecherche && liste.isNullOrEmpty() && !rechercheEnCours ->
                stringResource(R.string.sport_search_none)
            !enRecherche && etat.chargement -> stringResource(R.string.sport_loading)
            !enRecherche && etat.indisponible -> stringResource(R.string.sport_unavailable)
            !enRecherche && jours.isEmpty() -> stringResource(R.string.sport_empty)
            // guideVide is checked only once jours is non-empty, so it never replaces the
            // empty-list message.
            !enRecherche && etat.guideVide -> stringResource(R.string.sport_no_guide)
            else -> null
        }
        messageVide?.let {
            Text(
                text = it,
                color = TexteSecondaire,
                fontSize = 15.sp,
                modifier = Modifier.padding(top = 14.dp),
            )
        }
    }
}
