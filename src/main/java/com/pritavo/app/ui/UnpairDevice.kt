/*
 * Unpairs from the default server, then resets the screen to the unpaired demo state: the demo
 * playlist from its first item, live event fields cleared, and a confirmation message. If the
 * unpair call throws, none of this state changes.
 */
package com.pritavo.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pritavo.app.data.DeviceSecurityManager

private suspend fun unpairDevice(
    securityManager: DeviceSecurityManager,
    pairingCode: MutableState<String>,
    playlist: MutableState<List<MediaItem>>,
    initialDemo: List<MediaItem>,
    currentIndex: MutableIntState,
    isPaired: MutableState<Boolean>,
    liveEventActive: MutableState<Boolean>,
    liveEventTitle: MutableState<String?>,
    liveEventQrUrl: MutableState<String?>,
    purgeFeedbackMessage: MutableState<String?>
) {
    securityManager.unpairFromServer(DEFAULT_SERVER_URL)
    // A null pairing code from the manager keeps the current one.
    pairingCode.value = securityManager.getPairingCode() ?: pairingCode.value
    playlist.value = initialDemo
    currentIndex.intValue = 0
    isPaired.value = false
    liveEventActive.value = false
    liveEventTitle.value = null
    liveEventQrUrl.value = null
    purgeFeedbackMessage.value = "¡Pantalla desvinculada!"
}
