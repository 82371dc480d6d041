/*
 * Builds the TV sign-in screen. A left column lists the account's playlists, or shows an add form,
 * and a right panel shows the pairing code with its QR image. State moves one way: flows from
 * LoginViewModel and PairingViewModel are collected here, user actions call back into them, and
 * effects react when those flows change. Pairing runs only while the screen is composed. Once the
 * device is linked, the remote playlists are fetched, and a Success login state hands control to
 * onLogin. While a playlist loads, an opaque full-screen overlay covers the page.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.login

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.tv.material3.Border
import androidx.tv.material3.Card
import androidx.tv.material3.CardDefaults
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.jalranor.powtv_mobile.data.model.SupabasePlaylist
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.tv.ui.components.CustomTvTextField
import com.jalranor.powtv_mobile.tv.ui.components.FiletAuroraTv
import com.jalranor.powtv_mobile.tv.ui.components.PowBoutonTv
import com.jalranor.powtv_mobile.tv.ui.components.StyleBoutonTv
import com.jalranor.powtv_mobile.tv.ui.components.TvPlaylistLoadingScreen
import com.jalranor.powtv_mobile.tv.ui.components.fondAuroraTv
import com.jalranor.powtv_mobile.tv.ui.components.panneauVerreTv
import com.jalranor.powtv_mobile.tv.ui.screens.splash.ScanText
import com.jalranor.powtv_mobile.ui.viewmodel.LoginState
import com.jalranor.powtv_mobile.ui.viewmodel.LoginViewModel
import com.jalranor.powtv_mobile.ui.viewmodel.PairingViewModel

/**
 * Connexion TV : appairage du compte par code, playlists du compte (un clic les charge), ajout
 * d'un compte Xtream ou d'une liste M3U. [onLogin] une fois la playlist chargée.
 */
@Composable
fun TvLoginScreen(
    onLogin: () -> Unit,
    viewModel: LoginViewModel = hiltViewModel(),
    pairing: PairingViewModel = hiltViewModel(),
) {
    val etat by viewModel.loginState.collectAsState()
    val playlists by viewModel.remotePlaylists.collectAsState()
    val appairage by pairing.etat.collectAsState()
    // Kept as the state object itself rather than a delegated var, so it can be handed to each
    // row's content. The loading overlay reads its value as the name to display.
    val nomEnCours = remember { mutableStateOf("") }
    // Formulaire d'ajout ouvert : "xtream" ou "m3u".
    var ajout by remember { mutableStateOf<String?>(null) }
    // Ajout envoyé : le formulaire se ferme une fois la playlist ajoutée ; refusé, il reste ouvert avec ses valeurs.
    var envoi by remember { mutableStateOf(false) }

    // Keyed on etat, so onLogin fires once each time the state becomes Success, not on every
    // recomposition.
    LaunchedEffect(etat) { if (etat is LoginState.Success) onLogin() }
    // Settles a pending send once the state is not Loading. Idle means the add went through, so
    // the form closes; any other state, such as Error, leaves it open. envoi is cleared in every
    // case, so a later, unrelated state change cannot close the form. Example: send, then Loading,
    // then Idle closes the form; send, then Loading, then Error keeps it.
    LaunchedEffect(etat, envoi) {
        if (envoi && etat !is LoginState.Loading) {
            if (etat is LoginState.Idle) ajout = null
            envoi = false
        }
    }
    // Pairing starts when the screen enters composition and stops when it leaves. It is keyed on
    // pairing, so a different view model instance is restarted.
    DisposableEffect(pairing) {
        pairing.demarrer()
        onDispose { pairing.arreter() }
    }
    // Appareil rattaché au compte : ses playlists arrivent.
    LaunchedEffect(appairage) { if (appairage is PairingViewModel.Etat.Lie) viewModel.fetchRemotePlaylists() }

    // Children of a Box draw in order, so the loading overlay declared last sits above the whole
    // page.
    Box(Modifier.fillMaxSize().fondAuroraTv()) {
        Column(Modifier.fillMaxSize().padding(horizontal = 56.dp, vertical = 32.dp)) {
            PowtvScanLogo(textStyle = MaterialTheme.typography.headlineLarge)
            Spacer(Modifier.height(20.dp))
            // weight(1f) gives this row all the height left under the logo. The playlist column
            // takes the width left beside the fixed 320 dp pairing panel.
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(40.dp)) {
                Column(Modifier.weight(1f)) {
                    Text(stringResource(R.string.your_playlists), color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                    FiletAuroraTv()
                    (etat as? LoginState.Error)?.let { erreur ->
                        Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                            // A string resource, when present, is preferred over the raw message
                            // text.
                            Text(
                                erreur.messageRes?.let { stringResource(it) } ?: erreur.message,
                                color = Color(0xFFFF6B6B),
                                fontSize = 15.sp,
                                modifier = Modifier.weight(1f),
                            )
                            // The retry button appears only for errors flagged as retryable.
                            if (erreur.retryable) PowBoutonTv(stringResource(R.string.retry), { viewModel.reessayer() })
                        }
                    }
                    // Copied to a local val so the null check holds, and so the form type captured
                    // by onAjouter stays fixed.
                    val formulaire = ajout
                    if (formulaire != null) {
                        // envoi is set before the view model call, so the effect above can close
                        // the form after the add. The form type is passed on as the playlist type.
                        FormulairePlaylist(formulaire, onAjouter = { nom, url, utilisateur, motDePasse ->
                            envoi = true
                            viewModel.addRemotePlaylist(nom, formulaire, url, utilisateur, motDePasse)
                        }, onAnnuler = { ajout = null })
                    } else {
                        // An empty list shows a hint; the add buttons below still appear.
                        if (playlists.isEmpty()) {
                            Text(
                                stringResource(R.string.add_first_playlist_desc),
                                color = Color.White.copy(alpha = 0.6f),
                                fontSize = 16.sp,
                                modifier = Modifier.padding(vertical = 16.dp),
                            )
                        }
                        // fill = false lets the list shrink to its rows, so the add buttons sit
                        // just under the last playlist rather than at the bottom.
                        LazyColumn(Modifier.weight(1f, fill = false).padding(top = 12.dp)) {
                            // Rows are keyed by playlist id, so each row's state follows its
                            // playlist when the list changes.
                            items(
                                playlists.size,
                                key = ItemKeyMapper({ it.id }, playlists),
                                contentType = ItemContentTypeMapper(NullItemContentType(), playlists),
                            ) { TvLoginItemContent(viewModel, nomEnCours, playlists[it]) }
                        }
                        // L'un sous l'autre : côte à côte, la colonne est trop étroite pour leurs libellés.
                        Column(Modifier.padding(top = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            // These values set ajout. FormulairePlaylist reads it as its type, and
                            // addRemotePlaylist receives it as the playlist type.
                            PowBoutonTv(stringResource(R.string.add_xtream_account), { ajout = "xtream" }, icon = Icons.Default.Add)
                            PowBoutonTv(stringResource(R.string.add_m3u_list), { ajout = "m3u" }, style = StyleBoutonTv.Secondaire, icon = Icons.Default.Link)
                        }
                    }
                }
                // Retrying the panel simply calls demarrer again.
                PanneauAppairage(appairage, onReessayer = { pairing.demarrer() })
            }
        }
        (etat as? LoginState.Loading)?.let {
            // An opaque black background hides the page underneath. The name shown comes from the
            // shared nomEnCours state.
            Box(Modifier.fillMaxSize().background(Color.Black)) { TvPlaylistLoadingScreen(nomEnCours.value, it.import) }
        }
    }
}

/** Appairage : le code (et l'adresse) à valider depuis le compte, puis l'état du lien. */
@Composable
private fun PanneauAppairage(etat: PairingViewModel.Etat, onReessayer: () -> Unit) {
    // Fixed at 320 dp wide. The content follows the pairing state: code waiting, linked, error,
    // and any other state shown as connecting.
    Column(Modifier.width(320.dp).panneauVerreTv(20.dp).padding(24.dp)) {
        Text(stringResource(R.string.add_playlist_qr), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        when (etat) {
            is PairingViewModel.Etat.Code -> {
                Text(etat.code, color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Black, letterSpacing = 6.sp)
                // The QR image and the URL appear only when the Code state carries a url;
                // otherwise only the code is shown.
                etat.url?.let {
                    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The QR image encodes the same text printed beside it.
                        QrCode(it, 100.dp)
                        Text(it, color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
                    }
                }
                Text(
                    stringResource(R.string.qr_code_lines),
                    color = Color.White.copy(alpha = 0.55f),
                    fontSize = 13.sp,
                    modifier = Modifier.padding(top = 14.dp),
                )
                Text(stringResource(R.string.waiting_connection), color = Color.White.copy(alpha = 0.45f), fontSize = 12.sp, modifier = Modifier.padding(top = 10.dp))
            }
            PairingViewModel.Etat.Lie -> Text(stringResource(R.string.success), color = Color(0xFF22C55E), fontSize = 16.sp)
            is PairingViewModel.Etat.Erreur -> {
                // A blank message falls back to the generic error string.
                Text(etat.message.ifBlank { stringResource(R.string.error) }, color = Color(0xFFFF6B6B), fontSize = 14.sp)
                Spacer(Modifier.height(12.dp))
                PowBoutonTv(stringResource(R.string.retry), onReessayer, style = StyleBoutonTv.Secondaire)
            }
            else -> Text(stringResource(R.string.connecting), color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp)
        }
    }
}

/** [texte] en QR code (zxing) : modules noirs sur fond blanc, marge de silence comprise. */
@Composable
private fun QrCode(texte: String, taille: Dp) {
    // The side length in pixels, so the matrix is built at screen resolution.
    val cote = with(LocalDensity.current) { taille.roundToPx() }
    // Keyed on the text and the pixel size, so the bitmap is rebuilt only when either one changes.
    val image = remember(texte, cote) {
        // Modules d'un nombre entier de pixels, centrés dans le carré de [taille].
        val matrice = QRCodeWriter().encode(texte, BarcodeFormat.QR_CODE, cote, cote)
        // The array is filled row by row: index i reads column i % width and row i / width.
        // Example: with width 100, i = 250 reads x = 50, y = 2.
        val pixels = IntArray(matrice.width * matrice.height) {
            if (matrice[it % matrice.width, it / matrice.width]) android.graphics.Color.BLACK else android.graphics.Color.WHITE
        }
        // An ARGB_8888 bitmap is built from those colours and wrapped for Compose.
        Bitmap.createBitmap(pixels, matrice.width, matrice.height, Bitmap.Config.ARGB_8888).asImageBitmap()
    }
    // FilterQuality.None keeps module edges hard if the image is scaled. The content description
    // reuses the panel title.
    Image(image, stringResource(R.string.add_playlist_qr), Modifier.size(taille), filterQuality = FilterQuality.None)
}

/** Ajout d'une playlist au compte : [type] "xtream" (serveur et identifiants) ou "m3u" (lien). */
@Composable
private fun FormulairePlaylist(
    type: String,
    onAjouter: (nom: String, url: String, utilisateur: String?, motDePasse: String?) -> Unit,
    onAnnuler: () -> Unit,
) {
    // Field values live in this composable, so they survive a refused send while the form stays
    // shown. They are reset when the form is removed by cancel or success and then reopened.
    var nom by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    var utilisateur by remember { mutableStateOf("") }
    var motDePasse by remember { mutableStateOf("") }
    // Any type other than "xtream" gets the M3U layout, with no credential fields.
    val xtream = type == "xtream"
    Column(Modifier.padding(top = 16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            stringResource(if (xtream) R.string.add_xtream_account else R.string.add_m3u_list),
            color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.SemiBold,
        )
        CustomTvTextField(nom, { nom = it }, stringResource(R.string.playlist_name), Icons.Default.Edit, focusInitial = true)
        CustomTvTextField(url, { url = it }, stringResource(if (xtream) R.string.server_url_hint else R.string.m3u_url), Icons.Default.Link)
        if (xtream) {
            CustomTvTextField(utilisateur, { utilisateur = it }, stringResource(R.string.username), Icons.Default.Person)
            CustomTvTextField(motDePasse, { motDePasse = it }, stringResource(R.string.password), Icons.Default.Lock)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
            PowBoutonTv(stringResource(R.string.add), {
                // Name, URL and user name are trimmed; the password is sent exactly as typed. For
                // M3U both credentials are null.
                onAjouter(nom.trim(), url.trim(), utilisateur.trim().takeIf { xtream }, motDePasse.takeIf { xtream })
            })
            PowBoutonTv(stringResource(R.string.cancel), onAnnuler, style = StyleBoutonTv.Secondaire)
        }
    }
}

/** Playlist du compte : un clic la charge ; la suppression demande confirmation. */
@Composable
fun PlaylistCard(playlist: SupabasePlaylist, onClick: () -> Unit, onDeleteRemote: () -> Unit) {
    // Two-step delete. The first press arms confirmation and the second calls onDeleteRemote.
    // Cancel or confirm disarms it again.
    var confirmer by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Card(
            onClick = onClick,
            modifier = Modifier.weight(1f),
            colors = CardDefaults.colors(Color.White.copy(alpha = 0.06f), Color.White.copy(alpha = 0.16f)),
            scale = CardDefaults.scale(focusedScale = 1.02f),
            border = CardDefaults.border(focusedBorder = Border(BorderStroke(2.dp, Color.White))),
        ) {
            Column(Modifier.padding(horizontal = 20.dp, vertical = 14.dp)) {
                Text(playlist.name, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The subtitle joins the type label and the URL host. When Uri.parse finds no
                // host, as with text that has no scheme, the whole URL is shown. Any type other
                // than "xtream" is labelled as an M3U link.
                Text(
                    "${stringResource(if (playlist.type == "xtream") R.string.xtream_codes else R.string.m3u_link)} · ${Uri.parse(playlist.url).host ?: playlist.url}",
                    color = Color.White.copy(alpha = 0.55f),
                    fontSize = 13.sp,
                    maxLines = 1,
                )
            }
        }
        if (confirmer) {
            // The flag is cleared before the delete call, so a row that stays on screen is back to
            // its normal buttons.
            PowBoutonTv(stringResource(R.string.delete_playlist_confirm), { confirmer = false; onDeleteRemote() })
            PowBoutonTv(stringResource(R.string.cancel), { confirmer = false }, style = StyleBoutonTv.Secondaire)
        } else {
            PowBoutonTv(stringResource(R.string.delete), { confirmer = true }, style = StyleBoutonTv.Secondaire, icon = Icons.Default.Delete)
        }
    }
}

/** Le logo « powtv. » balayé par une lumière, comme au lancement. */
@Composable
fun PowtvScanLogo(textStyle: TextStyle) {
    // Progress sweeps from -0.2 to 1.2 over 2000 ms, then jumps back and restarts. It runs past
    // both ends of 0..1.
    val scan by rememberInfiniteTransition(label = "scan").animateFloat(
        initialValue = -0.2f,
        targetValue = 1.2f,
        animationSpec = infiniteRepeatable(tween(2000, easing = FastOutSlowInEasing), RepeatMode.Restart),
        label = "scanProgress",
    )
    // Both ScanText calls share the same progress value, so the word and the dot are lit in one
    // pass.
    Row(verticalAlignment = Alignment.Bottom) {
        ScanText("powtv", scan, Color(0xFF404040), Color.White, FontWeight.Black, (-2).sp, shadowRadius = 15f, style = textStyle)
        // The dot uses red tones, a stronger shadow radius (25 against 15) and a scale value of
        // 0.8333333.
        ScanText(".", scan, Color(0xFF6B0409), Color(0xFFE50914), FontWeight.Black, 0.sp, 0.8333333f, 25f, textStyle)
    }
}
