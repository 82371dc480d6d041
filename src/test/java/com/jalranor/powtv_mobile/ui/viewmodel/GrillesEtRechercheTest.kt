/*
 * Checks the movies tab, the series tab and search against the imported demo account. Each test
 * gets a fresh CatalogueDeTest in the temporary folder, with the import done in preparer and the
 * teardown done in fermer. Categories are hidden through the settings repository, and the
 * ViewModels must pick up the change by themselves, which each test waits for.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import com.jalranor.powtv_mobile.data.model.StreamType
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Onglets Films et Séries, et recherche, sur le compte demo importé du serveur local. */
@RunWith(RobolectricTestRunner::class)
class GrillesEtRechercheTest {
    @get:Rule
    val dossier = TemporaryFolder()
    private lateinit var c: CatalogueDeTest

    @Before
    fun preparer() {
        c = CatalogueDeTest(dossier.root)
        // The import must finish before any ViewModel is built, so preparer blocks on it.
        runBlocking { c.importerDemo() }
    }

    @After
    fun fermer() = c.fermer()

    @Test
    fun moviesOfTheChosenCategoryAreSortedAndHiddenCategoriesLeaveTheList() {
        val vm = c.films()
        c.attendre { vm.categories.value.isNotEmpty() && !vm.isLoading.value }
        // Three fixed entries come first, then the provider's categories. "All" starts selected
        // and holds all seven films.
        assertEquals(listOf("Reprendre", "Favoris", "All", "Comédies", "Drames", "Policiers"), vm.categories.value)
        assertEquals(7, vm.movies.value.size)

        vm.selectCategory("Drames", false)
        c.attendre { vm.movies.value.size == 3 && !vm.isLoading.value }
        // The order is checked right after setSortOrder with no wait, so sorting applies at once
        // to the current list. "Nom" gives alphabetical order and "Note" the highest rating first.
        vm.setSortOrder("Nom")
        assertEquals(listOf("La Dernière Écluse", "Les Cerfs-Volants", "Vent du Large"), vm.movies.value.map { it.name })
        vm.setSortOrder("Note")
        assertEquals(listOf("Vent du Large", "La Dernière Écluse", "Les Cerfs-Volants"), vm.movies.value.map { it.name })

        // Masquer la catégorie choisie la retire de la liste et ramène sur « All », sans ses films.
        runBlocking { c.settings.setHiddenCategories(StreamType.MOVIE, "p1", setOf("Drames")) }
        // The three dramas leave the list, so 7 - 3 = 4 films remain under "All".
        c.attendre { "Drames" !in vm.categories.value && vm.movies.value.size == 4 && !vm.isLoading.value }
        assertEquals("All", vm.selectedCategory.value)
        // The ratings are still sorted highest first, so the "Note" order survives the category
        // change.
        assertEquals(listOf(4.5, 3.5, 3.0, 3.0), vm.movies.value.map { it.rating })
    }

    @Test
    fun seriesFallBackToAllWhenTheirOnlyCategoryIsHidden() {
        val vm = c.series()
        c.attendre { vm.categories.value.isNotEmpty() && !vm.isLoading.value }
        assertEquals(listOf("Reprendre", "Favoris", "All", "Séries françaises"), vm.categories.value)
        vm.selectCategory("Séries françaises", false)
        c.attendre { vm.series.value.map { it.name } == listOf("Les Gardiens du Phare") && !vm.isLoading.value }

        runBlocking { c.settings.setHiddenCategories(StreamType.SERIES, "p1", setOf("Séries françaises")) }
        // With its only provider category hidden, the list keeps only the fixed entries.
        c.attendre { vm.categories.value == listOf("Reprendre", "Favoris", "All") && !vm.isLoading.value }
        assertEquals("All", vm.selectedCategory.value)
        // "All" shows no series, so a hidden category's series are left out of "All" too.
        assertTrue(vm.series.value.isEmpty())
    }

    @Test
    fun searchFindsTheFilmThenHonoursTheTypeFilterAndHiddenCategories() {
        val vm = c.recherche()
        // The lower-case query still finds the film titled with a capital letter.
        vm.onSearchQueryChanged("mouettes")
        c.attendre { vm.searchResults.value.isNotEmpty() }
        assertEquals("Le Bal des Mouettes", vm.searchResults.value.first().name)

        // Filtering on live streams empties the results, and a null filter brings the film back.
        vm.onFilterSelected(StreamType.LIVE)
        c.attendre { vm.searchResults.value.isEmpty() }
        vm.onFilterSelected(null)
        c.attendre { vm.searchResults.value.isNotEmpty() }

        // Même recherche (casse mise à part) une fois sa catégorie masquée : le film n'en sort plus.
        runBlocking { c.settings.setHiddenCategories(StreamType.MOVIE, "p1", setOf("Comédies")) }
        // The new query differs from the previous one only in case, so the ViewModel gets a new
        // value while the query still matches the same film.
        vm.onSearchQueryChanged("Mouettes")
        c.attendre { vm.searchResults.value.none { it.name == "Le Bal des Mouettes" } }
    }
}
