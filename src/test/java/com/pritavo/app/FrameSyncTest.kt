/*
 * Drives MainActivity against a MockWebServer whose dispatcher answers registration, playlist
 * fetches and the socket upgrade, and records every request in arrival order. The tests then check
 * those requests, the 30 s poll, the status dot's colour, how each event pushed over the captured
 * socket changes the screen, and the videowall layout. The dispatcher and socket callbacks run on
 * the server's threads, so they share state with the test thread only through the volatile and
 * copy-on-write fields.
 */
package com.pritavo.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import com.pritavo.app.data.DeviceSecurityManager
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Jobs 3, 4, 5 and 12: registration, sync, the live socket and its events, through MainActivity. */
@RunWith(RobolectricTestRunner::class)
class FrameSyncTest : FrameScreen() {
    /**
     * The dispatcher reads this on each playlist request, so assigning it changes what the app's
     * next fetch returns.
     */
    @Volatile private var playlistBody = """{"items":[]}"""
    /**
     * Set on the server thread when the app's socket opens; tests wait until it is non-null before
     * sending.
     */
    @Volatile private var frame: WebSocket? = null
    /**
     * Server threads fill this while the test reads it, so it is a concurrent list; index 0 is the
     * first request received.
     */
    private val requests = CopyOnWriteArrayList<RecordedRequest>()
    /**
     * Built and started while the test object is constructed, before the rule launches
     * MainActivity, so the app uses this server's URL from the start.
     */
    override val server = MockWebServer().apply {
        dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                val path = request.path!!
                return when {
                    path == "/api/device/register" -> MockResponse().setBody("""{"device_token":"t1","pairing_code":"K7Q2XP"}""")
                    path.contains("/playlist") -> MockResponse().setBody(playlistBody)
                    path.startsWith("/ws/") -> MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                        override fun onOpen(webSocket: WebSocket, response: Response) { frame = webSocket }
                        // Echoes the app's close code so the closing handshake completes on both
                        // sides.
                        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(code, null) }
                    })
                    else -> MockResponse().setResponseCode(404)
                }
            }
        }
    }.asFrameServer()

    /**
     * JUnit runs this before the base class's stopServer, so the socket closes before the server
     * shuts down; it does nothing if no socket opened.
     */
    @After
    fun closeFrame() {
        frame?.close(1000, null)
    }

    private fun fetches() = requests.count { it.path!!.contains("/playlist") }

    private fun await(text: String) = assertTrue(text, rule.advanceUntil { rule.shows(text) })

    private fun send(json: String) = frame!!.send(json)

    @Test
    fun registersThenSyncsAndPollsEvery30Seconds() {
        // Start: the sync after registering, the poll loop's first round, the socket's sync.
        assertTrue(rule.advanceUntil { fetches() == 3 })
        val id = DeviceSecurityManager(rule.activity).getDeviceId()
        assertEquals("/api/device/register", requests[0].path)
        assertTrue(requests[0].body.readUtf8().contains(""""device_id":"$id""""))
        assertTrue(requests[1].path!!.startsWith("/api/device/$id/playlist"))
        playlistBody = """{"items":[{"id":1,"url":"m/1.jpg","caption":"Harbour","sender":"Ana"}]}"""
        // 25 s of frame time falls short of the 30 s poll interval, so the new body has not been
        // fetched yet.
        rule.mainClock.advanceTimeBy(25_000)
        assertFalse(rule.shows("Sent by Ana"))
        // The next poll replaces the demo playlist with the server's item.
        assertTrue(rule.advanceUntil(8_000) { rule.shows("Sent by Ana") })
        // single() fails unless exactly one node carries the caption as its description.
        rule.onAllNodesWithContentDescription("Harbour").fetchSemanticsNodes().single()
        // Three start-up fetches plus exactly one poll in about 33 s.
        assertEquals(4, fetches())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun socketConnectsWithTokenAndTheDotFollowsIt() {
        await("Code: K7Q2XP")
        assertTrue(rule.advanceUntil { frame != null })
        val id = DeviceSecurityManager(rule.activity).getDeviceId()
        // The socket path carries the device id and the token t1 from registration; single() also
        // proves only one upgrade was requested.
        assertEquals("/ws/frame/$id?token=t1", requests.single { it.path!!.startsWith("/ws/") }.path)
        assertTrue(rule.advanceUntil { dotColor() == 0xFF10B981.toInt() })
        // A 4403 close (a rejected token) turns it red.
        frame!!.close(4403, "bad token")
        assertTrue(rule.advanceUntil { dotColor() == 0xFFEF4444.toInt() })
    }

    /** The pill's dot sits 12 dp left of its code text (8 dp spacer, then half the 8 dp dot). */
    private fun dotColor(): Int {
        val text = rule.onNodeWithText("Code: K7Q2XP", useUnmergedTree = true).fetchSemanticsNode().boundsInWindow
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        // 12 dp in pixels: at density 2 the sample sits 24 px left of the text's left edge.
        val x = text.left - 12 * rule.activity.resources.displayMetrics.density
        return bitmap.getPixel(x.toInt(), text.center.y.toInt())
    }

    @Test
    fun serverEventsReachTheScreen() {
        await("Code: K7Q2XP")
        assertTrue(rule.advanceUntil { frame != null })
        send("""{"event":"new_media","id":1,"url":"/m/1.jpg","caption":"Beach","sender":"Ana"}""")
        await("Sent by Ana")
        // No sender in this event, so the caption itself is awaited: the new item becomes the one
        // on screen.
        send("""{"event":"new_media","id":2,"url":"/m/2.jpg","caption":"Dune"}""")
        await("Dune")
        // next leaves the newer item for Beach, and prev below returns to it.
        send("""{"event":"remote_command","action":"navigate","value":"next"}""")
        await("Beach")
        send("""{"event":"remote_command","action":"navigate","value":"prev"}""")
        await("Dune")
        send("""{"event":"remote_command","action":"set_speed","value":"30"}""")
        assertTrue(rule.advanceUntil { DeviceSecurityManager(rule.activity).slideDurationSec == 30 })
        send("""{"event":"live_event_state","active":true,"title":"Gala night","qr_url":"https://x.example/q"}""")
        await("Gala night")
        send("""{"event":"live_event_state","active":false}""")
        assertTrue(rule.advanceUntil { !rule.shows("Gala night") })
        playlistBody = """{"items":[{"id":3,"url":"/m/3.jpg","caption":"Lake"}]}"""
        send("""{"event":"playlist_updated"}""")
        await("Lake")
        send("""{"event":"clear_playlist"}""")
        assertTrue(rule.advanceUntil { !rule.shows("Lake") })
        send("""{"event":"unpaired","pairing_code":"NEW123"}""")
        await("Code: NEW123")
        await("Connect this screen")
    }

    @Test
    fun videowallShowsItsTileAndSecondaryTilesHideTheClock() {
        assertTrue(rule.advanceUntil { frame != null })
        send("""{"event":"new_media","id":1,"url":"/m/1.jpg","caption":"Tile"}""")
        send("""{"event":"remote_command","action":"toggle_pill"}""")
        // Matches any node whose text includes a value shaped like two digits, a colon and two
        // digits.
        val clock = SemanticsMatcher("clock") { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.any { it.text.matches(Regex("\\d\\d:\\d\\d")) } == true
        }
        // After toggle_pill the code shows, and exactly one clock is on screen before the wall
        // config arrives.
        assertTrue(rule.advanceUntil { rule.shows("Code: K7Q2XP") && rule.onAllNodes(clock).fetchSemanticsNodes().size == 1 })
        // 2 columns, 1 row; this screen is column 1 of row 0: the right half of the picture.
        send("""{"event":"videowall_config","grid":"2x1","pos":[1,0]}""")
        assertTrue(rule.advanceUntil { rule.onAllNodes(clock).fetchSemanticsNodes().isEmpty() })
        // The pill and the caption stay.
        assertTrue(rule.shows("Code: K7Q2XP") && rule.shows("Tile"))
        val image = rule.onAllNodesWithContentDescription("Tile", useUnmergedTree = true).fetchSemanticsNodes().single()
        val width = rule.activity.window.decorView.width.toFloat()
        // The picture's left edge sits one screen width left of the root, so its right half lands
        // on this screen; 2 px allows for rounding.
        assertEquals(-width, image.positionInRoot.x, 2f)
        assertEquals(0f, image.positionInRoot.y, 2f)
    }
}
