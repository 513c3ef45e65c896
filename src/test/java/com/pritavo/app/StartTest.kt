/*
 * Checks that MainActivity, given a server that answers only a registration, shows the pairing
 * code from that answer.
 */
package com.pritavo.app

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest : FrameScreen() {
    override val server = MockWebServer().apply {
        // A single queued answer: the code must show from registration alone.
        enqueue(MockResponse().setBody("""{"device_token":"t1","pairing_code":"K7Q2XP","license_status":"demo","is_paired":false}"""))
    }.asFrameServer()

    @Test
    fun startShowsDemoSlideshowWithPairingCode() {
        assertTrue(rule.advanceUntil { rule.shows("Code: K7Q2XP") })
    }
}
