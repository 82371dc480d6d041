package com.jalranor.powtv_mobile.data.session

/**
 * Every field is nullable; readers must handle any value missing, including id and loginType.
 */
data class SavedSession(
    val id: String?,
    val loginType: LoginType?,
    val m3uUrl: String?,
    val baseUrl: String?,
    val username: String?,
    val password: String?,
    // Nom et couleur du profil ; null par défaut.
    val profileName: String? = null,
    val profileColor: Int? = null
)
