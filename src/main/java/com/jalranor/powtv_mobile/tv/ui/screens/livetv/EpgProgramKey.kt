package com.jalranor.powtv_mobile.tv.ui.screens.livetv

import com.jalranor.powtv_mobile.data.model.EpgProgram

// Item key for a program: channel id and start.
internal val EpgProgramKey: (EpgProgram) -> Any = { "${it.channelId}-${it.start}" }
