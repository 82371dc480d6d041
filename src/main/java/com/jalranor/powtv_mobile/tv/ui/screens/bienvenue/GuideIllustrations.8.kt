package com.jalranor.powtv_mobile.tv.ui.screens.bienvenue

import androidx.compose.runtime.getValue
