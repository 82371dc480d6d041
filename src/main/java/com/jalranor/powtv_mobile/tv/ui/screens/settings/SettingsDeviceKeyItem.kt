package com.jalranor.powtv_mobile.tv.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VpnKey
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp

import com.jalranor.powtv_mobile.data.model.DeviceInfo
import com.jalranor.powtv_mobile.tv.R

@Composable
internal fun LazyItemScope.SettingsDeviceKeyItem(deviceInfoState: State<DeviceInfo?>) {
    val label_0 = stringResource(R.string.device_key)
    // Device info must already be loaded; a null state value throws before the key is read.
    val it = deviceInfoState.value!!.deviceKey
    // A missing key is shown as an em dash rather than an empty value.
    val value_0 = if (it == null) "—" else it
    val leadingIcon_0 = Icons.Default.VpnKey
    val type_0 = TypeReglage.INFO
    val helpContent_0 = stringResource(R.string.help_device)
    val deviceValueFontSize_0 = 18.sp
    SettingsActionItem(
        label_0,
        value_0,
        leadingIcon_0,
        {},
        enabled = true,
        deviceValueFontSize = deviceValueFontSize_0,
        type = type_0,
        description = helpContent_0
    )
}
