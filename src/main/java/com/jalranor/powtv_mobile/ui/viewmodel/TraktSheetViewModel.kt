package com.jalranor.powtv_mobile.ui.viewmodel

import androidx.lifecycle.ViewModel
import com.jalranor.powtv_mobile.data.repository.PlaylistRepository
import com.jalranor.powtv_mobile.data.repository.TmdbRepository
import com.jalranor.powtv_mobile.data.trakt.TraktRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

/** Volet Trakt d'un titre. Aucun écran ne l'ouvre encore : seul le composant Hilt le construit. */
@HiltViewModel
class TraktSheetViewModel @Inject constructor(
    traktRepository: TraktRepository,
    playlistRepository: PlaylistRepository,
    tmdbRepository: TmdbRepository,
) : ViewModel()
