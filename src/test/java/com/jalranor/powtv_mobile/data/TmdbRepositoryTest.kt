/*
 * Tests TmdbRepository end to end against the in-process local server. Setup starts the server,
 * sets the base-address property to it, then builds the real API service through NetworkModule's
 * providers and a Preferences DataStore cache in a throwaway file. Each test calls the repository
 * and checks the ids and fields the stub serves. Teardown clears the property, stops the server
 * and cancels the scope that owns the DataStore.
 */
package com.jalranor.powtv_mobile.data

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.test.core.app.ApplicationProvider
import com.jalranor.powtv_mobile.data.network.ServeurDeBase
import com.jalranor.powtv_mobile.data.repository.TmdbRepository
import com.jalranor.powtv_mobile.di.NetworkModule
import com.jalranor.powtv_mobile.stub.serveur.ServeurLocal
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TmdbRepositoryTest {
    private val serveur = ServeurLocal()
    /**
     * The scope only runs the DataStore's coroutines; cancelling it in arreter ends them so they
     * do not outlive the test.
     */
    private val portee = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private lateinit var repository: TmdbRepository

    @Before
    fun demarrer() {
        // Le réglage de l'appli pointe l'adresse TMDB vers le serveur local.
        System.setProperty(ServeurDeBase.PROPRIETE, serveur.start(0))
        val api = NetworkModule.provideTmdbApiService(NetworkModule.provideRetrofit(NetworkModule.provideGson(), OkHttpClient()))
        // Only the unique temp path is kept; deleting the file means each test starts with an
        // empty cache rather than one left by an earlier test.
        val fichier = File.createTempFile("tmdb_cache", ".preferences_pb").apply { delete() }
        val cache = PreferenceDataStoreFactory.create(scope = portee) { fichier }
        // The repository gets the real API, the fresh cache and the Robolectric application
        // context.
        repository = TmdbRepository(api, cache, ApplicationProvider.getApplicationContext())
    }

    @After
    fun arreter() {
        System.clearProperty(ServeurDeBase.PROPRIETE)
        serveur.stop()
        portee.cancel()
    }

    @Test
    fun catalogueFilmIsMatchedByTitleAndYear() = runBlocking {
        // The plain case: a clean title plus its year.
        assertEquals(5001, repository.findMovie("Le Bal des Mouettes", 2019)?.id)
        // Un homonyme de 1987 existe : le tag de qualité et le préfixe pays n'y mènent pas.
        assertEquals(5003, repository.findMovie("FR| Vent du Large (2021) 4K")?.id)
        // Une année fausse relance la recherche sans elle ; l'année la plus proche départage les
        // homonymes, même contre le plus populaire.
        assertEquals(5006, repository.findMovie("Les Quais de Minuit", 2015)?.id)
        // Here 5010 is the 1987 namesake: 1988 is 1 year from 1987 but 33 from 2021, so the closer
        // year wins even though another match exists.
        assertEquals(5010, repository.findMovie("Vent du Large", 1988)?.id)
    }

    @Test
    fun seriesDetailsAndSeasonEpisodesLoad() = runBlocking {
        // findTv returns null when nothing matches, and !! turns that into a test failure.
        val serie = repository.findTv("Les Gardiens du Phare", 2021)!!
        // The repository returns a Result, and getOrThrow turns a failed load into the exception
        // that fails the test.
        val fiche = repository.getTvLightBundle(serie.id).getOrThrow()
        assertEquals(52, fiche.dureeMin)
        assertTrue(fiche.cast.any { it.name == "Léa Morvan" })
        // Season 2 is requested by number, and the assertion also fixes the episode order.
        val saison = repository.getTvSeasonDetails(serie.id, 2).getOrThrow()
        assertEquals(listOf("Le Retour", "La Lanterne"), saison.episodes!!.map { it.name })
    }

    @Test
    fun personBundleListsTheirCatalogueFilms() = runBlocking {
        // Person 9001's credits must include both a film and a series from the stub catalogue.
        val bundle = repository.getPersonne(9001).getOrThrow()
        assertEquals("Léa Morvan", bundle.personne.nom)
        val titres = bundle.credits.map { it.original }
        assertTrue(titres.containsAll(listOf("Le Bal des Mouettes", "Les Gardiens du Phare")))
    }

    @Test
    fun cacheServesSecondRequestWithoutServer() = runBlocking {
        // The first call reaches the server and fills the cache.
        val tendances = repository.getTrendingMovies().getOrThrow()
        assertTrue(tendances.isNotEmpty())
        // With the server gone, only cached answers can still succeed.
        serveur.stop()
        // The same endpoint is called again and must return an equal list, which can only come
        // from the cache.
        assertEquals(tendances, repository.getTrendingMovies().getOrThrow())
        // Popular movies were never requested, so nothing is cached; the failure comes back as a
        // failed Result rather than as an exception.
        assertTrue(repository.getPopularMovies().isFailure)
    }
}
