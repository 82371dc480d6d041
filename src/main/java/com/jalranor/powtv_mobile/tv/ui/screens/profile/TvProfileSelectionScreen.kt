/*
 * Lists the stored playlists held by ProfileSelectionViewModel and lets the user activate, edit,
 * delete or add one. The profiles and activeProfileId flows drive the whole layout. A card click
 * passes the profile and the home callback to selectProfile. Edit hands the profile up through
 * onProfileSelected, and Add leaves through onNavigateToLogin. Deletion takes two steps: the local
 * aSupprimer state swaps one row's buttons for a confirm/cancel pair before deleteProfile runs. A
 * single FocusRequester is attached either to the first card or to the Add button, depending on
 * whether the list is empty.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.profile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.Text
import com.jalranor.powtv_mobile.data.model.Profile
import com.jalranor.powtv_mobile.data.session.LoginType
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.tv.ui.components.FiletAuroraTv
import com.jalranor.powtv_mobile.tv.ui.components.PowBoutonTv
import com.jalranor.powtv_mobile.tv.ui.components.StyleBoutonTv
import com.jalranor.powtv_mobile.tv.ui.components.fondAuroraTv
import com.jalranor.powtv_mobile.ui.viewmodel.ProfileSelectionViewModel

/**
 * Choix de la playlist : un clic l'active et ouvre l'accueil ; Modifier ouvre son édition
 * ([onProfileSelected]) ; l'ajout passe par l'écran de connexion.
 */
@Composable
fun TvProfileSelectionScreen(
    onNavigateToHome: () -> Unit,
    onNavigateToLogin: () -> Unit,
    onProfileSelected: (Profile) -> Unit,
    viewModel: ProfileSelectionViewModel = hiltViewModel(),
) {
    val profiles by viewModel.profiles.collectAsState()
    val actif by viewModel.activeProfileId.collectAsState()
    // Holds the profile waiting for delete confirmation, compared by equality with each row's
    // profile. Because it is a single value, at most one row shows the confirm pair, and pressing
    // Delete on another row moves the confirmation there.
    var aSupprimer by remember { mutableStateOf<Profile?>(null) }
    val premier = remember { FocusRequester() }
    // The effect is keyed on emptiness, so it runs again when the list changes between empty and
    // non-empty and moves focus to whichever node holds premier at that point. runCatching absorbs
    // the exception requestFocus throws when no node holds the requester yet.
    LaunchedEffect(profiles.isEmpty()) { runCatching { premier.requestFocus() } }

    Box(Modifier.fillMaxSize().fondAuroraTv(), contentAlignment = Alignment.Center) {
        Column(Modifier.width(720.dp).padding(vertical = 36.dp)) {
            Text(stringResource(R.string.choose_playlist), color = Color.White, fontSize = 34.sp, fontWeight = FontWeight.Bold)
            FiletAuroraTv()
            Text(
                stringResource(if (profiles.isEmpty()) R.string.no_playlist else R.string.select_playlist_to_start),
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 16.sp,
                modifier = Modifier.padding(top = 12.dp, bottom = 16.dp),
            )
            // The non-filling weight lets the list be only as tall as its rows while never taking
            // more than the space left, so the Add button below stays on screen.
            LazyColumn(Modifier.weight(1f, fill = false)) {
                // Rows are keyed by profile id, so focus and row state follow a profile when the
                // list changes. Lazy lists reject duplicate keys, so ids must be unique.
                items(profiles, key = { it.id }) { p ->
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // The card reads profiles.first() safely because items only runs when the
                        // list has at least one element. Only the first profile's card takes
                        // premier.
                        Card(
                            onClick = { viewModel.selectProfile(p, onNavigateToHome) },
                            modifier = Modifier.weight(1f).then(if (p == profiles.first()) Modifier.focusRequester(premier) else Modifier),
                            colors = CardDefaults.colors(Color.White.copy(alpha = 0.06f), Color.White.copy(alpha = 0.16f)),
                            scale = CardDefaults.scale(focusedScale = 1.02f),
                            border = CardDefaults.border(
                                border = Border(BorderStroke(2.dp, if (p.id == actif) Color(p.color) else Color.Transparent)),
                                focusedBorder = Border(BorderStroke(2.dp, Color.White)),
                            ),
                        ) {
                            Column(Modifier.padding(horizontal = 20.dp, vertical = 14.dp)) {
                                Text(p.name, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1)
                                // The subtitle shows the login type label, plus the active label
                                // for the active profile; listOfNotNull drops the null for the
                                // other profiles before the parts are joined with " · ".
                                Text(
                                    listOfNotNull(
                                        stringResource(if (p.loginType == LoginType.XTREAM) R.string.xtream_codes else R.string.m3u_link),
                                        if (p.id == actif) stringResource(R.string.active_profile) else null,
                                    ).joinToString(" · "),
                                    color = Color.White.copy(alpha = 0.55f),
                                    fontSize = 13.sp,
                                )
                            }
                        }
                        // This row is in confirm mode, so its Edit and Delete buttons are replaced
                        // by the confirm and cancel buttons.
                        if (aSupprimer == p) {
                            PowBoutonTv(stringResource(R.string.delete_playlist_confirm), {
                                // The pending state is cleared before deleteProfile, so no confirm
                                // pair is left targeting a profile that is gone.
                                aSupprimer = null
                                viewModel.deleteProfile(p)
                            })
                            PowBoutonTv(stringResource(R.string.cancel), { aSupprimer = null }, style = StyleBoutonTv.Secondaire)
                        } else {
                            PowBoutonTv(stringResource(R.string.playlist_modifier), { onProfileSelected(p) }, style = StyleBoutonTv.Secondaire, icon = Icons.Default.Edit)
                            // The first press only arms the confirmation; nothing is deleted yet.
                            PowBoutonTv(stringResource(R.string.delete), { aSupprimer = p }, style = StyleBoutonTv.Secondaire, icon = Icons.Default.Delete)
                        }
                    }
                }
            }
            Spacer(Modifier.height(20.dp))
            PowBoutonTv(
                stringResource(R.string.add_playlist),
                onNavigateToLogin,
                modifier = if (profiles.isEmpty()) Modifier.focusRequester(premier) else Modifier,
                icon = Icons.Default.Add,
            )
        }
    }
}
