/*
 * Holds update state for the UI: checkForUpdate publishes a response only when an update with a
 * non-blank download URL is offered, and startUpdate passes that URL to the downloader and marks
 * downloading until the completion callback, which then dismisses the offer. Calling startUpdate
 * before a response is published does nothing. syncPlaylists only launches a playlist sync.
 */
package com.jalranor.powtv_mobile.ui.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.jalranor.powtv_mobile.data.model.CheckUpdateResponse
import com.jalranor.powtv_mobile.data.repository.SupabasePlaylistRepository
import com.jalranor.powtv_mobile.data.update.UpdateDownloader
import com.jalranor.powtv_mobile.data.update.UpdateRepository
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

@HiltViewModel
class UpdateViewModel @Inject constructor(
    private val updateRepository: UpdateRepository,
    private val updateDownloader: UpdateDownloader,
    private val supabasePlaylistRepository: SupabasePlaylistRepository
) : ViewModel() {

    private val _updateInfo = MutableStateFlow<CheckUpdateResponse?>(null)
    val updateInfo: StateFlow<CheckUpdateResponse?> = _updateInfo.asStateFlow()

    private val _isDownloading = MutableStateFlow(false)
    val isDownloading: StateFlow<Boolean> = _isDownloading.asStateFlow()

    fun checkForUpdate() {
        viewModelScope.launch {
            val response = updateRepository.checkForUpdate()
            // A null, unavailable or URL-less response leaves the previous value untouched rather
            // than clearing it.
            if (response != null && response.updateAvailable && !response.downloadUrl.isNullOrBlank()) {
                _updateInfo.value = response
            }
        }
    }

    fun startUpdate() {
        val info = _updateInfo.value ?: return
        val url  = info.downloadUrl ?: return
        // This is set back to false only in the onComplete callback below.
        _isDownloading.value = true
        updateDownloader.downloadAndInstall(
            downloadUrl = url,
            onComplete = {
                _isDownloading.value = false
                dismissUpdate()
            }
        )
    }

    fun dismissUpdate() {
        val current = _updateInfo.value
        // A mandatory update cannot be dismissed, so it stays in updateInfo even after onComplete
        // calls this.
        if (current?.mustUpdate == true) return
        _updateInfo.value = null
    }

    fun syncPlaylists() {
        viewModelScope.launch { supabasePlaylistRepository.syncPlaylists() }
    }
}
