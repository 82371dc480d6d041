/*
 * Builds a read-only settings row that reports who holds the licence. The owner comes from the
 * licence check response and falls back to AUCUNE when no response is loaded. Each owner maps to
 * its own text: an account lifetime licence with an optional warning, a device lifetime licence,
 * or, with no owner, a trial countdown or the device's raw status. The row is enabled only when a
 * lifetime owner exists.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource

import com.jalranor.powtv_mobile.core.R as CoreR
import com.jalranor.powtv_mobile.data.model.DeviceInfo
import com.jalranor.powtv_mobile.data.model.LicenseCheckResponse
import com.jalranor.powtv_mobile.data.model.ProprietaireLicence
import com.jalranor.powtv_mobile.tv.R

import java.util.Locale

@Composable
internal fun LazyItemScope.SettingsLicenseStatusItem(
    licenceState: State<LicenseCheckResponse?>,
    deviceInfoState: State<DeviceInfo?>
) {
    val owner = licenceState.value?.proprietaireLicence ?: ProprietaireLicence.AUCUNE
    // Lifetime licence description, trial countdown, or the raw device status otherwise
    val ownerText = when (owner) {
        ProprietaireLicence.COMPTE -> {
            // The unlink warning is added only when the flag is exactly true; a null flag counts
            // as false.
            stringResource(R.string.license_lifetime_account) + " · " +
                stringResource(R.string.license_account_covers) +
                (if (licenceState.value?.perdLaLicenceSiRetireDuCompte == true)
                    " " + stringResource(R.string.license_lost_if_unlinked)
                else "")
        }
        ProprietaireLicence.APPAREIL -> {
            stringResource(R.string.license_lifetime_device) + " · " +
                stringResource(R.string.license_device_kept)
        }
        ProprietaireLicence.AUCUNE -> {
            val daysRemaining = licenceState.value?.daysRemaining
            // If daysRemaining is 5, the days-left text is shown. If it is 1 or 0, the last-day
            // text is shown. A negative or null value, or no trial, falls through to the device
            // status.
            if (licenceState.value?.isTrial == true && daysRemaining != null && daysRemaining > 1) {
                stringResource(CoreR.string.license_trial_days_left, daysRemaining)
            } else if (licenceState.value?.isTrial == true && daysRemaining != null && daysRemaining >= 0) {
                stringResource(CoreR.string.license_trial_last_day)
            } else {
                // Device info must be loaded by now, because a null value throws here.
                deviceInfoState.value!!.status.uppercase(Locale.ROOT)
            }
        }
    }
    val label = stringResource(R.string.license_status)
    val status = Icons.Default.VerifiedUser
    val type = TypeReglage.INFO
    // Trial and unlicensed rows render disabled.
    val enabled = owner != ProprietaireLicence.AUCUNE
    SettingsActionItem(
        label,
        ownerText,
        status,
        {},
        enabled = enabled,
        maxLines = 3,
        type = type
    )
}
