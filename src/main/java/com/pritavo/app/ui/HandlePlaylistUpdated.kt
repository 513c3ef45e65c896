/*
 * Responds to a playlist-updated signal by handing every live-event, license, pairing, playlist
 * and index state to syncFromServer. The states are passed straight through without changes, so
 * what gets refreshed, and in what order, is decided entirely by syncFromServer.
 */
package com.pritavo.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pritavo.app.data.DeviceSecurityManager

suspend fun handlePlaylistUpdated(
    securityManager: DeviceSecurityManager,
    liveEventActive: MutableState<Boolean>,
    liveEventTitle: MutableState<String?>,
    liveEventQrUrl: MutableState<String?>,
    licenseStatus: MutableState<String>,
    isPaired: MutableState<Boolean>,
    playlist: MutableState<List<MediaItem>>,
    currentIndex: MutableIntState
) {
    syncFromServer(securityManager, liveEventActive, liveEventTitle, liveEventQrUrl, licenseStatus, isPaired, playlist, currentIndex)
}
