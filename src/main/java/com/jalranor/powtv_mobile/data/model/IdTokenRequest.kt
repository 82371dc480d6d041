package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

/**
 * Corps d'un échange d'ID token de fournisseur contre une session.
 *
 * [nonce] est facultatif.
 */
data class IdTokenRequest(
    @SerializedName("provider") val provider: String,
    @SerializedName("id_token") val idToken: String,
    @SerializedName("nonce") val nonce: String? = null
)
