/*
 * Renders the DNS server row of a lazy settings list, as a function object the list calls with its
 * item scope, the composer and change flags. Each call reads the current dnsServer state, turns it
 * into a label through libelleDns, and hands that label, a title, help text and an icon to
 * SettingsActionItem_DEN65j0. The click handler is created once, stored in the composition and
 * reused afterwards. Clicking writes Choix.DNS into choixOuvert, which is the only state this row
 * changes.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Public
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
 * Keeps the caller's states rather than their values, so each call sees the latest DNS value and
 * the click writes into the selection the caller owns.
 */
internal class DnsItem(
    private val dnsServer: State<String?>,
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
            "C1659@107834L61,1660@107944L21,1663@108146L59,1664@108253L27,1658@107768L546:TvSettingsScreen.kt#ops9be")
        // The body is skipped only when the masked change flags equal 16 and the composer allows
        // skipping; otherwise the row is rebuilt, so a new dnsServer value shows up.
        if ((changed and 17) == 16 && composer.skipping)
        {
            composer.skipToGroupEnd()
        }
        else
        {
            // Tracing is opt-in; this traceEventStart is paired with the traceEventEnd at the end
            // of the branch, and nothing returns early in between.
            if (isTraceInProgress())
            {
                traceEventStart(-1811397759, changed, -1,
                    "com.jalranor.powtv_mobile.tv.ui.screens.settings.TvSettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TvSettingsScreen.kt:1658)")
            }
            val titre: String = stringResource(R.string.dns_server,
                composer,
                0)
            // A null dnsServer value goes straight to libelleDns, which has to accept it; its
            // non-null String result is what the row shows.
            val valeur: String = libelleDns(dnsServer.value,
                composer,
                0)
            val icone: ImageVector = Icons.Filled.Public
            // The same CHOIX value is passed by the other rows whose click opens a choice through
            // choixOuvert.
            val typeR: TypeReglage = TypeReglage.CHOIX
            val aide: String = stringResource(R.string.dns_desc,
                composer,
                0)
            // The replace group gives the remembered lambda a fixed slot, so rememberedValue
            // returns the same object on each recomposition of this row.
            composer.startReplaceGroup(1717890026)
            sourceInformation(composer, "CC(remember):TvSettingsScreen.kt#9igjgp")
            val choixOuvert: MutableState<Choix?> = this.choixOuvert
            var remembered: Any? = composer.rememberedValue()
            // Composer.Empty appears only on the first pass through this slot, so the lambda is
            // built and stored once and SettingsActionItem_DEN65j0 keeps receiving the same
            // function instance.
            if (remembered === Composer.Empty)
            {
                // Captures the MutableState object from the first composition, not its value, and
                // keeps writing into that object on every later click.
                val onClick: Function0<Unit> = {
                    choixOuvert.value = Choix.DNS
                    Unit
                }
                composer.updateRememberedValue(onClick)
                remembered = onClick
            }
            composer.endReplaceGroup()
            // The arguments are positional: title, label, icon and the remembered click handler,
            // followed by constants, typeR and aide; the trailing integers are passed through
            // unchanged.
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
