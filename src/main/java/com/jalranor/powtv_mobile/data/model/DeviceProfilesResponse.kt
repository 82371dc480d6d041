/*
 * Gson reply carrying remote profiles; an absent profiles key gives an empty list.
 */
package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

data class DeviceProfilesResponse(
    @SerializedName("profiles") val profiles: List<ProfilDistant> = emptyList(),
)
