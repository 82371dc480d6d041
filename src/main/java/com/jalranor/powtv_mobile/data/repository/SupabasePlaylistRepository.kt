package com.jalranor.powtv_mobile.data.repository

import com.jalranor.powtv_mobile.data.model.SupabasePlaylist

/**
 * Calcul pur de la liste dédupliquée.
 * Chaque groupe (url+username) devient UNE entrée portant son id Supabase :
 * l'id lié localement si présent, sinon le premier du groupe.
 * Fonction pure (zéro Android).
 */
internal fun playlistsDistinctes(
    playlists: List<SupabasePlaylist>,
    idsLiesLocalement: Set<String?>,
): List<SupabasePlaylist> =
    playlists
        .groupBy { "${it.url}_${it.username}" }
        .values
        .map { groupe -> groupe.firstOrNull { it.id in idsLiesLocalement } ?: groupe.first() }
