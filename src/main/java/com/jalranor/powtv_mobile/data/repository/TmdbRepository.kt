/*
 * Loads TMDB lists, detail data, logos, title translations, seasons, people and suggestions
 * through TmdbApiService. Most public calls are wrapped in runCatching, so network or parse errors
 * become a failed Result, null or a fallback value instead of an exception. Cached calls go
 * through enCache, which stores each response as JSON in the DataStore under its name and request
 * language. Lists are reused for six hours and detail data for three days. findMovie and findTv
 * share meilleur, which cleans the catalogue title, searches with and then without a year, and
 * keeps the best positive score. Backdrops learned for playlist items are kept only in memory, in
 * a concurrent map keyed by local id.
 */
package com.jalranor.powtv_mobile.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.jalranor.powtv_mobile.data.api.TmdbApiService
import com.jalranor.powtv_mobile.data.model.TmdbImage
import com.jalranor.powtv_mobile.data.model.TmdbMovie
import com.jalranor.powtv_mobile.data.model.TmdbPage
import com.jalranor.powtv_mobile.data.model.TmdbPersonneBundle
import com.jalranor.powtv_mobile.data.model.TmdbSeasonDetails
import com.jalranor.powtv_mobile.data.model.TmdbSuggestionsFilm
import com.jalranor.powtv_mobile.data.model.TmdbTv
import com.jalranor.powtv_mobile.data.model.languePreferee
import com.jalranor.powtv_mobile.data.network.ServeurDeBase
import com.jalranor.powtv_mobile.util.TitleCleaner
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import retrofit2.Response

/**
 * Métadonnées TMDB : listes (tendances, populaires, à l'affiche), fiches, logos, saisons,
 * personnes et suggestions, et rapprochement d'un titre du catalogue avec sa fiche TMDB.
 * Les réponses sont gardées en JSON dans le DataStore « tmdb_cache », par langue.
 */
@Singleton
class TmdbRepository @Inject constructor(
    val api: TmdbApiService,
    @Named("tmdb_cache") private val cache: DataStore<Preferences>,
    @ApplicationContext context: Context,
) {
    /**
     * One Gson instance serializes every cached value; the TypeToken passed to enCache supplies
     * the generic element type, which erasure would otherwise lose.
     */
    private val gson = Gson()
    /**
     * Turns catalogue titles into search queries and scores each search hit against the raw title
     * in meilleur.
     */
    private val matcher = PlaylistMatcher()
    /** Fonds TMDB déjà connus des items de la playlist (localId), affichés dès l'ouverture de la fiche. */
    private val backdrops = ConcurrentHashMap<Int, String>()

    /** Langue des requêtes : celle de l'app, en français ou sinon en anglais. */
    private fun langue(): String = if (languePreferee() == "FR") "fr-FR" else "en-US"

    // ── Listes ──────────────────────────────────────────────────────────────

    suspend fun getTrendingMovies(): Result<List<TmdbMovie>> = runCatching {
        // The language is read once, so the cache key and the request use the same code even if
        // the app language changes during the call.
        val lang = langue()
        // The key becomes, for example, "trending_movies|fr-FR"; a stored value younger than
        // DUREE_LISTES is returned without calling the API.
        enCache("trending_movies", TrendingMoviesTypeToken(), lang, DUREE_LISTES) {
            // resultats throws on a non-success status; runCatching turns that into a failed
            // Result, and the block's failure means nothing is written to the cache.
            resultats(api.getTrendingMovies("day", API_KEY, lang), "trending movies")
        }
    }

    suspend fun getTrendingTv(): Result<List<TmdbTv>> = runCatching {
        val lang = langue()
        enCache("trending_tv", PopularTvTypeToken(), lang, DUREE_LISTES) {
            resultats(api.getTrendingTv("day", API_KEY, lang), "trending tv")
        }
    }

    suspend fun getPopularMovies(): Result<List<TmdbMovie>> = runCatching {
        val lang = langue()
        // Inside this block `this` is the repository, handed to the fetch helper with the key and
        // language.
        enCache("popular_movies", PopularMoviesTypeToken(), lang, DUREE_LISTES) { fetchPopularMovies(this, API_KEY, lang) }
    }

    suspend fun getPopularTv(): Result<List<TmdbTv>> = runCatching {
        val lang = langue()
        enCache("popular_tv", PopularTvTypeToken(), lang, DUREE_LISTES) { fetchPopularTv(this, API_KEY, lang) }
    }

    suspend fun getNowPlayingMovies(): Result<List<TmdbMovie>> = runCatching {
        val lang = langue()
        enCache("now_playing", NowPlayingMoviesType(), lang, DUREE_LISTES) { fetchNowPlayingMovies(this, API_KEY, lang) }
    }

    suspend fun getOnTheAirTv(): Result<List<TmdbTv>> = runCatching {
        val lang = langue()
        enCache("on_the_air", OnTheAirTvTypeToken(), lang, DUREE_LISTES) { fetchOnTheAirTv(this, API_KEY, lang) }
    }

    /**
     * Unlike the list getters, a failure here gives null rather than a failed Result, and a
     * success with no body also gives null; search results are never cached.
     */
    suspend fun searchMovie(query: String): List<TmdbMovie>? =
        runCatching { api.searchMovie(query, null, API_KEY, langue()).body()?.results }.getOrNull()

    suspend fun searchTv(query: String): List<TmdbTv>? =
        runCatching { api.searchTv(query, null, API_KEY, langue()).body()?.results }.getOrNull()

    // ── Rapprochement d'un titre du catalogue ───────────────────────────────

    /**
     * Fiche TMDB d'un film du catalogue : recherche par titre nettoyé (préfixe pays, tags de
     * qualité, année) et année ; une année fausse relance la recherche sans elle.
     */
    suspend fun findMovie(title: String, year: Int? = null): TmdbMovie? {
        val lang = langue()
        // A hit is matched on both its localized and original title; its year is the first four
        // characters of the release date.
        return meilleur(title, year, { t, y -> api.searchMovie(t, y, API_KEY, lang).body()?.results },
            { listOfNotNull(it.title, it.originalTitle) }, { it.releaseDate })
    }

    suspend fun findTv(title: String, year: Int? = null): TmdbTv? {
        val lang = langue()
        return meilleur(title, year, { t, y -> api.searchTv(t, y, API_KEY, lang).body()?.results },
            { listOfNotNull(it.name, it.originalName) }, { it.firstAirDate })
    }

    /**
     * Cleans the query once, tries a year-filtered search, then falls back to an unfiltered one
     * when that search returns null or nothing. Each hit is scored against the raw catalogue
     * title, not the cleaned query. Hits scoring zero or less are dropped and the highest score
     * wins, so null means no hit scored above zero. Example: for a title carrying 1999 whose year
     * search is empty, a second search runs without a year, and its hits are still scored with
     * 1999.
     */
    private suspend fun <T> meilleur(
        title: String,
        year: Int?,
        chercher: suspend (String, Int?) -> List<T>?,
        titres: (T) -> List<String>,
        date: (T) -> String?,
    ): T? {
        val requete = matcher.searchTitle(title)
        // An explicit year wins over one extracted from the title; when both are missing, annee
        // stays null and only the plain search runs.
        val annee = year ?: TitleCleaner.extractYear(title)
        // `annee?.let` skips the year search when there is no year, and ifEmpty runs the plain
        // search. So a missing year costs one request, and a year that finds nothing costs two.
        val trouves = annee?.let { chercher(requete, it) }.orEmpty().ifEmpty { chercher(requete, null).orEmpty() }
        // "2010-07-16" gives 2010, while a null or malformed date gives null to the scorer; on
        // equal scores maxByOrNull keeps the earliest hit in API order.
        return trouves
            .map { it to matcher.score(title, annee, titres(it), date(it)?.take(4)?.toIntOrNull()) }
            .filter { it.second > 0.0 }
            .maxByOrNull { it.second }?.first
    }

    // ── Fiches ──────────────────────────────────────────────────────────────

    suspend fun getMovieLightBundle(movieId: Int): Result<TmdbMovieLightBundle> =
        runCatching { movieLightBundleBlock(movieId, API_KEY, langue()) }

    suspend fun getTvLightBundle(tvId: Int): Result<TmdbTvLightBundle> =
        runCatching { loadTvLightBundle(this, tvId, API_KEY, langue()) }

    /**
     * Overview, logo and title helpers turn every failure into null or the fallback, so callers
     * cannot tell a network error from a missing value.
     */
    suspend fun getMovieOverview(movieId: Int): String? = runCatching { movieOverviewBlock(movieId, API_KEY, langue()) }.getOrNull()

    suspend fun getTvOverview(tvId: Int): String? = runCatching { loadTvOverview(this, tvId, API_KEY, langue()) }.getOrNull()

    suspend fun getMovieLogoUrl(movieId: Int): String? = runCatching { movieLogoUrlBlock(movieId, API_KEY) }.getOrNull()

    suspend fun getTvLogoUrl(tvId: Int): String? = runCatching { loadTvLogoUrl(this, tvId, API_KEY) }.getOrNull()

    /** Titres du film dans la langue de l'app d'abord, puis [fallbackTitle], l'anglais et les autres. */
    suspend fun getMovieTitleCandidates(movieId: Int, fallbackTitle: String): List<String> =
        runCatching {
            // The key holds only the movie id and language, not fallbackTitle: within three days,
            // a call with another fallback reuses the list built with the first one.
            enCache("movie_titles_$movieId", MovieTitleCandidatesType(), langue(), DUREE_FICHES) {
                movieTitleCandidatesBlock(movieId, API_KEY, fallbackTitle)
            }
        }.getOrDefault(listOf(fallbackTitle))

    suspend fun getTvTitleCandidates(tvId: Int, fallbackTitle: String): List<String> =
        runCatching {
            enCache("tv_titles_$tvId", TvTitleCandidatesTypeToken(), langue(), DUREE_FICHES) {
                // A failed HTTP status yields no rows instead of an error, so the resulting list
                // is still cached. Rows with a missing or blank name are dropped, and a missing
                // language code becomes "", which only lands in the final catch-all group.
                val rows = api.getTvTranslations(tvId, API_KEY).takeIf { it.isSuccessful }?.body()?.translations.orEmpty()
                    .mapNotNull { row -> row.data?.name?.trim()?.takeIf { it.isNotBlank() }?.let { row.iso6391.orEmpty() to it } }
                orderTitlesByLanguage(fallbackTitle, rows)
            }
        }.getOrDefault(listOf(fallbackTitle))

    suspend fun getTvSeasonDetails(tvId: Int, seasonNumber: Int): Result<TmdbSeasonDetails> = runCatching {
        val lang = langue()
        // Each season is cached separately under both the series id and the season number.
        enCache("season_${tvId}_$seasonNumber", TvSeasonDetailsTypeToken(), lang, DUREE_FICHES) {
            loadTvSeasonDetails(this, tvId, seasonNumber, API_KEY, lang)
        }
    }

    suspend fun getPersonne(personId: Int): Result<TmdbPersonneBundle> =
        runCatching { getPersonneBundle(this, langue(), personId, API_KEY) }

    suspend fun getSuggestionsFilm(movieId: Int): Result<TmdbSuggestionsFilm> = runCatching {
        val lang = langue()
        enCache("suggestions_$movieId", SuggestionsFilmTypeToken(), lang, DUREE_FICHES) {
            // coroutineScope bounds any children started in this scope to the call, so they must
            // finish before enCache stores the result; the repository is passed explicitly because
            // `this` here is that scope.
            coroutineScope { fetchSuggestionsFilm(this@TmdbRepository, movieId, API_KEY, lang, this) }
        }
    }

    suspend fun getRecommandationsSerie(tvId: Int): Result<List<TmdbTv>> = runCatching {
        val lang = langue()
        enCache("recommandations_$tvId", RecommandationsSerieTypeToken(), lang, DUREE_FICHES) {
            fetchRecommandationsSerie(this, tvId, API_KEY, lang)
        }
    }

    /** Retient le fond TMDB d'un item de la playlist rapproché d'une fiche (rangées de l'accueil). */
    fun prefetchBackdrop(localId: Int, backdropPath: String?) {
        // A null or blank path is ignored, keeping any earlier entry for the id; a non-blank one
        // replaces it with a w1280 URL.
        backdropPath?.takeIf { it.isNotBlank() }?.let { backdrops[localId] = image("w1280", it) }
    }

    /**
     * Memory only: empty after a process restart, and null for any id never prefetched.
     */
    suspend fun getPrefetchedBackdrop(localId: Int): String? = backdrops[localId]

    // ── Aides des blocs de chargement ───────────────────────────────────────

    internal suspend fun movieDetailsRequest(movieId: Int, apiKey: String, lang: String) = api.getMovieDetails(movieId, apiKey, lang)

    /**
     * These wrappers add only internal visibility: no caching, language choice or error handling,
     * and the caller supplies key and language.
     */
    internal suspend fun movieCreditsRequest(movieId: Int, apiKey: String, lang: String) = api.getMovieCredits(movieId, apiKey, lang)

    internal suspend fun similarMoviesRequest(movieId: Int, apiKey: String, lang: String) = api.getSimilarMovies(movieId, apiKey, lang)

    internal suspend fun movieVideosRequest(movieId: Int, apiKey: String, lang: String) = api.getMovieVideos(movieId, apiKey, lang)

    /** URL du logo à afficher : langue de l'app, sinon anglais, sinon sans texte ; PNG (transparent) et mieux noté d'abord. */
    internal fun pickBestLogo(logos: List<TmdbImage>): String? {
        // With "fr-FR" this gives ["fr", "en", null], and the index in this list is the first sort
        // key.
        val langues = listOf(langue().take(2), "en", null)
        // Logos in any other language are dropped, so a list holding only other languages gives
        // null. Within the kept ones the order is: language rank, then PNG before other formats
        // (false sorts first), then higher vote first through the negated average, with a missing
        // vote counting as 0.
        val logo = logos.filter { !it.filePath.isNullOrBlank() && it.iso639_1 in langues }
            .sortedWith(compareBy<TmdbImage>({ langues.indexOf(it.iso639_1) }, { !it.filePath!!.endsWith(".png") }, { -(it.voteAverage ?: 0.0) }))
            .firstOrNull() ?: return null
        return image("w500", logo.filePath!!)
    }

    /** Titres (code langue → titre) : langue de l'app, puis [fallbackTitle], l'anglais et les autres, sans doublon. */
    internal fun orderTitlesByLanguage(fallbackTitle: String, rows: List<Pair<String, String>>): List<String> {
        // The two-letter app code is compared with each translation's code.
        val appli = langue().take(2)
        // Example with app "fr", fallback "UP" and rows (en,"Up"), (fr,"Là-haut"), (de,"Oben").
        // The joined list is Là-haut, UP, Up, Up, Là-haut, Oben. distinctBy on lowercase keeps
        // Là-haut, UP, Oben, so the first spelling of each title wins and a blank fallback
        // disappears.
        return (rows.filter { it.first == appli }.map { it.second } + fallbackTitle +
            rows.filter { it.first == "en" }.map { it.second } + rows.map { it.second })
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase() }
    }

    /**
     * A non-success status throws IllegalStateException carrying the code; a success with no body
     * or no results gives an empty list.
     */
    private fun <T> resultats(r: Response<TmdbPage<T>>, quoi: String): List<T> {
        if (!r.isSuccessful) error("TMDB $quoi error: ${r.code()}")
        return r.body()?.results.orEmpty()
    }

    /**
     * No separator is added between size and path, so chemin must carry its own leading slash.
     */
    private fun image(taille: String, chemin: String) = ServeurDeBase.adresse(IMAGES) + taille + chemin

    /** Réponse gardée sous [cle] et [lang] pendant [dureeMs] ; sinon [charger] et la garder. */
    internal suspend fun <T> enCache(cle: String, type: TypeToken<T>, lang: String, dureeMs: Long = DUREE_FICHES, charger: suspend () -> T): T {
        // The value and its write time use sibling keys, for example "popular_tv|en-US" and
        // "popular_tv|en-US|t".
        val valeur = stringPreferencesKey("$cle|$lang")
        val date = longPreferencesKey("$cle|$lang|t")
        // One snapshot of the store serves both the timestamp and the value.
        val prefs = cache.data.first()
        val t = prefs[date]
        // A missing timestamp, or an age of dureeMs or more, goes straight to loading.
        if (t != null && System.currentTimeMillis() - t < dureeMs) {
            // JSON that fails to parse, or parses to null, counts as a miss and is reloaded
            // instead of thrown.
            prefs[valeur]?.let { json -> runCatching { gson.fromJson<T>(json, type.type) }.getOrNull()?.let { return it } }
        }
        // If charger throws, the exception propagates and the stored entry stays as it was.
        val frais = charger()
        // Both keys are written in one edit, so the value and its time change together.
        cache.edit {
            it[valeur] = gson.toJson(frais, type.type)
            it[date] = System.currentTimeMillis()
        }
        return frais
    }

    private companion object {
        /** La clé de l'API TMDB n'est pas fournie ; le serveur local ne la vérifie pas. */
        private const val API_KEY = ""
        private const val IMAGES = "https://image.tmdb.org/t/p/"
        /**
         * 6 h = 21,600,000 ms, used by every list getter.
         */
        private const val DUREE_LISTES = 6 * 60 * 60 * 1000L
        /**
         * 3 days = 259,200,000 ms, used for per-title data and as enCache's default.
         */
        private const val DUREE_FICHES = 3 * 24 * 60 * 60 * 1000L
    }
}
