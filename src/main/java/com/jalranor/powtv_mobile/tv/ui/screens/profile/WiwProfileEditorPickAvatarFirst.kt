/*
 * Click callback that writes its fixed key into the shared avatarKey state each time it is
 * invoked.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.profile

import androidx.compose.runtime.MutableState

internal class WiwProfileEditorPickAvatarFirst(
    private val key: String,
    private val avatarKey: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        avatarKey.setWiwProfileEditorAvatarKey(key)
    }
}
