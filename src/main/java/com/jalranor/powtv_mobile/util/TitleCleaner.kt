package com.jalranor.powtv_mobile.util

/** Nettoyage des titres du fournisseur (préfixes pays, tags de qualité, année). */
object TitleCleaner {
    private val ANNEE = Regex("""\b(19\d{2}|20\d{2})\b""")
    private val PREFIXE_PAYS = Regex("""^\s*(\[[^\]]{1,12}]|[A-Z0-9+]{2,6}\s*[|:-])\s*""")
    private val TAGS = Regex("""[\[(]?\b(uhd|fhd|hd|sd|4k|8k|hevc|h265|x265|x264|multi|vostfr|vf|truefrench)\b[\])]?""", RegexOption.IGNORE_CASE)

    /** Dernière année plausible (1900–2099) du texte, ex. « 2019-05-03 » → 2019. */
    fun extractYear(text: String): Int? = ANNEE.findAll(text).lastOrNull()?.value?.toIntOrNull()

    /** Titre sans préfixe pays ni tags de qualité, espaces repliés. */
    fun cleanDisplayTitle(title: String): String =
        title.replace(PREFIXE_PAYS, "").replace(TAGS, " ")
            .replace(Regex("""\s{2,}"""), " ").trim()
            .ifBlank { title.trim() }
}
