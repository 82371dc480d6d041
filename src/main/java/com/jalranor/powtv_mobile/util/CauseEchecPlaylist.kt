/*
 * Lists why a playlist failed to load, each reason tied to its message string.
 * EchecPlaylistException carries one as raison, and the UI reads texte to show it; constants
 * differ only by their resource id.
 */
package com.jalranor.powtv_mobile.util

import androidx.annotation.StringRes
import com.jalranor.powtv_mobile.core.R

/** Raison pour laquelle une playlist M3U/Xtream n'a pas pu être chargée, avec son texte. */
enum class CauseEchecPlaylist(@StringRes val texte: Int) {
    SERVEUR_INTROUVABLE(R.string.echec_playlist_serveur_introuvable),
    SERVEUR_MUET(R.string.echec_playlist_serveur_muet),
    INCONNUE(R.string.echec_playlist_inconnue),
    IDENTIFIANTS_REFUSES(R.string.echec_playlist_identifiants),
    PAS_UNE_PLAYLIST(R.string.echec_playlist_pas_une_playlist),
    PAS_INTERNET(R.string.echec_playlist_pas_internet),
    ADRESSE_INVALIDE(R.string.echec_playlist_adresse_invalide),
    ABONNEMENT_EXPIRE(R.string.echec_playlist_abonnement_expire),
    PLAYLIST_VIDE(R.string.echec_playlist_vide),
}
