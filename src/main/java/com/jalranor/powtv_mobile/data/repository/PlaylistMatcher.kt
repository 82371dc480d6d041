package com.jalranor.powtv_mobile.data.repository

import com.jalranor.powtv_mobile.util.TitleCleaner
import java.text.Normalizer
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.math.abs

/**
 * Rapprochement des titres du fournisseur et des titres TMDB : titre nettoyé (préfixe pays, tags
 * de qualité, année), ressemblance des mots, écart d'année et langue de l'entrée.
 */
@Singleton
class PlaylistMatcher @Inject constructor() {

    /** Titre à chercher : sans préfixe pays, tags de qualité, année ni mentions entre crochets. */
    fun searchTitle(name: String): String =
        TitleCleaner.cleanDisplayTitle(name).replace(MENTIONS, " ").replace(ESPACES, " ").trim()
            .ifBlank { name.trim() }

    /** Forme comparable : minuscules, sans accents ni ponctuation, ex. « FR| L'Été (2019) 4K » → « l ete ». */
    fun normalize(title: String): String =
        Normalizer.normalize(searchTitle(title), Normalizer.Form.NFD).replace(DIACRITIQUES, "")
            .lowercase().replace(NON_MOT, " ").trim()

    /** Ressemblance 0..1 avec le plus proche des [titles] : 1 si identiques une fois normalisés, sinon part des mots communs. */
    fun titleScore(name: String, titles: List<String>): Double {
        val nom = normalize(name)
        if (nom.isEmpty()) return 0.0
        val mots = nom.split(' ')
        return titles.maxOfOrNull { titre ->
            val t = normalize(titre)
            if (t == nom) return@maxOfOrNull 1.0
            val autres = t.split(' ').filter { it.isNotEmpty() }
            if (autres.isEmpty()) return@maxOfOrNull 0.0
            val communs = autres.toMutableList()
            val n = mots.count { communs.remove(it) }
            2.0 * n / (mots.size + autres.size)
        } ?: 0.0
    }

    /**
     * Score 0..1 d'une correspondance : surtout le titre, puis l'année. 0 quand les titres diffèrent
     * trop, ou, avec [strictYear], quand les deux années connues s'écartent de plus d'un an.
     */
    fun score(name: String, nameYear: Int?, titles: List<String>, year: Int?, strictYear: Boolean = false): Double {
        val titre = titleScore(name, titles)
        if (titre < SEUIL_TITRE) return 0.0
        val ecart = if (nameYear != null && year != null) abs(nameYear - year) else null
        if (strictYear && ecart != null && ecart > 1) return 0.0
        val annee = when (ecart) {
            null -> 0.5
            0 -> 1.0
            1 -> 0.7
            else -> 0.0
        }
        return titre * 0.8 + annee * 0.2
    }

    /** Adéquation 0..1 de l'entrée à la langue voulue (« FR » ou « EN ») : 1 si marquée ainsi ou MULTI, 0.5 sans marque, 0 sinon. */
    fun languageScore(name: String, langue: String): Double {
        val mots = name.uppercase().split(NON_MOT_MAJ).toSet()
        if ("MULTI" in mots) return 1.0
        val fr = mots.any { it in MOTS_FR }
        val en = mots.any { it in MOTS_EN }
        val voulu = if (langue.equals("FR", ignoreCase = true)) fr else en
        return when {
            voulu -> 1.0
            fr || en -> 0.0
            else -> 0.5
        }
    }

    private companion object {
        const val SEUIL_TITRE = 0.6
        val MENTIONS = Regex("""\((19|20)\d{2}\)|\[[^\]]*]""")
        val ESPACES = Regex("""\s{2,}""")
        val DIACRITIQUES = Regex("""\p{Mn}+""")
        val NON_MOT = Regex("""[^\p{L}\p{N}]+""")
        val NON_MOT_MAJ = Regex("""[^A-Z0-9]+""")
        val MOTS_FR = setOf("FR", "FRA", "VF", "VFF", "VFQ", "FRENCH", "TRUEFRENCH")
        val MOTS_EN = setOf("EN", "ENG", "UK", "US", "VO", "ENGLISH")
    }
}
