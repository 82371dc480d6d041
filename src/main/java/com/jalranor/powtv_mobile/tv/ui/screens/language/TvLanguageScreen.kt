/*
 * Shows the first-launch language picker: a centred title, an aurora rule and a subtitle, then a
 * row with one button per entry in LANGUES, all on the aurora background. Pressing a button calls
 * confirm with that entry's tag and then onStart, in that order, so the view model gets the choice
 * before the caller moves on. The first button uses the primary style and receives initial focus
 * through a FocusRequester, requested once after the first composition.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.language

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.tv.material3.Text
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.tv.ui.components.FiletAuroraTv
import com.jalranor.powtv_mobile.tv.ui.components.PowBoutonTv
import com.jalranor.powtv_mobile.tv.ui.components.StyleBoutonTv
import com.jalranor.powtv_mobile.tv.ui.components.fondAuroraTv
import com.jalranor.powtv_mobile.ui.viewmodel.LanguageSelectViewModel

/** Langues proposées : balise et libellé. */
private val LANGUES = listOf("fr" to R.string.french, "en" to R.string.english)

/** Premier lancement : choix de la langue de l'interface, puis retour au lancement. */
@Composable
fun TvLanguageScreen(onStart: () -> Unit, viewModel: LanguageSelectViewModel = hiltViewModel()) {
    // Remembered so that the same requester stays attached to the first button across
    // recompositions.
    val focus = remember { FocusRequester() }
    // Runs once. runCatching absorbs the IllegalStateException that requestFocus throws when the
    // requester is not yet attached, and focus then stays where it was.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    Box(Modifier.fillMaxSize().fondAuroraTv(), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(stringResource(R.string.language_select_title), color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold)
            FiletAuroraTv()
            Text(
                stringResource(R.string.language_select_subtitle),
                color = Color.White.copy(alpha = 0.7f),
                fontSize = 17.sp,
                modifier = Modifier.padding(top = 14.dp),
            )
            Spacer(Modifier.height(36.dp))
            // Buttons are 200 dp wide and 20 dp apart, so with the two entries the row is 420 dp
            // wide.
            Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                // Index 0, the "fr" entry, gets the focus requester and the Principal style; every
                // later entry gets Secondaire and no requester.
                LANGUES.forEachIndexed { i, (tag, libelle) ->
                    PowBoutonTv(
                        label = stringResource(libelle),
                        onClick = {
                            viewModel.confirm(tag)
                            onStart()
                        },
                        modifier = Modifier.width(200.dp).then(if (i == 0) Modifier.focusRequester(focus) else Modifier),
                        style = if (i == 0) StyleBoutonTv.Principal else StyleBoutonTv.Secondaire,
                    )
                }
            }
        }
    }
}
