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
    val label = stringResource(R.string.device_key)
    // Device info must already be loaded; a null state value throws before the key is read.
    // A missing key is shown as an em dash rather than an empty value.
    val key = deviceInfoState.value!!.deviceKey ?: "—"
    SettingsActionItem(
        label,
        key,
        Icons.Default.VpnKey,
        {},
        enabled = true,
        deviceValueFontSize = 18.sp,
        type = TypeReglage.INFO,
        description = stringResource(R.string.help_device)
    )
}
