package com.jalranor.powtv_mobile.data.model

/**
 * Identifiants Xtream résolus pour le compte courant.
 */
data class IdentifiantsXtream(
    val baseUrl: String,
    val username: String,
    val password: String
)
