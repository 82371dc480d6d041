/*
 * Shows why the app cannot start: a licence refusal or a rejected device key. Each public screen
 * reads device and licence state from a LicenseViewModel and turns it into a title, a message,
 * label/value rows, a note and a button caption. Both hand these to the private EcranLicence
 * layout, which draws them on one glass panel. On first composition EcranLicence moves focus to
 * its single button, so a remote press calls onStart at once.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.license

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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.tv.ui.components.FiletAuroraTv
import com.jalranor.powtv_mobile.tv.ui.components.PowBoutonTv
import com.jalranor.powtv_mobile.tv.ui.components.fondAuroraTv
import com.jalranor.powtv_mobile.tv.ui.components.panneauVerreTv
import com.jalranor.powtv_mobile.tv.ui.screens.login.PowtvScanLogo
import com.jalranor.powtv_mobile.ui.viewmodel.LicenseViewModel

/**
 * Licence refusée : ce que le serveur a répondu (identifiant à activer, statut). Le bouton
 * renvoie au lancement, qui vérifie de nouveau.
 */
@Composable
fun TvExpiredLicenseScreen(onStart: () -> Unit, viewModel: LicenseViewModel = hiltViewModel()) {
    // Both flows are collected as Compose state, so the screen recomposes when either emits; both
    // values can be null before data arrives, which is why every read below has a fallback.
    val appareil by viewModel.deviceInfo.collectAsState()
    val licence by viewModel.licence.collectAsState()
    // The server message is used only when it is non-blank, so an empty or whitespace message
    // falls back to the generic text. The status row prefers the licence status, then the device
    // status, then a dash: with licence null and device status "expired", the row shows "expired".
    // The identifier row uses orEmpty, so it shows a blank value rather than a dash.
    EcranLicence(
        titre = stringResource(R.string.device_not_activated),
        message = licence?.message?.takeIf { it.isNotBlank() } ?: stringResource(R.string.activation_required),
        lignes = listOf(
            stringResource(R.string.device_id) to appareil?.macAddress.orEmpty(),
            stringResource(R.string.device_key) to (appareil?.deviceKey ?: "—"),
            stringResource(R.string.license_status) to (licence?.status ?: appareil?.status ?: "—"),
        ),
        note = stringResource(R.string.manage_status_web),
        bouton = stringResource(R.string.check_status),
        onStart = onStart,
    )
}

/** Le serveur refuse la clé de l'appareil ; le bouton relance la vérification au lancement. */
@Composable
fun TvAuthErrorScreen(onStart: () -> Unit, viewModel: LicenseViewModel = hiltViewModel()) {
    // A key refusal carries no licence data, so only the device identifier row is built here.
    val appareil by viewModel.deviceInfo.collectAsState()
    EcranLicence(
        titre = stringResource(R.string.error),
        message = stringResource(R.string.device_key_error_server),
        lignes = listOf(stringResource(R.string.device_id) to appareil?.macAddress.orEmpty()),
        note = stringResource(R.string.manage_devices_on),
        bouton = stringResource(R.string.retry),
        onStart = onStart,
    )
}

/**
 * Both screens use this shared layout, so a change here affects both of them.
 */
@Composable
private fun EcranLicence(
    titre: String,
    message: String,
    lignes: List<Pair<String, String>>,
    note: String,
    bouton: String,
    onStart: () -> Unit,
) {
    // The requester is remembered so it stays attached to the same button across recompositions.
    val focus = remember { FocusRequester() }
    // Runs once after the first composition, when the button carrying the requester has been
    // placed. runCatching swallows the exception requestFocus throws if no node is attached, so
    // the screen still shows, only without initial focus.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }
    Box(Modifier.fillMaxSize().fondAuroraTv(), contentAlignment = Alignment.Center) {
        // A fixed 620dp width keeps the panel the same size whatever the message length; long text
        // wraps inside it.
        Column(Modifier.width(620.dp).panneauVerreTv(24.dp).padding(40.dp)) {
            PowtvScanLogo(textStyle = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(20.dp))
            Text(titre, color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold)
            FiletAuroraTv()
            Text(message, color = Color.White.copy(alpha = 0.8f), fontSize = 17.sp, modifier = Modifier.padding(top = 16.dp))
            Spacer(Modifier.height(20.dp))
            // Each pair becomes one row. The label is fixed at 220dp, so the values of every row
            // start at the same x position.
            lignes.forEach { (libelle, valeur) ->
                Row(Modifier.padding(vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                    Text(libelle, color = Color.White.copy(alpha = 0.55f), fontSize = 15.sp, modifier = Modifier.width(220.dp))
                    Text(valeur, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            Text(note, color = Color.White.copy(alpha = 0.45f), fontSize = 13.sp, modifier = Modifier.padding(top = 16.dp))
            Spacer(Modifier.height(24.dp))
            // This button is the only focus target and receives the initial focus above.
            PowBoutonTv(label = bouton, onClick = onStart, modifier = Modifier.focusRequester(focus))
        }
    }
}
