package com.jalranor.powtv_mobile.tv.ui.screens.guide

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.hilt.navigation.compose.hiltViewModel
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.tv.ui.screens.livetv.LiveTvGuide
import com.jalranor.powtv_mobile.ui.viewmodel.LiveTvViewModel

/**
 * Onglet Guide : le guide complet de la TV en direct. Une chaîne choisie est jouée dans l'onglet
 * TV en direct ; pour un replay, elle lui est passée avec l'URL de rattrapage.
 */
@Composable
fun TvGuideScreen(
    onPlayChannel: (PlaylistItem) -> Unit,
    onSidebarVisibilityChanged: (Boolean) -> Unit = {},
    modifier: Modifier = Modifier,
    viewModel: LiveTvViewModel = hiltViewModel(),
) {
    LaunchedEffect(Unit) { onSidebarVisibilityChanged(true) }
    LiveTvGuide(
        viewModel,
        onChannelClick = onPlayChannel,
        onReplay = { ch, url -> onPlayChannel(ch.copy(streamUrl = url)) },
        onDismiss = null,
        modifier = modifier,
    )
}
