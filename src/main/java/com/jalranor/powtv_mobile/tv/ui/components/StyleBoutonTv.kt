/*
 * Defines a closed set of two style choices: Principal and Secondaire.
 */
package com.jalranor.powtv_mobile.tv.ui.components

public enum class StyleBoutonTv {
    Principal,
    Secondaire
}
