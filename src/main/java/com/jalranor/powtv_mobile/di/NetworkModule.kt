/*
 * Builds the app-wide HTTP stack: one Gson, two OkHttpClients that both resolve host names through
 * the injected ResolveurDns, and one Retrofit service per backend. The "standard" client keeps a
 * disk cache in cacheDir/http of 20 × 1024 × 1024 = 20,971,520 bytes and gives up a read after 30
 * s. The "media" client has no cache and waits up to 120 s per read. Both clients time out a
 * connection after 15 s. Every service is built from a Retrofit.Builder that carries the standard
 * client and the Gson converter, then receives its own base URL.
 */
package com.jalranor.powtv_mobile.di

import android.content.Context
import com.google.gson.Gson
import com.jalranor.powtv_mobile.data.api.SupabaseService
import com.jalranor.powtv_mobile.data.api.TmdbApiService
import com.jalranor.powtv_mobile.data.api.XtreamApiService
import com.jalranor.powtv_mobile.data.network.ResolveurDns
import com.jalranor.powtv_mobile.data.network.ServeurDeBase
import com.jalranor.powtv_mobile.data.subtitle.OpenSubtitlesApiService
import com.jalranor.powtv_mobile.data.trakt.TraktApiService
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.components.SingletonComponent
import java.io.File
import java.util.concurrent.TimeUnit
import javax.inject.Named
import javax.inject.Singleton
import okhttp3.Cache
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    /**
     * Each base address reaches Retrofit only after passing through ServeurDeBase.adresse. Keep
     * the trailing slash, because Retrofit rejects a base URL whose path, such as 3/ or api/v1/,
     * does not end with one.
     */
    const val SUPABASE_URL = "https://backend.example/"
    const val TMDB_URL = "https://api.themoviedb.org/3/"
    const val TRAKT_URL = "https://api.trakt.tv/"
    const val OPENSUBTITLES_URL = "https://api.opensubtitles.com/api/v1/"

    /**
     * A single Gson is shared by every converter that provideRetrofit creates.
     */
    @Provides
    @Singleton
    fun provideGson(): Gson = Gson()

    /** Client des API (JSON) : cache disque, DNS choisi dans les réglages. */
    @Provides
    @Singleton
    @Named("standard")
    fun provideOkHttpClient(@ApplicationContext context: Context, resolveurDns: ResolveurDns): OkHttpClient =
        OkHttpClient.Builder()
            .dns(resolveurDns)
            .cache(Cache(File(context.cacheDir, "http"), 20L * 1024 * 1024))
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()

    /** Client des flux et gros téléchargements (playlists, vidéo) : pas de cache, lecture longue. */
    @Provides
    @Singleton
    @Named("media")
    fun provideMediaOkHttpClient(resolveurDns: ResolveurDns): OkHttpClient =
        OkHttpClient.Builder()
            .dns(resolveurDns)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build()

    /**
     * This provider has no scope, so Dagger calls it for each service that asks. Each service
     * therefore sets its base URL on a builder of its own.
     */
    @Provides
    fun provideRetrofit(gson: Gson, @Named("standard") okHttpClient: OkHttpClient): Retrofit.Builder =
        Retrofit.Builder()
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create(gson))

    @Provides
    @Singleton
    fun provideSupabaseService(builder: Retrofit.Builder): SupabaseService =
        builder.baseUrl(ServeurDeBase.adresse(SUPABASE_URL)).build().create(SupabaseService::class.java)

    /** Les appels Xtream passent l'adresse complète du panneau ([retrofit2.http.Url]). */
    @Provides
    @Singleton
    fun provideXtreamApiService(builder: Retrofit.Builder): XtreamApiService =
        builder.baseUrl("http://localhost/").build().create(XtreamApiService::class.java)

    @Provides
    @Singleton
    fun provideTmdbApiService(builder: Retrofit.Builder): TmdbApiService =
        builder.baseUrl(ServeurDeBase.adresse(TMDB_URL)).build().create(TmdbApiService::class.java)

    @Provides
    @Singleton
    fun provideTraktApiService(builder: Retrofit.Builder): TraktApiService =
        builder.baseUrl(ServeurDeBase.adresse(TRAKT_URL)).build().create(TraktApiService::class.java)

    @Provides
    @Singleton
    fun provideOpenSubtitlesApiService(builder: Retrofit.Builder): OpenSubtitlesApiService =
        builder.baseUrl(ServeurDeBase.adresse(OPENSUBTITLES_URL)).build().create(OpenSubtitlesApiService::class.java)
}
