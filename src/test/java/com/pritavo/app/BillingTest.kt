package com.pritavo.app

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Bundle
import android.os.Parcel
import android.view.KeyEvent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import com.pritavo.app.data.DeviceSecurityManager
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The frame as started, its server answering 404 to everything (so it never grants a licence). */
abstract class BillingScreen : FrameScreen() {
    override val server = MockWebServer().apply { (dispatcher as QueueDispatcher).setFailFast(true) }.asFrameServer()

    val upgrade get() = "\u2b50 " + rule.activity.getString(R.string.unlock_lifetime)

    fun openSettings() {
        rule.activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER))
        assertTrue(rule.advanceUntil { rule.shows(upgrade) })
    }
}

@RunWith(RobolectricTestRunner::class)
class BillingStartTest : BillingScreen() {
    @Test
    fun withoutPlayStoreUpgradeIsDisabledAndBadgeFree() {
        openSettings()
        rule.onNodeWithText(upgrade).assertIsNotEnabled()
        assertTrue(rule.shows("Free (5 fotos)", substring = true))
    }
}

@RunWith(RobolectricTestRunner::class)
class BillingPurchaseTest : BillingScreen() {
    private val playCalls = java.util.concurrent.CopyOnWriteArrayList<Int>()
    private val acknowledged = java.util.concurrent.CopyOnWriteArrayList<String>()

    /**
     * Stands in for Play's billing service, bound before the frame starts: every API level is
     * supported (call 1), an acknowledgement (call 902) answers OK except for token "refused"
     * (ERROR), anything else (901, the offer) gets no answer.
     */
    private val play = object : Binder() {
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            playCalls += code
            data.enforceInterface("com.android.vending.billing.IInAppBillingService")
            reply!!.writeNoException()
            if (code == 1) reply.writeInt(0)
            if (code == 902) {
                data.readInt()
                data.readString()
                val token = data.readString()!!
                acknowledged += token
                reply.writeInt(1)
                Bundle().apply { putInt("RESPONSE_CODE", if (token == "refused") 6 else 0) }.writeToParcel(reply, 0)
            }
            return true
        }
    }.also {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        val component = ComponentName("com.android.vending", "Billing")
        shadowOf(app.packageManager).addServiceIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForService(component, IntentFilter("com.android.vending.billing.InAppBillingService.BIND"))
        shadowOf(app).setComponentNameAndServiceForBindService(component, it)
    }

    /** Reports purchases (token to Play's purchaseState, 4 = pending) as ProxyBillingActivity does. */
    private fun reportPurchases(vararg purchases: Pair<String, Int>) = rule.activity.sendBroadcast(
        Intent("com.android.vending.billing.LOCAL_BROADCAST_PURCHASES_UPDATED")
            .setPackage(rule.activity.packageName)
            .putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", purchases.mapTo(ArrayList()) { (token, state) ->
                """{"productId":"pritavo_pro_lifetime","purchaseState":$state,"purchaseToken":"$token","acknowledged":false}"""
            })
            .putStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST", purchases.mapTo(ArrayList()) { "signature" })
    )

    @Test
    fun reportedPurchaseIsAcknowledgedAndBadgeTurnsPro() {
        openSettings()
        assertTrue(rule.shows("Free (5 fotos)", substring = true))
        // Setup is done once the screen's BillingManager asks Play for the offer.
        assertTrue(rule.advanceUntil { 901 in playCalls })

        // A pending purchase is left alone; one that Play does not acknowledge licenses nothing.
        reportPurchases("pending" to 4, "refused" to 0)
        assertTrue(rule.advanceUntil { rule.shows("Error de compra", substring = true) })
        assertEquals(listOf("refused"), acknowledged)
        assertTrue(rule.shows("Free (5 fotos)", substring = true))

        reportPurchases("token-1" to 0)
        assertTrue(rule.advanceUntil { rule.shows("Pro Vitalicia", substring = true) })
        assertEquals(listOf("refused", "token-1"), acknowledged)
        assertEquals("licensed", DeviceSecurityManager(rule.activity).getLicenseStatus())
        // The sync that follows gets no licence from the server, and the saved one stays.
        rule.advanceUntil(2_000) { false }
        assertTrue(rule.shows("Pro Vitalicia", substring = true))
    }
}
