/*
 * Loads one person's profile from TmdbRepository and matches their credits against the local
 * playlist, publishing everything through a single EtatActeur state flow. Construction seeds the
 * state with the name and photo passed as navigation arguments, then init calls charger, which
 * fetches the person, fills the ActeurUi header and hands the credits to rapprocher. rapprocher
 * filters credits with creditUtile, looks each one up locally under a semaphore, drops locked or
 * adult matches, orders lead roles before minor appearances and splits the result into films and
 * series. reessayer resets the flags and runs the same path again.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.data.model.TmdbCreditPersonne
import com.jalranor.powtv_mobile.data.network.ServeurDeBase
import com.jalranor.powtv_mobile.data.repository.PlaylistRepository
import com.jalranor.powtv_mobile.data.repository.TmdbRepository
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import com.jalranor.powtv_mobile.util.AdultCategories
import dagger.hilt.android.lifecycle.HiltViewModel
import java.time.LocalDate
import java.time.Period
import javax.inject.Inject
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Navigation arguments arrive as strings in SavedStateHandle; repository is internal, so code
 * elsewhere in the module can reach it.
 */
@HiltViewModel
class ActeurViewModel @Inject constructor(
    savedStateHandle: SavedStateHandle,
    private val tmdbRepository: TmdbRepository,
    internal val repository: PlaylistRepository,
    private val sessionRepository: SessionRepository,
    private val settingsRepository: SettingsRepository,
) : ViewModel() {

    /**
     * A missing or non-numeric "personId" becomes -1, which charger turns into an error state
     * without any network call.
     */
    private val personId: Int = savedStateHandle.get<String>("personId")?.toIntOrNull() ?: -1
    private val nomInitial: String = savedStateHandle.get<String>("nom").orEmpty()
    /**
     * A blank photo becomes null, so the later fallback to photoInitiale never yields an empty
     * string.
     */
    private val photoInitiale: String? = savedStateHandle.get<String>("photo")?.takeIf { it.isNotBlank() }

    private val _etat = MutableStateFlow(
        EtatActeur(
            acteur = if (nomInitial.isNotBlank()) {
                // Placeholder header with only the name and optional photo, shown while loading;
                // the other six fields stay null. With no name, acteur stays null.
                ActeurUi(nomInitial, photoInitiale, null, null, null, null, null, null)
            } else {
                null
            },
        ),
    )
    val etat: StateFlow<EtatActeur> = _etat.asStateFlow()

    /**
     * Loading starts as soon as the view model is created.
     */
    init { charger() }

    /** Relance le chargement de la fiche. */
    fun reessayer() {
        // rechercheTitres stays true until rapprocher() publishes its lists or a load fails.
        _etat.value = _etat.value.copy(chargement = true, erreur = false, rechercheTitres = true)
        charger()
    }

    private fun charger() {
        // Ids of zero or less cannot be fetched, so the load fails immediately and the title
        // search is marked finished.
        if (personId <= 0) {
            _etat.value = _etat.value.copy(chargement = false, erreur = true, rechercheTitres = false)
            return
        }
        viewModelScope.launch {
            // Any failure from getPersonne collapses to null and is shown as an error.
            val bundle = tmdbRepository.getPersonne(personId).getOrNull()
            if (bundle == null) {
                _etat.value = _etat.value.copy(chargement = false, erreur = true, rechercheTitres = false)
                return@launch
            }
            val p = bundle.personne
            // Dates that fail to parse are dropped rather than failing the load.
            val deNaissance = p.naissance?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            val finLa = p.deces?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
            // Age runs to the death date, or to today if alive. Birth 1950-06-01 and death
            // 2020-05-31 give 69; results outside 0..130 are discarded.
            val age = deNaissance?.let { Period.between(it, finLa ?: LocalDate.now()).years }
                ?.takeIf { it in 0..130 }
            // TMDB values replace the placeholders only when non-blank, otherwise the navigation
            // name and photo are kept.
            _etat.value = _etat.value.copy(
                chargement = false,
                acteur = ActeurUi(
                    nom = p.nom?.takeIf { it.isNotBlank() } ?: nomInitial,
                    photoUrl = p.photo?.takeIf { it.isNotBlank() }?.let { ServeurDeBase.adresse("https://image.tmdb.org/t/p/h632$it") }
                        ?: photoInitiale,
                    biographie = p.biographie?.trim().takeIf { !it.isNullOrEmpty() },
                    naissance = deNaissance,
                    deces = finLa,
                    age = age,
                    lieuNaissance = p.lieuNaissance?.takeIf { it.isNotBlank() },
                    metier = p.metier?.takeIf { it.isNotBlank() },
                ),
            )
            // The raw TMDB name is passed; when it is missing it is empty, which turns off the
            // same-name check in creditUtile.
            rapprocher(bundle.credits, p.nom.orEmpty())
        }
    }

    /** Le crédit compte-t-il pour la filmographie ? (émissions, rôle « soi-même » ou homonyme exclus). */
    private fun creditUtile(c: TmdbCreditPersonne, nom: String): Boolean {
        // Credits without a localized title cannot be searched and are skipped.
        if (c.libelle == null) return false
        // Credits tagged with any of the talk, news or reality genre ids are excluded.
        if (c.genres?.any { it == GENRE_TALK || it == GENRE_NEWS || it == GENRE_REALITY } == true) return false
        val tel = c.personnage.orEmpty().lowercase()
        // Only series roles are tested here. A role such as "Himself" or "Guest Host" is rejected,
        // while films keep such roles.
        if (c.serie && ("self" in tel || "himself" in tel || "herself" in tel || Regex("""\bhost""").containsMatchIn(tel))) return false
        // Rejects a role that, once cleaned, equals the person's own name, for example the name
        // followed by "(voice)".
        if (nom.isNotBlank() && nettoyerRole(c.personnage.orEmpty()).lowercase() == nom.trim().lowercase()) return false
        return true
    }

    private suspend fun rapprocher(credits: List<TmdbCreditPersonne>, nom: String) {
        // Profile and locked categories are read once per load; any failure means no locks instead
        // of aborting the match.
        val profileId = runCatching { sessionRepository.activeProfile.first()?.id }.getOrNull()
        val lockedFilms = runCatching {
            settingsRepository.lockedCategories(StreamType.MOVIE, profileId).first()
        }.getOrDefault(emptySet())
        val lockedSeries = runCatching {
            settingsRepository.lockedCategories(StreamType.SERIES, profileId).first()
        }.getOrDefault(emptySet())
        val lang = getAppLang()

        // The cap applies after filtering and keeps the first MAX_CREDITS credits in input order.
        val eligibles = credits.filter { creditUtile(it, nom) }.take(MAX_CREDITS)

        // Appariement parallèle, limité à PARALLELISME recherches à la fois.
        val appariements = coroutineScope {
            // Caps concurrent local lookups at PARALLELISME; coroutineScope returns only once
            // every lookup has finished.
            val verrou = Semaphore(PARALLELISME)
            eligibles.map { credit ->
                async {
                    verrou.withPermit {
                        // Lookup exceptions and misses both yield null. distinct() avoids
                        // searching twice when the localized and original titles match.
                        val localItem = runCatching {
                            val tmdbType = if (credit.serie) StreamType.SERIES else StreamType.MOVIE
                            repository.findBestMatchByAnyTitle(
                                tmdbType = tmdbType,
                                titles = listOfNotNull(credit.libelle, credit.original).distinct(),
                                lang = lang,
                                year = credit.annee,
                                tmdbId = credit.id,
                                strict = true,
                            )
                        }.getOrNull() ?: return@withPermit null
                        val categorie = localItem.groupTitle
                        val verrouillees = if (credit.serie) lockedSeries else lockedFilms
                        // The match is dropped when its category is locked for its own type or
                        // flagged as adult; items without a category are kept.
                        if (categorie != null &&
                            (categorie in verrouillees || AdultCategories.isAdult(categorie))
                        ) {
                            return@withPermit null
                        }
                        if (localItem.name.startsWith("[X]")) return@withPermit null
                        credit to localItem
                    }
                }
            }.awaitAll().filterNotNull()
        }

        // Rôles principaux d'abord, apparitions ensuite.
        val (principales, secondaires) = appariements.partition { !apparition(it.first) }
        // Because lead roles come first, a local title matched by both a lead and a minor credit
        // keeps the lead credit's details.
        val vusIds = HashSet<Int>()
        val contenus = buildList {
            for ((credit, item) in principales + secondaires) {
                if (!vusIds.add(item.localId)) continue // une seule fiche par titre local
                // Role falls back to the "__REALISATION__" sentinel only for directing credits
                // with no usable character. Poster and backdrop fall back to the local item's
                // images.
                add(
                    ContenuActeurUi(
                        localId = item.localId,
                        type = item.streamType,
                        titre = credit.libelle ?: item.name,
                        annee = credit.annee,
                        role = credit.personnage?.let { nettoyerRole(it) }
                            ?.takeIf { it.isNotBlank() }
                            // Réalisateur : valeur sentinelle
                            ?: if (credit.poste == "Director") "__REALISATION__" else null,
                        // Affiche TMDB, sinon le logo local.
                        posterUrl = credit.affiche?.takeIf { it.isNotBlank() }?.let { ServeurDeBase.adresse("https://image.tmdb.org/t/p/w500$it") }
                            ?: item.logoUrl,
                        backdropUrl = credit.fond?.takeIf { it.isNotBlank() }?.let { ServeurDeBase.adresse("https://image.tmdb.org/t/p/w1280$it") }
                            ?: item.backdropUrl,
                        note = credit.note?.takeIf { it > 0 },
                    ),
                )
            }
        }
        // Items of any other stream type end up in neither list.
        val films = contenus.filter { it.type == StreamType.MOVIE }
        val series = contenus.filter { it.type == StreamType.SERIES }
        // Publishing the lists clears rechercheTitres; the page backdrop is the first available
        // one in display order.
        _etat.value = _etat.value.copy(
            films = films,
            series = series,
            rechercheTitres = false,
            fondUrl = contenus.firstOrNull { it.backdropUrl != null }?.backdropUrl,
        )
    }

    /** Apparitions déclassées en lignes secondaires : silencieuses ou quasi-figuration. */
    private fun apparition(c: TmdbCreditPersonne): Boolean {
        // "Uncredited" or "cameo" in the character name marks an appearance for both films and
        // series.
        val tel = c.personnage.orEmpty().lowercase()
        if ("uncredited" in tel || "cameo" in tel) return true
        // A series role with 1 or 2 episodes is minor. A film role ranked 13 or lower in the
        // billing is minor, rank 12 is not. A missing count or rank reads as 0 and stays a main
        // role.
        return if (c.serie) (c.episodes ?: 0) in 1..2 else (c.ordre ?: 0) > SEUIL_FIGURATION
    }

    /** Retire les mentions « (uncredited) », « (voice) »… et le préfixe « Actor »/« Actress ». */
    private fun nettoyerRole(role: String): String =
        role.replace(Regex("""\s*\((uncredited|voice|archive footage|cameo)\)""", RegexOption.IGNORE_CASE), "")
            .replace(Regex("^(actor|actress)\\s+", RegexOption.IGNORE_CASE), "")
            .trim()

    /**
     * Uses the app-specific locale if one is set, otherwise the system default; only French gives
     * "FR", every other language gives "EN".
     */
    private fun getAppLang(): String {
        val locales = AppCompatDelegate.getApplicationLocales()
        val tag = if (!locales.isEmpty) locales[0]?.language else LocaleListCompat.getDefault()[0]?.language
        return if (tag?.equals("fr", ignoreCase = true) == true) "FR" else "EN"
    }

    /**
     * Genre ids match those found in TmdbCreditPersonne.genres; the limits bound how many lookups
     * run and how many run at once.
     */
    companion object {
        private const val GENRE_TALK = 10767
        private const val GENRE_NEWS = 10763
        private const val GENRE_REALITY = 10764
        private const val MAX_CREDITS = 120
        private const val PARALLELISME = 4
        /** Au-delà de ce rang au générique, le rôle compte comme une apparition. */
        private const val SEUIL_FIGURATION = 12
    }
}
