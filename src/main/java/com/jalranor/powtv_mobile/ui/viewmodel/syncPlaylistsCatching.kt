package com.jalranor.powtv_mobile.ui.viewmodel

/** L'échec de la synchronisation est capturé dans le [Result] au lieu d'être propagé. */
internal suspend fun SplashViewModel.syncPlaylistsCatching(): Result<Unit> =
    runCatching { supabasePlaylistRepository.syncPlaylists() }
