package com.jalranor.powtv_mobile.data.repository

import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.TmdbMovie
import kotlinx.coroutines.sync.Semaphore

/** Source de la playlist d'un film TMDB, une recherche à la fois par permis de ce sémaphore. */
internal suspend fun Semaphore.trouverCorrespondanceFilm(
    playlist: ActivateurDePlaylist,
    titre: String,
    film: TmdbMovie,
    langue: String?,
    profileId: String,
): PlaylistItem? = playlist.prechaufferCorrespondancesTache(this, titre, film, langue, profileId)
