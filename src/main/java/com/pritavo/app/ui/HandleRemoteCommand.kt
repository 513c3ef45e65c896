/*
 * Applies one remote command to the UI state, choosing the branch by its action string. Settings
 * changes update the live state and are also saved through securityManager, navigation only moves
 * the playlist index, and clearing the cache also rebuilds the image loader and refreshes the
 * usage text.
 */
package com.pritavo.app.ui

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pritavo.app.PritaVoApplication
import com.pritavo.app.data.DeviceSecurityManager

suspend fun handleRemoteCommand(
    action: String,
    value: String,
    securityManager: DeviceSecurityManager,
    context: Context,
    scaleMode: MutableState<String>,
    slideDurationSeconds: MutableIntState,
    showClock: MutableState<Boolean>,
    showStatusPill: MutableState<Boolean>,
    playlist: MutableState<List<MediaItem>>,
    currentIndex: MutableIntState,
    cacheUsageText: MutableState<String>,
    purgeFeedbackMessage: MutableState<String?>
) {
    // Unknown actions fall through and change nothing.
    when (action) {
        "set_scale" -> { scaleMode.value = value; securityManager.saveImageScaleMode(value) }
        "set_speed" -> { val s = value.toIntOrNull() ?: 15; slideDurationSeconds.intValue = s; securityManager.saveSlideDurationSec(s) }
        "toggle_clock" -> { val n = !showClock.value; showClock.value = n; securityManager.saveShowClock(n) }
        "toggle_pill" -> { val n = !showStatusPill.value; showStatusPill.value = n; securityManager.saveShowStatusPill(n) }
        "navigate" -> {
            // The empty check keeps the modulo below from dividing by zero.
            if (playlist.value.isNotEmpty()) {
                // With 4 items, "next" from index 3 wraps to 0 and "prev" from index 0 gives 4 - 1
                // = 3; any other value leaves the index unchanged.
                if (value == "next") currentIndex.intValue = (currentIndex.intValue + 1) % playlist.value.size
                else if (value == "prev") currentIndex.intValue = (if (currentIndex.intValue > 0) currentIndex.intValue else playlist.value.size) - 1
            }
        }
        "clear_cache" -> {
            // The cache is cleared before the loader is rebuilt and the usage is re-read, so the
            // displayed size reflects the emptied cache.
            securityManager.clearLocalCache()
            (context.applicationContext as? PritaVoApplication)?.updateImageLoader()
            cacheUsageText.value = securityManager.getFormattedCacheUsage()
            purgeFeedbackMessage.value = "Caché vaciada desde Telegram"
        }
    }
}
