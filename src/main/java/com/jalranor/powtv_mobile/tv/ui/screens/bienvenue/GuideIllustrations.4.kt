package com.jalranor.powtv_mobile.tv.ui.screens.bienvenue

import androidx.compose.runtime.MutableState

// Getter and setter for a boolean held in a Compose state used by IllusCompte.

private fun readIllusCompteState(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun writeIllusCompteState(state: MutableState<Boolean>, value: Boolean) {
    // Assigning value makes Compose recompose whatever read this state.
    state.value = value
}
