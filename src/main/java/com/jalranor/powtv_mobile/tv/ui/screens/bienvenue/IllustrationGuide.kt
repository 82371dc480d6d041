/*
 * Enumerates six guide illustration values, from Bienvenue first to Pret last, in declaration
 * order.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.bienvenue

enum class IllustrationGuide { Bienvenue, Compte, Qr, Profils, Playlist, Pret }
