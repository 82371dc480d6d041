package com.jalranor.powtv_mobile.tv.ui.screens.sport

import com.jalranor.powtv_mobile.data.sport.SportDiffusion
import com.jalranor.powtv_mobile.data.sport.SportEvenement

// Actions regroupées d'un événement sportif : regarder, rappel et replay.
internal class ActionsSport(
    val regarder: (SportEvenement, SportDiffusion) -> Unit,
    val rappel: (SportEvenement, SportDiffusion) -> Unit,
    val replay: (SportEvenement, SportDiffusion) -> Unit
)
