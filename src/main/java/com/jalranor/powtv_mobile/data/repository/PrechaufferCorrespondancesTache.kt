/*
 * Finds the best movie playlist match for one TMDB movie by title or original title, holding a
 * semaphore permit throughout.
 */
package com.jalranor.powtv_mobile.data.repository

import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.data.model.TmdbMovie

import java.util.concurrent.CancellationException

import kotlinx.coroutines.sync.Semaphore

suspend fun ActivateurDePlaylist.prechaufferCorrespondancesTache(
    sem: Semaphore, title: String, m: TmdbMovie, lang: String?, p: String,
): PlaylistItem? {
    sem.acquire()
    return try {
        val candidats = listOfNotNull(title, m.originalTitle)
        // Year is the first four characters of releaseDate: "2019-05-01" gives 2019, while absent
        // or non-numeric gives null.
        playlistRepository.findBestMatchByAnyTitle(StreamType.MOVIE, candidats, lang, m.releaseDate?.take(4)?.toIntOrNull(), p, m.id, true)
    } catch (ce: CancellationException) {
        // L'annulation est relancée, jamais avalée.
        throw ce
    } catch (_: Exception) {
        // Other failures give no match instead of failing the caller.
        null
    } finally {
        sem.release()
    }
}
