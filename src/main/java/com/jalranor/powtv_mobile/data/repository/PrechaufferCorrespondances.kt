package com.jalranor.powtv_mobile.data.repository

import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.data.model.TmdbMovie
import com.jalranor.powtv_mobile.data.model.TmdbTv
import com.jalranor.powtv_mobile.data.model.languePreferee
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Lance la recherche de correspondance pour un lot de films et séries, avant même qu'un menu de
 * sources ne soit ouvert, via [findBestMatchByAnyTitle].
 *
 * Les appels partent tous en parallèle, bornés par un [Semaphore] partagé limité à quatre requêtes
 * simultanées. Une erreur isolée n'interrompt pas les autres correspondances du même lot ; une
 * annulation est propagée.
 */
internal suspend fun CoroutineScope.prechaufferCorrespondances(
    films: List<TmdbMovie>,
    series: List<TmdbTv>,
    playlist: ActivateurDePlaylist,
    profileId: String,
) {
    val langue = languePreferee()
    // Films and series share one semaphore, so at most four lookups run at once across both lists.
    val semaphore = Semaphore(4)

    val filmsDifferes = films.mapNotNull { film ->
        val titre = film.title?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        async { semaphore.trouverCorrespondanceFilm(playlist, titre, film, langue, profileId) }
    }
    val seriesDifferees = series.mapNotNull { serie ->
        val nomSeule = serie.name?.takeIf { it.isNotBlank() } ?: return@mapNotNull null
        async {
            semaphore.withPermit {
                try {
                    // The year is the first four characters of firstAirDate, "2019-05-01" giving
                    // 2019; non-numeric text gives null.
                    playlist.playlistRepository.findBestMatchByAnyTitle(
                        StreamType.SERIES, listOfNotNull(nomSeule, serie.originalName), langue,
                        serie.firstAirDate?.take(4)?.toIntOrNull(), profileId, tmdbId = serie.id, strict = true,
                    )
                } catch (e: CancellationException) {
                    // Catching Exception would otherwise swallow the cancellation, so it is
                    // rethrown to stop the batch when the scope is cancelled.
                    throw e
                } catch (e: Exception) {
                    // A failed lookup becomes null instead of failing this async and cancelling
                    // sibling lookups.
                    null
                }
            }
        }
    }
    (filmsDifferes + seriesDifferees).forEach { it.await() }
}
