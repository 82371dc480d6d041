package com.jalranor.powtv_mobile.ui.viewmodel

import com.jalranor.powtv_mobile.data.sport.SportEvenement
import java.time.LocalDate

// Évènements sport d'une même journée.
data class SportJour(
    val date: LocalDate,
    val evenements: List<SportEvenement>
)
