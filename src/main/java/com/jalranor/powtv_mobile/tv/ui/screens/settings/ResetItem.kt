/*
 * Renders the reset row of a lazy settings list. Clicking it only sets confirmerReinitialisation
 * to true and leaves any further action to whatever observes that state. The title, subtitle and
 * help text come from string resources, and the subtitle and help both read
 * R.string.player_reset_desc. The click lambda is stored once in the composition and reused on
 * every recomposition.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.vector.ImageVector
import com.jalranor.powtv_mobile.tv.R

/**
 * Keeps the caller's MutableState rather than a Boolean so the click can write to it; this row
 * never reads or clears the flag.
 */
internal class ResetItem(
    private val confirmerReinitialisation: MutableState<Boolean>,
) : Function3<LazyItemScope, Composer, Int, Unit>
{
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // Records source-location metadata for tooling and has no effect on what the row shows.
        sourceInformation(composer,
            "C1648@107193L37,1649@107279L42,1651@107443L42,1652@107534L36,1647@107126L478:TvSettingsScreen.kt#ops9be")
        // The body is skipped only when the masked change flags equal 16 and the composer allows
        // skipping; unlike its sibling rows, this body reads no State value.
        if ((changed and 17) == 16 && composer.skipping)
        {
            composer.skipToGroupEnd()
        }
        else
        {
            // traceEventStart here must stay paired with the traceEventEnd below.
            if (isTraceInProgress())
            {
                traceEventStart(-454614844, changed, -1,
                    "com.jalranor.powtv_mobile.tv.ui.screens.settings.TvSettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TvSettingsScreen.kt:1647)")
            }
            val titre: String = stringResource(R.string.player_reset,
                composer,
                0)
            val sousTitre: String = stringResource(R.string.player_reset_desc,
                composer,
                0)
            val icone: ImageVector = Icons.Filled.RestartAlt
            // Reads the same resource as sousTitre a second time, this time as the help text
            // passed in the aide position.
            val aide: String = stringResource(R.string.player_reset_desc,
                composer,
                0)
            // The replace group gives the remembered lambda a stable slot; rememberedValue returns
            // Composer.Empty only on the first pass through it.
            composer.startReplaceGroup(1717867027)
            sourceInformation(composer, "CC(remember):TvSettingsScreen.kt#9igjgp")
            val confirmerReinitialisation: MutableState<Boolean> = this.confirmerReinitialisation
            var remembered: Any? = composer.rememberedValue()
            if (remembered === Composer.Empty)
            {
                // Setting true does not toggle, so a second click while the flag is already true
                // leaves it true.
                val onClick: Function0<Unit> = {
                    confirmerReinitialisation.value = true
                    Unit
                }
                composer.updateRememberedValue(onClick)
                remembered = onClick
            }
            composer.endReplaceGroup()
            // null goes in the typeR position, unlike the CHOIX rows, and the remembered value is
            // cast back to its function type before it is passed on.
            SettingsActionItem_DEN65j0(titre,
                sousTitre,
                icone,
                remembered as Function0<Unit>,
                null,
                false,
                0L,
                0,
                null,
                false,
                aide,
                composer,
                3072,
                0,
                1008)
            if (isTraceInProgress())
            {
                traceEventEnd()
            }
        }
    }
}
