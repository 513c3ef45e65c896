package com.pritavo.app

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.pritavo.app.data.DeviceSecurityManager
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Rule

/**
 * The frame never idles (slideshow, clock, Ken Burns and spinner loops), so tests stop Compose's
 * clock and advance it by hand until [condition] holds or [millis] of frame time have passed.
 * Frame time never runs ahead of real time: the server, the socket, the player and the chime work
 * on their own threads in real time, so on a slow or busy machine they still get as much time as
 * the frames that wait for them.
 */
fun AndroidComposeTestRule<*, *>.advanceUntil(millis: Long = 5_000, condition: () -> Boolean): Boolean {
    mainClock.autoAdvance = false
    val start = System.nanoTime()
    var waited = 0L
    while (!condition() && waited < millis) {
        waited += 100
        // Lets the server's answers reach the main looper, and real time catch up with frame time.
        Thread.sleep(maxOf(20, waited - (System.nanoTime() - start) / 1_000_000))
        mainClock.advanceTimeBy(100)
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

    init {
        // The chime stays off unless a test turns it on: one that starts after its test has ended
        // throws there, and the next test reports it.
        DeviceSecurityManager(ApplicationProvider.getApplicationContext()).saveChimeEnabled(false)
    }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun stopServer() {
        server.shutdown()
        System.clearProperty("pritavo.server.url")
    }
}
