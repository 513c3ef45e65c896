/*
 * Registers the device with the default server, copies its pairing code, license status and
 * pairing flag into Compose state, and passes any videowall layout to the listener. It then syncs
 * server settings and finally opens a WebSocket client, which it publishes through shared state.
 */
package com.pritavo.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pritavo.app.data.DeviceSecurityManager
import com.pritavo.app.data.FrameWebSocketClient

internal suspend fun registerDeviceAndSync(
    manager: DeviceSecurityManager,
    listener: FramePlayerEventListener,
    pairingCode: MutableState<String>,
    licenseStatus: MutableState<String>,
    isPaired: MutableState<Boolean>,
    wsClientInstance: MutableState<FrameWebSocketClient?>,
    liveEventActive: MutableState<Boolean>,
    liveEventTitle: MutableState<String?>,
    liveEventQrUrl: MutableState<String?>,
    playlist: MutableState<List<MediaItem>>,
    currentIndex: MutableIntState
) {
    // Register the device with the server
    val res = manager.registerDevice(DEFAULT_SERVER_URL)
    // A failed registration changes no state, and the sync and WebSocket steps still run.
    res.onSuccess { resp ->
        pairingCode.value = resp.pairingCode
        licenseStatus.value = resp.licenseStatus
        // The pairing flag is only set here, never cleared, and is also persisted.
        if (resp.isPaired) {
            isPaired.value = true
            manager.saveIsPaired(true)
        }
        val grid = resp.videowallGrid
        // Both grid and position must be non-blank before the layout is applied.
        if (!grid.isNullOrBlank() && !resp.videowallPos.isNullOrBlank()) {
            listener.onVideowallConfig(grid, resp.videowallPos)
        }
    }

    // Synchronize server settings (live event, license, pairing, playlist)
    syncFromServer(manager, liveEventActive, liveEventTitle, liveEventQrUrl, licenseStatus, isPaired, playlist, currentIndex)

    // Open the WebSocket connection to the server
    val wsClient = FrameWebSocketClient(DEFAULT_SERVER_URL, manager, listener)
    wsClientInstance.value = wsClient
    wsClient.connect()
}
