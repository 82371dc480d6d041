package com.jalranor.powtv_mobile.util

/** Échec de chargement d'une playlist, classé par [raison]. */
class EchecPlaylistException(
    val raison: CauseEchecPlaylist,
    detail: String? = null,
    cause: Throwable? = null,
) : Exception(detail ?: raison.name, cause)
