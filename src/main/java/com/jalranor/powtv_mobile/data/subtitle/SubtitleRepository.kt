/*
 * Turns OpenSubtitlesApiService calls into app-level results. Login saves the name and token
 * through SettingsRepository, and that saved session drives both the user flow and later
 * downloads. Search maps the raw results to SubtitleOption, ordered by popularity. Download asks
 * for a link with the saved token, fetches it with a plain OkHttpClient and writes it under
 * cacheDir/subtitles. Login reports failure as a Result, search as an empty list on a non-2xx
 * status, and download as null.
 */
package com.jalranor.powtv_mobile.data.subtitle

import android.content.Context
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Sous-titres OpenSubtitles : compte de l'utilisateur, recherche par titre ou id TMDB et langue,
 * téléchargement du fichier dans le cache de l'appli.
 */
@Singleton
class SubtitleRepository @Inject constructor(
    private val api: OpenSubtitlesApiService,
    @ApplicationContext private val context: Context,
    @Named("standard") private val okHttpClient: OkHttpClient,
    private val settingsRepository: SettingsRepository,
) {
    /** Nom du compte connecté, ou null. */
    val user: Flow<String?> = settingsRepository.openSubtitlesUser

    /**
     * runCatching turns both network exceptions and the error() below into Result.failure. The
     * session is saved only after a token has been received.
     */
    suspend fun login(username: String, password: String): Result<OsUser> = runCatching {
        val reponse = api.login(API_KEY, OsLoginRequest(username, password))
        val corps = reponse.body()
        // A success status without a token still counts as a refusal, and the message carries the
        // HTTP code.
        if (!reponse.isSuccessful || corps?.token == null) error("OpenSubtitles : connexion refusée (${reponse.code()})")
        settingsRepository.setOpenSubtitlesSession(username, corps.token)
        // A missing user object becomes a default OsUser, so a success always carries a value.
        corps.user ?: OsUser()
    }

    /**
     * Clearing both values makes user emit null and makes download return null until the next
     * login.
     */
    suspend fun logout() = settingsRepository.setOpenSubtitlesSession(null, null)

    /** Sous-titres d'un film ou d'un épisode dans [language] (code ISO 639-1), les plus téléchargés d'abord. */
    suspend fun search(title: String?, tmdbId: Int?, language: String): List<SubtitleOption> {
        // The title is sent only when tmdbId is null, so the id wins. For example, title "Dune"
        // with tmdbId 438631 sends only tmdb_id.
        val reponse = api.search(API_KEY, title.takeIf { tmdbId == null }, tmdbId, language)
        // Only the status is checked here. An exception thrown by api.search is not caught and
        // reaches the caller.
        if (!reponse.isSuccessful) return emptyList()
        // Entries without attributes, or without a file id on their first file, are dropped, and
        // only that first file of each entry is kept. A missing count becomes 0, so those entries
        // sort last.
        return reponse.body()?.data.orEmpty().mapNotNull { s ->
            val a = s.attributes ?: return@mapNotNull null
            SubtitleOption(
                fileId = a.files?.firstOrNull()?.fileId ?: return@mapNotNull null,
                language = a.language.orEmpty(),
                release = a.release.orEmpty(),
                downloadCount = a.downloadCount ?: 0,
                hearingImpaired = a.hearingImpaired == true,
                aiTranslated = a.aiTranslated == true,
            )
        }.sortedByDescending { it.downloadCount }
    }

    /** Télécharge le fichier de [option] (compte connecté requis) ; null en cas d'échec. */
    suspend fun download(option: SubtitleOption): File? = withContext(Dispatchers.IO) {
        // With no saved token, null is returned without any network call.
        val jeton = settingsRepository.getOpenSubtitlesToken() ?: return@withContext null
        // An exception, a non-2xx status or a missing link all end in null.
        val lien = runCatching { api.download(API_KEY, "Bearer $jeton", OsDownloadRequest(option.fileId)) }
            .getOrNull()?.takeIf { it.isSuccessful }?.body()?.link ?: return@withContext null
        // The name joins the file id and the language, so fetching the same option again
        // overwrites the file. For example, 123 and "fr" give subtitles/123.fr.srt, always with an
        // .srt extension.
        val cible = File(context.cacheDir, "subtitles/${option.fileId}.${option.language}.srt")
        runCatching {
            // execute() blocks, which is why this runs on Dispatchers.IO, and use closes the
            // response on every path.
            okHttpClient.newCall(Request.Builder().url(lien).build()).execute().use { r ->
                if (!r.isSuccessful) return@runCatching null
                // Creates the subtitles folder on the first download.
                cible.parentFile?.mkdirs()
                // The whole body is read into memory before writing. Any exception here also turns
                // into null through getOrNull.
                cible.writeBytes(r.body?.bytes() ?: return@runCatching null)
                cible
            }
        }.getOrNull()
    }

    /**
     * API_KEY goes into the Api-Key header of every call above.
     */
    private companion object {
        /** Clé d'API du service : aucune n'est livrée. */
        const val API_KEY = ""
    }
}
