package com.pritavo.app

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Rule

/**
 * The frame never idles (slideshow, clock, Ken Burns and spinner loops), so tests stop Compose's
 * clock and advance it by hand until [condition] holds or [millis] of frame time have passed.
 */
fun AndroidComposeTestRule<*, *>.advanceUntil(millis: Long = 5_000, condition: () -> Boolean): Boolean {
    mainClock.autoAdvance = false
    var waited = 0L
    while (!condition() && waited < millis) {
        // Lets the server's answers reach the main looper.
        Thread.sleep(20)
        mainClock.advanceTimeBy(100)
        waited += 100
    }
    return condition()
}

fun AndroidComposeTestRule<*, *>.shows(text: String, substring: Boolean = false): Boolean =
    onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

/** Points the app at [server] (started here) before the activity starts. */
fun MockWebServer.asFrameServer(): MockWebServer = apply {
    start()
    System.setProperty("pritavo.server.url", url("/").toString())
}

/** MainActivity, started against [server] (made with [asFrameServer]); the server stops after each test. */
abstract class FrameScreen {
    abstract val server: MockWebServer

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun stopServer() {
        server.shutdown()
        System.clearProperty("pritavo.server.url")
    }
}
