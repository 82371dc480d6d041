package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

/**
 * Réponse de player_api.php sans action : l'état du compte.
 */
data class XtreamLoginResponse(
    @SerializedName("user_info") val userInfo: XtreamUserInfo? = null,
)
