/*
 * Renders the connection test row. It collects the view model's testConnexion flow as Compose
 * state and maps each state (idle, running, reachable, unreachable) to a subtitle string. Clicking
 * starts the test through testerConnexion. The row is marked as an error only while the state is
 * Injoignable, whose cause selects a specific failure message.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.NetworkCheck
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import com.jalranor.powtv_mobile.tv.R
import com.jalranor.powtv_mobile.ui.viewmodel.SettingsViewModel

/**
 * Test de connexion : le résultat (latence ou cause de l'échec) s'affiche
 * sous le libellé ; [isError] signale un échec.
 */
internal class TestConnexionItem(private val viewModel: SettingsViewModel) {
    @Composable
    operator fun LazyItemScope.invoke() {
        // collectAsState keeps the row subscribed while it is composed, so moving from EnCours to
        // a result redraws the subtitle without further calls.
        val test by viewModel.testConnexion.collectAsState()
        SettingsActionItem(
            title = stringResource(R.string.conn_test),
            subtitle = when (val t = test) {
                is SettingsViewModel.TestConnexion.Inactif ->
                    stringResource(R.string.conn_test_idle)
                is SettingsViewModel.TestConnexion.EnCours ->
                    stringResource(R.string.conn_test_running)
                is SettingsViewModel.TestConnexion.Joignable ->
                    stringResource(R.string.conn_test_ok, t.millis.toInt())
                is SettingsViewModel.TestConnexion.Injoignable ->
                    when (t.cause) {
                        // This inner when is used as a value and has no else branch, so adding a
                        // Cause value needs a new branch here before the code compiles.
                        SettingsViewModel.TestConnexion.Cause.AUCUNE_SOURCE ->
                            stringResource(R.string.conn_test_no_source)
                        SettingsViewModel.TestConnexion.Cause.DNS ->
                            stringResource(R.string.conn_test_dns)
                        SettingsViewModel.TestConnexion.Cause.DELAI ->
                            stringResource(R.string.conn_test_timeout)
                        SettingsViewModel.TestConnexion.Cause.REFUSE ->
                            stringResource(R.string.conn_test_refused)
                        SettingsViewModel.TestConnexion.Cause.AUTRE ->
                            stringResource(R.string.conn_test_failed)
                    }
            },
            icon = Icons.Default.NetworkCheck,
            onClick = viewModel::testerConnexion,
            isError = test is SettingsViewModel.TestConnexion.Injoignable,
            description = stringResource(R.string.conn_test_help),
        )
    }
}
