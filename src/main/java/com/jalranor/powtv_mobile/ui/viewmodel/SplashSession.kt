package com.jalranor.powtv_mobile.ui.viewmodel

import com.jalranor.powtv_mobile.data.session.SavedSession
import kotlinx.coroutines.flow.first

// Fonction d'extension interne à SplashViewModel, dans le même package,
// donc accessible depuis SplashViewModel.kt sans import.
internal suspend fun SplashViewModel.loadSession(): SavedSession = sessionRepository.getSession().first()
