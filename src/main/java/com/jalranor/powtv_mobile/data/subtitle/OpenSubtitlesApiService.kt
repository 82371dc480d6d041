/*
 * Declares the Retrofit calls and Gson-mapped bodies for OpenSubtitles api/v1. Login trades a
 * username and password for a token. Search lists subtitles by query or TMDB id and language.
 * Download exchanges a file_id, with that token in the Authorization header, for a link to the
 * file. Each call returns a Response, so callers inspect the status instead of catching HTTP
 * exceptions, and every response field is nullable, so callers must handle absent keys.
 */
package com.jalranor.powtv_mobile.data.subtitle

import com.google.gson.annotations.SerializedName
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/** API OpenSubtitles (api/v1) : connexion, recherche et lien de téléchargement d'un fichier. */
interface OpenSubtitlesApiService {

    /**
     * A success status alone does not prove a login: the caller also checks that the token is
     * non-null.
     */
    @POST("login")
    suspend fun login(
        @Header("Api-Key") apiKey: String,
        @Body body: OsLoginRequest,
    ): Response<OsLoginResponse>

    @GET("subtitles")
    suspend fun search(
        @Header("Api-Key") apiKey: String,
        @Query("query") query: String?,
        @Query("tmdb_id") tmdbId: Int?,
        @Query("languages") languages: String,
    ): Response<OsSearchResponse>

    /**
     * The authorization value is "Bearer " plus the token returned by login.
     */
    @POST("download")
    suspend fun download(
        @Header("Api-Key") apiKey: String,
        @Header("Authorization") authorization: String,
        @Body body: OsDownloadRequest,
    ): Response<OsDownloadResponse>
}

data class OsLoginRequest(val username: String, val password: String)

data class OsLoginResponse(val token: String? = null, val user: OsUser? = null)

data class OsSearchResponse(val data: List<OsSubtitle>? = null)

data class OsSubtitle(val attributes: OsAttributes? = null)

data class OsAttributes(
    val language: String? = null,
    val release: String? = null,
    @SerializedName("download_count") val downloadCount: Int? = null,
    @SerializedName("hearing_impaired") val hearingImpaired: Boolean? = null,
    @SerializedName("ai_translated") val aiTranslated: Boolean? = null,
    val files: List<OsFile>? = null,
)

data class OsFile(@SerializedName("file_id") val fileId: Long? = null)

data class OsDownloadRequest(@SerializedName("file_id") val fileId: Long)

data class OsDownloadResponse(val link: String? = null, @SerializedName("file_name") val fileName: String? = null)
