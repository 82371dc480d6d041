/*
 * Edits one playlist profile: loads it into the view model, copies its fields into local form
 * state and sends them back on save. The LaunchedEffect loads again whenever profileId changes.
 * Every field is remembered with the loaded profile as its key, so a new profile object resets all
 * fields and discards unsaved edits. The Xtream login type decides both which address the URL
 * field holds and whether the username and password rows exist. Save does nothing while a save is
 * already running.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.VideoLibrary
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.jalranor.powtv_mobile.data.session.LoginType
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.tv.ui.components.CustomTvTextField
import com.jalranor.powtv_mobile.tv.ui.components.PowBoutonTv
import com.jalranor.powtv_mobile.tv.ui.components.StyleBoutonTv
import com.jalranor.powtv_mobile.ui.viewmodel.ProfileInfoEditViewModel

/**
 * Modification d'une playlist depuis les réglages : nom, adresse, identifiants Xtream, guide TV
 * (adresse et décalage) et types affichés. [profileId] = id de la playlist ou "active".
 * Une fois enregistrée, retour à l'écran précédent.
 */
@Composable
fun TvProfileEditScreen(
    profileId: String,
    onBack: () -> Unit,
    viewModel: ProfileInfoEditViewModel = hiltViewModel(),
) {
    LaunchedEffect(profileId) { viewModel.charger(profileId) }
    val profil by viewModel.profile.collectAsState()
    val erreur by viewModel.erreur.collectAsState()
    val enregistrement by viewModel.enregistrement.collectAsState()
    // A null profile is not Xtream, so before loading finishes the form takes the M3U branch. All
    // its fields are empty at that point.
    val xtream = profil?.loginType == LoginType.XTREAM

    var nom by remember(profil) { mutableStateOf(profil?.name.orEmpty()) }
    // One field holds either the Xtream base URL or the M3U URL. enregistrer receives this single
    // url value in both cases.
    var url by remember(profil) { mutableStateOf((if (xtream) profil?.xtreamBaseUrl else profil?.m3uUrl).orEmpty()) }
    var utilisateur by remember(profil) { mutableStateOf(profil?.xtreamUsername.orEmpty()) }
    var motDePasse by remember(profil) { mutableStateOf(profil?.xtreamPassword.orEmpty()) }
    var epgUrl by remember(profil) { mutableStateOf(profil?.epgUrl.orEmpty()) }
    // A missing offset starts at 0 h.
    var decalage by remember(profil) { mutableIntStateOf(profil?.epgOffsetHours ?: 0) }
    // Missing flags default to shown, so a profile without them lists all three content types.
    var live by remember(profil) { mutableStateOf(profil?.showLive ?: true) }
    var films by remember(profil) { mutableStateOf(profil?.showVod ?: true) }
    var series by remember(profil) { mutableStateOf(profil?.showSeries ?: true) }

    LazyColumn(
        Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentPadding = PaddingValues(horizontal = 48.dp, vertical = 32.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item { Text(stringResource(R.string.edit_playlist), color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold) }
        item { CustomTvTextField(nom, { nom = it }, stringResource(R.string.playlist_name), Icons.Default.Edit, Modifier.fillMaxWidth(), focusInitial = true) }
        item { CustomTvTextField(url, { url = it }, stringResource(R.string.server_url), Icons.Default.Link, Modifier.fillMaxWidth()) }
        // These rows exist only for Xtream profiles. For M3U profiles, utilisateur and motDePasse
        // keep their loaded values, which are empty when the profile has none. Those values are
        // still passed to enregistrer.
        if (xtream) {
            item { CustomTvTextField(utilisateur, { utilisateur = it }, stringResource(R.string.username), Icons.Default.Person, Modifier.fillMaxWidth()) }
            item { CustomTvTextField(motDePasse, { motDePasse = it }, stringResource(R.string.password), Icons.Default.Lock, Modifier.fillMaxWidth()) }
        }
        item { CustomTvTextField(epgUrl, { epgUrl = it }, stringResource(R.string.epg_source_url), Icons.Default.List, Modifier.fillMaxWidth()) }
        // Chaque clic avance le décalage d'une heure, de -12 h à +12 h puis de nouveau -12 h.
        item {
            // The value prints with a sign: 3 shows "+3 h", 0 shows "+0 h" and -2 shows "-2 h". A
            // loaded offset above 12 jumps to -12 on the first click. An offset below -12 rises by
            // one per click until it enters the range.
            SettingsActionItem(stringResource(R.string.epg_offset), "%+d h".format(decalage), Icons.Default.Schedule,
                { decalage = if (decalage >= 12) -12 else decalage + 1 }, type = TypeReglage.CHOIX)
        }
        item { SettingsActionItem(stringResource(R.string.live_tv), null, Icons.Default.Tv, { live = !live }, type = TypeReglage.INTERRUPTEUR, switchValue = live) }
        item { SettingsActionItem(stringResource(R.string.movies_title), null, Icons.Default.Movie, { films = !films }, type = TypeReglage.INTERRUPTEUR, switchValue = films) }
        item { SettingsActionItem(stringResource(R.string.series_title), null, Icons.Default.VideoLibrary, { series = !series }, type = TypeReglage.INTERRUPTEUR, switchValue = series) }
        // erreur is a string resource id that is resolved here. A null value adds no item.
        erreur?.let { item { Text(stringResource(it), color = Color(0xFFE50914), fontSize = 15.sp) } }
        item {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // The enregistrement flag ignores repeated presses while a save is in progress,
                // although the button itself stays clickable. All nine form values go to the view
                // model together with onBack.
                PowBoutonTv(label = stringResource(R.string.save), onClick = {
                    if (!enregistrement) viewModel.enregistrer(nom, url, utilisateur, motDePasse, epgUrl, decalage, live, films, series, onBack)
                })
                // Back leaves without saving. Edits exist only in the remembered state of this
                // composable.
                PowBoutonTv(label = stringResource(R.string.back), onClick = onBack, style = StyleBoutonTv.Secondaire)
            }
        }
    }
}
