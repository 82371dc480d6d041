/*
 * Renders the subtitle colour row of a lazy settings list. libelleCouleurSousTitres turns the
 * current colour Int into a label, and clicking stores Choix.COULEUR_ST in choixOuvert.
 * subtitleColor is read during composition, so a new colour recomposes the row and updates the
 * label. The click lambda, in contrast, is created on the first composition and reused afterwards.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Palette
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
 * Both fields are states owned by the caller; this row reads subtitleColor and only ever writes
 * choixOuvert.
 */
internal class SubtitleColorItem(
    private val subtitleColor: State<Int>,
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
            "C1623@105374L65,1624@105488L39,1627@105712L39,1628@105800L34,1622@105307L561:TvSettingsScreen.kt#ops9be")
        // The body is skipped only when the masked change flags equal 16 and the composer allows
        // skipping.
        if ((changed and 17) == 16 && composer.skipping)
        {
            composer.skipToGroupEnd()
        }
        else
        {
            // traceEventStart is paired with the traceEventEnd below, and nothing returns early in
            // between.
            if (isTraceInProgress())
            {
                traceEventStart(1340681922, changed, -1,
                    "com.jalranor.powtv_mobile.tv.ui.screens.settings.TvSettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TvSettingsScreen.kt:1622)")
            }
            val titre: String = stringResource(R.string.subtitle_color,
                composer,
                0)
            // The Int is passed unchanged, and turning it into readable text is left entirely to
            // libelleCouleurSousTitres.
            val valeur: String = libelleCouleurSousTitres(subtitleColor.value,
                composer,
                0)
            val icone: ImageVector = Icons.Filled.Palette
            val typeR: TypeReglage = TypeReglage.CHOIX
            val aide: String = stringResource(R.string.help_subtitles,
                composer,
                0)
            // The replace group gives the remembered lambda a fixed slot in the composition.
            composer.startReplaceGroup(1717811537)
            sourceInformation(composer, "CC(remember):TvSettingsScreen.kt#9igjgp")
            val choixOuvert: MutableState<Choix?> = this.choixOuvert
            var remembered: Any? = composer.rememberedValue()
            // Composer.Empty appears only on the first pass, so the handler keeps writing to the
            // state that was captured on that pass.
            if (remembered === Composer.Empty)
            {
                val onClick: Function0<Unit> = {
                    choixOuvert.value = Choix.COULEUR_ST
                    Unit
                }
                composer.updateRememberedValue(onClick)
                remembered = onClick
            }
            composer.endReplaceGroup()
            // Uses the same positional layout as the other CHOIX rows: title, colour label, icon,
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
