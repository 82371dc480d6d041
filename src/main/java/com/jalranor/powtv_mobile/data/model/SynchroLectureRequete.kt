/*
 * Gson-mapped request body pairing device identification (MAC address, device key) and a profile
 * with an action string; entries, updatedMs and since default to null so each can be left unset.
 */
package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

data class SynchroLectureRequete(
    @SerializedName("mac_address") val macAddress: String,
    @SerializedName("device_key") val deviceKey: String,
    @SerializedName("profile_id") val profileId: String,
    @SerializedName("action") val action: String,
    @SerializedName("entries") val entries: List<PositionDistante>? = null,
    @SerializedName("updated_ms") val updatedMs: Long? = null,
    @SerializedName("since") val since: Long? = null,
)
