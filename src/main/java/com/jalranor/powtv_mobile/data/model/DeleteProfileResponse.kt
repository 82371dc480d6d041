/*
 * Gson deletion result; success stays false when the key is absent.
 */
package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

data class DeleteProfileResponse(
    @SerializedName("success") val success: Boolean = false,
)
