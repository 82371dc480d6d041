/*
 * Gson user record; only id is non-null, with a default when absent.
 */
package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

data class AuthUser(
    @SerializedName("id") val id: String = "",
    @SerializedName("email") val email: String? = null,
)
