package com.pritavo.app.data

import android.util.Log
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * Listener methods are called from OkHttp's WebSocket threads, not the main thread, so
 * implementations that touch UI must switch threads themselves.
 */
class FrameWebSocketClient(
    private val serverBaseUrl: String,
    private val securityManager: DeviceSecurityManager,
    private val listener: FrameEventListener
) {
    companion object {
        private const val TAG = "PritaVo.WS"
        /**
         * A close with this code ends the session without a retry, and both onClosed and onFailure
         * check for it.
         */
        private const val CODE_UNAUTHORIZED = 4403
        private const val CODE_NOT_FOUND = 4404
    }

    interface FrameEventListener {
        fun onPlaylistUpdated()
        fun onClearPlaylist()
        fun onConnected()
        fun onDisconnected(code: Int, reason: String)
        fun onUnauthorized(message: String)
        fun onPaired(userName: String? = null)
        fun onUnpaired(pairingCode: String? = null)
        fun onRemoteCommand(action: String, value: String)
        fun onScreenState(state: String)
        /**
         * mediaId is null when the event has no id or carries a JSON null id.
         */
        fun onNewMedia(type: String, url: String, caption: String?, sender: String?, mediaId: Int? = null)
        fun onLiveEventState(active: Boolean, title: String?, qrUrl: String?)
        fun onVideowallConfig(grid: String?, position: String?)
        fun onDeleteMedia(mediaId: Long)
        fun onClearCache()
        fun onLicenseUnlocked(tier: String?)
    }

    /**
     * Null whenever no socket exists; it is set as soon as newWebSocket returns and cleared in
     * onClosed, onFailure and disconnect.
     */
    private var webSocket: WebSocket? = null
    
    // Coroutine scope for the reconnect and keepalive jobs
    private val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Auto-reconnect state
    private var reconnectAttempts = 0
    /**
     * Only one reconnect can be pending, because scheduleReconnect does nothing while this job is
     * still active.
     */
    private var reconnectJob: Job? = null

    // Keepalive / Watchdog
    private var keepaliveJob: Job? = null
    /**
     * Set by disconnect and cleared by connect; while true, it blocks new and already delayed
     * reconnects and makes isConnected return false.
     */
    private var isClosedManually = false

    // Create a custom OkHttpClient for WebSockets with ping interval
    private val client = OkHttpClient.Builder()
        .pingInterval(20L, TimeUnit.SECONDS) // Native OkHttp ping
        .readTimeout(0L, TimeUnit.MILLISECONDS)
        .build()

    /**
     * When the reconnect job itself calls connect, this cancels that same job, but the rest of
     * connect still runs because it never suspends.
     */
    fun connect() {
        isClosedManually = false
        reconnectJob?.cancel()
        reconnectJob = null

        val deviceId = securityManager.getDeviceId()
        // A missing token is sent as an empty query value, and the header is left out.
        val deviceToken = securityManager.getDeviceToken() ?: ""
        val protocol = if (serverBaseUrl.startsWith("https://", ignoreCase = true)) "wss://" else "ws://"
        val baseUrlWithoutProtocol = serverBaseUrl.substringAfter("://").trimEnd('/')
        
        // Pass token in URL query as well as in a header
        val urlStr = "$protocol$baseUrlWithoutProtocol/ws/frame/$deviceId?token=${URLEncoder.encode(deviceToken, StandardCharsets.UTF_8.toString())}"
        // The log shows the URL without its token query and records only whether a token exists.
        Log.i(TAG, "Connecting WebSocket to: $protocol$baseUrlWithoutProtocol/ws/frame/$deviceId (token present: ${deviceToken.isNotBlank()})")

        val request = Request.Builder()
            .apply {
                url(urlStr)
                if (deviceToken.isNotBlank()) {
                    addHeader("X-Device-Token", deviceToken)
                }
            }
            .build()

        val socketListener = object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                Log.i(TAG, "WebSocket connected successfully to PritaVo server.")
                // Resetting the count makes the next drop start the backoff again at 2 seconds.
                reconnectAttempts = 0
                listener.onConnected()
                // This adds an application-level "ping" text message on top of the protocol pings
                // that the client already sends every 20 seconds.
                startKeepalive()
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                // The server's reply to the keepalive is dropped here, because parsing "pong" as
                // JSON would throw and log an error.
                if (text == "pong") return
                handleIncomingMessage(text)
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                Log.w(TAG, "WebSocket closing (code=$code, reason=$reason)")
                // Echoing the close back completes the close handshake, so that onClosed follows.
                webSocket.close(code, reason)
            }

            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                Log.w(TAG, "WebSocket closed (code=$code, reason=$reason)")
                stopKeepalive()
                this@FrameWebSocketClient.webSocket = null
                // An unauthorized close schedules no reconnect, so it is up to the listener to fix
                // credentials and call connect again.
                if (code == CODE_UNAUTHORIZED) {
                    listener.onUnauthorized(reason)
                } else {
                    listener.onDisconnected(code, reason)
                    scheduleReconnect()
                }
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                Log.e(TAG, "WebSocket failure: ${t.message}, response code: ${response?.code}")
                stopKeepalive()
                this@FrameWebSocketClient.webSocket = null
                
                // A handshake rejected with HTTP 403 or 4403 counts as unauthorized with no retry;
                // any other failure, including one with no response at all, reports code -1 and
                // backs off.
                if (response?.code == 403 || response?.code == CODE_UNAUTHORIZED) {
                    listener.onUnauthorized(t.message ?: "Unauthorized token")
                } else {
                    listener.onDisconnected(-1, t.message ?: "Connection failure")
                    scheduleReconnect()
                }
            }
        }

        // Open the socket on a copy of the client restricted to HTTP/1.1 and send the upgrade request
        // Set before the handshake finishes, so isConnected() is already true while the upgrade is
        // pending.
        webSocket = client.newWebSocket(request, socketListener)
    }

    private fun scheduleReconnect() {
        if (isClosedManually) return
        if (reconnectJob?.isActive == true) return

        // Exponential backoff: 2s, 4s, 8s, 16s, 32s, up to max of 60s
        val delayMillis = minOf(60000L, 2000L * (1L shl minOf(reconnectAttempts, 5)))
        // The count goes up before the delay, so the first retry logs attempt=1.
        reconnectAttempts++

        reconnectJob = coroutineScope.launch {
            delay(delayMillis)
            // This rechecks the flag in case disconnect ran while the job was waiting.
            if (!isClosedManually) {
                Log.i(TAG, "Attempting WebSocket reconnection (attempt=$reconnectAttempts, delay=${delayMillis}ms)...")
                connect()
            }
        }
    }

    private fun startKeepalive() {
        // Stopping first makes sure a reopened socket never ends up with two ping loops.
        stopKeepalive()
        keepaliveJob = coroutineScope.launch {
            // delay is a cancellation point, so stopKeepalive ends this loop during the 25-second
            // wait.
            while (isActive) {
                delay(25000L) // Send ping every 25 seconds
                try {
                    // The ping goes to whatever socket is current at send time; after a close this
                    // is null and nothing is sent.
                    webSocket?.send("ping")
                } catch (e: Exception) {
                    Log.w(TAG, "Keepalive ping failed: ${e.message}")
                }
            }
        }
    }

    private fun stopKeepalive() {
        keepaliveJob?.cancel()
        keepaliveJob = null
    }

    /**
     * The flag is set before anything else, so a close callback fired by the close below does not
     * schedule a reconnect.
     */
    fun disconnect() {
        isClosedManually = true
        reconnectJob?.cancel()
        reconnectJob = null
        stopKeepalive()
        webSocket?.close(1000, "App closing")
        webSocket = null
        // This cancels every job launched in the scope, and the scope is not recreated anywhere in
        // this class.
        coroutineScope.cancel()
    }

    /**
     * A socket is opened only when none exists and disconnect has not been called; any pending
     * reconnect is cancelled inside connect.
     */
    fun ensureConnected() {
        if (webSocket == null && !isClosedManually) {
            Log.i(TAG, "ensureConnected: reconnecting WebSocket...")
            connect()
        }
    }

    /**
     * Messages are dispatched on their "event" field; unknown or missing events fall through the
     * when and are ignored, and any parse error is caught and logged with the whole message.
     */
    private fun handleIncomingMessage(message: String) {
        try {
            val json = JSONObject(message)
            val event = json.optString("event")
            when (event) {
                "clear_playlist" -> {
                    Log.i(TAG, "Received clear_playlist event from server")
                    listener.onClearPlaylist()
                }
                "playlist_updated" -> {
                    listener.onPlaylistUpdated()
                }
                "paired" -> {
                    // The isNull check skips JSON null, and takeIf also drops a literal "null"
                    // string, so either form reaches the listener as null.
                    val userName = if (json.has("user_name") && !json.isNull("user_name")) {
                        json.optString("user_name").takeIf { it != "null" }
                    } else null
                    listener.onPaired(userName)
                }
                "unpaired" -> {
                    val code = if (json.has("pairing_code") && !json.isNull("pairing_code")) {
                        json.optString("pairing_code").takeIf { it != "null" }
                    } else null
                    Log.i(TAG, "Received unpaired event from server. New pairing code: $code")
                    listener.onUnpaired(code)
                }
                "remote_command" -> {
                    // A missing action or value arrives as an empty string, never null.
                    val action = json.optString("action", "")
                    val value = json.optString("value", "")
                    Log.i(TAG, "Received remote_command: action=$action, value=$value")
                    listener.onRemoteCommand(action, value)
                }
                "screen_state" -> {
                    // A screen_state event without a state field counts as "on".
                    val state = json.optString("state", "on")
                    Log.i(TAG, "Received screen_state: $state")
                    listener.onScreenState(state)
                }
                "new_media" -> {
                    val id = if (json.has("id") && !json.isNull("id")) json.optInt("id") else null
                    // caption falls back to the "text" field when "caption" is absent or null.
                    val caption = if (json.has("caption") && !json.isNull("caption")) {
                        json.optString("caption").takeIf { it != "null" }
                    } else if (json.has("text") && !json.isNull("text")) {
                        json.optString("text").takeIf { it != "null" }
                    } else null
                    val sender = if (json.has("sender") && !json.isNull("sender")) {
                        json.optString("sender").takeIf { it != "null" }
                    } else null
                    // type defaults to "photo" and url defaults to an empty string when either is
                    // missing.
                    listener.onNewMedia(
                        type = json.optString("type", "photo"),
                        url = json.optString("url", ""),
                        caption = caption,
                        sender = sender,
                        mediaId = id
                    )
                }
                "live_event_state" -> {
                    val active = json.optBoolean("active", false)
                    // title and qr_url are passed on as given, without the literal "null" filter
                    // used elsewhere.
                    val title = if (json.has("title") && !json.isNull("title")) json.optString("title") else null
                    val qrUrl = if (json.has("qr_url") && !json.isNull("qr_url")) json.optString("qr_url") else null
                    listener.onLiveEventState(active, title, qrUrl)
                }
                "videowall_config" -> {
                    val grid = if (json.has("grid") && !json.isNull("grid")) {
                        json.optString("grid").takeIf { it != "null" }
                    } else null
                    
                    // For example, an array [2,1] gives "2,1", a string "[2, 1]" gives "2, 1", and
                    // a one-element array [3] falls to the string branch and gives "3".
                    val posArray = json.optJSONArray("pos")
                    val position = if (posArray != null && posArray.length() >= 2) {
                        "${posArray.getInt(0)},${posArray.getInt(1)}"
                    } else if (json.has("pos") && !json.isNull("pos")) {
                        json.optString("pos")
                            .replace("[", "")
                            .replace("]", "")
                            .trim()
                            .takeIf { it != "null" }
                    } else null
                    
                    listener.onVideowallConfig(grid, position)
                }
                "delete_media" -> {
                    // A missing or non-numeric id yields -1, and the event is then dropped.
                    val mediaId = json.optLong("id", -1L)
                    if (mediaId != -1L) {
                        listener.onDeleteMedia(mediaId)
                    }
                }
                "clear_cache" -> {
                    Log.i(TAG, "Received clear_cache event from server")
                    listener.onClearCache()
                }
                "license_unlocked" -> {
                    val tier = if (json.has("tier") && !json.isNull("tier")) {
                        json.optString("tier")
                    } else null
                    Log.i(TAG, "Received license_unlocked event: tier=$tier")
                    listener.onLicenseUnlocked(tier)
                }
            }
        } catch (e: Throwable) {
            Log.e(TAG, "Error parsing incoming WebSocket message: $message", e)
        }
    }

    fun isConnected(): Boolean = webSocket != null && !isClosedManually

    /**
     * Sends a reaction for a specific media item over the WebSocket.
     */
    fun sendReaction(mediaId: Int?, reaction: String = "love") {
        // media_id is left out entirely when null rather than being sent as JSON null.
        try {
            val json = JSONObject().apply {
                put("event", "reaction")
                if (mediaId != null) {
                    put("media_id", mediaId)
                }
                put("reaction", reaction)
            }
            // With no socket the safe call sends nothing, yet the debug line below is still
            // written.
            webSocket?.send(json.toString())
            Log.d(TAG, "Sent reaction '$reaction' for media_id=$mediaId over WebSocket")
        } catch (e: Exception) {
            Log.w(TAG, "Failed to send reaction over WebSocket", e)
        }
    }
}
