package com.jalranor.powtv_mobile.data.model

import com.google.gson.annotations.SerializedName

/**
 * Verdict de check-license ; [status] est l'état de l'appareil.
 */
data class LicenseCheckResponse(
    @SerializedName("valid") val valid: Boolean = false,
    @SerializedName("status") val status: String? = null,
    @SerializedName("is_trial") val isTrial: Boolean? = null,
    @SerializedName("days_remaining") val daysRemaining: Int? = null,
    @SerializedName("proprietaire_licence") val proprietaireLicence: ProprietaireLicence? = null,
    @SerializedName("perd_la_licence_si_retire_du_compte") val perdLaLicenceSiRetireDuCompte: Boolean? = null,
    @SerializedName("message") val message: String? = null,
)
