/*
 * Marks the device licensed in both the UI state and the manager's saved status, plays the chime
 * if it is enabled, then refreshes the remaining state from the server.
 */
package com.pritavo.app.ui

import androidx.compose.runtime.MutableIntState
import com.pritavo.app.data.DeviceSecurityManager
import kotlinx.coroutines.CoroutineScope

internal suspend fun applyLicenseUnlocked(
    manager: DeviceSecurityManager,
    licenseStatus: androidx.compose.runtime.MutableState<String>,
    chimeEnabled: androidx.compose.runtime.MutableState<Boolean>,
    coroutineScope: CoroutineScope,
    liveEventActive: androidx.compose.runtime.MutableState<Boolean>,
    liveEventTitle: androidx.compose.runtime.MutableState<String?>,
    liveEventQrUrl: androidx.compose.runtime.MutableState<String?>,
    isPaired: androidx.compose.runtime.MutableState<Boolean>,
    playlist: androidx.compose.runtime.MutableState<List<MediaItem>>,
    currentIndex: MutableIntState
) {
    licenseStatus.value = "licensed"
    manager.saveLicenseStatus("licensed")
    if (chimeEnabled.value) {
        playAmbientChime(coroutineScope)
    }
    // Runs last, so the sync starts with the licensed status already stored; unlike syncOnConnect,
    // nothing here catches its failures.
    syncFromServer(manager, liveEventActive, liveEventTitle, liveEventQrUrl, licenseStatus, isPaired, playlist, currentIndex)
}
