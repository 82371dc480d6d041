package com.jalranor.powtv_mobile.tv.ui.screens.settings

/** Choix ouvert dans une liste par une ligne de réglage ([TvSettingsScreen] l'affiche). */
enum class Choix { TAMPON, MOTEUR_LIVE, MOTEUR_VOD, DNS, SAUT, COULEUR_ST, TAILLE_ST, PAGE_DEMARRAGE }

/** Valeurs proposées, dans l'ordre des listes. */
internal val MODES_TAMPON = listOf(0, 1, 2)
internal val MODES_MOTEUR = listOf(0, 1, 2)
internal val FOURNISSEURS_DNS = listOf("System", "Cloudflare", "Google", "Quad9")
internal val SAUTS = listOf(10, 30)
internal val COULEURS_ST = listOf(0xFFFFFFFF.toInt(), 0xFFFFEB3B.toInt(), 0xFF8BC34A.toInt(), 0xFF4DD0E1.toInt())
internal val TAILLES_ST = listOf(16, 20, 24, 28)
internal val PAGES_DEMARRAGE = listOf("home", "livetv", "movies", "series")
