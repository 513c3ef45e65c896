/*
 * Ends a hidden tap gesture. After a 300 ms pause it resets the tap counter and flips the pairing
 * modal. When the modal opens, it reloads the cache usage text and clears any earlier purge
 * message.
 */
package com.pritavo.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pritavo.app.data.DeviceSecurityManager
import kotlinx.coroutines.delay

private suspend fun toggleHiddenPairingModal(
    tapCount: MutableIntState,
    showPairingModal: MutableState<Boolean>,
    cacheUsageText: MutableState<String>,
    purgeFeedbackMessage: MutableState<String?>,
    securityManager: DeviceSecurityManager
) {
    delay(300)
    tapCount.intValue = 0
    showPairingModal.value = !showPairingModal.value
    if (showPairingModal.value) {
        cacheUsageText.value = securityManager.getFormattedCacheUsage()
        purgeFeedbackMessage.value = null
    }
}
