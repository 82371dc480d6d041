@file:Suppress("UNCHECKED_CAST", "FunctionName")

package com.jalranor.powtv_mobile.tv.ui.screens.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.TextUnit

/*
 * Appels sous forme compilée (composer, masques de changement et de défauts explicites) que font
 * DnsItem, PlaylistsItem, ResetItem, SeekStepItem, SubtitleColorItem et SubtitlePreviewItem :
 * chacun compose la fonction du même nom dans le composer reçu.
 */

private fun <T> dans(composer: Composer, bloc: @Composable () -> T): T = (bloc as (Composer, Int) -> T)(composer, 0)

internal fun stringResource(id: Int, composer: Composer, changed: Int): String =
    dans(composer) { androidx.compose.ui.res.stringResource(id) }

internal fun stringResource(id: Int, formatArgs: Array<Any>, composer: Composer, changed: Int): String =
    dans(composer) { androidx.compose.ui.res.stringResource(id, *formatArgs) }

internal fun libelleDns(dns: String?, composer: Composer, changed: Int): String = dans(composer) { libelleDns(dns) }

internal fun libelleCouleurSousTitres(color: Int, composer: Composer, changed: Int): String =
    dans(composer) { libelleCouleurSousTitres(color) }

internal fun ApercuSousTitres(sizeSp: Int, color: Int, composer: Composer, changed: Int) =
    dans(composer) { ApercuSousTitres(sizeSp, color) }

/**
 * [default] : bit i à 1 quand le paramètre i (compté depuis 0) prend sa valeur par défaut. Les
 * appelants laissent tous deviceValueFontSize (bit 6) par défaut.
 */
internal fun SettingsActionItem_DEN65j0(
    title: String,
    subtitle: String?,
    icon: ImageVector,
    onClick: () -> Unit,
    modifier: Modifier?,
    enabled: Boolean,
    deviceValueFontSize: Long,
    maxLines: Int,
    type: TypeReglage?,
    switchValue: Boolean,
    description: String?,
    composer: Composer,
    changed: Int,
    changed1: Int,
    default: Int,
) {
    fun defaut(i: Int) = default and (1 shl i) != 0
    dans(composer) {
        SettingsActionItem(
            title, subtitle, icon, onClick,
            modifier = modifier?.takeUnless { defaut(4) } ?: Modifier,
            enabled = !defaut(5) && enabled,
            deviceValueFontSize = TextUnit.Unspecified,
            maxLines = if (defaut(7)) 1 else maxLines,
            type = type.takeUnless { defaut(8) },
            switchValue = !defaut(9) && switchValue,
            description = description.takeUnless { defaut(10) },
        )
    }
}
