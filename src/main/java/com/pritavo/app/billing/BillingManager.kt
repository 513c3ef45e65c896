package com.pritavo.app.billing

import android.app.Activity
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.pritavo.app.data.DeviceSecurityManager

/**
 * Sells the one-time Pro licence through Play Billing. Only a purchase that Play reports to
 * onPurchasesUpdated, once acknowledged, makes the frame licensed. Without a Play Store the setup
 * fails, the offer stays null and the upgrade button stays disabled.
 */
class BillingManager(
    activity: Activity,
    // Kept for the caller. The licence is confirmed by the server on the sync that
    // onLicenseUpdated starts, not by a call from here.
    serverUrl: String,
    private val deviceManager: DeviceSecurityManager,
    private val onLicenseUpdated: () -> Unit
) : PurchasesUpdatedListener {

    companion object {
        private const val TAG = "PritaVo.Billing"
        const val PRODUCT_LIFETIME = "pritavo_pro_lifetime"
    }

    /**
     * Told of the setup result and of each purchase. The screen sets it before startConnection.
     */
    interface BillingCallback {
        fun onBillingSetupFinished(isAvailable: Boolean)
        fun onPurchaseSuccess(productId: String)
        fun onPurchaseFailed(error: String)
    }

    var callback: BillingCallback? = null

    /**
     * The lifetime product as Play offers it, or null until the query answers. Backed by Compose
     * state, so a screen reading it recomposes when it arrives.
     */
    var lifetimeOffer by mutableStateOf<ProductDetails?>(null)
        private set

    private val billingClient: BillingClient = BillingClient.newBuilder(activity)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build()

    fun startConnection() {
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                val ok = result.responseCode == BillingClient.BillingResponseCode.OK
                Log.i(TAG, "Billing setup finished: ${result.responseCode} ${result.debugMessage}")
                if (ok) {
                    queryOffer()
                }
                callback?.onBillingSetupFinished(ok)
            }

            override fun onBillingServiceDisconnected() {
                callback?.onBillingSetupFinished(false)
            }
        })
    }

    private fun queryOffer() {
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(PRODUCT_LIFETIME)
            .setProductType(BillingClient.ProductType.INAPP)
            .build()
        val params = QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
        billingClient.queryProductDetailsAsync(params) { result, details ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                lifetimeOffer = details.firstOrNull { it.productId == PRODUCT_LIFETIME }
            }
        }
    }

    /**
     * Opens Play's purchase screen for the offer. The outcome arrives in onPurchasesUpdated.
     */
    fun launchPurchase(activity: Activity) {
        val offer = lifetimeOffer ?: return
        val params = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(
                listOf(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(offer).build())
            )
            .build()
        val result = billingClient.launchBillingFlow(activity, params)
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            callback?.onPurchaseFailed(result.debugMessage)
        }
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> purchases?.forEach { handlePurchase(it) }
            BillingClient.BillingResponseCode.USER_CANCELED -> callback?.onPurchaseFailed("Compra cancelada")
            else -> callback?.onPurchaseFailed("Error de compra: ${result.debugMessage}")
        }
    }

    /**
     * A pending purchase is left alone; Play reports it again once it is paid.
     */
    private fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) return
        if (PRODUCT_LIFETIME !in purchase.products) return
        if (purchase.isAcknowledged) {
            grantLicense()
            return
        }
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchase.purchaseToken)
            .build()
        billingClient.acknowledgePurchase(params) { ackResult ->
            // An unacknowledged purchase is refunded by Play, so it does not license the frame.
            if (ackResult.responseCode == BillingClient.BillingResponseCode.OK) {
                grantLicense()
            } else {
                callback?.onPurchaseFailed("Error de compra: ${ackResult.debugMessage}")
            }
        }
    }

    private fun grantLicense() {
        deviceManager.saveLicenseStatus("licensed")
        callback?.onPurchaseSuccess(PRODUCT_LIFETIME)
        onLicenseUpdated()
    }

    fun endConnection() {
        billingClient.endConnection()
    }
}
