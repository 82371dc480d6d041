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
    val label_0 = stringResource(R.string.device_id)
    // Requires device info to be loaded; a null state value throws here. The MAC address is shown
    // as the device ID.
    val value_0 = deviceInfoState.value!!.macAddress
    val leadingIcon_0 = Icons.Default.Fingerprint
    val type_0 = TypeReglage.INFO
    val helpContent_0 = stringResource(R.string.help_device)
    val deviceValueFontSize_0 = 18.sp
    // Read-only INFO row, so the click handler does nothing.
    SettingsActionItem(
        label_0,
        value_0,
        leadingIcon_0,
        {},
        deviceValueFontSize = deviceValueFontSize_0,
        type = type_0,
        description = helpContent_0
    )
}
