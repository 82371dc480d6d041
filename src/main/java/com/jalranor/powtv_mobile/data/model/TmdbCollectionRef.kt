/*
 * Gson reference to a collection, holding only its id and optional name.
 */
package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

data class TmdbCollectionRef(
    @SerializedName("id") val id: Int,
    @SerializedName("name") val nom: String? = null
)
