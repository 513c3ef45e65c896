/*
 * Turns websocket frame events into Compose UI state changes. Each FrameEventListener callback
 * launches its own coroutine in the supplied scope. That coroutine either writes the shared state
 * holders directly or passes them to top-level helper functions. The state holders are created
 * outside this class and read by the UI, so every write here shows up on screen. Each event is
 * launched separately, so this class sets no order between handlers; any ordering comes from the
 * scope's dispatcher.
 */
package com.pritavo.app.ui

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.pritavo.app.data.DeviceSecurityManager
import com.pritavo.app.data.FrameWebSocketClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Takes the caller's state holders by reference and only writes to them. initialDemo is a plain
 * list used as the fallback playlist when pairing or content is cleared.
 */
class FramePlayerEventListener(
    private val coroutineScope: CoroutineScope,
    private val isConnected: MutableState<Boolean>,
    private val securityManager: DeviceSecurityManager,
    private val liveEventActive: MutableState<Boolean>,
    private val liveEventTitle: MutableState<String?>,
    private val liveEventQrUrl: MutableState<String?>,
    private val licenseStatus: MutableState<String>,
    private val isPaired: MutableState<Boolean>,
    private val playlist: MutableState<List<MediaItem>>,
    private val currentIndex: MutableIntState,
    private val isFeaturedNewArrival: MutableState<Boolean>,
    private val chimeEnabled: MutableState<Boolean>,
    private val initialDemo: List<MediaItem>,
    private val videowall: MutableState<VideowallConfig?>,
    private val pairingSuccessUser: MutableState<String?>,
    private val showPairingModal: MutableState<Boolean>,
    private val pairingCode: MutableState<String>,
    private val context: Context,
    private val scaleMode: MutableState<String>,
    private val slideDurationSeconds: MutableIntState,
    private val showClock: MutableState<Boolean>,
    private val showStatusPill: MutableState<Boolean>,
    private val cacheUsageText: MutableState<String>,
    private val purgeFeedbackMessage: MutableState<String?>,
    private val isScreenOff: MutableState<Boolean>
) : FrameWebSocketClient.FrameEventListener {

    override fun onConnected() { coroutineScope.launch { syncOnConnect(isConnected, securityManager, liveEventActive, liveEventTitle, liveEventQrUrl, licenseStatus, isPaired, playlist, currentIndex) } }
    /**
     * The close code and reason are dropped; only the connection flag goes to the helper.
     */
    override fun onDisconnected(code: Int, reason: String) { coroutineScope.launch { markDisconnected(isConnected) } }
    /**
     * Only the connection flag changes here, while pairing, playlist and license state stay as
     * they were.
     */
    override fun onUnauthorized(msg: String) { coroutineScope.launch { isConnected.value = false } }
    /**
     * The scope is passed on along with the state, so the helper can launch further work in it.
     */
    override fun onPaired(user: String?) { coroutineScope.launch { handlePaired(securityManager, user, isPaired, pairingSuccessUser, showPairingModal, chimeEnabled, coroutineScope) } }
    /**
     * Returns the frame to its unpaired look: the flag is stored as false, the pairing modal shows
     * over the demo playlist, and any live event overlay is cleared.
     */
    override fun onUnpaired(msg: String?) {
        coroutineScope.launch {
            isPaired.value = false
            securityManager.saveIsPaired(false)
            // A null or blank message keeps the earlier pairing code both in memory and in
            // storage; any other message becomes the new code.
            if (!msg.isNullOrBlank()) {
                pairingCode.value = msg
                securityManager.savePairingCode(msg)
            }
            showPairingModal.value = true
            playlist.value = initialDemo
            // The index is reset with the playlist, so a position from the longer previous list is
            // not carried into the demo list.
            currentIndex.intValue = 0
            liveEventActive.value = false
            liveEventTitle.value = null
            liveEventQrUrl.value = null
        }
    }
    override fun onLiveEventState(active: Boolean, title: String?, qrUrl: String?) { coroutineScope.launch { applyLiveEventState(active, title, qrUrl, liveEventActive, liveEventTitle, liveEventQrUrl) } }
    override fun onScreenState(state: String) { coroutineScope.launch { handleScreenState(state, isScreenOff) } }
    override fun onRemoteCommand(action: String, value: String) { coroutineScope.launch { handleRemoteCommand(action, value, securityManager, context, scaleMode, slideDurationSeconds, showClock, showStatusPill, playlist, currentIndex, cacheUsageText, purgeFeedbackMessage) } }
    /**
     * The helper takes url before type, the reverse of this callback's parameter order.
     */
    override fun onNewMedia(type: String, url: String, caption: String?, sender: String?, mediaId: Int?) { coroutineScope.launch { handleNewMedia(url, type, caption, sender, mediaId, licenseStatus, playlist, currentIndex, isPaired, isFeaturedNewArrival, chimeEnabled, coroutineScope) } }
    override fun onPlaylistUpdated() { coroutineScope.launch { handlePlaylistUpdated(securityManager, liveEventActive, liveEventTitle, liveEventQrUrl, licenseStatus, isPaired, playlist, currentIndex) } }
    /**
     * The demo list is passed as well, for the helper to use alongside the playlist it updates.
     */
    override fun onDeleteMedia(id: Long) { coroutineScope.launch { removeDeletedMedia(initialDemo, playlist, id, currentIndex) } }
    override fun onClearPlaylist() { coroutineScope.launch { resetPlaylistToDemo(initialDemo, playlist, currentIndex) } }
    override fun onClearCache() { coroutineScope.launch { clearCacheAndUpdateUsage(securityManager, context, cacheUsageText) } }
    override fun onLicenseUnlocked(tier: String?) { coroutineScope.launch { applyLicenseUnlocked(securityManager, licenseStatus, chimeEnabled, coroutineScope, liveEventActive, liveEventTitle, liveEventQrUrl, isPaired, playlist, currentIndex) } }
    override fun onVideowallConfig(grid: String?, position: String?) {
        coroutineScope.launch {
            // Both values must be present to configure a wall; if either is null, the else branch
            // drops the config.
            if (grid != null && position != null) {
                // Grid as "<columns>x<rows>", position as "[<x>,<y>]"
                val gParts = grid.lowercase().replace(" ", "").split("x").mapNotNull { it.toIntOrNull() }
                // mapNotNull drops parts that are not numbers, so "[1,a]" leaves one part and
                // fails the size check below.
                val pParts = position.replace("[", "").replace("]", "").replace(" ", "").split(",").mapNotNull { it.toIntOrNull() }
                // Malformed input such as "3xa" or "3x2x1" leaves the previous config in place
                // rather than clearing it. For example, grid "3X2" and position "[1, 0]" become
                // columns 3, rows 2, x 1, y 0, that is VideowallConfig(rows 2, cols 3, row 0, col 1).
                if (gParts.size == 2 && pParts.size == 2) {
                    videowall.value = VideowallConfig(gParts[1], gParts[0], pParts[1], pParts[0])
                }
            } else {
                // A null grid or position turns videowall mode off entirely.
                videowall.value = null
            }
        }
    }
}
