/*
 * Shows the actor screen's error state as a single lazy-list item: a secondary-coloured message
 * above a retry button. Clicking the button calls the view model's reessayer, and the button
 * carries the supplied FocusRequester, so the caller can move focus straight to it once the item
 * is composed.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.acteur

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.Button
import androidx.tv.material3.Text
import com.jalranor.powtv_mobile.core.R
import com.jalranor.powtv_mobile.ui.viewmodel.ActeurViewModel

// Message d'erreur suivi d'un bouton pour réessayer, qui reçoit le focus.
private class ErreurItem(
    private val model: ActeurViewModel,
    private val requester: FocusRequester,
) {
  /**
   * An extension on LazyItemScope, so it can only be called inside a lazy list's item block.
   */
  @Composable
  fun LazyItemScope.invoke() {
    Column(
        modifier = Modifier.padding(horizontal = 24.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
      Text(
          stringResource(R.string.actor_error),
          color = TexteSecondaire,
          fontSize = 16.sp,
      )
      Spacer(Modifier.height(12.dp))
      // The method reference passes reessayer itself as the click handler, so each press triggers
      // one retry.
      Button(onClick = model::reessayer, modifier = Modifier.focusRequester(requester)) {
        Text("Réessayer")
      }
    }
  }
}
