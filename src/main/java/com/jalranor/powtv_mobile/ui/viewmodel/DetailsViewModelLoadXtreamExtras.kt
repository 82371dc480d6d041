/*
 * Fetches Xtream movie or series info through the repository and merges it into the shown item,
 * then saves the merged metadata and publishes it in _item. Fields the item already has win over
 * fetched ones. When metadonneesContredites reports a conflict, all six metadata fields are
 * cleared instead. For series, the same response also supplies the episodes, seasons, watched
 * progress and the season to select first. Other stream types do nothing.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.StreamType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first

/** Enrichit la fiche d'un film ou d'une série Xtream et charge les épisodes d'une série. */
internal suspend fun DetailsViewModel.loadXtreamExtrasDetails(
    scope: CoroutineScope,
    baseItem: PlaylistItem,
    playerApiUrl: String,
    username: String,
    password: String,
) {
    when (baseItem.streamType) {
        StreamType.MOVIE -> {
            // Déjà riche → pas d'appel réseau
            if (!baseItem.plot.isNullOrBlank() && !baseItem.cast.isNullOrBlank()) return
            baseItem.id?.takeIf { it.isNotBlank() }?.let { vodId ->
                val response = repository.fetchVodInfo(playerApiUrl, username, password, vodId)
                // ensureActive throws if the scope was cancelled while the fetch ran, so a late
                // response is neither saved nor published.
                scope.ensureActive()
                // The conflict check uses the item's own release date when it has one, else the
                // fetched one.
                response?.info?.let { info ->
                    val conflit = metadonneesContredites(
                        baseItem.name, baseItem.releaseDate ?: info.releaseDate,
                    )
                    // The else branch covers the whole elvis chain, so a conflict nulls the field
                    // even if the item already had a value.
                    val enriched = baseItem.copy(
                        backdropUrl = if (conflit) null else baseItem.backdropUrl
                            ?: info.backdropPath?.firstOrNull(),
                        plot = if (conflit) null else baseItem.plot ?: info.plot,
                        cast = if (conflit) null else baseItem.cast ?: info.cast,
                        director = if (conflit) null else baseItem.director ?: info.director,
                        genre = if (conflit) null else baseItem.genre ?: info.genre,
                        releaseDate = if (conflit) null else baseItem.releaseDate ?: info.releaseDate
                    )
                    // The metadata is saved under localId before _item is updated, and any cleared
                    // fields are passed on as nulls.
                    repository.updateMetadata(baseItem.localId, enriched.backdropUrl, enriched.plot, enriched.cast, enriched.director, enriched.genre, enriched.releaseDate)
                    _item.value = enriched
                }
            }
        }
        StreamType.SERIES -> {
            // Série : complète backdrop/plot/cast/director/genre + charge les épisodes.
            // Les champs existants sont conservés, sauf métadonnées contradictoires (effacées).
            baseItem.id?.takeIf { it.isNotBlank() }?.let { seriesId ->
                val response = repository.fetchSeriesInfo(playerApiUrl, username, password, seriesId)
                // Same cancellation guard as for movies, placed before either the metadata or the
                // episodes are touched.
                scope.ensureActive()
                response?.info?.let { info ->
                    val conflit = metadonneesContredites(
                        baseItem.name, baseItem.releaseDate ?: info.releaseDate,
                    )
                    val enriched = baseItem.copy(
                        backdropUrl = if (conflit) null else baseItem.backdropUrl
                            ?: info.backdropPath?.firstOrNull(),
                        plot = if (conflit) null else baseItem.plot ?: info.plot,
                        cast = if (conflit) null else baseItem.cast ?: info.cast,
                        director = if (conflit) null else baseItem.director ?: info.director,
                        genre = if (conflit) null else baseItem.genre ?: info.genre,
                        releaseDate = if (conflit) null else baseItem.releaseDate ?: info.releaseDate
                    )
                    repository.updateMetadata(baseItem.localId, enriched.backdropUrl, enriched.plot, enriched.cast, enriched.director, enriched.genre, enriched.releaseDate)
                    _item.value = enriched
                }
                // Episodes are read from the response even when info is null, so a series with no
                // info block still gets its episode list.
                val episodesMap = response?.episodes
                // A missing response or episodes map yields an empty list, which also empties the
                // seasons.
                val episodesList = if (response != null && episodesMap != null) {
                    // Duplicates on season, episode number and id are removed. Episodes are sorted
                    // by season, then by number, with unnumbered ones last: numbers 2, null, 1
                    // become 1, 2, null.
                    episodesMap.flatMap { entry ->
                        val seasonNum = entry.key.toIntOrNull() ?: return@flatMap emptyList()
                        entry.value.map { episode ->
                            EpisodeUi(
                                id = episode.id,
                                season = seasonNum,
                                episodeNum = episode.episodeNum,
                                title = episode.title ?: "Episode",
                                containerExtension = episode.containerExtension,
                                imageUrl = episode.info?.movieImage ?: episode.info?.cover
                            )
                        }
                    }.distinctBy { it.season to it.episodeNum to it.id }
                    .sortedWith(compareBy({ it.season }, { it.episodeNum ?: Int.MAX_VALUE }))
                } else emptyList()

                val seasonsList = episodesList.map { it.season }.distinct().sorted()
                // first() reads one snapshot of the recents, so later playback doesn't update this
                // list.
                val recents = playbackRepository.recents.first()
                val progress = recents.filter { it.localId == baseItem.localId }
                _allEpisodes.value = mergeWatchedProgress(episodesList, progress)
                _seasons.value = seasonsList
                // The initial season is the resume episode's season if that episode is in the
                // list, otherwise the lowest season. With no episodes, no season is selected.
                val initialSeason = _resumeEpisodeId.value
                    ?.let { resumeId -> episodesList.find { it.id == resumeId }?.season }
                    ?: seasonsList.firstOrNull()
                initialSeason?.let { selectSeason(it) }
            }
        }
        else -> {}
    }
}
