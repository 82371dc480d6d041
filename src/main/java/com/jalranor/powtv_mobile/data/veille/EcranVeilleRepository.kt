package com.jalranor.powtv_mobile.data.veille

import com.jalranor.powtv_mobile.data.local.PlaylistDao
import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.data.session.SessionRepository
import com.jalranor.powtv_mobile.data.settings.SettingsRepository
import com.jalranor.powtv_mobile.util.AdultCategories
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * Source des images de l'écran de veille : des affiches prises au hasard
 * parmi VOD + séries, depuis la base locale.
 *
 * On respecte les choix de la famille : on exclut les catégories masquées et
 * verrouillées, les catégories pour adultes, et — comble-défense — tout item
 * clairement « adulte » (marqueur XTream `18`/`XXX`, préfixe de chaîne `[X]`,
 * ou mot-clé explicite).
 */
@Singleton
class EcranVeilleRepository @Inject constructor(
    private val playlistDao: PlaylistDao,
    private val sessionRepository: SessionRepository,
    private val settingsRepository: SettingsRepository,
) {
    /** Réglage « écran de veille ». */
    fun actif(): Flow<Boolean> = settingsRepository.ecranVeilleActif()

    /**
     * Yields at most nombre images, unique by URL. It is empty when there is no active profile,
     * the profile id is blank, or the profile shows neither VOD nor series.
     */
    suspend fun images(nombre: Int = 40): List<ImageVeille> = withContext(Dispatchers.IO) {
        val profil = sessionRepository.getActiveProfile().first()
            ?: return@withContext emptyList()
        val profilId = profil.id
        if (profilId.isBlank()) return@withContext emptyList()

        val types = buildList {
            if (profil.showVod) add(StreamType.MOVIE)
            if (profil.showSeries) add(StreamType.SERIES)
        }
        if (types.isEmpty()) return@withContext emptyList()

        // Catégories à exclure : masquées + verrouillées, pour les types concernés.
        val categoriesExclues = HashSet<String>()
        for (type in types) {
            // A failing settings read counts as nothing excluded for that type, instead of
            // emptying the whole screensaver.
            categoriesExclues += runCatching { settingsRepository.hiddenCategories(type, profilId).first() }
                .getOrDefault(emptySet())
            categoriesExclues += runCatching { settingsRepository.lockedCategories(type, profilId).first() }
                .getOrDefault(emptySet())
        }

        // On prend une marge (×3) avant de filtrer.
        runCatching { playlistDao.auHasardAvecImage(profilId, types, nombre * 3) }
            .getOrDefault(emptyList())
            .asSequence()
            .filter { item ->
                // Catégorie masquée / verrouillée / pour adultes : on écarte.
                item.groupTitle?.let {
                    // A null groupTitle makes this expression null, so `!= false` keeps the item
                    // and only the title checks apply. MARQUEUR_ADULTE matches e.g. "FR | 18 |
                    // Films".
                    it !in categoriesExclues && !AdultCategories.isAdult(it) && !MARQUEUR_ADULTE.containsMatchIn(it)
                } != false &&
                    // Comble-défense sur le titre.
                    !item.name.startsWith("[X]") &&
                    !AdultCategories.isAdult(item.name)
            }
            .mapNotNull { item ->
                // On exige une URL en http.
                val url = item.backdropUrl?.trim()?.takeIf { it.startsWith("http") }
                    ?: return@mapNotNull null
                // annee keeps the first four characters only if all are digits: "2021-05-03" gives
                // "2021", "May 2021" gives null.
                ImageVeille(
                    url = url,
                    titre = nettoyerTitre(item.name),
                    serie = item.streamType == StreamType.SERIES,
                    annee = item.releaseDate?.take(4)?.takeIf { it.length == 4 && it.all(Char::isDigit) },
                )
            }
            .distinctBy { it.url }
            .take(nombre)
            .toList()
    }

    /** Titre propre pour le cartouche : retire préfixe langue, crochets et année. */
    private fun nettoyerTitre(nom: String): String {
        // Order matters: "FR - Titre - 2024 [HD]" loses "FR - ", then " [HD]", then " - 2024",
        // leaving "Titre". PREFIXE_LANGUE is case-sensitive and needs a space after the separator,
        // so "EN|Titre" is left as is.
        var t = nom
        t = PREFIXE_LANGUE.replace(t, "")
        t = CROCHETS.replace(t, "")
        t = ANNEE_FIN.replace(t, "")
        // If stripping leaves nothing, e.g. "[HD]", the raw name is kept.
        return t.trim().ifEmpty { nom }
    }

    private companion object {
        /** Item marqué adulte côté XTream : `| 18 |`, `XXX |`, etc. */
        val MARQUEUR_ADULTE = Regex("(^|\\|)\\s*(18|xxx)\\s*\\|", RegexOption.IGNORE_CASE)

        // « FR - », « EN| »… (2-3 lettres + séparateur) en tête de titre.
        val PREFIXE_LANGUE = Regex("^\\s*[A-Z]{2,3}\\s*[-|:]\\s+")

        // Crochets/parenthèses en fin de titre, ex: « Titre [HD] ».
        val CROCHETS = Regex("\\s*[\\[(][^\\])]*[\\])]\\s*$")

        // Année en fin de titre : « Titre - 2024 ».
        val ANNEE_FIN = Regex("\\s*-\\s*\\d{4}\\s*$")
    }
}
