/*
 * Runs the account-profile picker and its sub-screens from the flows of WhoIsWatchingViewModel.
 * One when chain picks what to show, in this priority: loading progress, PIN pad, playlist picker,
 * profile editor, and finally the row of profile tiles. Clearing the matching local state
 * (pinPour, choixPlaylists or edition) returns to the row. A tile click opens the editor in
 * management mode, opens the PIN pad for a profile with a non-empty pin, or otherwise calls
 * choisir. Saving in the editor leads into the playlist picker when playlists exist. The PIN pad
 * and the picker are each one focusable container whose keys go to listener objects, helped by
 * small MutableState accessors.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.profile

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.tv.material3.Border
import androidx.tv.material3.ClickableSurfaceDefaults
import androidx.tv.material3.Icon
import androidx.tv.material3.Surface
import androidx.tv.material3.Text
import com.jalranor.powtv_mobile.data.model.ProfilDistant
import com.jalranor.powtv_mobile.data.model.Profile
import com.jalranor.powtv_mobile.data.model.ProfileAvatarCatalog
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.tv.ui.components.CustomTvTextField
import com.jalranor.powtv_mobile.tv.ui.components.FiletAuroraTv
import com.jalranor.powtv_mobile.tv.ui.components.PowBoutonTv
import com.jalranor.powtv_mobile.tv.ui.components.ProfileAvatarContent
import com.jalranor.powtv_mobile.tv.ui.components.StyleBoutonTv
import com.jalranor.powtv_mobile.tv.ui.components.TvPlaylistLoadingScreen
import com.jalranor.powtv_mobile.tv.ui.components.fondAuroraTv
import com.jalranor.powtv_mobile.ui.viewmodel.WhoIsWatchingViewModel

/**
 * Colour used for the selected-avatar ring, the PIN dots in error and the picker's Validate button
 * when the cursor is not on it.
 */
private val RougeWiw = Color(0xFFE50914)

/** Styles DiceBear proposés en rubrique « dessins ». */
private val STYLES_DESSINS = listOf("adventurer", "bottts", "fun-emoji", "lorelei", "pixel-art", "thumbs")

/**
 * Limits the digits kept by the editor's code field, the number of dots the pad draws, and
 * wiwPinPadAppend.
 */
private const val LONGUEUR_PIN = 4

/**
 * « Qui regarde ? » : les profils du compte ; un profil protégé demande son code. En gestion
 * ([modeGestion], ou le bouton Modifier), un profil s'ouvre dans l'éditeur (nom, avatar), puis
 * on coche ses playlists.
 */
@Composable
fun TvWhoIsWatchingScreen(
    onNavigateToHome: () -> Unit,
    onSignOut: () -> Unit,
    modeGestion: Boolean,
    viewModel: WhoIsWatchingViewModel = hiltViewModel(),
) {
    val profils by viewModel.profils.collectAsState()
    val playlists by viewModel.playlists.collectAsState()
    val chargement by viewModel.chargement.collectAsState()
    val chargementNom by viewModel.chargementNom.collectAsState()
    val erreur by viewModel.erreur.collectAsState()
    // remember keeps the first value of modeGestion, so a later change to the parameter does not
    // reset the mode; only the toggle button flips it.
    var gestion by remember { mutableStateOf(modeGestion) }
    var pinPour by remember { mutableStateOf<ProfilDistant?>(null) }
    var edition by remember { mutableStateOf<ProfilDistant?>(null) }
    var choixPlaylists by remember { mutableStateOf<ProfilDistant?>(null) }

    Box(Modifier.fillMaxSize().fondAuroraTv(), contentAlignment = Alignment.Center) {
        // Copying the delegated states into local vals lets the null checks smart-cast, and lets
        // the branch lambdas keep the profile that was current when they were built.
        val enPin = pinPour
        val enChoix = choixPlaylists
        val enEdition = edition
        when {
            // While chargement is non-null, loading takes priority over every other screen. A
            // missing name is shown as an empty string.
            chargement != null -> TvPlaylistLoadingScreen(chargementNom.orEmpty(), chargement)
            enPin != null -> WiwPinPad(
                nom = enPin.name,
                onCancel = { pinPour = null },
                onSubmit = { pin ->
                    viewModel.verifierPin(enPin, pin).also {
                        if (it) {
                            pinPour = null
                            viewModel.choisir(enPin, onNavigateToHome)
                        }
                    }
                },
            )
            enChoix != null -> WiwPlaylistPicker(
                playlists = playlists,
                dejaCochees = viewModel.playlistsDe(enChoix).map { it.id },
                onValider = { ids -> viewModel.attribuerPlaylists(enChoix, ids) { choixPlaylists = null } },
                onCancel = { choixPlaylists = null },
            )
            enEdition != null -> WiwProfileEditor(
                profil = enEdition,
                viewModel = viewModel,
                onFait = { enregistre ->
                    edition = null
                    if (enregistre != null && playlists.isNotEmpty()) choixPlaylists = enregistre
                },
            )
            else -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(stringResource(R.string.who_is_watching), color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Black)
                FiletAuroraTv()
                Text(
                    stringResource(if (erreur) R.string.profile_err_cloud_sync else R.string.select_profile_or_logout),
                    color = Color.White.copy(alpha = 0.6f),
                    fontSize = 16.sp,
                    modifier = Modifier.padding(top = 12.dp),
                )
                Spacer(Modifier.height(36.dp))
                val premier = remember { FocusRequester() }
                // Same focus handover as on the playlist screen: premier is on the first profile
                // tile, or on the Add tile when there are no profiles, and the effect reruns when
                // emptiness changes.
                LaunchedEffect(profils.isEmpty()) { runCatching { premier.requestFocus() } }
                LazyRow(horizontalArrangement = Arrangement.spacedBy(28.dp)) {
                    // Profiles without an id are keyed by their name instead.
                    items(profils, key = { it.id ?: it.name }) { p ->
                        TuileProfil(
                            nom = p.name,
                            modifier = if (p == profils.first()) Modifier.focusRequester(premier) else Modifier,
                            verrouille = !p.pin.isNullOrEmpty(),
                            onClick = {
                                when {
                                    // Management mode is checked first, so opening a protected
                                    // profile for editing does not ask for its code.
                                    gestion -> edition = p
                                    !p.pin.isNullOrEmpty() -> pinPour = p
                                    else -> viewModel.choisir(p, onNavigateToHome)
                                }
                            },
                        ) { ProfileAvatarContent(p.avatarKey, p.color, p.name, p.id ?: p.name, 56.dp, 44.sp, active = true) }
                    }
                    item {
                        // The Add tile opens the editor on a default-constructed profile.
                        TuileProfil(
                            nom = stringResource(R.string.add),
                            modifier = if (profils.isEmpty()) Modifier.focusRequester(premier) else Modifier,
                            onClick = { edition = ProfilDistant() },
                        ) { Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(48.dp), tint = Color.White) }
                    }
                }
                Spacer(Modifier.height(36.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    // Toggles management mode; the label switches between validate and modify to
                    // match the current mode.
                    PowBoutonTv(
                        stringResource(if (gestion) R.string.validate else R.string.playlist_modifier),
                        { gestion = !gestion },
                        style = StyleBoutonTv.Secondaire,
                    )
                    PowBoutonTv(stringResource(R.string.logout), onSignOut, style = StyleBoutonTv.Secondaire)
                }
            }
        }
    }
}

/** Tuile ronde d'un profil, nom dessous ; cadenas si le profil a un code. */
@Composable
private fun TuileProfil(
    nom: String,
    modifier: Modifier = Modifier,
    verrouille: Boolean = false,
    onClick: () -> Unit,
    contenu: @Composable () -> Unit,
) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The caller's modifier goes on the circle itself, so a focus requester passed in targets
        // the clickable surface rather than the whole column.
        Surface(
            onClick = onClick,
            modifier = modifier.size(120.dp),
            shape = CircleShape,
            colors = ClickableSurfaceDefaults.colors(Color.White.copy(alpha = 0.06f), Color.White, Color.White.copy(alpha = 0.12f), Color.White),
            scale = ClickableSurfaceDefaults.scale(focusedScale = 1.08f),
            border = ClickableSurfaceDefaults.border(
                border = Border(BorderStroke(0.dp, Color.Transparent)),
                focusedBorder = Border(BorderStroke(3.dp, Color.White)),
            ),
        ) { Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { contenu() } }
        Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The lock icon appears only for profiles whose pin is non-empty, as computed by the
            // caller.
            if (verrouille) Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(14.dp), tint = Color.White.copy(alpha = 0.6f))
            Text(nom, color = Color.White, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(start = 4.dp))
        }
    }
}

/** Tuile d'avatar de l'éditeur, cerclée de rouge quand elle est choisie. */
@Composable
fun WiwAvatarTile(key: String, name: String, seed: String, selected: Boolean, onClick: () -> Unit, modifier: Modifier) {
    // The 6dp padding sits outside the 72dp circle, which keeps tiles apart in the grid. A
    // selected tile keeps its RougeWiw ring, and focus replaces the ring with a white one.
    Surface(
        onClick = onClick,
        modifier = modifier.padding(6.dp).size(72.dp),
        shape = CircleShape,
        colors = ClickableSurfaceDefaults.colors(Color.Transparent, Color.White, Color.Transparent, Color.White),
        scale = ClickableSurfaceDefaults.scale(focusedScale = 1.1f),
        border = ClickableSurfaceDefaults.border(
            border = Border(BorderStroke(3.dp, if (selected) RougeWiw else Color.Transparent)),
            focusedBorder = Border(BorderStroke(3.dp, Color.White)),
        ),
    ) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // No colour is passed here, and the tile's selected flag is passed as active.
            ProfileAvatarContent(key, null, name, seed, 40.dp, 26.sp, active = selected)
        }
    }
}

/** Intitulé d'une rubrique de la grille d'avatars. */
@Composable
fun RubriqueAvatarsTv(title: String) {
    Text(
        title,
        color = Color.White.copy(alpha = 0.75f),
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 14.dp, bottom = 4.dp, start = 6.dp),
    )
}

/**
 * Éditeur : aperçu, nom, code et avatar (rubriques du catalogue, puis dessins). [onFait] reçoit le
 * profil enregistré, ou null (annulé, supprimé).
 */
@Composable
private fun WiwProfileEditor(profil: ProfilDistant, viewModel: WhoIsWatchingViewModel, onFait: (ProfilDistant?) -> Unit) {
    // Kept as a State object and read through .value where the grid is built.
    val categories = viewModel.categories.collectAsState()
    // These states are remembered without keys, so they are copied from profil once when the
    // editor opens, and later edits live only here until saved.
    val name = remember { mutableStateOf(profil.name) }
    // The seed is the profile id; if there is none, it is the name, and "powtv" if the name is
    // blank. A new profile with an empty name therefore gets the seed "powtv".
    val avatarSeed = remember { mutableStateOf(profil.id ?: profil.name.ifBlank { "powtv" }) }
    val avatarKey = remember { mutableStateOf(profil.avatarKey.orEmpty()) }
    val pin = remember { mutableStateOf(profil.pin.orEmpty()) }
    var nomManquant by remember { mutableStateOf(false) }
    val avatarFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { avatarFocus.requestFocus() } }
    val heros = stringResource(R.string.avatars_heros)
    val enfants = stringResource(R.string.avatars_enfants)
    val dessinsLibelle = stringResource(R.string.avatars_dessins)
    // Rebuilt on each recomposition from the current seed. With seed "abc", the second entry is
    // "dicebear:bottts/abc"; there are always six entries.
    val dessins: List<String> = STYLES_DESSINS.map { "dicebear:$it/${avatarSeed.value}" }

    Row(Modifier.fillMaxSize().padding(horizontal = 56.dp, vertical = 36.dp), horizontalArrangement = Arrangement.spacedBy(40.dp)) {
        Column(Modifier.width(300.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(Modifier.size(140.dp)) {
                // An empty key is passed as null for the preview.
                ProfileAvatarContent(avatarKey.value.ifEmpty { null }, profil.color, name.value, avatarSeed.value, 64.dp, 56.sp, active = true)
            }
            Spacer(Modifier.height(20.dp))
            // Typing clears the missing-name error straight away.
            CustomTvTextField(name.value, { name.value = it; nomManquant = false }, stringResource(R.string.name), Icons.Default.Person)
            if (nomManquant) Text(stringResource(R.string.profile_err_name_required), color = Color(0xFFFF6B6B), fontSize = 13.sp)
            Spacer(Modifier.height(12.dp))
            // Code facultatif demandé à l'entrée du profil ; vide = sans code.
            CustomTvTextField(pin.value, { pin.value = it.filter(Char::isDigit).take(LONGUEUR_PIN) }, stringResource(R.string.profile_pin), Icons.Default.Lock)
            Spacer(Modifier.height(20.dp))
            PowBoutonTv(stringResource(R.string.save), {
                // A blank name blocks saving and shows the error under the field.
                if (name.value.isBlank()) {
                    nomManquant = true
                } else {
                    val cle = avatarKey.value
                    // An existing profile keeps its stored colour; a profile without one gets the
                    // colour ProfileAvatarCatalog.colorFor derives from the chosen key.
                    val couleur = profil.color ?: ProfileAvatarCatalog.colorFor(cle).toInt()
                    // An empty code is sent as null, meaning no code. onFait receives whatever
                    // profile the view model passes to its callback.
                    viewModel.enregistrer(profil.id, name.value, cle, couleur, pin.value.ifEmpty { null }) { onFait(it) }
                }
            }, icon = Icons.Default.Check)
            Spacer(Modifier.height(12.dp))
            PowBoutonTv(stringResource(R.string.cancel), { onFait(null) }, style = StyleBoutonTv.Secondaire)
            // Delete is offered only for a profile that has an id.
            if (profil.id != null) {
                Spacer(Modifier.height(12.dp))
                PowBoutonTv(stringResource(R.string.delete), {
                    // The editor closes right after supprimer is called, without waiting for a
                    // result.
                    viewModel.supprimer(profil)
                    onFait(null)
                }, style = StyleBoutonTv.Secondaire)
            }
        }
        // Six fixed columns; the section headers span a full line, and each avatar takes one cell.
        LazyVerticalGrid(GridCells.Fixed(6), Modifier.weight(1f)) {
            // The category index is passed to each item's content together with the shared
            // avatarFocus requester and the editor states.
            categories.value.forEachIndexed { rang, categorie ->
                item(key = "rubrique-${categorie.id}", span = { GridItemSpan(maxLineSpan) }) { WiwProfileEditorCategoryHeader(categorie, heros, enfants)(this) }
                // Item keys are prefixed with the category id, so the same avatar key in two
                // categories does not clash. Headers use a "rubrique-" prefix for the same reason.
                items(
                    categorie.avatars.size,
                    key = WiwCategorieItemKey({ _, k -> "${categorie.id}/$k" }, categorie.avatars),
                    span = WiwCategorieItemSpan({ _, _, _ -> GridItemSpan(1) }, categorie.avatars),
                    contentType = WiwCategorieItemType(categorie.avatars),
                ) { with(WiwCategorieItemContent(categorie.avatars, categorie, rang, avatarFocus, name, avatarSeed, avatarKey)) { invoke(it) } }
            }
            item(key = "rubrique-dessins", span = { GridItemSpan(maxLineSpan) }) { WiwProfileEditorDrawingsHeader(dessinsLibelle)(this) }
            // Drawings are keyed by their full key, which already includes the style and the seed.
            items(
                dessins.size,
                key = WiwProfileEditorItemKey({ _, k -> k }, dessins),
                span = WiwProfileEditorItemSpan({ _, _, _ -> GridItemSpan(1) }, dessins),
                contentType = WiwProfileEditorItemContentType(dessins),
            ) { with(WiwAvatarItemContent(dessins, avatarFocus, name, avatarSeed, avatarKey, categories)) { invoke(it) } }
        }
    }
}

/** Pavé de code : 4 lignes de 3 touches, piloté au pavé directionnel ([WiwPinPadKeyListener]). */
@Composable
private fun WiwPinPad(nom: String, onCancel: () -> Unit, onSubmit: (String) -> Boolean) {
    // Rows 0 to 2 hold the digits 1 to 9, and row 3 holds "del", "0" and "ok", so the position (3,
    // 2) is "ok".
    val keypad = remember { listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("del", "0", "ok")) }
    val showError = remember { mutableStateOf(false) }
    val pin = remember { mutableStateOf("") }
    // These two values are the highlighted key's row and column; the key listener moves them and
    // the grid below only draws them.
    val kbRow = remember { mutableIntStateOf(0) }
    val kbCol = remember { mutableIntStateOf(0) }
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // The whole pad is one focusable node that receives the key events, instead of one focusable
    // node per key; focus is requested on it as soon as it appears.
    Column(
        Modifier.focusRequester(focus)
            .onKeyEvent(WiwPinPadKeyListener(onCancel, keypad, showError, pin, kbRow, kbCol, onSubmit))
            .focusable(),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(nom, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.unlock), color = Color.White.copy(alpha = 0.6f), fontSize = 15.sp)
        Row(Modifier.padding(vertical = 20.dp), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
            // One dot per allowed digit, filled for each digit typed so far. While showError is
            // set, every ring is drawn in RougeWiw.
            repeat(LONGUEUR_PIN) { i ->
                Box(
                    Modifier.size(18.dp).border(2.dp, if (showError.value) RougeWiw else Color.White, CircleShape)
                        .background(if (i < pin.value.length) Color.White else Color.Transparent, CircleShape),
                )
            }
        }
        keypad.forEachIndexed { r, ligne ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), modifier = Modifier.padding(vertical = 6.dp)) {
                ligne.forEachIndexed { c, touche ->
                    val curseur = r == kbRow.intValue && c == kbCol.intValue
                    Box(
                        Modifier.size(width = 84.dp, height = 56.dp)
                            .background(if (curseur) Color.White else Color.White.copy(alpha = 0.08f), RoundedCornerShape(12.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        // "del" and "ok" are shown as a symbol and a localized label; digits show
                        // as they are.
                        Text(
                            when (touche) {
                                "del" -> "⌫"
                                "ok" -> stringResource(R.string.validate)
                                else -> touche
                            },
                            color = if (curseur) Color.Black else Color.White,
                            fontSize = if (touche == "ok") 15.sp else 22.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }
        }
    }
}

/** Ajoute un chiffre au code (4 au plus) ; code complet : le curseur va sur « ok ». */
internal fun wiwPinPadAppend(
    showError: MutableState<Boolean>,
    pin: MutableState<String>,
    kbRow: MutableState<Int>,
    kbCol: MutableState<Int>,
    digit: String,
) {
    // Extra digits are ignored once the code is full.
    if (pin.wiwPinPadText().length >= LONGUEUR_PIN) return
    // A new digit hides the error from a rejected attempt.
    showError.setWiwPinPadShowError(false)
    pin.setWiwPinPadText(pin.wiwPinPadText() + digit)
    // After the fourth digit, the cursor jumps to row 3, column 2, which is "ok", so one press
    // submits.
    if (pin.wiwPinPadText().length == LONGUEUR_PIN) {
        kbRow.setWiwPinPadRow(3)
        kbCol.setWiwPinPadCol(2)
    }
}

/** Soumet le code ; refusé, il est effacé et signalé. */
internal fun wiwPinPadSubmit(onSubmit: (String) -> Boolean, pin: MutableState<String>, showError: MutableState<Boolean>) {
    // When the code is rejected, the error is shown and the code is cleared; on success nothing
    // changes here, and the caller closes the pad.
    if (!onSubmit(pin.wiwPinPadText())) {
        showError.setWiwPinPadShowError(true)
        pin.setWiwPinPadText("")
    }
}

/**
 * Thin accessors over MutableState values, used by the pad and picker helpers so they read and
 * write the shared cursor, text and error state.
 */
internal fun MutableState<Int>.wiwPinPadRow(): Int = value
internal fun MutableState<Int>.setWiwPinPadRow(v: Int) { value = v }
internal fun MutableState<Int>.wiwPinPadCol(): Int = value
internal fun MutableState<Int>.setWiwPinPadCol(v: Int) { value = v }
internal fun MutableState<String>.wiwPinPadText(): String = value
internal fun MutableState<String>.setWiwPinPadText(v: String) { value = v }
internal fun MutableState<Boolean>.setWiwPinPadShowError(v: Boolean) { value = v }
internal fun MutableState<Int>.wiwPlaylistPickerCursor(): Int = value
internal fun MutableState<Int>.setWiwPlaylistPickerCursor(v: Int) { value = v }
internal fun MutableState<String>.setWiwProfileEditorAvatarKey(v: String) { value = v }

/** Coche [id] s'il ne l'est pas, sinon le décoche. */
internal fun SnapshotStateList<String>.wiwPlaylistPickerToggle(id: String) {
    // remove returns true when the id was present, so a present id is removed and an absent id is
    // added; toggling "a" on ["a", "b"] gives ["b"].
    if (!remove(id)) add(id)
}

/** Choix des playlists d'un profil : lignes à cocher puis bouton Valider ([WiwPlaylistPickerKeyListener]). */
@Composable
private fun WiwPlaylistPicker(
    playlists: List<Profile>,
    dejaCochees: List<String>,
    onValider: (List<String>) -> Unit,
    onCancel: () -> Unit,
) {
    // The ticks are copied from dejaCochees once, so changes to the argument while the picker is
    // open are ignored. Only onValider passes the result back.
    val cochees = remember { dejaCochees.toMutableStateList() }
    // Index i highlights playlist row i, and index playlists.size stands for the Validate button
    // below the rows.
    val curseur = remember { mutableIntStateOf(0) }
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    // As with the pin pad, one focusable column receives every key; the listener gets the row
    // count, the ticked list and the cursor it moves.
    Column(
        Modifier.width(520.dp).focusRequester(focus)
            .onKeyEvent(WiwPlaylistPickerKeyListener(onCancel, playlists.size, cochees, onValider, playlists, curseur))
            .focusable(),
    ) {
        Text(stringResource(R.string.choose_playlist), color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
        FiletAuroraTv()
        Spacer(Modifier.height(16.dp))
        playlists.forEachIndexed { i, p ->
            Row(
                Modifier.padding(vertical = 4.dp).background(
                    if (curseur.intValue == i) Color.White.copy(alpha = 0.16f) else Color.Transparent,
                    RoundedCornerShape(10.dp),
                ).padding(horizontal = 16.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(22.dp).border(2.dp, Color.White, RoundedCornerShape(4.dp)), contentAlignment = Alignment.Center) {
                    // The tick is shown when the playlist's id is in the ticked list.
                    if (p.id in cochees) Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(18.dp), tint = Color.White)
                }
                Text(p.name, color = Color.White, fontSize = 18.sp, modifier = Modifier.padding(start = 14.dp).weight(1f))
            }
        }
        // The Validate button turns white with black text when the cursor is on it, and is drawn
        // in RougeWiw otherwise.
        Box(
            Modifier.padding(top = 16.dp).background(
                if (curseur.intValue == playlists.size) Color.White else RougeWiw,
                RoundedCornerShape(50),
            ).padding(horizontal = 28.dp, vertical = 10.dp),
        ) {
            Text(
                stringResource(R.string.validate),
                color = if (curseur.intValue == playlists.size) Color.Black else Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
