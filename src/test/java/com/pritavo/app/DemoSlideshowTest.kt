package com.pritavo.app

import android.content.Context
import android.view.KeyEvent
import androidx.test.core.app.ApplicationProvider
import coil.Coil
import coil.EventListener
import coil.request.ImageRequest
import com.pritavo.app.data.DeviceSecurityManager
import java.util.concurrent.ConcurrentLinkedQueue
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Unpaired and without server items, the frame shows its demo photos. */
@RunWith(RobolectricTestRunner::class)
class DemoSlideshowTest : FrameScreen() {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val shown = mutableListOf<String>()
    private val paths = ConcurrentLinkedQueue<String>()

    init {
        // 2 s is under the 3 s floor.
        DeviceSecurityManager(context).saveSlideDurationSec(2)
        // Records the photos the screen shows; prefetches have no target.
        Coil.setImageLoader(Coil.imageLoader(context).newBuilder().eventListener(object : EventListener {
            override fun onStart(request: ImageRequest) {
                if (request.target != null) shown += request.data.toString()
            }
        }).build())
    }

    // Registers unpaired; the playlist answer has no items.
    override val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                """{"device_token":"t1","pairing_code":"K7Q2XP","license_status":"demo","is_paired":false}"""
            ).also { paths += request.path }
        }
    }.asFrameServer()

    // Idling runs the image requests that wait on the main looper.
    private fun showing(name: String) = rule.waitForIdle().let { shown.lastOrNull()?.endsWith(name) == true }

    @Test
    fun demoPhotosAdvanceEverySlideDurationWithThreeSecondFloor() {
        assertTrue(rule.advanceUntil { showing("/demo/en/demo_01_onboarding.jpg") })
        assertTrue(rule.advanceUntil { showing("demo_02_family.jpg") })
        rule.mainClock.advanceTimeBy(2_700)
        assertTrue(showing("demo_02_family.jpg"))
        assertTrue(rule.advanceUntil(1_000) { showing("demo_03_hospitality.jpg") })
        // UP on a demo photo sends no love.
        rule.activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP))
        rule.advanceUntil(1_000) { false }
        assertFalse(rule.shows("Love sent!"))
        assertFalse(paths.any { it.startsWith("/api/device/reaction") })
    }
}
