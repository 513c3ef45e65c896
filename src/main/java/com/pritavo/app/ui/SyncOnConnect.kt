/*
 * Handles a new connection by raising the connection flag, then pulling license, pairing,
 * live-event and playlist state from the server through syncFromServer.
 */
package com.pritavo.app.ui

import android.util.Log
import androidx.compose.runtime.MutableIntState
import com.pritavo.app.data.DeviceSecurityManager

internal suspend fun syncOnConnect(
    isConnected: androidx.compose.runtime.MutableState<Boolean>,
    manager: DeviceSecurityManager,
    liveEventActive: androidx.compose.runtime.MutableState<Boolean>,
    liveEventTitle: androidx.compose.runtime.MutableState<String?>,
    liveEventQrUrl: androidx.compose.runtime.MutableState<String?>,
    licenseStatus: androidx.compose.runtime.MutableState<String>,
    isPaired: androidx.compose.runtime.MutableState<Boolean>,
    playlist: androidx.compose.runtime.MutableState<List<MediaItem>>,
    currentIndex: MutableIntState
) {
    // Set before the sync, so the device counts as connected even when the sync fails.
    isConnected.value = true
    try {
        syncFromServer(manager, liveEventActive, liveEventTitle, liveEventQrUrl, licenseStatus, isPaired, playlist, currentIndex)
    } catch (e: Exception) {
        // The failure is only logged and not rethrown, so the caller carries on after a failed
        // sync.
        Log.w("PritaVo.UI", "Sync on connect failed: ${e.message}")
    }
}
