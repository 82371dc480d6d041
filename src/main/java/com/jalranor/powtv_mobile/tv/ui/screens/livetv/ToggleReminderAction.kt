/*
 * Toggles a program reminder on a channel through the view model, then confirms the resulting
 * state with a short toast.
 */
package com.jalranor.powtv_mobile.tv.ui.screens.livetv

import android.content.Context
import android.widget.Toast

import com.jalranor.powtv_mobile.data.model.EpgProgram
import com.jalranor.powtv_mobile.data.model.PlaylistItem
import com.jalranor.powtv_mobile.ui.viewmodel.LiveTvViewModel

internal suspend fun toggleReminderAction(
  viewModel: LiveTvViewModel,
  ch: PlaylistItem,
  p: EpgProgram,
  reminderCtx: Context,
  strReminderSet: String,
  strReminderRemoved: String,
) {
  // True means the reminder is now set, so the set message is shown; false selects the removed
  // message.
  val set = viewModel.toggleReminder(ch, p)
  Toast.makeText(
    reminderCtx,
    if (set) strReminderSet else strReminderRemoved,
    Toast.LENGTH_SHORT,
  ).show()
}
