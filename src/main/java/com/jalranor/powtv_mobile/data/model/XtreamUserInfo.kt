package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

/**
 * Compte Xtream (user_info). [auth] vaut "1" ou "0" ; [active_cons] et [max_connections]
 * gardent le nom du protocole.
 */
data class XtreamUserInfo(
    @SerializedName("auth") val auth: String? = null,
    @SerializedName("status") val status: String? = null,
    @SerializedName("exp_date") val expDate: String? = null,
    @SerializedName("active_cons") val active_cons: String? = null,
    @SerializedName("max_connections") val max_connections: String? = null,
)
