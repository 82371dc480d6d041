package com.jalranor.powtv_mobile.data.sport

/** Cycle de vie d'un événement sportif. */
enum class SportPhase { A_VENIR, EN_DIRECT, TERMINE }
