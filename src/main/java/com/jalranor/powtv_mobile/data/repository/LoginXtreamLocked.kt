/*
 * Logs in to the Xtream panel through its player_api.php endpoint, stops with a typed playlist
 * failure when the HTTP call or the account check fails, and otherwise runs the full Xtream sync
 * before returning the login body. Progress is reported at 0.02 for connecting and 0.06 for
 * fetching categories, and the sync then carries on reporting through the same callback. Failures
 * are returned as a Result rather than thrown, except for cancellation.
 */
package com.jalranor.powtv_mobile.data.repository

import android.util.Log

import com.jalranor.powtv_mobile.data.model.ImportProgress
import com.jalranor.powtv_mobile.data.model.ImportStage
import com.jalranor.powtv_mobile.data.model.XtreamLoginResponse
import com.jalranor.powtv_mobile.util.CauseEchecPlaylist
import com.jalranor.powtv_mobile.util.EchecPlaylistException
import com.jalranor.powtv_mobile.util.causeDepuisCodeHttp
import com.jalranor.powtv_mobile.util.causeDepuisCompteXtream
import com.jalranor.powtv_mobile.util.versEchecPlaylist

import java.util.concurrent.CancellationException

/**
 * Logs in to the Xtream panel, checks the account state and then runs the Xtream sync.
 */
internal suspend fun loginXtreamLocked(
    syncManager: PlaylistSyncManager,
    onProgress: ((ImportProgress) -> Unit)?,
    baseUrl: String,
    username: String,
    pass: String,
    profileId: String,
    onClearCache: (() -> Unit)?,
    fullRefresh: Boolean,
    allForeground: Boolean
): Result<XtreamLoginResponse> {
    return try {
        onProgress?.invoke(ImportProgress("Connexion…", 0.02f, ImportStage.CONNECTING))
        // The same API URL is used both for the login call and for every sync request.
        val apiUrl = syncManager.formatUrl(baseUrl) + "player_api.php"

        val loginResponse = syncManager.apiService.login(apiUrl, username, pass)
        // A null body is treated as a failure even when the HTTP status is successful.
        if (!loginResponse.isSuccessful || loginResponse.body() == null) {
            val code = loginResponse.code()
            // A successful status with no body is classed as not being a playlist; any other
            // status is mapped from its HTTP code.
            val cause = if (loginResponse.isSuccessful) CauseEchecPlaylist.PAS_UNE_PLAYLIST else causeDepuisCodeHttp(code)
            return Result.failure(EchecPlaylistException(cause, "Login failed: $code"))
        }

        val userInfo = loginResponse.body()?.userInfo
        // A non-null cause means the panel refused the account, so nothing is synced; a null cause
        // lets the import continue.
        val causeCompte = causeDepuisCompteXtream(userInfo?.auth, userInfo?.status)
        if (causeCompte != null) {
            Log.w("PlaylistSyncManager", "Compte refuse par le panel : $causeCompte (statut ${userInfo?.status})")
            return Result.failure(EchecPlaylistException(causeCompte, "Xtream account refused: $causeCompte"))
        }

        onProgress?.invoke(
            ImportProgress("Récupération des catégories…", 0.06f, ImportStage.FETCHING_CATEGORIES)
        )

        // The sync runs inside this try, so its exceptions other than cancellation also end up as a failure result.
        syncManager.syncXtream(
            apiUrl,
            baseUrl,
            username,
            pass,
            profileId,
            onProgress,
            onClearCache,
            fullRefresh,
            allForeground
        )
        // The body was checked as non-null above, so this returns the same response that was
        // obtained before the sync.
        Result.success(loginResponse.body()!!)
    } catch (e: Exception) {
        // Cancellation is rethrown rather than being converted into a playlist failure.
        if (e is CancellationException) {
            throw e
        } else {
            // Any other exception is converted into a playlist failure, using the manager's
            // context.
            Result.failure(versEchecPlaylist(e, syncManager.context))
        }
    }
}
