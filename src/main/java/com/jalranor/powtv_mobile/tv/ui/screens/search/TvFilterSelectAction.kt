/*
 * Wraps one stream-type filter choice as a no-argument callback that passes that type to the
 * search view model when invoked.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.search

import com.jalranor.powtv_mobile.data.model.StreamType
import com.jalranor.powtv_mobile.ui.viewmodel.SearchViewModel

private class TvFilterSelectAction(
    private val viewModel: SearchViewModel,
    private val type: StreamType
) : () -> Unit {
    override fun invoke() {
        viewModel.onFilterSelected(type)
    }
}
