package com.jalranor.powtv_mobile.tv.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import com.jalranor.powtv_mobile.data.model.DeviceInfo
import com.jalranor.powtv_mobile.tv.R

@Composable
internal fun LazyItemScope.SettingsDeviceIdItem(deviceInfoState: State<DeviceInfo?>) {
    // Read-only INFO row, so the click handler does nothing. Requires device info to be loaded; a
    // null state value throws here. The MAC address is shown as the device ID.
    SettingsActionItem(
        stringResource(R.string.device_id),
        deviceInfoState.value!!.macAddress,
        Icons.Default.Fingerprint,
        {},
        deviceValueFontSize = 18.sp,
        type = TypeReglage.INFO,
        description = stringResource(R.string.help_device)
    )
}
