package com.jalranor.powtv_mobile.ui.viewmodel

/** État des formulaires de compte (inscription, connexion, mot de passe oublié). */
sealed class AuthUiState {
    object Idle : AuthUiState()
    object Loading : AuthUiState()
    object Success : AuthUiState()
    object ResetEmailSent : AuthUiState()
    data class Error(val error: AuthError) : AuthUiState()
}
