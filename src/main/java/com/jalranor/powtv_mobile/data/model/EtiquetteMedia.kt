package com.jalranor.powtv_mobile.data.model

private val ETIQUETTES = listOf(
    Regex("""\b(4k|uhd)\b""", RegexOption.IGNORE_CASE) to "4K",
    Regex("""\bvostfr\b""", RegexOption.IGNORE_CASE) to "VOSTFR",
    Regex("""\bmulti\b""", RegexOption.IGNORE_CASE) to "MULTI",
    Regex("""\b(vf|vff|truefrench)\b""", RegexOption.IGNORE_CASE) to "VF",
)

/**
 * Badge d'une affiche (qualité ou version), lu dans le nom puis la catégorie, sinon la langue
 * fournie ; null quand rien ne le distingue.
 */
fun etiquetteMedia(name: String, groupTitle: String?, language: String?): String? =
    listOfNotNull(name, groupTitle).firstNotNullOfOrNull { texte ->
        ETIQUETTES.firstOrNull { it.first.containsMatchIn(texte) }?.second
    } ?: language?.trim()?.takeIf { it.isNotEmpty() }?.uppercase()
