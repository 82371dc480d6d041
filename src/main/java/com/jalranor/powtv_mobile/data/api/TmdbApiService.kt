/*
 * Declares the TMDB v3 read endpoints as a Retrofit interface, so every call is a suspend GET that
 * returns the raw Response. The caller must check isSuccessful before reading the body. Every call
 * takes the API key, and most take a language, as query parameters rather than through an
 * interceptor. List endpoints decode into TmdbPage of TmdbMovie, TmdbTv or TmdbVideo. Detail
 * endpoints decode into their own model, and the four groups are discovery lists, search,
 * per-title sub-resources and person data.
 */
package com.jalranor.powtv_mobile.data.api

import com.jalranor.powtv_mobile.data.model.TmdbCollection
import com.jalranor.powtv_mobile.data.model.TmdbCredits
import com.jalranor.powtv_mobile.data.model.TmdbCreditsPersonne
import com.jalranor.powtv_mobile.data.model.TmdbFilmSuggestions
import com.jalranor.powtv_mobile.data.model.TmdbImages
import com.jalranor.powtv_mobile.data.model.TmdbMovie
import com.jalranor.powtv_mobile.data.model.TmdbMovieDetails
import com.jalranor.powtv_mobile.data.model.TmdbPage
import com.jalranor.powtv_mobile.data.model.TmdbPersonne
import com.jalranor.powtv_mobile.data.model.TmdbSeasonDetails
import com.jalranor.powtv_mobile.data.model.TmdbTranslations
import com.jalranor.powtv_mobile.data.model.TmdbTv
import com.jalranor.powtv_mobile.data.model.TmdbTvDetails
import com.jalranor.powtv_mobile.data.model.TmdbVideo
import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/** API TMDB v3 ; la clé et la langue sont passées à chaque appel. */
interface TmdbApiService {

    /**
     * The window path segment is the trending period that TMDB accepts (day or week), and it is
     * sent unchanged.
     */
    @GET("trending/movie/{window}")
    suspend fun getTrendingMovies(@Path("window") window: String, @Query("api_key") apiKey: String, @Query("language") lang: String): Response<TmdbPage<TmdbMovie>>

    @GET("trending/tv/{window}")
    suspend fun getTrendingTv(@Path("window") window: String, @Query("api_key") apiKey: String, @Query("language") lang: String): Response<TmdbPage<TmdbTv>>

    /**
     * These four list calls send no page parameter, so each returns only the page the server gives
     * by default.
     */
    @GET("movie/now_playing")
    suspend fun getNowPlayingMovies(@Query("api_key") apiKey: String, @Query("language") lang: String): Response<TmdbPage<TmdbMovie>>

    @GET("movie/popular")
    suspend fun getPopularMovies(@Query("api_key") apiKey: String, @Query("language") lang: String): Response<TmdbPage<TmdbMovie>>

    @GET("tv/on_the_air")
    suspend fun getOnTheAirTv(@Query("api_key") apiKey: String, @Query("language") lang: String): Response<TmdbPage<TmdbTv>>

    @GET("tv/popular")
    suspend fun getPopularTv(@Query("api_key") apiKey: String, @Query("language") lang: String): Response<TmdbPage<TmdbTv>>

    /**
     * Retrofit leaves out a query parameter whose value is null, so a null year searches all
     * years.
     */
    @GET("search/movie")
    suspend fun searchMovie(@Query("query") query: String, @Query("year") year: Int?, @Query("api_key") apiKey: String, @Query("language") lang: String): Response<TmdbPage<TmdbMovie>>

    /**
     * TV search filters on first_air_date_year, not on year, so the same year value has to go
     * under the other key here.
     */
    @GET("search/tv")
    suspend fun searchTv(@Query("query") query: String, @Query("first_air_date_year") year: Int?, @Query("api_key") apiKey: String, @Query("language") lang: String): Response<TmdbPage<TmdbTv>>

    @GET("movie/{id}")
    suspend fun getMovieDetails(@Path("id") movieId: Int, @Query("api_key") apiKey: String, @Query("language") language: String): Response<TmdbMovieDetails>

    @GET("movie/{id}/credits")
    suspend fun getMovieCredits(@Path("id") movieId: Int, @Query("api_key") apiKey: String, @Query("language") lang: String): Response<TmdbCredits>

    @GET("movie/{id}/similar")
    suspend fun getSimilarMovies(@Path("id") movieId: Int, @Query("api_key") apiKey: String, @Query("language") lang: String): Response<TmdbPage<TmdbMovie>>

    @GET("movie/{id}/videos")
    suspend fun getMovieVideos(@Path("id") movieId: Int, @Query("api_key") apiKey: String, @Query("language") lang: String): Response<TmdbPage<TmdbVideo>>

    /**
     * The images and translations calls send no language parameter, unlike the other per-title
     * calls.
     */
    @GET("movie/{id}/images")
    suspend fun getMovieImages(@Path("id") movieId: Int, @Query("api_key") apiKey: String): Response<TmdbImages>

    @GET("movie/{id}/translations")
    suspend fun getMovieTranslations(@Path("id") movieId: Int, @Query("api_key") apiKey: String): Response<TmdbTranslations>

    /**
     * The fixed append_to_response query in the template adds recommendations to the movie details
     * in one request; Retrofit appends api_key and language after it.
     */
    @GET("movie/{id}?append_to_response=recommendations")
    suspend fun getFilmSuggestions(@Path("id") movieId: Int, @Query("api_key") apiKey: String, @Query("language") lang: String): Response<TmdbFilmSuggestions>

    @GET("collection/{id}")
    suspend fun getCollection(@Path("id") collectionId: Int, @Query("api_key") apiKey: String, @Query("language") lang: String): Response<TmdbCollection>

    @GET("tv/{id}")
    suspend fun getTvDetails(@Path("id") tvId: Int, @Query("api_key") apiKey: String, @Query("language") lang: String): Response<TmdbTvDetails>

    @GET("tv/{id}/credits")
    suspend fun getTvCredits(@Path("id") tvId: Int, @Query("api_key") apiKey: String, @Query("language") lang: String): Response<TmdbCredits>

    @GET("tv/{id}/similar")
    suspend fun getSimilarTv(@Path("id") tvId: Int, @Query("api_key") apiKey: String, @Query("language") lang: String): Response<TmdbPage<TmdbTv>>

    /**
     * For TV, recommendations come from a separate endpoint that returns a plain page, while
     * movies get theirs attached to the details through getFilmSuggestions.
     */
    @GET("tv/{id}/recommendations")
    suspend fun getTvRecommandations(@Path("id") tvId: Int, @Query("api_key") apiKey: String, @Query("language") lang: String): Response<TmdbPage<TmdbTv>>

    @GET("tv/{id}/videos")
    suspend fun getTvVideos(@Path("id") tvId: Int, @Query("api_key") apiKey: String, @Query("language") lang: String): Response<TmdbPage<TmdbVideo>>

    @GET("tv/{id}/images")
    suspend fun getTvImages(@Path("id") tvId: Int, @Query("api_key") apiKey: String): Response<TmdbImages>

    @GET("tv/{id}/translations")
    suspend fun getTvTranslations(@Path("id") tvId: Int, @Query("api_key") apiKey: String): Response<TmdbTranslations>

    /**
     * Both the show id and the season number are path segments, so both must be set for the URL to
     * resolve.
     */
    @GET("tv/{id}/season/{season}")
    suspend fun getTvSeasonDetails(@Path("id") tvId: Int, @Path("season") seasonNumber: Int, @Query("api_key") apiKey: String, @Query("language") lang: String): Response<TmdbSeasonDetails>

    @GET("person/{id}")
    suspend fun getPersonne(@Path("id") personId: Int, @Query("api_key") apiKey: String, @Query("language") lang: String): Response<TmdbPersonne>

    /**
     * Combined credits cover both the movie and the TV roles of the person in one response.
     */
    @GET("person/{id}/combined_credits")
    suspend fun getCreditsPersonne(@Path("id") personId: Int, @Query("api_key") apiKey: String, @Query("language") lang: String): Response<TmdbCreditsPersonne>
}
