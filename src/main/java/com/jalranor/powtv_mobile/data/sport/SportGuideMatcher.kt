package com.jalranor.powtv_mobile.data.sport

import java.text.Normalizer

/**
 * Matching d'événements sportifs contre les programmes du guide, par reconnaissance
 * de texte.
 *
 * Tout le matching passe par un normaliseur (minuscules, sans accents, ponctuation
 * bannie), d'où les règles plus bas :
 *  - un match se reconnaît AUX DEUX équipes;
 *  - sur la description, il faut en plus un indice "sport" dans le titre;
 *  - les F1 Academy, F2 et F3 ne sont jamais une séance de F1.
 */
object SportGuideMatcher {

    /**
     * Strips the combining marks NFKD splits off, so "é" becomes "e".
     */
    private val marquesAccent = Regex("\\p{Mn}+")
    /**
     * Applied after lowercasing, so any non-Latin letter also becomes a separator.
     */
    private val nonAlphaNum = Regex("[^a-z0-9]+")

    /**
     * Normalise pour le matching : minuscules, accents/diacritiques retirés, ß→ss,
     * tout ce qui n'est pas alphanumérique remplacé par une espace, espaces compactées.
     */
    fun normaliser(texte: String?): String {
        if (texte.isNullOrBlank()) return ""
        // These letters have no NFKD decomposition, so they are mapped by hand.
        val bas = texte.lowercase()
            .replace("ß", "ss")
            .replace("ı", "i")
            .replace("ø", "o")
            .replace("æ", "ae")
        val sansAccents = Normalizer.normalize(bas, Normalizer.Form.NFKD)
            .replace(marquesAccent, "")
        // Runs of other characters collapse to one space: "Saint-Germain!" gives "saint germain".
        return sansAccents.replace(nonAlphaNum, " ").trim()
    }

    /** Vrai si [motCle] (déjà normalisé) figure comme mot entier/groupe dans [texteNormalise]. */
    fun contientMot(texteNormalise: String, motCle: String): Boolean {
        if (motCle.isBlank() || texteNormalise.isBlank()) return false
        // Space padding forces whole-word matches: "f1" does not match "f10". Keywords must
        // already be normalized.
        return " $texteNormalise ".contains(" $motCle ")
    }

    private fun contientUn(texte: String, motsCles: Collection<String>): Boolean =
        motsCles.any { contientMot(texte, it) }

    /**
     * Détecte un match entre [motsDomicile] et [motsExterieur] (équipe locale / visiteuse)
     * dans un programme de guide.
     *
     * Priorité au titre (titre + sous-titre) : les deux équipes y suffisent.
     * La description ne compte que si les DEUX équipes s'y retrouvent ET qu'un indice
     * sportif figure dans le titre.
     */
    fun estLeMatch(
        titre: String?,
        sousTitre: String?,
        description: String?,
        motsDomicile: Collection<String>,
        motsExterieur: Collection<String>
    ): Boolean {
        // An empty team list never matches, even with a full title.
        if (motsDomicile.isEmpty() || motsExterieur.isEmpty()) return false
        // Title and subtitle are joined, so the teams may be split between them.
        val titreNorm = normaliser(listOfNotNull(titre, sousTitre).joinToString(" "))
        if (contientUn(titreNorm, motsDomicile) && contientUn(titreNorm, motsExterieur)) return true
        val descNorm = normaliser(description)
        // Without a description, only the title test above can succeed.
        if (descNorm.isEmpty()) return false
        return contientUn(descNorm, motsDomicile) &&
            contientUn(descNorm, motsExterieur) &&
            contientUn(titreNorm, INDICES_SPORT)
    }

    /** Détecte une séance de F1 (titre + sous-titre) — jamais de F2/F3/F1 Academy. */
    fun estLaSeanceF1(titre: String?, sousTitre: String?): Boolean {
        val texte = normaliser(listOfNotNull(titre, sousTitre).joinToString(" "))
        if (texte.isEmpty()) return false
        // Checked first because "f1 academy" contains "f1"; any excluded term rejects the whole
        // text.
        if (contientUn(texte, EXCLUSIONS_F1)) return false
        return contientUn(texte, MARQUES_F1)
    }

    // Indices qu'un programme parle bien d'une compétition sportive.
    private val INDICES_SPORT = listOf(
        "foot", "football", "soccer", "fussball", "futbol", "futebol", "voetbal", "calcio",
        "ligue", "league", "liga", "lig", "champions", "cup", "coupe", "copa", "pokal",
        "kupa", "beker", "bundesliga", "serie a", "eredivisie", "premier",
        "match", "spiel", "partido", "jogo", "wedstrijd", "mac", "live", "direct",
        "en direct", "en vivo", "ao vivo", "canli", "pilka nozna", "mecz", "nogomet",
        "fudbal", "fotbal", "fodbold", "fotboll", "fotball", "labdarugas", "podosfairo",
        "ekstraklasa", "superliga", "superligaen", "allsvenskan", "eliteserien",
        "liga prvaka", "liga mistrzow", "kamp", "utakmica", "zapas", "meccs"
    )

    private val MARQUES_F1 = listOf(
        "f1", "formule 1", "formula 1", "formel 1", "formula one", "formule un",
        "formula 1 grand prix"
    )

    private val EXCLUSIONS_F1 = listOf(
        "f1 academy", "formule 2", "formula 2", "f2", "formule 3", "formula 3", "f3"
    )
}
