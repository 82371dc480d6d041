/*
 * Validates email and password input locally, then calls the repository in viewModelScope and
 * publishes the outcome through uiState. Each action that reaches the repository first sets
 * Loading, then ends in Success, ResetEmailSent or an Error wrapping an AuthError. A failed local
 * check sets Error and returns without calling the repository. After a successful sign-up, login
 * or Google login, etatApresConnexion checks the repository's last device-link result and may
 * report the device limit instead of success. The UI calls consumeUiState to return to Idle once
 * it has handled a final state.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.jalranor.powtv_mobile.data.auth.AuthRepository
import com.jalranor.powtv_mobile.data.model.AuthUser

import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class AuthViewModel @Inject constructor(
    private val authRepository: AuthRepository
) : ViewModel() {

    /**
     * Exposes the repository's flow directly, so it reflects the session whichever action changed
     * it, including logout.
     */
    val currentUser: StateFlow<AuthUser?> = authRepository.getCurrentUser()

    private val _uiState = MutableStateFlow<AuthUiState>(AuthUiState.Idle)
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    /**
     * Reads the token on each call, independently of currentUser.
     */
    fun isAuthenticated(): Boolean = authRepository.getAccessToken() != null

    // ─── Inscription ──────────────────────────────────────────────────────────

    fun signUp(email: String, password: String, confirmPassword: String) {
        val trimmedEmail = email.trim()
        if (!isEmailValid(trimmedEmail)) {
            _uiState.value = AuthUiState.Error(AuthError.EmailInvalid)
            return
        }
        // Passwords are not trimmed; five characters fail and six pass.
        if (password.length < 6) {
            _uiState.value = AuthUiState.Error(AuthError.PasswordShort)
            return
        }
        // Checks run in order and the first failure wins: an invalid email is reported even if the
        // passwords also differ.
        if (password != confirmPassword) {
            _uiState.value = AuthUiState.Error(AuthError.PasswordMismatch)
            return
        }

        _uiState.value = AuthUiState.Loading
        viewModelScope.launch {
            // Failures become Network with the throwable's message, or an empty string when it has
            // none.
            authRepository.signUpWithEmail(trimmedEmail, password).fold(
                onSuccess = { _uiState.value = etatApresConnexion() },
                onFailure = { _uiState.value = AuthUiState.Error(AuthError.Network(it.message ?: "")) }
            )
        }
    }

    // ─── Connexion ────────────────────────────────────────────────────────────

    fun login(email: String, password: String) {
        val trimmedEmail = email.trim()
        if (!isEmailValid(trimmedEmail)) {
            _uiState.value = AuthUiState.Error(AuthError.EmailInvalid)
            return
        }
        // Login only requires a non-empty password; the length rule applies to sign-up alone.
        if (password.isEmpty()) {
            _uiState.value = AuthUiState.Error(AuthError.PasswordRequired)
            return
        }

        _uiState.value = AuthUiState.Loading
        viewModelScope.launch {
            authRepository.loginWithEmail(trimmedEmail, password).fold(
                onSuccess = { _uiState.value = etatApresConnexion() },
                onFailure = { _uiState.value = AuthUiState.Error(AuthError.Network(it.message ?: "")) }
            )
        }
    }

    // ─── Google ───────────────────────────────────────────────────────────────

    fun loginWithGoogle(idToken: String, nonce: String) {
        // No local validation here; both tokens are passed on as received.
        _uiState.value = AuthUiState.Loading
        viewModelScope.launch {
            authRepository.loginWithGoogle(idToken, nonce).fold(
                onSuccess = { _uiState.value = etatApresConnexion() },
                onFailure = { _uiState.value = AuthUiState.Error(AuthError.Network(it.message ?: "")) }
            )
        }
    }

    /**
     * Lets the caller report Google sign-in as unavailable through the same Error state the UI
     * already renders.
     */
    fun googleIndisponible(message: String) {
        _uiState.value = AuthUiState.Error(AuthError.Network(message))
    }

    // ─── Réinitialisation mot de passe ───────────────────────────────────────

    fun requestPasswordReset(email: String) {
        val trimmedEmail = email.trim()
        if (!isEmailValid(trimmedEmail)) {
            _uiState.value = AuthUiState.Error(AuthError.EmailInvalid)
            return
        }

        _uiState.value = AuthUiState.Loading
        viewModelScope.launch {
            // Success here yields ResetEmailSent and skips the device-limit check.
            authRepository.requestPasswordReset(trimmedEmail).fold(
                onSuccess = { _uiState.value = AuthUiState.ResetEmailSent },
                onFailure = { _uiState.value = AuthUiState.Error(AuthError.Network(it.message ?: "")) }
            )
        }
    }

    /**
     * Reads the repository's current values at the moment of success. It returns the device-limit
     * error only when a user exists and the last link result is LimiteAppareils. A null user with
     * LimiteAppareils still yields Success.
     */
    private fun etatApresConnexion(): AuthUiState =
        if (authRepository.getCurrentUser().value != null &&
            authRepository.getDernierRattachement().value is AuthRepository.ResultatLiaison.LimiteAppareils
        ) {
            AuthUiState.Error(AuthError.LimiteAppareils)
        } else {
            AuthUiState.Success
        }

    /**
     * Resets to Idle so that a one-shot Success or Error is not handled again when the state is
     * collected anew.
     */
    fun consumeUiState() {
        _uiState.value = AuthUiState.Idle
    }

    fun logout() {
        // uiState is left unchanged.
        authRepository.logout()
    }

    private fun isEmailValid(email: String): Boolean =
        email.isNotBlank() && email.contains("@") && email.length >= 5
}
