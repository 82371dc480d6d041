/*
 * Lists the validation and server failures an auth screen can show; only Network carries free
 * text.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

// Codes d'erreur (pas de String hardcodée)
sealed class AuthError {
    object EmailInvalid : AuthError()
    object PasswordShort : AuthError()
    object PasswordMismatch : AuthError()
    object PasswordRequired : AuthError()
    object LimiteAppareils : AuthError()
    /**
     * The message may be empty when the underlying failure had none.
     */
    data class Network(val message: String) : AuthError()
}
