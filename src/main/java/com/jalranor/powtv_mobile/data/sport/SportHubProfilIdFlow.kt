package com.jalranor.powtv_mobile.data.sport

import com.jalranor.powtv_mobile.data.model.Profile

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** L'identifiant du profil émis par le flux. */
internal fun profilIdActif(profils: Flow<Profile?>): Flow<String?> =
    profils.map { it?.id }
