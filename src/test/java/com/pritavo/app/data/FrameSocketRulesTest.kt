/*
 * Tests DeviceSecurityManager's registration retry and FrameWebSocketClient's parsing and
 * reconnect rules directly against MockWebServer, with no activity. Each listener callback is
 * written as a short string into a blocking queue, so a test reads the callbacks in arrival order
 * and compares them with the expected sequence, waiting up to 20 s for each.
 */
package com.pritavo.app.data

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FrameSocketRulesTest {
    /**
     * Each test starts it itself; tearDown shuts it down.
     */
    private val server = MockWebServer()
    private val manager = DeviceSecurityManager(RuntimeEnvironment.getApplication())
    /**
     * Blocking, so the test thread can wait for callbacks that arrive on the socket's threads.
     */
    private val calls = LinkedBlockingQueue<String>()

    /** Writes each callback as "name:args", in arrival order. */
    private val recorder = object : FrameWebSocketClient.FrameEventListener {
        override fun onPlaylistUpdated() { calls.add("playlist_updated") }
        override fun onClearPlaylist() { calls.add("clear_playlist") }
        override fun onConnected() { calls.add("connected") }
        // Only the code is recorded; a failed upgrade reports -1.
        override fun onDisconnected(code: Int, reason: String) { calls.add("disconnected:$code") }
        override fun onUnauthorized(message: String) { calls.add("unauthorized:$message") }
        override fun onPaired(userName: String?) { calls.add("paired:$userName") }
        override fun onUnpaired(pairingCode: String?) { calls.add("unpaired:$pairingCode") }
        override fun onRemoteCommand(action: String, value: String) { calls.add("remote:$action=$value") }
        override fun onScreenState(state: String) { calls.add("screen:$state") }
        override fun onNewMedia(type: String, url: String, caption: String?, sender: String?, mediaId: Int?) {
            calls.add("new_media:$type,$url,$caption,$sender,$mediaId")
        }
        override fun onLiveEventState(active: Boolean, title: String?, qrUrl: String?) { calls.add("live:$active,$title,$qrUrl") }
        override fun onVideowallConfig(grid: String?, position: String?) { calls.add("wall:$grid,$position") }
        override fun onDeleteMedia(mediaId: Long) { calls.add("delete:$mediaId") }
        override fun onClearCache() { calls.add("clear_cache") }
        override fun onLicenseUnlocked(tier: String?) { calls.add("license:$tier") }
    }

    /**
     * Returns null instead of throwing when nothing arrives within 20 s, so a missing callback
     * shows up as a mismatch.
     */
    private fun next(): String? = calls.poll(20, TimeUnit.SECONDS)

    @After
    fun tearDown() = server.shutdown()

    @Test
    fun registerRotatesTheIdOnceOn403() = runBlocking {
        server.start()
        // A stored token goes out with the first attempt as X-Device-Token.
        manager.saveDeviceToken("stale")
        val firstId = manager.getDeviceId()
        server.enqueue(MockResponse().setResponseCode(403))
        server.enqueue(MockResponse().setBody("""{"device_token":"t2","pairing_code":"NEW111"}"""))
        // getOrThrow fails the test if the 403 was not recovered from.
        val ok = manager.registerDevice(server.url("/").toString()).getOrThrow()
        // Requests come back in the order the server received them.
        val rejected = server.takeRequest()
        val retried = server.takeRequest()
        // The first attempt still carries the original id.
        assertTrue(rejected.body.readUtf8().contains(firstId))
        assertEquals("stale", rejected.getHeader("X-Device-Token"))
        // The retry goes out as a new device: new id, no token.
        assertNotEquals(firstId, ok.deviceId)
        assertTrue(retried.body.readUtf8().contains(ok.deviceId))
        assertNull(retried.getHeader("X-Device-Token"))
        assertEquals("t2", manager.getDeviceToken())
        assertEquals("NEW111", manager.getPairingCode())

        // A second 403 ends it: failure after exactly one retry.
        server.enqueue(MockResponse().setResponseCode(403))
        server.enqueue(MockResponse().setResponseCode(403))
        // The error comes back in the Result rather than being thrown.
        assertTrue(manager.registerDevice(server.url("/").toString()).isFailure)
        // Two requests from each call: the second call also stops after one retry.
        assertEquals(4, server.requestCount)
    }

    @Test
    fun eachEventParsesAbsentNullAndNullText() {
        // Each message is paired with the record it must produce, or null where it must produce
        // none. Absent fields, JSON null and the text "null" all come out as null; type defaults
        // to photo, a null caption falls back to text, screen_state defaults to on, a missing
        // value becomes an empty string, and pos may be an array or a bracketed string.
        val sent = listOf(
            """{"event":"paired"}""" to "paired:null",
            """{"event":"paired","user_name":null}""" to "paired:null",
            """{"event":"paired","user_name":"null"}""" to "paired:null",
            """{"event":"paired","user_name":"Ana"}""" to "paired:Ana",
            """{"event":"unpaired","pairing_code":"null"}""" to "unpaired:null",
            """{"event":"unpaired","pairing_code":"QX12"}""" to "unpaired:QX12",
            """{"event":"new_media","url":"/m/1.jpg","caption":null,"text":"hi","sender":"null"}""" to "new_media:photo,/m/1.jpg,hi,null,null",
            """{"event":"new_media","type":"video","url":"v.mp4","caption":"null","id":4,"sender":"Bo"}""" to "new_media:video,v.mp4,null,Bo,4",
            """{"event":"live_event_state","active":true,"title":null}""" to "live:true,null,null",
            """{"event":"videowall_config","grid":"null","pos":[1,0]}""" to "wall:null,1,0",
            """{"event":"videowall_config","grid":"2x1","pos":"[1, 0]"}""" to "wall:2x1,1, 0",
            """{"event":"videowall_config","grid":"2x1","pos":"null"}""" to "wall:2x1,null",
            """{"event":"remote_command","action":"navigate"}""" to "remote:navigate=",
            """{"event":"screen_state"}""" to "screen:on",
            // Absent and null ids are dropped; only the last delete reaches the listener.
            """{"event":"delete_media"}""" to null,
            """{"event":"delete_media","id":null}""" to null,
            """{"event":"delete_media","id":"7"}""" to "delete:7",
            """{"event":"license_unlocked","tier":null}""" to "license:null",
            """{"event":"playlist_updated"}""" to "playlist_updated",
            """{"event":"clear_playlist"}""" to "clear_playlist",
            """{"event":"clear_cache"}""" to "clear_cache",
        )
        server.enqueue(MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // All messages go out at once on open, in list order.
                sent.forEach { webSocket.send(it.first) }
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(code, null)
            }
        }))
        server.start()
        // A token with a space checks encoding: + in the query, the raw text in the header.
        manager.saveDeviceToken("t 1")
        val client = FrameWebSocketClient(server.url("/").toString(), manager, recorder)
        client.connect()
        val upgrade = server.takeRequest()
        assertEquals("/ws/frame/${manager.getDeviceId()}?token=t+1", upgrade.path)
        assertEquals("t 1", upgrade.getHeader("X-Device-Token"))
        // The connect callback comes before any event.
        assertEquals("connected", next())
        // Dropped deletes have no expected record, so any call they made would shift every later
        // comparison; for example, screen:on would be followed by something other than delete:7.
        for (expected in sent.mapNotNull { it.second }) assertEquals(expected, next())
        client.disconnect()
    }

    @Test
    fun reconnectBacksOffAndStopsOn4403() {
        // Arrival time of each connection attempt, taken on the server thread.
        val times = CopyOnWriteArrayList<Long>()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                times.add(System.nanoTime())
                // The first two attempts get a 500, which fails the upgrade.
                if (times.size < 3) return MockResponse().setResponseCode(500)
                return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
                    override fun onOpen(webSocket: WebSocket, response: Response) {
                        // The third attempt succeeds and is closed at once with the rejected-token
                        // code.
                        webSocket.close(4403, "bad token")
                    }
                })
            }
        }
        server.start()
        FrameWebSocketClient(server.url("/").toString(), manager, recorder).connect()
        assertEquals("disconnected:-1", next())
        assertEquals("disconnected:-1", next())
        assertEquals("connected", next())
        assertEquals("unauthorized:bad token", next())
        // Milliseconds between consecutive attempts: two gaps from three attempts.
        val gaps = times.zipWithNext { a, b -> TimeUnit.NANOSECONDS.toMillis(b - a) }
        // 2 s, then 4 s: each gap below the next step of the backoff, however busy the machine.
        assertTrue("$gaps", gaps[0] in 2000 until 4000 && gaps[1] in 4000 until 8000)
        // After a 4403 close nothing reconnects, not even after the reset 2 s backoff.
        assertNull(calls.poll(2500, TimeUnit.MILLISECONDS))
        // No fourth attempt after the 4403 close.
        assertEquals(3, server.requestCount)
    }
}
