package com.jalranor.powtv_mobile.ui.viewmodel

import com.jalranor.powtv_mobile.data.model.ImportProgress

/** État de l'écran de connexion. */
sealed class LoginState {
    object Idle : LoginState()

    object Success : LoginState()

    /** [progress] entre 0 et 1 (null = indéterminé) ; [import] = étape détaillée de l'import. */
    data class Loading(
        val message: String,
        val progress: Float? = null,
        val import: ImportProgress? = null,
    ) : LoginState()

    /** [messageRes] = texte traduit s'il existe ; [remotePlaylistId] = playlist du compte en échec. */
    data class Error(
        val message: String,
        val messageRes: Int? = null,
        val retryable: Boolean = false,
        val remotePlaylistId: String? = null,
    ) : LoginState()
}
