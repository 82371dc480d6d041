/*
 * Declares the Xtream Codes player_api.php calls as a Retrofit interface. @Url replaces the base
 * URL, so each call goes to the account's own panel, with the username and password repeated as
 * query parameters. Each call except login selects its operation with an action query that has a
 * default value, so callers usually leave it out.
 */
package com.jalranor.powtv_mobile.data.api

import com.jalranor.powtv_mobile.data.model.XtreamCategory
import com.jalranor.powtv_mobile.data.model.XtreamLoginResponse
import com.jalranor.powtv_mobile.data.model.XtreamSeriesInfoResponse
import com.jalranor.powtv_mobile.data.model.XtreamVodInfoResponse
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

/**
 * API `player_api.php` d'un panneau Xtream Codes ; [url] est l'adresse complète de
 * `player_api.php` du compte.
 */
interface XtreamApiService {

    /**
     * Login sends no action, so the panel answers with the account and server details decoded into
     * XtreamLoginResponse.
     */
    @GET
    suspend fun login(
        @Url url: String,
        @Query("username") username: String,
        @Query("password") password: String,
    ): Response<XtreamLoginResponse>

    /**
     * The three category calls differ only in their default action, and each decodes a JSON array
     * into a list of XtreamCategory.
     */
    @GET
    suspend fun getLiveCategories(
        @Url url: String,
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_live_categories",
    ): Response<List<XtreamCategory>>

    @GET
    suspend fun getVodCategories(
        @Url url: String,
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_vod_categories",
    ): Response<List<XtreamCategory>>

    @GET
    suspend fun getSeriesCategories(
        @Url url: String,
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("action") action: String = "get_series_categories",
    ): Response<List<XtreamCategory>>

    /**
     * The vod_id and series_id values are strings and are passed through as given.
     */
    @GET
    suspend fun getVodInfo(
        @Url url: String,
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("vod_id") vodId: String,
        @Query("action") action: String = "get_vod_info",
    ): Response<XtreamVodInfoResponse>

    @GET
    suspend fun getSeriesInfo(
        @Url url: String,
        @Query("username") username: String,
        @Query("password") password: String,
        @Query("series_id") seriesId: String,
        @Query("action") action: String = "get_series_info",
    ): Response<XtreamSeriesInfoResponse>
}
