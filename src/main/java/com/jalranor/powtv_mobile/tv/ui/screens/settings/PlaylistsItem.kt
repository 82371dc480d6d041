/*
 * Renders the my-playlists row of a lazy settings list. The row shows the saved session's profile
 * name when one exists and falls back to a description string otherwise. Unlike the rows that open
 * a choice, it remembers no click lambda: the constructor's onNavigateToProfile callback goes
 * straight to SettingsActionItem_DEN65j0. Reading session during composition means a change of
 * session recomposes the row and refreshes its subtitle.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.PlaylistPlay
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.graphics.vector.ImageVector
import com.jalranor.powtv_mobile.data.session.SavedSession
import com.jalranor.powtv_mobile.tv.R

/**
 * session may hold null, and a non-null session may still carry a null profileName; both cases end
 * on the description string.
 */
internal class PlaylistsItem(
    private val onNavigateToProfile: () -> Unit,
    private val session: State<SavedSession?>,
) : Function3<LazyItemScope, Composer, Int, Unit>
{
    override fun invoke(
        item: LazyItemScope,
        composer: Composer,
        changed: Int,
    ) {
        // Records source-location metadata for tooling and has no effect on what the row shows.
        sourceInformation(composer, "C971@55392L63,970@55325L460:TvSettingsScreen.kt#ops9be")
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
                traceEventStart(-454644174, changed, -1,
                    "com.jalranor.powtv_mobile.tv.ui.screens.settings.TvSettingsScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (TvSettingsScreen.kt:970)")
            }
            val titre: String = stringResource(R.string.my_playlists,
                composer,
                0)
            // The ?. chain turns a null session into null here, exactly like a session that has no
            // profile name.
            val valeur: String? = session.value?.profileName
            // The fallback lookup has its own replace group because stringResource runs on one
            // branch only, and the group keeps the composer's slots consistent either way. For
            // example, profileName "Salon" shows "Salon" and skips the lookup, while a null
            // session reads R.string.my_playlists_desc.
            composer.startReplaceGroup(1716202123)
            sourceInformation(composer, "972@55528L68")
            val sousTitre: String = if (valeur == null) stringResource(R.string.my_playlists_desc,
                composer,
                0) else valeur
            composer.endReplaceGroup()
            val icone: ImageVector = Icons.AutoMirrored.Filled.PlaylistPlay
            // The constructor callback is passed as-is, and null is passed in the positions where
            // other rows give typeR and aide.
            SettingsActionItem_DEN65j0(titre,
                sousTitre,
                icone,
                onNavigateToProfile,
                null,
                false,
                0L,
                0,
                null,
                false,
                null,
                composer,
                0,
                0,
                2032)
            if (isTraceInProgress())
            {
                traceEventEnd()
            }
        }
    }
}
