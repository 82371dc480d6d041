/*
 * Renders a subtitle preview row in a lazy settings list by passing the current subtitle size in
 * sp and the current colour to ApercuSousTitres. It has no click handling and no remembered
 * values. Because it reads both states during composition, a change to either one recomposes the
 * row with the new values.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Both values are forwarded unchanged, with no range check on size or colour.
 */
internal class SubtitlePreviewItem(
    private val subtitleSizeSp: State<Int>,
    private val subtitleColor: State<Int>,
) : Function3<LazyItemScope, Composer, Int, Unit>
{
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // Records source-location metadata for tooling and has no effect on what the row shows.
        sourceInformation(composer, "C1631@105934L68:TvSettingsScreen.kt#ops9be")
        // The body is skipped only when the masked change flags equal 16 and the composer allows
        // skipping.
        if ((changed and 17) == 16 && composer.skipping)
        {
            composer.skipToGroupEnd()
        }
        else
        {
            if (isTraceInProgress())
            {
                traceEventStart(-1975937247, changed, -1,
                    "com.jalranor.powtv_mobile.tv.ui.screens.settings.TvSettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TvSettingsScreen.kt:1631)")
            }
            // Reading both .value properties here, inside this row's scope, is what ties the
            // preview to later changes in size and colour.
            ApercuSousTitres(subtitleSizeSp.value,
                subtitleColor.value,
                composer,
                0)
            if (isTraceInProgress())
            {
                traceEventEnd()
            }
        }
    }
}
