/*
 * Bridges BillingManager callbacks into Compose state: each callback launches a coroutine in the
 * supplied scope and writes billing availability, license status or a user-facing message into the
 * shared MutableState holders.
 */
package com.pritavo.app.ui

import androidx.compose.runtime.MutableState
import com.pritavo.app.billing.BillingManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PlayerBillingCallback(
    private val coroutineScope: CoroutineScope,
    private val billingAvailable: MutableState<Boolean>,
    private val licenseStatus: MutableState<String>,
    private val purgeFeedbackMessage: MutableState<String?>
) : BillingManager.BillingCallback {

    override fun onBillingSetupFinished(isAvailable: Boolean) {
        coroutineScope.launch {
            billingAvailable.value = isAvailable
        }
    }

    override fun onPurchaseSuccess(productId: String) {
        coroutineScope.launch {
            licenseStatus.value = "licensed"
            purgeFeedbackMessage.value = "🎉 ¡Licencia Pro vitalicia activada!"
        }
    }

    override fun onPurchaseFailed(error: String) {
        coroutineScope.launch {
            // Failures reuse the feedback message state, showing the error text as given.
            purgeFeedbackMessage.value = error
        }
    }
}
