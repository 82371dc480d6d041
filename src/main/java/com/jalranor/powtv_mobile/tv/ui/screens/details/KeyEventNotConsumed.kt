package com.jalranor.powtv_mobile.tv.ui.screens.details

import androidx.compose.ui.input.key.KeyEvent

/** Ne consomme aucune touche. */
private val KeyEventNotConsumed: (KeyEvent) -> Boolean = { false }
