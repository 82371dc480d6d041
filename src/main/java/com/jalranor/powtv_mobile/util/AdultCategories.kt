package com.jalranor.powtv_mobile.util

/** Reconnaît une catégorie (ou un nom) réservée aux adultes. */
object AdultCategories {
    private val ADULTE = Regex("adult|xxx|porn|\\b18\\s*\\+|\\+\\s*18\\b|^\\s*18\\s*\\|", RegexOption.IGNORE_CASE)

    fun isAdult(name: String?): Boolean = name != null && ADULTE.containsMatchIn(name)
}
