/*
 * Records a successful pairing in both UI state and persistent storage and closes the pairing
 * modal. It then shows a success name for a few seconds and plays a chime when that is enabled.
 */
package com.pritavo.app.ui

import androidx.compose.runtime.MutableState
import com.pritavo.app.data.DeviceSecurityManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

suspend fun handlePaired(
    securityManager: DeviceSecurityManager,
    userName: String?,
    isPaired: MutableState<Boolean>,
    pairingSuccessUser: MutableState<String?>,
    showPairingModal: MutableState<Boolean>,
    chimeEnabled: MutableState<Boolean>,
    coroutineScope: CoroutineScope
) {
    isPaired.value = true
    securityManager.saveIsPaired(true)
    // A null user name falls back to "Telegram".
    pairingSuccessUser.value = userName ?: "Telegram"
    showPairingModal.value = false
    if (chimeEnabled.value) playAmbientChime(coroutineScope)
    // Because this is a suspending delay, the caller is held for six seconds before the success
    // name is cleared.
    delay(6000)
    pairingSuccessUser.value = null
}
