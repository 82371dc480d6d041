/*
 * Renders the seek-step row of a lazy settings list. Its label is formatted from seekStepSeconds
 * on each recomposition, and clicking it opens the seek choice. The click lambda is remembered
 * once and writes Choix.SAUT into the caller's choixOuvert state. Only two numbers can reach the
 * label: 30 when the state holds 30, and 10 for any other value.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FastForward
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.vector.ImageVector
import com.jalranor.powtv_mobile.tv.R

/**
 * seekStepSeconds is kept as a State, so a change to the stored step recomposes this row and
 * refreshes its label.
 */
internal class SeekStepItem(
    private val seekStepSeconds: State<Int>,
    private val choixOuvert: MutableState<Choix?>,
) : Function3<LazyItemScope, Composer, Int, Unit>
{
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // Records source-location metadata for tooling and has no effect on what the row shows.
        sourceInformation(composer,
            "C1636@106328L58,1637@106435L102,1640@106723L34,1641@106805L28,1635@106262L605:TvSettingsScreen.kt#ops9be")
        // The body is skipped only when the masked change flags equal 16 and the composer allows
        // skipping.
        if ((changed and 17) == 16 && composer.skipping)
        {
            composer.skipToGroupEnd()
        }
        else
        {
            // traceEventStart here is paired with the traceEventEnd at the end of this branch.
            if (isTraceInProgress())
            {
                traceEventStart(1883656198, changed, -1,
                    "com.jalranor.powtv_mobile.tv.ui.screens.settings.TvSettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TvSettingsScreen.kt:1635)")
            }
            val titre: String = stringResource(R.string.no_seek,
                composer,
                0)
            val seek: Int = seekStepSeconds.value
            // Any value other than 30 is shown as 10: 30 gives 30 and 10 gives 10, while 15 or 0
            // also give 10. The chosen number fills the single format argument of
            // R.string.seek_seconds.
            val valeur: String = stringResource(R.string.seek_seconds,
                arrayOf<Any>(if (seek != 30) 10 else 30),
                composer,
                0)
            val icone: ImageVector = Icons.Filled.FastForward
            val typeR: TypeReglage = TypeReglage.CHOIX
            val aide: String = stringResource(R.string.help_seek,
                composer,
                0)
            // The click lambda gets its own replace group so that it keeps the same identity
            // across recompositions.
            composer.startReplaceGroup(1717843691)
            sourceInformation(composer, "CC(remember):TvSettingsScreen.kt#9igjgp")
            val choixOuvert: MutableState<Choix?> = this.choixOuvert
            var remembered: Any? = composer.rememberedValue()
            if (remembered === Composer.Empty)
            {
                // Writing SAUT replaces any choice that was open before, because choixOuvert holds
                // a single nullable Choix.
                val onClick: Function0<Unit> = {
                    choixOuvert.value = Choix.SAUT
                    Unit
                }
                composer.updateRememberedValue(onClick)
                remembered = onClick
            }
            composer.endReplaceGroup()
            // Uses the same argument layout as the other CHOIX rows: title, formatted label, icon,
            // remembered click, constants, typeR and help text.
            SettingsActionItem_DEN65j0(titre,
                valeur,
                icone,
                remembered as Function0<Unit>,
                null,
                false,
                0L,
                0,
                typeR,
                false,
                aide,
                composer,
                100666368,
                0,
                752)
            if (isTraceInProgress())
            {
                traceEventEnd()
            }
        }
    }
}
