/*
 * Draws the search-results heading inside a lazy list item, inserting the query into the
 * search_results_for string resource with TextSec color and bodyMedium style.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.search

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.tv.material3.MaterialTheme
import androidx.tv.material3.Text
import com.jalranor.powtv_mobile.tv.R

internal class ResultatsTitre(
    private val requete: String,
) {
    /**
     * Being a LazyItemScope extension, it can only be invoked within a lazy list item.
     */
    @Composable
    operator fun LazyItemScope.invoke() = Text(
        text = stringResource(R.string.search_results_for, requete),
        modifier = Modifier.padding(start = 12.dp),
        color = TextSec,
        style = MaterialTheme.typography.bodyMedium,
    )
}
