package com.pritavo.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private val server = MockWebServer().apply {
        enqueue(MockResponse().setBody("""{"device_token":"t1","pairing_code":"K7Q2XP","license_status":"demo","is_paired":false}"""))
    }.asFrameServer()

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun tearDown() {
        server.shutdown()
        System.clearProperty("pritavo.server.url")
    }

    @Test
    fun startShowsDemoSlideshowWithPairingCode() {
        assertTrue(rule.advanceUntil { rule.shows("Code: K7Q2XP") })
    }
}
