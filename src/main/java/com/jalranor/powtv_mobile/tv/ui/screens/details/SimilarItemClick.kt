package com.jalranor.powtv_mobile.tv.ui.screens.details

import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.ui.viewmodel.SimilarUi

/**
 * Click on a similar title: does nothing when it has no local match (`localId == -1`),
 * otherwise passes its local id and type to [onItemClick].
 */
internal class SimilarItemClick(
    private val similar: SimilarUi,
    private val onItemClick: (Int, StreamType) -> Unit,
) : () -> Unit {
    /**
     * A localId of -1 means no local match, so the click is ignored.
     */
    override fun invoke() {
        if (similar.localId != -1) onItemClick(similar.localId, similar.type)
    }
}
