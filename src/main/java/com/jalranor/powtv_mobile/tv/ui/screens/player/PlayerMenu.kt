/*
 * Lists the player menus: NONE plus audio, subtitle and aspect choices.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.player

internal enum class PlayerMenu {
    NONE,
    AUDIO,
    SUBTITLE,
    ASPECT,
}
