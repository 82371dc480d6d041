package com.jalranor.powtv_mobile.data.model

/** Couleurs de fond des avatars de profil. */
object ProfileAvatarCatalog {
    private val COULEURS = longArrayOf(
        0xFFE50914, 0xFF1E88E5, 0xFF43A047, 0xFFFB8C00, 0xFF8E24AA, 0xFF00ACC1, 0xFFD81B60, 0xFF6D4C41,
    )

    /** Couleur ARGB stable pour une clé d'avatar. */
    fun colorFor(key: String): Long = COULEURS[Math.floorMod(key.hashCode(), COULEURS.size)]
}
