/*
 * Declares the Retrofit calls to Trakt API v2: device-code OAuth, account settings, sync reads and
 * writes, and scrobbling. Every method carries two fixed headers from the companion, the API
 * version and a key built from CLIENT_ID, while calls tied to an account take the Authorization
 * value from the caller. Methods that return a plain body throw HttpException on a non-2xx status.
 * deviceToken and send return a Response instead, so callers can branch on the code.
 */
package com.jalranor.powtv_mobile.data.trakt

import com.google.gson.JsonObject
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** API Trakt v2 (api.trakt.tv). `auth` es "Bearer <token>". */
interface TraktApiService {

    /**
     * The body holds the client_id. The response gives the codes and timing that pollDeviceToken
     * uses.
     */
    @Headers(VERSION, CLAVE)
    @POST("oauth/device/code")
    suspend fun deviceCode(@Body body: Map<String, String>): TraktDeviceCode

    /** 200 = token ; 400 = pendiente ; 429 = demasiado rapido ; otro = codigo perdido. */
    @Headers(VERSION, CLAVE)
    @POST("oauth/device/token")
    suspend fun deviceToken(@Body body: Map<String, String>): Response<TraktToken>

    /**
     * Returned as raw JSON, and the caller reads only user.username from it.
     */
    @Headers(VERSION, CLAVE)
    @GET("users/settings")
    suspend fun userSettings(@Header("Authorization") auth: String): JsonObject

    /**
     * Its watched and watchlisted timestamps decide which lists a sync reloads.
     */
    @Headers(VERSION, CLAVE)
    @GET("sync/last_activities")
    suspend fun lastActivities(@Header("Authorization") auth: String): TraktLastActivities

    /**
     * Each item names a movie by its ids.
     */
    @Headers(VERSION, CLAVE)
    @GET("sync/watched/movies")
    suspend fun watchedMovies(@Header("Authorization") auth: String): List<TraktItem>

    /**
     * Each item names a show and nests its watched seasons and episodes.
     */
    @Headers(VERSION, CLAVE)
    @GET("sync/watched/shows")
    suspend fun watchedShows(@Header("Authorization") auth: String): List<TraktItem>

    @Headers(VERSION, CLAVE)
    @GET("sync/watchlist")
    suspend fun watchlist(@Header("Authorization") auth: String): List<TraktItem>

    /**
     * limit caps how many entries are returned.
     */
    @Headers(VERSION, CLAVE)
    @GET("sync/history")
    suspend fun history(@Header("Authorization") auth: String, @Query("limit") limit: Int): List<TraktItem>

    /** Reproducciones en pausa (progress en %). */
    @Headers(VERSION, CLAVE)
    @GET("sync/playback")
    suspend fun playback(@Header("Authorization") auth: String): List<TraktItem>

    /** list: history, history/remove, watchlist, watchlist/remove, ratings, ratings/remove. */
    @Headers(VERSION, CLAVE)
    @POST("sync/{list}")
    suspend fun send(
        @Header("Authorization") auth: String,
        @Path("list", encoded = true) list: String,
        @Body body: TraktSyncBody,
    ): Response<Unit>

    /** step: start, pause o stop. */
    @Headers(VERSION, CLAVE)
    @POST("scrobble/{step}")
    suspend fun scrobble(
        @Header("Authorization") auth: String,
        @Path("step") step: String,
        @Body body: TraktItem,
    ): TraktItem

    /**
     * The companion is public so the repository can read CLIENT_ID and CLIENT_SECRET when it
     * builds the device-code and token bodies.
     */
    companion object {
        // Sin aplicacion registrada todavia: vacios.
        const val CLIENT_ID = ""
        const val CLIENT_SECRET = ""
        private const val VERSION = "trakt-api-version: 2"
        /**
         * Both values are const, so CLIENT_ID is inlined into this header when the code is
         * compiled.
         */
        private const val CLAVE = "trakt-api-key: $CLIENT_ID"
    }
}
