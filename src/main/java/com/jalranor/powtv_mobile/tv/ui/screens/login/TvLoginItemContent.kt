/*
 * Draws one remote playlist as a card in a lazy list. A click stores the playlist name in
 * nomEnCours, then starts either an Xtream login or an M3U load through the view model. The delete
 * action asks the view model to remove the remote playlist by its id.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.login

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.jalranor.powtv_mobile.data.model.SupabasePlaylist
import com.jalranor.powtv_mobile.ui.viewmodel.LoginViewModel

@Composable
fun LazyItemScope.TvLoginItemContent(
    viewModel: LoginViewModel,
    nomEnCours: MutableState<String>,
    item: SupabasePlaylist
) {
    // The name is written before the load starts. The type test is an exact, case-sensitive match
    // on "xtream"; any other type, including null, goes to loadM3U.
    PlaylistCard(
        playlist = item,
        onClick = {
            nomEnCours.value = item.name
            if (item.type == "xtream") {
                // Missing credentials are sent as empty strings, and reutiliserSiChargee is always true.
                viewModel.loginXtream(
                    url = item.url,
                    username = item.username ?: "",
                    pass = item.password ?: "",
                    profileName = item.name,
                    profileColor = 0xFF0000FF.toInt(),
                    remotePlaylistId = item.id,
                    reutiliserSiChargee = true
                )
            } else {
                // Uses opaque green as an ARGB Int, while the Xtream branch uses opaque blue.
                viewModel.loadM3U(
                    url = item.url,
                    profileName = item.name,
                    profileColor = 0xFF00FF00.toInt(),
                    remotePlaylistId = item.id,
                    reutiliserSiChargee = true
                )
            }
        },
        onDeleteRemote = {
            viewModel.deleteRemotePlaylist(id = item.id)
        }
    )
}
