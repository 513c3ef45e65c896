package com.pritavo.app.ui

import android.content.Context
import android.view.KeyEvent
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pritavo.app.BuildConfig
import com.pritavo.app.PritaVoApplication
import com.pritavo.app.MainActivity
import com.pritavo.app.billing.BillingManager
import com.pritavo.app.data.DeviceSecurityManager
import com.pritavo.app.data.FrameWebSocketClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val DEFAULT_SERVER_URL: String = BuildConfig.FRAME_SERVER_URL

/**
 * An item with no id, or with a URL in the bundled demo asset folder, counts as demo content.
 */
private fun isDemoItem(item: MediaItem): Boolean =
    item.id == null || item.url.startsWith("file:///android_asset/demo/")

private fun DisposableEffectScope.registerKeyHandler(
    activity: MainActivity?,
    manager: DeviceSecurityManager,
    context: Context,
    demoPlaylist: List<MediaItem>,
    overlayVisible: MutableState<Boolean>,
    showMenu: MutableState<Boolean>,
    menuRow: MutableIntState,
    menuColumn: MutableIntState,
    imageScaleMode: MutableState<String>,
    showClock: MutableState<Boolean>,
    showStatusPill: MutableState<Boolean>,
    chimeEnabled: MutableState<Boolean>,
    scope: CoroutineScope,
    videoMuted: MutableState<Boolean>,
    kenBurnsEnabled: MutableState<Boolean>,
    slideDurationSec: MutableIntState,
    cacheLimitMb: MutableIntState,
    cacheUsage: MutableState<String>,
    menuStatusMessage: MutableState<String?>,
    playlist: MutableState<List<MediaItem>>,
    currentIndex: MutableIntState,
    playlistLoaded: MutableState<Boolean>,
    loveReaction: MutableState<Boolean>,
    currentItem: MediaItem,
    showThermalPanel: MutableState<Boolean>
): DisposableEffectResult {
    // The listener captures currentItem as the value it had when this effect ran, not a live
    // reference.
    activity?.setKeyEventListener { keyCode ->
        handleFrameKey(
            manager, context, demoPlaylist, overlayVisible, showMenu, menuRow, menuColumn,
            imageScaleMode, showClock, showStatusPill, chimeEnabled, scope, videoMuted,
            kenBurnsEnabled, slideDurationSec, cacheLimitMb, cacheUsage, menuStatusMessage,
            playlist, currentIndex, playlistLoaded, loveReaction, currentItem, showThermalPanel,
            keyCode
        )
    }
    // Clearing the listener stops key presses from reaching this screen's state after it leaves
    // composition.
    return onDispose {
        activity?.setKeyEventListener(null)
    }
}

private fun handleFrameKey(
    manager: DeviceSecurityManager,
    context: Context,
    demoPlaylist: List<MediaItem>,
    overlayVisible: MutableState<Boolean>,
    showMenu: MutableState<Boolean>,
    menuRow: MutableIntState,
    menuColumn: MutableIntState,
    imageScaleMode: MutableState<String>,
    showClock: MutableState<Boolean>,
    showStatusPill: MutableState<Boolean>,
    chimeEnabled: MutableState<Boolean>,
    scope: CoroutineScope,
    videoMuted: MutableState<Boolean>,
    kenBurnsEnabled: MutableState<Boolean>,
    slideDurationSec: MutableIntState,
    cacheLimitMb: MutableIntState,
    cacheUsage: MutableState<String>,
    menuStatusMessage: MutableState<String?>,
    playlist: MutableState<List<MediaItem>>,
    currentIndex: MutableIntState,
    playlistLoaded: MutableState<Boolean>,
    loveReaction: MutableState<Boolean>,
    currentItem: MediaItem,
    showThermalPanel: MutableState<Boolean>,
    keyCode: Int
): Boolean {
    // Any key only dismisses the overlay while it is shown
    if (overlayVisible.value) {
        // Dismissing the overlay consumes the key, so the same press never also opens the menu or
        // moves the slideshow.
        overlayVisible.value = false
        return true
    }
    // While the menu is open, every listed key returns true, and any other key returns false so
    // the activity can handle it.
    if (showMenu.value) {
        // Number of selectable entries in each settings row
        val rowSizes = listOf(2, 5, 4, 4, 3)
        return when (keyCode) {
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU -> {
                showMenu.value = false
                true
            }
            KeyEvent.KEYCODE_DPAD_UP -> {
                // UP from row 0 wraps to row 4. Rows have different sizes, so the column is
                // clamped: column 4 in row 1 moving up to row 0 becomes column 1.
                val row = if (menuRow.intValue > 0) menuRow.intValue - 1 else 4
                menuRow.intValue = row
                val maxColumn = rowSizes[row] - 1
                if (menuColumn.intValue > maxColumn) {
                    menuColumn.intValue = maxColumn
                }
                true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                // DOWN wraps from row 4 to row 0, with the same column clamping as UP.
                val row = (menuRow.intValue + 1) % 5
                menuRow.intValue = row
                val maxColumn = rowSizes[row] - 1
                if (menuColumn.intValue > maxColumn) {
                    menuColumn.intValue = maxColumn
                }
                true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // LEFT from column 0 wraps to the last entry of the row. In row 1, which has 5
                // entries, column 0 becomes 4.
                val column = if (menuColumn.intValue > 0) menuColumn.intValue else rowSizes[menuRow.intValue]
                menuColumn.intValue = column - 1
                true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // RIGHT wraps to column 0 after the last entry. In row 4, column 2 becomes 0.
                menuColumn.intValue = (menuColumn.intValue + 1) % rowSizes[menuRow.intValue]
                true
            }
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_NUMPAD_ENTER,
            KeyEvent.KEYCODE_DPAD_CENTER -> {
                when (menuRow.intValue) {
                    0 -> {
                        // Row 0 has two entries, so any column other than 0 selects crop.
                        val mode = if (menuColumn.intValue == 0) "fit" else "crop"
                        imageScaleMode.value = mode
                        manager.saveImageScaleMode(mode)
                    }
                    1 -> when (menuColumn.intValue) {
                        0 -> {
                            val enabled = !showClock.value
                            showClock.value = enabled
                            manager.saveShowClock(enabled)
                        }
                        1 -> {
                            val enabled = !showStatusPill.value
                            showStatusPill.value = enabled
                            manager.saveShowStatusPill(enabled)
                        }
                        2 -> {
                            // The chime is played only when it is switched on, never when switched
                            // off.
                            val wasEnabled = chimeEnabled.value
                            chimeEnabled.value = !wasEnabled
                            manager.saveChimeEnabled(!wasEnabled)
                            if (!wasEnabled) {
                                playAmbientChime(scope)
                            }
                        }
                        3 -> {
                            val muted = !videoMuted.value
                            videoMuted.value = muted
                            manager.saveVideoMuted(muted)
                        }
                        4 -> {
                            val enabled = !kenBurnsEnabled.value
                            kenBurnsEnabled.value = enabled
                            manager.saveKenBurnsEnabled(enabled)
                        }
                    }
                    2 -> {
                        val durations = listOf(10, 15, 30, 60)
                        // The fallback of 15 seconds applies only if the column is outside the
                        // four listed durations.
                        val seconds = durations.getOrElse(menuColumn.intValue) { 15 }
                        slideDurationSec.intValue = seconds
                        manager.saveSlideDurationSec(seconds)
                    }
                    3 -> {
                        val limits = listOf(256, 512, 1024, 2048)
                        // The fallback of 512 MB applies only if the column is outside the four
                        // listed limits.
                        val limit = limits.getOrElse(menuColumn.intValue) { 512 }
                        cacheLimitMb.intValue = limit
                        // The context must be a MainActivity for the next line, or the cast
                        // throws.
                        manager.saveCacheLimitMb(limit)
                        ((context as MainActivity).applicationContext as? PritaVoApplication)?.updateImageLoader()
                        cacheUsage.value = manager.getFormattedCacheUsage()
                        // The label uses whole gigabytes from 1024 up: 2048 shows "2 GB" and 512
                        // shows "512 MB".
                        menuStatusMessage.value =
                            "Límite: " + (if (limit >= 1024) "${limit / 1024} GB" else "$limit MB")
                    }
                    4 -> when (menuColumn.intValue) {
                        0 -> {
                            manager.clearLocalCache()
                            ((context as MainActivity).applicationContext as? PritaVoApplication)?.updateImageLoader()
                            cacheUsage.value = manager.getFormattedCacheUsage()
                            menuStatusMessage.value = "¡Caché de disco liberada!"
                        }
                        1 -> {
                            // Restores the demo playlist from the start. The cleared flag means
                            // later server syncs load real photos again.
                            playlist.value = demoPlaylist
                            currentIndex.intValue = 0
                            playlistLoaded.value = false
                            menuStatusMessage.value = "¡Fotos retiradas! (Modo reposo)"
                        }
                        2 -> showMenu.value = false
                    }
                }
                true
            }
            else -> false
        }
    }
    // Outside the menu, these keys open it on the first entry with a fresh cache usage reading and
    // no old status message.
    return when (keyCode) {
        KeyEvent.KEYCODE_ENTER,
        KeyEvent.KEYCODE_MENU,
        KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
        KeyEvent.KEYCODE_NUMPAD_ENTER,
        KeyEvent.KEYCODE_MEDIA_PLAY,
        KeyEvent.KEYCODE_MEDIA_PAUSE,
        KeyEvent.KEYCODE_DPAD_CENTER -> {
            showMenu.value = true
            menuRow.intValue = 0
            menuColumn.intValue = 0
            cacheUsage.value = manager.getFormattedCacheUsage()
            menuStatusMessage.value = null
            true
        }
        KeyEvent.KEYCODE_DPAD_UP -> {
            triggerLoveReaction(scope, showMenu, loveReaction, currentItem, manager, showThermalPanel)
            true
        }
        // DOWN toggles the status pill directly and saves it, just as menu row 1, column 1 does.
        KeyEvent.KEYCODE_DPAD_DOWN -> {
            val enabled = !showStatusPill.value
            showStatusPill.value = enabled
            manager.saveShowStatusPill(enabled)
            true
        }
        KeyEvent.KEYCODE_DPAD_LEFT -> {
            // With an empty playlist the index is left alone. This also avoids the modulo by zero
            // on the RIGHT key. With 5 items, LEFT from 0 goes to 4.
            if (playlist.value.isNotEmpty()) {
                currentIndex.intValue =
                    (if (currentIndex.intValue > 0) currentIndex.intValue else playlist.value.size) - 1
            }
            true
        }
        KeyEvent.KEYCODE_DPAD_RIGHT -> {
            if (playlist.value.isNotEmpty()) {
                // With 5 items, RIGHT from 4 wraps to 0.
                currentIndex.intValue = (currentIndex.intValue + 1) % playlist.value.size
            }
            true
        }
        else -> false
    }
}

private suspend fun syncFromServer(
    manager: DeviceSecurityManager,
    liveEventActive: MutableState<Boolean>,
    liveEventTitle: MutableState<String>,
    liveEventQrUrl: MutableState<String>,
    licenseStatus: MutableState<String>,
    playlistLoaded: MutableState<Boolean>,
    playlist: MutableState<List<MediaItem>>,
    currentIndex: MutableIntState
) {
    // Exceptions from the fetch are not caught here. The polling loop catches them, but the
    // launches on license update and on resume do not.
    val result = manager.fetchPlaylist(DEFAULT_SERVER_URL)
    liveEventActive.value = result.liveEventActive
    liveEventTitle.value = result.liveEventTitle
    liveEventQrUrl.value = result.liveEventQrUrl
    licenseStatus.value = manager.getLicenseStatus()
    val validSorted = result.items
        .filter { it.id != null && !it.url.startsWith("file:///android_asset/demo/") }
    // An empty result leaves the current playlist and the loaded flag unchanged, so the frame
    // keeps showing what it has.
    if (validSorted.isNotEmpty()) {
        playlistLoaded.value = true
        // Without a "licensed" status, only the first 5 valid items are kept.
        val maxPhotos = if (licenseStatus.value == "licensed") Int.MAX_VALUE else 5
        val newPlaylist = validSorted.take(maxPhotos).map { item ->
            // Relative paths are resolved against the server base URL
            val resolvedUrl = if (!item.url.startsWith("http://") &&
                !item.url.startsWith("https://") &&
                !item.url.isBlank()
            ) {
                // A base ending in "/" with "img/a.jpg" or "/img/a.jpg" yields base +
                // "/img/a.jpg", always with exactly one slash. Absolute http(s) URLs and blank
                // URLs pass through unchanged.
                DEFAULT_SERVER_URL.trimEnd('/') +
                    (if (item.url.startsWith("/")) item.url else "/" + item.url)
            } else {
                item.url
            }
            MediaItem(
                type = item.type,
                url = resolvedUrl,
                caption = item.caption,
                sender = item.sender,
                id = item.id
            )
        }
        // The playlist is replaced only when its content differs, so identical polls do not
        // disturb playback. The index is reset only when it would fall past the new end.
        if (playlist.value != newPlaylist) {
            playlist.value = newPlaylist
            if (currentIndex.intValue >= playlist.value.size) {
                currentIndex.intValue = 0
            }
        }
    }
}

private fun DisposableEffectScope.startFrameServices(
    activity: MainActivity?,
    manager: DeviceSecurityManager,
    scope: CoroutineScope,
    liveEventActive: MutableState<Boolean>,
    liveEventTitle: MutableState<String>,
    liveEventQrUrl: MutableState<String>,
    licenseStatus: MutableState<String>,
    playlistLoaded: MutableState<Boolean>,
    playlist: MutableState<List<MediaItem>>,
    currentIndex: MutableIntState,
    isPaused: MutableState<Boolean>,
    billingManagerState: MutableState<BillingManager?>,
    socketState: MutableState<FrameWebSocketClient?>
): DisposableEffectResult {
    // Billing needs an activity. Without one, the license status changes only through syncs and
    // the socket.
    if (activity != null) {
        val billing = BillingManager(
            activity = activity,
            serverUrl = DEFAULT_SERVER_URL,
            deviceManager = manager,
            onLicenseUpdated = {
                licenseStatus.value = manager.getLicenseStatus()
                scope.launch {
                    syncFromServer(
                        manager = manager,
                        liveEventActive = liveEventActive,
                        liveEventTitle = liveEventTitle,
                        liveEventQrUrl = liveEventQrUrl,
                        licenseStatus = licenseStatus,
                        playlistLoaded = playlistLoaded,
                        playlist = playlist,
                        currentIndex = currentIndex
                    )
                }
            }
        )
        billing.startConnection()
        billingManagerState.value = billing
    }

    // Polls every 30 s after a successful sync and waits 60 s after a failed one. The loop runs
    // until the scope is cancelled.
    scope.launch {
        val client = FrameWebSocketClient(
            serverUrl = DEFAULT_SERVER_URL,
            scope = scope,
            deviceManager = manager,
            liveEventActive = liveEventActive,
            liveEventTitle = liveEventTitle,
            licenseStatus = licenseStatus,
            playlist = playlist,
            playlistLoaded = playlistLoaded,
            currentIndex = currentIndex,
            isPaused = isPaused,
            liveEventQrUrl = liveEventQrUrl,
            onLicenseRefresh = {}
        )
        // The client is stored before connecting so that onDispose can disconnect it even while
        // the connection is still being made.
        socketState.value = client
        client.connect()

        while (true) {
            try {
                syncFromServer(
                    manager = manager,
                    liveEventActive = liveEventActive,
                    liveEventTitle = liveEventTitle,
                    liveEventQrUrl = liveEventQrUrl,
                    licenseStatus = licenseStatus,
                    playlistLoaded = playlistLoaded,
                    playlist = playlist,
                    currentIndex = currentIndex
                )
                delay(30_000)
            } catch (_: Exception) {
                delay(60_000)
            }
        }
    }

    // Both services are released and their states cleared, so a later effect starts from null.
    return onDispose {
        socketState.value?.disconnect()
        socketState.value = null
        billingManagerState.value?.destroy()
        billingManagerState.value = null
    }
}

private fun DisposableEffectScope.registerResumeHandler(
    activity: MainActivity?,
    scope: CoroutineScope,
    socketState: MutableState<FrameWebSocketClient?>,
    manager: DeviceSecurityManager,
    liveEventActive: MutableState<Boolean>,
    liveEventTitle: MutableState<String>,
    liveEventQrUrl: MutableState<String>,
    licenseStatus: MutableState<String>,
    playlistLoaded: MutableState<Boolean>,
    playlist: MutableState<List<MediaItem>>,
    currentIndex: MutableIntState
): DisposableEffectResult {
    activity?.setOnResumeListener {
        // On resume, the socket reconnects if one exists, and then the playlist is re-synced
        // without waiting for the next poll.
        socketState.value?.ensureConnected()
        scope.launch {
            syncFromServer(
                manager = manager,
                liveEventActive = liveEventActive,
                liveEventTitle = liveEventTitle,
                liveEventQrUrl = liveEventQrUrl,
                licenseStatus = licenseStatus,
                playlistLoaded = playlistLoaded,
                playlist = playlist,
                currentIndex = currentIndex
            )
        }
    }
    // Clearing the listener stops a disposed screen from reacting to later resumes.
    return onDispose {
        activity?.setOnResumeListener(null)
    }
}
