/*
 * Disposal result that disconnects the socket client and ends the billing connection when the
 * effect ends. It then sets both states to null, so later readers see no stale client; an already
 * null state is skipped.
 */
package com.pritavo.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.pritavo.app.billing.BillingManager
import com.pritavo.app.data.FrameWebSocketClient

private class ReleaseConnections(
    private val wsClientState: MutableState<FrameWebSocketClient?>,
    private val billingManagerState: MutableState<BillingManager?>
) : DisposableEffectResult {
    override fun dispose() {
        wsClientState.value?.disconnect()
        wsClientState.value = null
        billingManagerState.value?.endConnection()
        billingManagerState.value = null
    }
}
