/*
 * Runs the full-screen slideshow of a TV picture frame. A playlist starts as demo images chosen by
 * locale and shows photos, videos and text slides on a timer; it can also split one picture across
 * a video wall. FramePlayerScreen creates its state as MutableState objects, reads their first
 * values from DeviceSecurityManager, and passes those same objects to the helpers below. The
 * remote key handler, the server event listener, the periodic sync and the resume handler
 * therefore all write the state the UI reads. Keys from MainActivity reach handleFrameKey, which
 * either moves a cursor through the five sections drawn by FramePlayerSettingsPanel or steps the
 * slideshow. startFrameServices starts billing, then registers and syncs the device and re-syncs
 * every 30 seconds while the composition lives; VideoPlayer wraps a media3 ExoPlayer in an
 * AndroidView.
 */
@file:JvmName("FramePlayerScreenKt")

package com.pritavo.app.ui

import android.view.KeyEvent
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.Coil
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.pritavo.app.MainActivity
import com.pritavo.app.R
import com.pritavo.app.data.DeviceSecurityManager
import com.pritavo.app.util.QrCodeGenerator
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.random.Random
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.pritavo.app.BuildConfig
import com.pritavo.app.PritaVoApplication
import com.pritavo.app.billing.BillingManager
import com.pritavo.app.data.FrameWebSocketClient
import kotlinx.coroutines.CoroutineScope
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.currentComposer
import kotlinx.coroutines.Dispatchers
import kotlin.math.PI
import kotlin.math.sin

// ── SCREEN ────────────────────────────────────────────────────────────────────
@Composable
fun FramePlayerScreen() {
    // Used for Coil image requests and the string of settings helpers. It is also cast to
    // MainActivity below to install the key and resume listeners.
    val context = LocalContext.current
    // remember keeps one manager across recompositions. Every reader and writer in this screen
    // shares the same persisted settings, pairing code and license data.
    val secManager = remember { DeviceSecurityManager(context) }

    // Language-aware demo playlist (images only)
    val lang = remember {
        // Any Spanish locale picks the es demo folder, and every other language uses en. The value
        // is read once, so a locale change while the screen is shown does not swap the demo
        // images.
        if (Locale.getDefault().language.lowercase(Locale.ROOT) == "es") "es" else "en"
    }
    // Nine demo photos from the app's assets. They form the starting playlist, and the demo reset
    // in handleFrameKey puts them back.
    val demoItems = remember {
        listOf(
            MediaItem("photo", "file:///android_asset/demo/$lang/demo_01_onboarding.jpg", ""),
            MediaItem("photo", "file:///android_asset/demo/$lang/demo_02_family.jpg", ""),
            MediaItem("photo", "file:///android_asset/demo/$lang/demo_03_hospitality.jpg", ""),
            MediaItem("photo", "file:///android_asset/demo/$lang/demo_04_retail.jpg", ""),
            MediaItem("photo", "file:///android_asset/demo/$lang/demo_05_corporate.jpg", ""),
            MediaItem("photo", "file:///android_asset/demo/$lang/demo_06_clinic.jpg", ""),
            MediaItem("photo", "file:///android_asset/demo/$lang/demo_07_fitness.jpg", ""),
            MediaItem("photo", "file:///android_asset/demo/$lang/demo_08_events.jpg", ""),
            MediaItem("photo", "file:///android_asset/demo/$lang/demo_09_realestate.jpg", ""),
        )
    }

    // Inside this composable, the bare isDemoItem calls below resolve to this local function. It
    // checks only the asset path, while the top-level isDemoItem also treats an item without an id
    // as a demo item.
    fun isDemoItem(item: MediaItem): Boolean = item.url.startsWith("file:///android_asset/demo/")

    // Each state is created as an object and then delegated to a local var. The composable reads
    // the var, while the object itself goes to the key handler, event listener and sync helpers,
    // so their writes appear here.
    val playlistState = remember { mutableStateOf(demoItems) }
    var playlist by playlistState
    val currentIndexState = remember { mutableIntStateOf(0) }
    var currentIndex by currentIndexState

    // The modulo keeps the index in range if the playlist shrinks before currentIndex is reset:
    // index 8 with a five-item playlist shows item 3. An empty playlist falls back to the first
    // demo image.
    val item = if (playlist.isNotEmpty()) playlist[currentIndex % playlist.size] else demoItems[0]

    // Four dashes stand for a missing pairing code. The settings panel checks for this exact text
    // before it builds the pairing QR code.
    val pairingCodeState = remember { mutableStateOf(secManager.getPairingCode() ?: "----") }
    var pairingCode by pairingCodeState
    val licenseStatusState = remember { mutableStateOf(secManager.getLicenseStatus()) }
    var licenseStatus by licenseStatusState
    // Starts false on every composition. The event listener is the only helper that receives this
    // object, so only it can turn the status dot green.
    val isConnectedState = remember { mutableStateOf(false) }
    var isConnected by isConnectedState
    // The helpers receive this object as their playlistLoaded flag. A sync that returns server
    // items sets it true, and the demo reset in handleFrameKey sets it false. Together with the
    // playlist, it decides demo mode below.
    val isPairedState = remember { mutableStateOf(secManager.getIsPaired()) }
    var isPaired by isPairedState
    // While true, the sleep overlay covers the screen, and the next remote key only clears it. The
    // key handler and the event listener both receive this object.
    val isScreenOff = remember { mutableStateOf(false) }
    var isSleeping by isScreenOff
    // Text of the top toast; null hides it. Of the helpers, only the event listener is given this
    // object.
    val pairingSuccessUser = remember { mutableStateOf<String?>(null) }
    var toastMessage by pairingSuccessUser
    // menuRow and menuColumn are the remote's cursor in the settings panel. The row is the
    // section, 0 to 4, and the column is the button inside it.
    val menuRow = remember { mutableIntStateOf(0) }
    var focusIndex by menuRow
    val menuColumn = remember { mutableIntStateOf(0) }
    var subFocusIndex by menuColumn
    val showMenu = remember { mutableStateOf(false) }
    var showSettings by showMenu
    // Written by the key handler, the event listener and the billing callback. It takes first
    // place in the panel's status line, ahead of cacheNotice and updateStatus.
    val menuStatusMessage = remember { mutableStateOf<String?>(null) }
    var settingsNotice by menuStatusMessage
    val scope = rememberCoroutineScope()
    // The QR overlay needs liveEventActive true and a non-blank URL. All three live-event values
    // are overwritten on every server sync.
    val liveEventActive = remember { mutableStateOf(false) }
    var showQrCode by liveEventActive
    val liveEventTitle = remember { mutableStateOf<String?>(null) }
    var qrTitle by liveEventTitle
    val liveEventQrUrl = remember { mutableStateOf<String?>(null) }
    var qrUrl by liveEventQrUrl
    val videoMutedState = remember { mutableStateOf(secManager.getVideoMuted()) }
    var videoMuted by videoMutedState
    var isSyncing by remember { mutableStateOf(false) }
    var updateStatus by remember { mutableStateOf<String?>(null) }
    val scaleMode = remember { mutableStateOf(secManager.getImageScaleMode()) }
    var imageScaleMode by scaleMode
    val showClockState = remember { mutableStateOf(secManager.getShowClock()) }
    var showClock by showClockState
    val showStatusPillState = remember { mutableStateOf(secManager.getShowStatusPill()) }
    var showStatusPill by showStatusPillState
    // The slide interval in seconds. The key handler only writes 10, 15, 30 or 60, and the
    // slideshow raises anything below 3 to 3 seconds.
    val slideDurationSec = remember { mutableIntStateOf(secManager.slideDurationSec) }
    var slideDurationSeconds by slideDurationSec
    val chimeEnabledState = remember { mutableStateOf(secManager.chimeEnabled) }
    var chimeEnabled by chimeEnabledState
    val kenBurnsEnabledState = remember { mutableStateOf(secManager.getKenBurnsEnabled()) }
    var kenBurnsEnabled by kenBurnsEnabledState
    // Set when a pushed item should stay on screen longer than the regular interval.
    val isFeaturedNewArrivalState = remember { mutableStateOf(false) }
    var isFeaturedNewArrival by isFeaturedNewArrivalState

    // Back closes the settings panel only while it is open. Otherwise the handler is disabled, and
    // Back goes to the rest of the system.
    BackHandler(enabled = showSettings) { showSettings = false }

    // Double-tap detection uses three states: the number of taps each within 400 ms of the
    // previous one, the time of the last tap, and the pending single-tap job that a second tap
    // cancels.
    var tapCount by remember { mutableIntStateOf(0) }
    var lastTapTime by remember { mutableLongStateOf(0L) }
    var tapJob by remember { mutableStateOf<Job?>(null) }
    val loveReaction = remember { mutableStateOf(false) }
    var showLoveAnimation by loveReaction
    // The formatted disk cache usage shown in the storage section. It is refreshed when the panel
    // opens, when the cache limit changes and after the cache is cleared.
    val cacheUsageText = remember { mutableStateOf(secManager.getFormattedCacheUsage()) }
    var cacheUsage by cacheUsageText
    val cacheLimitMbState = remember { mutableIntStateOf(secManager.cacheLimitMb) }
    var cacheLimitMb by cacheLimitMbState
    var cacheNotice by remember { mutableStateOf<String?>(null) }

    // Null when the context is not a MainActivity. In that case no key listener, resume listener
    // or billing manager is set up, but the sync loop still runs.
    val activity = context as? MainActivity

    // Named by the key handler alone; no panel shows it.
    val showThermalPanel = remember { mutableStateOf(false) }
    // Set through PlayerBillingCallback. The upgrade button is enabled only when this is true and
    // a lifetime offer is present.
    val billingAvailable = remember { mutableStateOf(false) }
    // Kept in state so that onDispose in startFrameServices can end the connection and the panel
    // can read the current offer.
    val billingManagerState = remember { mutableStateOf<BillingManager?>(null) }
    // The live socket client. startFrameServices hands it on for storing, disconnects it on
    // dispose, and the resume handler asks it to connect again.
    val socketState = remember { mutableStateOf<FrameWebSocketClient?>(null) }

    // Remote-control key handling, rebuilt whenever the state it reads changes.
    DisposableEffect(
        activity, isSleeping, showSettings, playlist, currentIndex, showStatusPill, focusIndex,
        subFocusIndex, imageScaleMode, showClock, slideDurationSeconds, chimeEnabled, videoMuted,
        cacheLimitMb, kenBurnsEnabled,
    ) {
        // The long key list matters mainly for item, which is passed by value. The listener must
        // be replaced whenever the current item changes, or a love reaction from the remote would
        // go to an earlier item. The other arguments are state objects that the handler reads
        // fresh on each key.
        registerKeyHandler(
            activity, secManager, context, demoItems, isScreenOff, showMenu, menuRow, menuColumn,
            scaleMode, showClockState, showStatusPillState, chimeEnabledState, scope, videoMutedState,
            kenBurnsEnabledState, slideDurationSec, cacheLimitMbState, cacheUsageText, menuStatusMessage,
            playlistState, currentIndexState, isPairedState, loveReaction, item, showThermalPanel
        )
    }

    // Null unless the server gives this device a tile of a video wall. Every check below requires
    // more than one column or row, so a 1x1 config plays like a single screen.
    val videowallState = remember { mutableStateOf<VideowallConfig?>(null) }
    var videowall by videowallState

    // Registration, sync, the live socket and billing run while the screen is shown.
    DisposableEffect(activity) {
        // Built once per activity. It receives most state objects, so server pushes can change the
        // playlist, settings, pairing state, toast and sleep state directly.
        val listener = FramePlayerEventListener(
            scope, isConnectedState, secManager, liveEventActive, liveEventTitle, liveEventQrUrl,
            licenseStatusState, isPairedState, playlistState, currentIndexState, isFeaturedNewArrivalState,
            chimeEnabledState, demoItems, videowallState, pairingSuccessUser, showMenu, pairingCodeState,
            context, scaleMode, slideDurationSec, showClockState, showStatusPillState, cacheUsageText,
            menuStatusMessage, isScreenOff
        )
        // Runs again only when activity changes. Its onDispose closes the socket and billing
        // connection, while the sync loop stops with the composition's coroutine scope.
        startFrameServices(
            activity, secManager, scope, liveEventActive, liveEventTitle, liveEventQrUrl, licenseStatusState,
            isPairedState, playlistState, currentIndexState, billingManagerState, socketState, listener,
            pairingCodeState, PlayerBillingCallback(scope, billingAvailable, licenseStatusState, menuStatusMessage)
        )
    }

    // Kept as a separate effect so the resume listener has its own onDispose. Each time the
    // activity resumes, it reconnects and re-syncs.
    DisposableEffect(activity) {
        registerResumeHandler(
            activity, scope, socketState, secManager, liveEventActive, liveEventTitle, liveEventQrUrl,
            licenseStatusState, isPairedState, playlistState, currentIndexState
        )
    }

    // Both text_slide and text render as a text slide. Any type other than these and video is
    // drawn as an image.
    val isTextSlide = item.type == "text_slide" || item.type == "text"
    val isVideo = item.type == "video"

    // Advance the slideshow. Videos advance when playback ends.
    LaunchedEffect(currentIndex, playlist.size, isVideo, slideDurationSeconds, isFeaturedNewArrival, videowall) {
        // Videos are advanced by VideoPlayer's end callback instead. currentIndex,
        // isFeaturedNewArrival and videowall are keys, so every write to them below cancels this
        // run and starts a fresh one.
        if (isVideo || playlist.isEmpty()) return@LaunchedEffect
        // A wall needs more than one column or row; a 1x1 config falls through to the
        // single-screen timing.
        val isVideowall = videowall != null && (videowall!!.cols > 1 || videowall!!.rows > 1)
        // A featured new arrival stays on screen twice as long.
        val slideMs = if (isFeaturedNewArrival && currentIndex == 0 && !isVideowall) {
            // The 3-second floor is not applied here. At 15 s the featured slide stays 30 000 ms,
            // and at 2 s it stays 4 000 ms. This only applies while the featured item is at index
            // 0 and the device is not a wall tile.
            slideDurationSeconds * 2000L
        } else {
            // The floor turns a stored 1 or 2 into 3 000 ms; a stored 10 gives 10 000 ms.
            slideDurationSeconds.coerceAtLeast(3) * 1000L
        }
        if (!isVideowall) {
            // The featured flag is cleared before the index moves, so the next slide gets the
            // normal interval. Writing currentIndex then restarts this effect, which schedules the
            // following slide.
            delay(slideMs)
            isFeaturedNewArrival = false
            // Wraps the last slide back to the first: index 8 of 9 goes to 0.
            currentIndex = (currentIndex + 1) % playlist.size
            return@LaunchedEffect
        }
        // Videowall tiles follow the wall clock so every tile shows the same slot.
        while (true) {
            val now = System.currentTimeMillis()
            // Every tile derives the slot from its own clock, so tiles whose clocks agree show the
            // same item without talking to each other. Example: slideMs 10 000 and now 1 000 000
            // 005 000 give slot 100 000 000, which with 9 items is index 1.
            val target = ((now / slideMs) % playlist.size).toInt()
            // Writes only when the slot has changed. The write restarts this effect, which finds
            // the index already correct and goes straight to sleeping.
            if (currentIndex != target) currentIndex = target
            // Sleep to the next slot boundary (+30ms to land just past it).
            val toNext = slideMs - now % slideMs + 30L
            // Continuing the example, 5 000 ms into the slot gives 10 000 − 5 000 + 30 = 5 030 ms.
            // The 250 ms minimum stops a near-empty wait just before a boundary, at the cost of
            // landing a little further past it.
            delay(if (toNext < 250L) 250L else toNext)
            isFeaturedNewArrival = false
        }
    }

    // Pixel shift — burn-in protection: move the overlays a few pixels every 5 minutes.
    var pixelShiftX by remember { mutableFloatStateOf(0f) }
    var pixelShiftY by remember { mutableFloatStateOf(0f) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(300_000L)
            // Each offset is uniform in −6 to just under +6 pixels; a draw of 0.75 gives +3. The
            // first shift only comes after five minutes, so the overlays start unshifted.
            pixelShiftX = Random.nextFloat() * 12f - 6f
            pixelShiftY = Random.nextFloat() * 12f - 6f
        }
    }

    // Ken Burns slow zoom: 0→1 linearly over the slide interval (at least 3 s),
    // restarting on every advance. Pinned at 0 for video or when disabled.
    val kenBurnsAnim = remember { Animatable(0f) }
    // Picks one of four drift directions for each slide, from the item id's hash, or from index ×
    // 31 for items without an id, modulo 4. Index 3 without an id gives 93 % 4 = 1, a leftward
    // drift.
    val kenBurnsDirection = remember(item.id, currentIndex) {
        abs(item.id?.hashCode() ?: (currentIndex * 31)) % 4
    }
    // Keyed on the slide, so each advance starts a new zoom. Turning Ken Burns off or landing on a
    // video snaps the progress back to 0.
    LaunchedEffect(currentIndex, item.id, kenBurnsEnabled, slideDurationSeconds) {
        if (!kenBurnsEnabled || isVideo) {
            kenBurnsAnim.snapTo(0f)
            return@LaunchedEffect
        }
        // Uses the same 3-second floor as the slideshow: 15 s gives a 15 000 ms zoom, 2 s gives 3
        // 000 ms. A featured slide stays twice as long, so its zoom ends halfway through.
        val durationMs = (slideDurationSeconds * 1000).coerceAtLeast(3000)
        // Snapping first makes a zoom that was cut off mid-way restart from the unscaled picture
        // instead of from where it stopped.
        kenBurnsAnim.snapTo(0f)
        kenBurnsAnim.animateTo(1f, tween(durationMs, easing = LinearEasing))
    }

    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black)
            .clickable {
                // Double tap sends love; a single tap toggles the settings panel.
                val now = System.currentTimeMillis()
                // A tap within 400 ms of the previous one adds to the count. A later tap starts a
                // new count at 1.
                tapCount = if (now - lastTapTime < 400L) tapCount + 1 else 1
                lastTapTime = now
                // Cancelling the pending job stops the first tap of a double tap from also
                // toggling the settings panel.
                tapJob?.cancel()
                if (tapCount >= 2) {
                    tapCount = 0
                    // No love is sent or shown while settings are open or on demo slides.
                    triggerLoveReaction(scope, showMenu, loveReaction, item, secManager, showThermalPanel)
                } else {
                    // A single tap acts only after 400 ms pass with no second tap. It refreshes
                    // the cache figure first, so an opening panel shows current usage.
                    tapJob = scope.launch {
                        delay(400L)
                        tapCount = 0
                        cacheUsage = secManager.getFormattedCacheUsage()
                        showSettings = !showSettings
                    }
                }
            }
    ) {
        if (isTextSlide) {
            // A text item without a caption shows its url field as the slide text.
            TextSlideView(
                item.caption ?: item.url,
                item.sender,
                Modifier.fillMaxSize().graphicsLayer {
                    // Videowall: show only this device's tile of the full picture.
                    val wall = videowall
                    if (wall != null && (wall.cols > 1 || wall.rows > 1)) {
                        // Scaling from the top-left corner by the wall size, then shifting back by
                        // the tile position, leaves this tile's part of the picture in view. In a
                        // 2x2 wall, the tile at row 1, column 1 scales by 2 and shifts by one full
                        // width and height, showing the bottom-right quarter.
                        transformOrigin = TransformOrigin(0f, 0f)
                        scaleX = wall.cols.toFloat()
                        scaleY = wall.rows.toFloat()
                        translationX = -wall.myCol * size.width
                        translationY = -wall.myRow * size.height
                    }
                },
            )
        } else if (isVideo) {
            // The same tile transform as for text slides, applied to the box around the player so
            // videos split the same way.
            Box(
                Modifier.fillMaxSize().graphicsLayer {
                    val wall = videowall
                    if (wall != null && (wall.cols > 1 || wall.rows > 1)) {
                        transformOrigin = TransformOrigin(0f, 0f)
                        scaleX = wall.cols.toFloat()
                        scaleY = wall.rows.toFloat()
                        translationX = -wall.myCol * size.width
                        translationY = -wall.myRow * size.height
                    }
                }
            ) {
                // Only selects the player layout inside VideoPlayer; the tile transform itself is
                // on the enclosing box.
                val isVideowall = videowall != null && (videowall!!.cols > 1 || videowall!!.rows > 1)
                // A one-item playlist loops its video and has no watchdog. Otherwise the end
                // callback advances with wraparound, and does nothing if the playlist has been
                // emptied in the meantime.
                VideoPlayer(
                    item.url,
                    imageScaleMode,
                    videoMuted,
                    playlist.size <= 1,
                    isVideowall,
                    { if (playlist.isNotEmpty()) currentIndex = (currentIndex + 1) % playlist.size },
                    Modifier.fillMaxSize(),
                )
            }
            // Items from the demo asset folder get no mute button. Every other video shows one
            // over the picture.
            if (!isDemoItem(item)) {
                // Mute toggle
                Surface(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 28.dp)
                        .clickable {
                            // Updates the screen state and persists it. VideoPlayer applies the
                            // new volume through its isMuted effect without building a new player.
                            val muted = !videoMuted
                            videoMuted = muted
                            secManager.saveVideoMuted(muted)
                        },
                    shape = RoundedCornerShape(9999.dp),
                    color = Color(0xAA0F172A),
                    border = BorderStroke(1.dp, Color(0x44FFFFFF)),
                ) {
                    Icon(
                        if (videoMuted) Icons.Filled.VolumeOff else Icons.Filled.VolumeUp,
                        contentDescription = null,
                        tint = Color.White,
                        modifier = Modifier.padding(10.dp).size(20.dp),
                    )
                }
            }
        } else {
            // Keyed on the URL, so each new image starts with the spinner only if its URL begins
            // with http, which also covers https. The Coil callbacks below then switch the spinner
            // on and off.
            var isLoading by remember(item.url) { mutableStateOf(item.url.startsWith("http")) }

            // Warm the image cache with the next photo in the playlist.
            LaunchedEffect(currentIndex, playlist) {
                // Runs when the slide or playlist changes, and enqueues the next photo into Coil's
                // shared loader so it can be cached before the slideshow reaches it. At index 8 of
                // 9 it loads index 0. Videos, text slides and blank URLs are skipped.
                if (playlist.size > 1) {
                    val next = playlist[(currentIndex + 1) % playlist.size]
                    if (next.type == "photo" && !next.url.isBlank()) {
                        Coil.imageLoader(context).enqueue(ImageRequest.Builder(context).data(next.url).build())
                    }
                }
            }

            // Blurred full-bleed backdrop behind the photo.
            val backdropRequest = ImageRequest.Builder(context).data(item.url).crossfade(true).build()
            // Uses the same URL as the main image. With Crop it fills the whole screen, so the
            // bars around a Fit image show a blurred, half-transparent copy of the photo instead
            // of black.
            AsyncImage(
                model = backdropRequest,
                contentDescription = null,
                modifier = Modifier.fillMaxSize().blur(36.dp).graphicsLayer { alpha = 0.5f },
                contentScale = ContentScale.Crop,
            )
            val request = ImageRequest.Builder(context).data(item.url).crossfade(true).build()
            AsyncImage(
                model = request,
                contentDescription = item.caption,
                modifier = Modifier.fillMaxSize().graphicsLayer {
                    val wall = videowall
                    // On a wall only the tile transform applies. Ken Burns and the pixel shift are
                    // used only in the else branch, for a single screen.
                    if (wall != null && (wall.cols > 1 || wall.rows > 1)) {
                        transformOrigin = TransformOrigin(0f, 0f)
                        scaleX = wall.cols.toFloat()
                        scaleY = wall.rows.toFloat()
                        translationX = -wall.myCol * size.width
                        translationY = -wall.myRow * size.height
                    } else {
                        if (kenBurnsEnabled) {
                            // progress runs from 0 to 1 over the zoom. At the end the image is 8%
                            // larger and has drifted 2% of the layer width, which is 38.4 px on a
                            // 1920 px wide layer.
                            val progress = kenBurnsAnim.value
                            val scale = 1f + 0.08f * progress
                            scaleX = scale
                            scaleY = scale
                            val drift = size.width * 0.02f * progress
                            // Direction 0 drifts right, 1 left, 2 down and 3 up.
                            when (kenBurnsDirection) {
                                0 -> translationX = drift
                                1 -> translationX = -drift
                                2 -> translationY = drift
                                else -> translationY = -drift
                            }
                        }
                        // Added after the Ken Burns values, so the burn-in shift applies whether
                        // or not the zoom is on.
                        translationX += pixelShiftX
                        translationY += pixelShiftY
                    }
                },
                onLoading = { isLoading = true },
                onSuccess = { isLoading = false },
                onError = { isLoading = false },
                contentScale = if (imageScaleMode == "crop") ContentScale.Crop else ContentScale.Fit,
            )
            if (isLoading) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(36.dp),
                        color = Color.White.copy(alpha = 0.75f),
                        strokeWidth = 2.5.dp,
                    )
                }
            }
        }

        // Videowall tiles other than the top-left one hide the overlays.
        val isSecondaryWallTile = videowall != null &&
            (videowall!!.cols > 1 || videowall!!.rows > 1) &&
            (videowall!!.myRow != 0 || videowall!!.myCol != 0)

        // The time of the last clock tick. The time and date texts below are remembered against
        // it, so they are formatted again only after a tick.
        var clockTick by remember { mutableLongStateOf(System.currentTimeMillis()) }
        // Clock: refresh every 15 s while the clock overlay is on.
        LaunchedEffect(showClock) {
            if (!showClock) return@LaunchedEffect
            // With a 15 s tick, the minute shown can lag by up to 15 s. Turning showClock off
            // changes this effect's key, which cancels the loop.
            while (true) {
                clockTick = System.currentTimeMillis()
                delay(15_000L)
            }
        }
        if (showClock && !isSecondaryWallTile) {
            // Formatted in the device locale. The date pattern gives the weekday name, the day
            // number and the month name.
            val timeText = remember(clockTick) {
                SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(clockTick))
            }
            val dateText = remember(clockTick) {
                SimpleDateFormat("EEEE, d MMMM", Locale.getDefault()).format(Date(clockTick))
            }
            Column(
                Modifier
                    .padding(start = 36.dp, top = 30.dp)
                    .offset { IntOffset(pixelShiftX.roundToInt(), pixelShiftY.roundToInt()) }
                    .align(Alignment.TopStart)
            ) {
                Text(
                    timeText,
                    color = Color.White,
                    fontSize = 52.sp,
                    fontWeight = FontWeight.Light,
                    letterSpacing = (-1).sp,
                )
                Text(
                    dateText,
                    color = Color(0xFFA1A1AA),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Normal,
                )
            }
        }

        // Demo mode: not paired and no server items in the playlist.
        val hasServerItems = playlist.any { it.id != null }
        // An unpaired frame playing only demo items shows the status pill, with its pairing code,
        // even when the setting hides it.
        val isDemoMode = !isPaired && !hasServerItems
        if (isDemoMode || showStatusPill) {
            Row(
                modifier = Modifier.align(Alignment.TopEnd).padding(top = 30.dp, end = 36.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    Modifier
                        .background(Color(0x9918181B), RoundedCornerShape(12.dp))
                        .padding(horizontal = 14.dp, vertical = 8.dp)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Green while isConnected is true, red otherwise; the value comes from the
                        // event listener.
                        Box(
                            Modifier
                                .size(8.dp)
                                .background(
                                    if (isConnected) Color(0xFF10B981) else Color(0xFFEF4444),
                                    RoundedCornerShape(4.dp),
                                )
                        )
                        Spacer(Modifier.width(8.dp))
                        Text(
                            stringResource(R.string.status_code, pairingCode),
                            color = Color.White,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            fontFamily = FontFamily.Monospace,
                        )
                    }
                }
            }
        }

        // Captions show only for images and videos outside the demo folder. Text slides already
        // show their caption as the slide itself.
        if (!isTextSlide && !isDemoItem(item) && !item.caption.isNullOrBlank()) {
            Box(
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(36.dp)
                    .background(Color(0xB318181B), RoundedCornerShape(16.dp))
                    .padding(horizontal = 20.dp, vertical = 12.dp)
            ) {
                Column {
                    Text(
                        item.caption,
                        color = Color.White,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    // An item without a sender shows the demo-mode text as its second line.
                    val senderLine = item.sender?.let { stringResource(R.string.sent_by, it) }
                        ?: stringResource(R.string.demo_mode)
                    Text(senderLine, color = Color(0xFFA1A1AA), fontSize = 13.sp)
                }
            }
        }

        if (showQrCode && !qrUrl.isNullOrBlank() && !isSecondaryWallTile) {
            // Generated at 220 and drawn at 160 dp. It is remembered per URL, so the code is not
            // rebuilt on every recomposition. If generation returns null, nothing is drawn.
            val qrBitmap = remember(qrUrl) { QrCodeGenerator.generateQrBitmap(qrUrl!!, 220) }
            if (qrBitmap != null) {
                Surface(
                    modifier = Modifier.align(Alignment.BottomEnd).padding(28.dp),
                    shape = RoundedCornerShape(14.dp),
                    color = Color(0xE60F172A),
                    border = BorderStroke(1.dp, Color(0x66818CF8)),
                ) {
                    Column(
                        modifier = Modifier.padding(14.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Image(bitmap = qrBitmap, contentDescription = null, modifier = Modifier.size(160.dp))
                        qrTitle?.let { Text(it, color = Color.White, fontSize = 13.sp) }
                    }
                }
            }
        }

        AnimatedVisibility(
            visible = toastMessage != null,
            modifier = Modifier.align(Alignment.TopCenter).padding(top = 28.dp),
            enter = fadeIn(tween(300)) + slideInVertically(initialOffsetY = { -it }),
            exit = fadeOut(tween(300)) + slideOutVertically(targetOffsetY = { -it }),
        ) {
            Box(
                Modifier
                    .background(Color(0xE60F172A), RoundedCornerShape(12.dp))
                    .padding(horizontal = 20.dp, vertical = 10.dp)
            ) {
                // The fallback keeps a text to draw while the exit animation plays after the
                // message has been set back to null.
                Text(toastMessage ?: "", color = Color.White, fontSize = 15.sp)
            }
        }

        AnimatedVisibility(
            visible = showSettings,
            modifier = Modifier.align(Alignment.Center),
            enter = fadeIn(tween(200)),
            exit = fadeOut(tween(200)),
        ) {
            // The panel is 560 dp wide and 92% of the screen height; content taller than that
            // scrolls inside it.
            Surface(
                modifier = Modifier.width(560.dp).fillMaxHeight(0.92f),
                shape = RoundedCornerShape(20.dp),
                color = Color(0xF218181B),
                border = BorderStroke(1.dp, Color(0x44FFFFFF)),
            ) {
                // The remote drives the rows through handleFrameKey, so the disabled option
                // buttons take no click actions of their own.
                FramePlayerSettingsPanel(
                    focusedSection = focusIndex,
                    focusedIndex = subFocusIndex,
                    isPairingPending = !isPaired,
                    licenseState = licenseStatus,
                    pairingCode = pairingCode,
                    purchaseOffer = billingManagerState.value?.lifetimeOffer,
                    isBillingReady = billingAvailable.value,
                    scaleMode = imageScaleMode,
                    showClock = showClock,
                    showStatusPill = showStatusPill,
                    chimeEnabled = chimeEnabled,
                    isMuted = videoMuted,
                    kenBurnsEnabled = kenBurnsEnabled,
                    displaySeconds = slideDurationSeconds,
                    storageUsage = cacheUsage,
                    cacheLimitMb = cacheLimitMb,
                    statusMessage = settingsNotice ?: cacheNotice ?: updateStatus,
                    scrollToSection = { scrollModalToFocusedRow(it, focusIndex) },
                    onUpgradeClick = { activity?.let { billingManagerState.value?.launchPurchase(it) } },
                    onFitClick = {},
                    onCropClick = {},
                    onClockClick = {},
                    onStatusPillClick = {},
                    onChimeClick = {},
                    onMuteClick = {},
                    onKenBurnsClick = {},
                    onDisplaySecondsClick = {},
                    onCacheLimitClick = { _, _ -> },
                    onClearStorageClick = {},
                    onResetClick = {},
                    onExtraActionClick = { showSettings = false },
                    qrImage = { Image(bitmap = it, contentDescription = null, modifier = Modifier.fillMaxSize()) },
                    upgradeButtonContent = ComposableSingletons.FramePlayerScreenKt.unlockLabel,
                    fitLabel = { focused, selected -> OptionLabel(focused, stringResource(R.string.scale_fit), selected, this) },
                    cropLabel = { focused, selected -> OptionLabel(focused, stringResource(R.string.scale_crop), selected, this) },
                    clockLabel = { _, focused -> FramePlayerPanelLambda(showClockState, focused).invoke(this, currentComposer, 0) },
                    statusPillLabel = { _, focused -> FramePlayerHeaderLambda(showStatusPillState, focused).invoke(this, currentComposer, 0) },
                    chimeLabel = { _, focused -> FramePlayerLayoutLambda(chimeEnabledState, focused).invoke(this, currentComposer, 0) },
                    soundLabel = { _, soundOn ->
                        Icon(if (soundOn) Icons.Filled.VolumeUp else Icons.Filled.VolumeOff, contentDescription = null, tint = Color.White)
                    },
                    kenBurnsLabel = { _, focused -> FramePlayerControlsLambda(kenBurnsEnabledState, focused).invoke(this, currentComposer, 0) },
                    speedOptionLabel = { label, focused, selected -> FramePlayerStateLambda(label, focused, selected).invoke(this, currentComposer, 0) },
                    storageOptionLabel = { label, focused, selected -> FramePlayerFlagLambda(label, focused, selected).invoke(this, currentComposer, 0) },
                    clearStorageLabel = { PanelLabel(stringResource(R.string.storage_clear_btn), it) },
                    resetLabel = { PanelLabel(stringResource(R.string.start_demo), it) },
                    extraActionLabel = { PanelLabel(stringResource(R.string.btn_close), it) },
                )
            }
        }

        // Hide the ❤ animation again after ~2 s.
        LaunchedEffect(showLoveAnimation) {
            if (showLoveAnimation) {
                // showLoveAnimation is the key, so setting it true again while the heart is
                // showing changes nothing and does not extend the 2.2 s. Setting it false here
                // hides the heart and ends the effect.
                delay(2200L)
                showLoveAnimation = false
            }
        }
        AnimatedVisibility(
            visible = showLoveAnimation,
            modifier = Modifier.align(Alignment.Center),
            enter = fadeIn(tween(150)) + scaleIn(tween(300)),
            exit = fadeOut(tween(400)) + scaleOut(tween(400)),
            content = ComposableSingletons.FramePlayerScreenKt.loveReactionContent,
        )

        // Drawn last in the box, so the sleep overlay covers everything, including an open
        // settings panel.
        AnimatedVisibility(
            visible = isSleeping,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(tween(300)),
            exit = fadeOut(tween(300)),
            content = ComposableSingletons.FramePlayerScreenKt.sleepOverlayContent,
        )
    }
}

/**
 * maxLines 1 keeps labels from wrapping inside the 42 dp option buttons. Focused entries are white
 * and bold, the rest grey.
 */
@Composable
private fun PanelLabel(text: String, focused: Boolean = false) {
    // The option buttons are disabled (the remote drives them), so the label sets its own colour.
    Text(
        text, color = if (focused) Color.White else Color(0xFFD4D4D8), fontSize = 12.sp, maxLines = 1,
        fontWeight = if (focused) FontWeight.Bold else FontWeight.Normal,
    )
}

// Labels of the settings panel, built by the Java lambdas that the panel's label slots invoke.
// The toggles read their state; the focused entry is bold.
@Composable
fun ClockToggleLabel(focused: Boolean, toggleState: MutableState<Boolean>, scope: RowScope) =
    PanelLabel(stringResource(if (toggleState.value) R.string.settings_clock_hide else R.string.settings_clock_show), focused)

/**
 * Picks the hide string while the pill is on and the show string while it is off. Reading
 * toggleState.value here makes the label recompose when the state changes.
 */
@Composable
fun StatusPillToggleLabel(focused: Boolean, toggleState: MutableState<Boolean>, scope: RowScope) =
    PanelLabel(stringResource(if (toggleState.value) R.string.settings_pill_hide else R.string.settings_pill_show), focused)

/**
 * Unlike the clock and pill labels, this text is written in the code rather than taken from a
 * string resource, so it does not follow the device language.
 */
@Composable
fun ChimeToggleLabel(focused: Boolean, toggleState: MutableState<Boolean>, scope: RowScope) =
    PanelLabel(if (toggleState.value) "Aviso: S\u00ed" else "Aviso: No", focused)

/**
 * Also written in the code. It shows the current on or off state, read from the state object on
 * each composition.
 */
@Composable
fun KenBurnsToggleLabel(focused: Boolean, toggleState: MutableState<Boolean>, scope: RowScope) =
    PanelLabel(if (toggleState.value) "Ken Burns: S\u00ed" else "Ken Burns: No", focused)

// Speed and storage options: the selected one is marked, the focused one is bold.
@Composable
fun OptionLabel(focused: Boolean, label: String, selected: Boolean, scope: RowScope) =
    PanelLabel(if (selected) "\u2713 $label" else label, focused)

/**
 * Storage options render the same way as speed options: a selected 512 MB appears with the check
 * mark in front.
 */
@Composable
fun StorageOptionLabel(focused: Boolean, label: String, selected: Boolean, scope: RowScope) =
    OptionLabel(focused, label, selected, scope)

/**
 * A text item fills the screen with its text, and the sender below it when there is one.
 */
@Composable
fun TextSlideView(text: String, sender: String?, modifier: Modifier = Modifier) {
    // The background is applied before the padding, so it fills the whole area while the text
    // keeps 64 dp from the edges. A transform in the caller's modifier scales both together.
    Box(modifier.background(Color(0xFF0F172A)).padding(64.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(text, color = Color.White, fontSize = 40.sp, fontWeight = FontWeight.Medium, textAlign = TextAlign.Center)
            // A blank sender is treated like a missing one, and no sender line or spacer is drawn.
            if (!sender.isNullOrBlank()) {
                Spacer(Modifier.height(18.dp))
                Text(stringResource(R.string.sent_by, sender), color = Color(0xFFA1A1AA), fontSize = 18.sp)
            }
        }
    }
}

/**
 * Plays a short two-note chime made in code, off the main thread; the track is released after
 * it has played.
 */
fun playAmbientChime(scope: CoroutineScope) {
    // The default dispatcher keeps sample generation and the wait off the main thread. The job
    // belongs to the caller's scope, and cancelling it still runs the finally block.
    scope.launch(Dispatchers.Default) {
        val sampleRate = 44100
        // 600 ms of audio: 44 100 × 6 / 10 = 26 460 samples, in two halves of 13 230.
        val count = sampleRate * 6 / 10
        // 880 Hz then 1320 Hz, each fading out over its 0.3 s.
        val samples = ShortArray(count) { i ->
            val half = count / 2
            val frequency = if (i < half) 880.0 else 1320.0
            // Because i % half restarts at 0 for the second note, each note's volume falls from 1
            // to just above 0. The 0.25 factor caps the peak at about 8 191, a quarter of full
            // scale.
            val fade = 1.0 - (i % half).toDouble() / half
            (sin(2 * PI * frequency * i / sampleRate) * fade * 0.25 * Short.MAX_VALUE).toInt().toShort()
        }
        // The buffer size is in bytes, two per 16-bit sample: 52 920 here.
        val track = AudioTrackModern.INSTANCE.create(sampleRate, count * 2)
        try {
            // Written as bytes in 16-bit PCM's little-endian layout: Robolectric, the host the
            // app also runs on, plays byte writes only.
            val bytes = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN)
            bytes.asShortBuffer().put(samples)
            track.write(bytes.array(), 0, count * 2)
            track.play()
            // Waits 26 460 000 / 44 100 = 600 ms, the length of the sound, so the finally block
            // does not release the track while it is still playing.
            delay(count * 1000L / sampleRate)
        } finally {
            track.release()
        }
    }
}

/**
 * Sends love for the current item to the server and shows the heart; never with the menu open
 * or on demo items.
 */
fun triggerLoveReaction(
    scope: CoroutineScope,
    showMenu: MutableState<Boolean>,
    loveReaction: MutableState<Boolean>,
    currentItem: MediaItem,
    manager: DeviceSecurityManager,
    @Suppress("UNUSED_PARAMETER") showThermalPanel: MutableState<Boolean>
) {
    // The top-level isDemoItem rejects items without an id, so currentItem.id is never null when
    // the reaction is sent. The heart shows at once, and the send runs afterwards in the scope.
    if (showMenu.value || isDemoItem(currentItem)) return
    loveReaction.value = true
    scope.launch { manager.sendReaction(DEFAULT_SERVER_URL, currentItem.id) }
}

// The system property "pritavo.server.url" points the frame at another server, such as the
// stand-in in stubs/; without it the built-in server is used.
internal val DEFAULT_SERVER_URL: String
    get() = System.getProperty("pritavo.server.url") ?: BuildConfig.SERVER_BASE_URL

/**
 * An item counts as demo when it has no id or lives in the demo asset folder. Anything without a
 * server id therefore gets no love reaction.
 */
internal fun isDemoItem(item: MediaItem): Boolean =
    item.id == null || item.url.startsWith("file:///android_asset/demo/")

/**
 * Installs the remote key listener on the activity, which returns handleFrameKey's Boolean for
 * each key, and returns the onDispose that clears it. With no activity, both steps do nothing.
 */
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
    activity?.setKeyEventListener { keyCode ->
        handleFrameKey(
            manager, context, demoPlaylist, overlayVisible, showMenu, menuRow, menuColumn,
            imageScaleMode, showClock, showStatusPill, chimeEnabled, scope, videoMuted,
            kenBurnsEnabled, slideDurationSec, cacheLimitMb, cacheUsage, menuStatusMessage,
            playlist, currentIndex, playlistLoaded, loveReaction, currentItem, showThermalPanel,
            keyCode
        )
    }
    // Clearing the listener on dispose stops a disposed screen from receiving keys. When a key of
    // the effect changes, this runs before the next listener is set.
    return onDispose {
        activity?.setKeyEventListener(null)
    }
}

/**
 * Returns true for keys it acts on and false for the rest. The order of checks sets priority: a
 * showing sleep overlay takes any key first, then an open settings panel takes navigation and
 * select keys, and only then do keys act on the slideshow.
 */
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
        overlayVisible.value = false
        return true
    }
    if (showMenu.value) {
        // Number of selectable entries in each settings row
        val rowSizes = listOf(2, 5, 4, 4, 3)
        // Every navigation branch indexes rowSizes by the current row. A new section needs a new
        // count here and a new wrap value in the up and down branches.
        return when (keyCode) {
            // Back and Menu both close the panel. The cursor stays where it was until the panel is
            // reopened from the slideshow, which resets it to the first button.
            KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_MENU -> {
                showMenu.value = false
                true
            }
            KeyEvent.KEYCODE_DPAD_UP -> {
                // Up from the first section wraps to the last. The column is then clamped to the
                // new row's last button: from Ken Burns at column 4, up to the scale row lands on
                // column 1, crop.
                val row = if (menuRow.intValue > 0) menuRow.intValue - 1 else 4
                menuRow.intValue = row
                val maxColumn = rowSizes[row] - 1
                if (menuColumn.intValue > maxColumn) {
                    menuColumn.intValue = maxColumn
                }
                true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                // Down wraps from section 4 back to 0. From column 4 in section 1, down to the
                // speed row clamps to column 3, the 60 s option.
                val row = (menuRow.intValue + 1) % 5
                menuRow.intValue = row
                val maxColumn = rowSizes[row] - 1
                if (menuColumn.intValue > maxColumn) {
                    menuColumn.intValue = maxColumn
                }
                true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // Left from the first button wraps to the last: in section 1, column 0 becomes 5 −
                // 1 = 4. Elsewhere it moves one step left.
                val column = if (menuColumn.intValue > 0) menuColumn.intValue else rowSizes[menuRow.intValue]
                menuColumn.intValue = column - 1
                true
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                // Right wraps with the modulo: column 3 of the speed row returns to 0.
                menuColumn.intValue = (menuColumn.intValue + 1) % rowSizes[menuRow.intValue]
                true
            }
            // The three enter keys and play/pause all act as select on the focused button.
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_NUMPAD_ENTER,
            KeyEvent.KEYCODE_DPAD_CENTER -> {
                when (menuRow.intValue) {
                    0 -> {
                        // Column 0 is fit and any other column is crop. The screen shows the
                        // change at once, and the manager persists it.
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
                            val wasEnabled = chimeEnabled.value
                            chimeEnabled.value = !wasEnabled
                            manager.saveChimeEnabled(!wasEnabled)
                            // The chime plays only when the setting is switched on, not when it is
                            // switched off.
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
                        // The list has the same values and order as the panel's speed buttons. The
                        // fallback of 15 applies only to a column outside the list.
                        val seconds = durations.getOrElse(menuColumn.intValue) { 15 }
                        slideDurationSec.intValue = seconds
                        manager.saveSlideDurationSec(seconds)
                    }
                    3 -> {
                        val limits = listOf(256, 512, 1024, 2048)
                        // Same values and order as the panel's storage buttons. After saving, the
                        // application's image loader is updated and the usage text refreshed.
                        val limit = limits.getOrElse(menuColumn.intValue) { 512 }
                        cacheLimitMb.intValue = limit
                        manager.saveCacheLimitMb(limit)
                        ((context as MainActivity).applicationContext as? PritaVoApplication)?.updateImageLoader()
                        cacheUsage.value = manager.getFormattedCacheUsage()
                        // 1024 appears as 1 GB and 2048 as 2 GB, through integer division; 256 and
                        // 512 keep MB.
                        menuStatusMessage.value =
                            "Límite: " + (if (limit >= 1024) "${limit / 1024} GB" else "$limit MB")
                    }
                    4 -> when (menuColumn.intValue) {
                        0 -> {
                            // Clears the local cache, updates the image loader and refreshes the
                            // usage shown in the storage section.
                            manager.clearLocalCache()
                            ((context as MainActivity).applicationContext as? PritaVoApplication)?.updateImageLoader()
                            cacheUsage.value = manager.getFormattedCacheUsage()
                            menuStatusMessage.value = "¡Caché de disco liberada!"
                        }
                        1 -> {
                            // Puts back the demo images at index 0. The flag passed as
                            // playlistLoaded, which is the screen's isPaired state, goes false, so
                            // demo mode shows again until a sync brings server items.
                            playlist.value = demoPlaylist
                            currentIndex.intValue = 0
                            playlistLoaded.value = false
                            menuStatusMessage.value = "¡Fotos retiradas! (Modo reposo)"
                        }
                        // The third action closes the panel, like a touch on its close button.
                        2 -> showMenu.value = false
                    }
                }
                // Select reports the key as handled even when the cursor is on a column with no
                // action.
                true
            }
            else -> false
        }
    }
    // With the panel closed, select, menu and the play keys open it at the first button. They also
    // refresh cache usage and clear any old notice.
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
        // Up sends love for the current item, under the same checks as a double tap: no love while
        // the panel is open or on a demo item.
        KeyEvent.KEYCODE_DPAD_UP -> {
            triggerLoveReaction(scope, showMenu, loveReaction, currentItem, manager, showThermalPanel)
            true
        }
        // Down toggles the status pill and persists the choice. In demo mode the pill stays
        // visible whatever the setting.
        KeyEvent.KEYCODE_DPAD_DOWN -> {
            val enabled = !showStatusPill.value
            showStatusPill.value = enabled
            manager.saveShowStatusPill(enabled)
            true
        }
        KeyEvent.KEYCODE_DPAD_LEFT -> {
            // Left steps back with wraparound: index 0 of 9 goes to 8. The slideshow effect
            // restarts on the new index, so the slide gets a full interval; on a wall, the slot
            // loop sets the clock-based index again.
            if (playlist.value.isNotEmpty()) {
                currentIndex.intValue =
                    (if (currentIndex.intValue > 0) currentIndex.intValue else playlist.value.size) - 1
            }
            true
        }
        KeyEvent.KEYCODE_DPAD_RIGHT -> {
            if (playlist.value.isNotEmpty()) {
                currentIndex.intValue = (currentIndex.intValue + 1) % playlist.value.size
            }
            true
        }
        else -> false
    }
}

/**
 * Fetches the playlist and live-event data and updates the shared state. The playlist is replaced
 * only when the server sent at least one usable item, so an empty answer leaves the current or
 * demo playlist on screen. Exceptions from fetchPlaylist propagate to the caller.
 */
internal suspend fun syncFromServer(
    manager: DeviceSecurityManager,
    liveEventActive: MutableState<Boolean>,
    liveEventTitle: MutableState<String?>,
    liveEventQrUrl: MutableState<String?>,
    licenseStatus: MutableState<String>,
    playlistLoaded: MutableState<Boolean>,
    playlist: MutableState<List<MediaItem>>,
    currentIndex: MutableIntState
) {
    val result = manager.fetchPlaylist(DEFAULT_SERVER_URL)
    // The live-event fields are copied even when the item list turns out empty, so a sync can open
    // or close the QR overlay on its own.
    liveEventActive.value = result.liveEventActive
    liveEventTitle.value = result.liveEventTitle
    liveEventQrUrl.value = result.liveEventQrUrl
    // Re-read from the manager after every fetch; the item cap below uses this fresh value.
    licenseStatus.value = manager.getLicenseStatus()
    val validItems = result.items
        .filter { it.id != null && !it.url.startsWith("file:///android_asset/demo/") }
    if (validItems.isNotEmpty()) {
        // When called from the screen, this is its isPaired state, so receiving server items also
        // counts as paired.
        playlistLoaded.value = true
        // Without the licensed status, only the first 5 items are kept: 12 server items become 5.
        val maxPhotos = if (licenseStatus.value == "licensed") Int.MAX_VALUE else 5
        val newPlaylist = validItems.take(maxPhotos).map { item ->
            // Relative paths are resolved against the server base URL
            val resolvedUrl = if (!item.url.startsWith("http://") &&
                !item.url.startsWith("https://") &&
                !item.url.isBlank()
            ) {
                // The base URL loses any trailing slash and the path gains a leading one, so
                // /media/a.jpg and media/a.jpg both become base + /media/a.jpg. Absolute http and
                // https URLs and blank URLs pass through unchanged.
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
        // Compared with equals. When the lists are equal, the state is left as is, so effects
        // keyed on the playlist do not restart. The index resets only if it now falls outside the
        // list: index 7 with a new 5-item list goes to 0, while index 3 stays.
        if (playlist.value != newPlaylist) {
            playlist.value = newPlaylist
            if (currentIndex.intValue >= playlist.value.size) {
                currentIndex.intValue = 0
            }
        }
    }
}

/**
 * Sets up billing, when there is an activity, and the sync coroutine. It returns the onDispose
 * that closes both connections. The coroutine belongs to the composable's scope, so it ends with
 * the composition rather than through onDispose.
 */
private fun DisposableEffectScope.startFrameServices(
    activity: MainActivity?,
    manager: DeviceSecurityManager,
    scope: CoroutineScope,
    liveEventActive: MutableState<Boolean>,
    liveEventTitle: MutableState<String?>,
    liveEventQrUrl: MutableState<String?>,
    licenseStatus: MutableState<String>,
    playlistLoaded: MutableState<Boolean>,
    playlist: MutableState<List<MediaItem>>,
    currentIndex: MutableIntState,
    billingManagerState: MutableState<BillingManager?>,
    socketState: MutableState<FrameWebSocketClient?>,
    listener: FramePlayerEventListener,
    pairingCode: MutableState<String>,
    billingCallback: BillingManager.BillingCallback
): DisposableEffectResult {
    // Without an activity, no billing manager is made, and the upgrade button keeps a null offer
    // and stays disabled.
    if (activity != null) {
        // The license callback refreshes the shown status and runs a sync at once, so a change of
        // license takes effect on the item cap without waiting for the 30 s loop.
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
        // The callback is attached before startConnection, so results from connecting already
        // reach it.
        billing.callback = billingCallback
        billing.startConnection()
        // Stored so the panel can read the offer and onDispose can end the connection.
        billingManagerState.value = billing
    }

    scope.launch {
        // Registers the device, syncs once and opens the socket. The client is stored before
        // connecting so that onDispose can disconnect it even while the connection is being made.
        registerDeviceAndSync(
            manager, listener, pairingCode, licenseStatus, playlistLoaded, socketState,
            liveEventActive, liveEventTitle, liveEventQrUrl, playlist, currentIndex
        )

        // Starts only after registration and the first sync have returned. After that it re-syncs
        // every 30 s, and a failed sync waits 60 s before the next try.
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

    // Setting both states to null after closing them stops later readers, such as the resume
    // handler, from using a closed client.
    return onDispose {
        socketState.value?.disconnect()
        socketState.value = null
        billingManagerState.value?.endConnection()
        billingManagerState.value = null
    }
}

/**
 * On each activity resume, the stored socket client is asked to ensure its connection and one
 * extra sync runs. If no client is stored yet, only the sync runs.
 */
private fun DisposableEffectScope.registerResumeHandler(
    activity: MainActivity?,
    scope: CoroutineScope,
    socketState: MutableState<FrameWebSocketClient?>,
    manager: DeviceSecurityManager,
    liveEventActive: MutableState<Boolean>,
    liveEventTitle: MutableState<String?>,
    liveEventQrUrl: MutableState<String?>,
    licenseStatus: MutableState<String>,
    playlistLoaded: MutableState<Boolean>,
    playlist: MutableState<List<MediaItem>>,
    currentIndex: MutableIntState
): DisposableEffectResult {
    activity?.setOnResumeListener {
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
    // Clears the listener, so the activity stops calling into a disposed screen.
    return onDispose {
        activity?.setOnResumeListener(null)
    }
}

/**
 * Settings panel content. Sections 0 to 4 (scale, effects, speed, storage, actions) are driven by the
 * TV remote: [focusedSection] is the highlighted section and [focusedIndex] the button inside it.
 */
@Composable
internal fun FramePlayerSettingsPanel(
    focusedSection: Int,
    focusedIndex: Int,
    isPairingPending: Boolean,
    licenseState: String,
    pairingCode: String,
    purchaseOffer: Any?,
    isBillingReady: Boolean,
    scaleMode: String,
    showClock: Boolean,
    showStatusPill: Boolean,
    chimeEnabled: Boolean,
    isMuted: Boolean,
    kenBurnsEnabled: Boolean,
    displaySeconds: Int,
    storageUsage: String,
    cacheLimitMb: Int,
    statusMessage: String?,
    scrollToSection: suspend (ScrollState) -> Unit,
    onUpgradeClick: () -> Unit,
    onFitClick: () -> Unit,
    onCropClick: () -> Unit,
    onClockClick: () -> Unit,
    onStatusPillClick: () -> Unit,
    onChimeClick: () -> Unit,
    onMuteClick: () -> Unit,
    onKenBurnsClick: () -> Unit,
    onDisplaySecondsClick: (Int) -> Unit,
    onCacheLimitClick: (Int, String) -> Unit,
    onClearStorageClick: () -> Unit,
    onResetClick: () -> Unit,
    onExtraActionClick: () -> Unit,
    qrImage: @Composable (ImageBitmap) -> Unit,
    upgradeButtonContent: @Composable RowScope.() -> Unit,
    fitLabel: @Composable RowScope.(focused: Boolean, selected: Boolean) -> Unit,
    cropLabel: @Composable RowScope.(focused: Boolean, selected: Boolean) -> Unit,
    clockLabel: @Composable RowScope.(enabled: Boolean, focused: Boolean) -> Unit,
    statusPillLabel: @Composable RowScope.(enabled: Boolean, focused: Boolean) -> Unit,
    chimeLabel: @Composable RowScope.(enabled: Boolean, focused: Boolean) -> Unit,
    soundLabel: @Composable RowScope.(focused: Boolean, soundOn: Boolean) -> Unit,
    kenBurnsLabel: @Composable RowScope.(enabled: Boolean, focused: Boolean) -> Unit,
    speedOptionLabel: @Composable RowScope.(label: String, focused: Boolean, selected: Boolean) -> Unit,
    storageOptionLabel: @Composable RowScope.(label: String, focused: Boolean, selected: Boolean) -> Unit,
    clearStorageLabel: @Composable RowScope.(focused: Boolean) -> Unit,
    resetLabel: @Composable RowScope.(focused: Boolean) -> Unit,
    extraActionLabel: @Composable RowScope.(focused: Boolean) -> Unit
) {
    // All values come in as parameters, so the panel's only state is its scroll position. A change
    // of focused section, but not of button, calls scrollToSection, which the screen points at
    // scrollModalToFocusedRow with its focused row.
    val scrollState = rememberScrollState()
    LaunchedEffect(focusedSection) {
        scrollToSection(scrollState)
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 20.dp, vertical = 14.dp)
            .verticalScroll(scrollState)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painter = painterResource(R.drawable.ic_pritavo_logo),
                    contentDescription = "PritaVo",
                    modifier = Modifier.size(36.dp)
                )
                Spacer(modifier = Modifier.width(10.dp))
                Text(
                    text = stringResource(R.string.settings_title),
                    color = Color.White,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // Any license state other than the exact text licensed shows the free badge, matching
            // the five-item cap in syncFromServer.
            val isLicensed = licenseState == "licensed"
            Box(
                modifier = Modifier
                    .background(if (isLicensed) Color(0x33F59E0B) else Color(0x3371717A), RoundedCornerShape(8.dp))
                    .border(
                        1.dp,
                        if (isLicensed) Color(0xFFF59E0B) else Color(0xFF52525B),
                        RoundedCornerShape(8.dp)
                    )
                    .padding(horizontal = 10.dp, vertical = 4.dp)
            ) {
                Text(
                    text = if (isLicensed) "\u2b50\ufe0f Pro Vitalicia" else "\ud83c\udd93 Free (5 fotos)",
                    color = Color(if (isLicensed) 0xFFFCD34D else 0xFFD4D4D8),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }

        Spacer(modifier = Modifier.height(14.dp))

        // Unpaired frames get pairing instructions with a QR code and the code itself. Paired
        // frames get one green line with the code.
        if (isPairingPending) {
            Text(
                text = stringResource(R.string.connect_title),
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
            Spacer(modifier = Modifier.height(6.dp))

            // No QR is built for a blank code or for the screen's four-dash placeholder. The 400
            // px bitmap is drawn in a 160 dp white square and rebuilt only when the code changes.
            val qrBitmap = remember(pairingCode) {
                if (!pairingCode.isBlank() && pairingCode != "----") {
                    QrCodeGenerator.generateQrBitmap(QrCodeGenerator.getTelegramPairingUrl(pairingCode), 400)
                } else {
                    null
                }
            }

            if (qrBitmap != null) {
                Surface(
                    modifier = Modifier.padding(10.dp).size(160.dp),
                    shape = RoundedCornerShape(16.dp),
                    color = Color.White
                ) {
                    qrImage(qrBitmap)
                }
                Text(
                    text = stringResource(R.string.scan_qr_desc),
                    color = Color(0xFF38BDF8),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center
                )
                Spacer(modifier = Modifier.height(10.dp))
            }

            Text(
                text = stringResource(R.string.or_manual_code),
                color = Color(0xFFA1A1AA),
                fontSize = 12.sp,
                textAlign = TextAlign.Center
            )
            Spacer(modifier = Modifier.height(8.dp))
            Box(
                modifier = Modifier
                    .background(Color(0xFF27272A), RoundedCornerShape(14.dp))
                    .padding(horizontal = 24.dp, vertical = 8.dp)
            ) {
                Text(
                    text = pairingCode,
                    color = Color(0xFF38BDF8),
                    fontSize = 28.sp,
                    fontWeight = FontWeight.ExtraBold,
                    fontFamily = FontFamily.Monospace,
                    letterSpacing = 3.sp
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = stringResource(R.string.connect_footer),
                color = Color(0xFF94A3B8),
                fontSize = 11.sp,
                textAlign = TextAlign.Center
            )
        } else {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0x3310B981), RoundedCornerShape(10.dp))
                    .border(1.dp, Color(0x6610B981), RoundedCornerShape(10.dp))
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .background(Color(0xFF10B981), RoundedCornerShape(4.dp))
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(
                        text = stringResource(R.string.screen_paired_title),
                        color = Color(0xFF6EE7B7),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.SemiBold
                    )
                }
                Text(
                    text = "C\u00f3digo: $pairingCode",
                    color = Color(0xFFA7F3D0),
                    fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace
                )
            }
        }

        Spacer(modifier = Modifier.height(14.dp))

        // Shown for any state other than licensed. It stays disabled until billing is ready and a
        // lifetime offer exists, and from then on a touch starts the purchase.
        if (licenseState != "licensed") {
            Button(
                onClick = onUpgradeClick,
                modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                enabled = purchaseOffer != null && isBillingReady,
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4F46E5)),
                content = upgradeButtonContent
            )
        }

        HorizontalDivider(thickness = 1.dp, color = Color(0xFF3F3F46))
        Spacer(modifier = Modifier.height(12.dp))

        // Section 0: scale mode
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    if (focusedSection == 0) Color(0x1838BDF8) else Color(0x0AFFFFFF),
                    RoundedCornerShape(12.dp)
                )
                .border(
                    1.5.dp,
                    if (focusedSection == 0) Color(0x8038BDF8) else Color(0x223F3F46),
                    RoundedCornerShape(12.dp)
                )
                .padding(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.settings_scale_title),
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                if (focusedSection == 0) {
                    Text(
                        text = "\u25c0 Mando TV \u25b6",
                        color = Color(0xFF38BDF8),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Spacer(modifier = Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each option button's colours follow two facts: whether its value is selected,
                // and whether the remote cursor is on it. Focus adds a 2 dp border and a brighter
                // fill.
                val isFit = scaleMode == "fit"
                val fitFocused = focusedSection == 0 && focusedIndex == 0
                OutlinedButton(
                    onClick = onFitClick,
                    modifier = Modifier.weight(1f).height(42.dp),
                    enabled = false,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (fitFocused) {
                            if (isFit) Color(0xFF0284C7) else Color(0xFF1E293B)
                        } else {
                            if (isFit) Color(0xFF0369A1) else Color(0xFF27272A)
                        },
                        contentColor = if (!fitFocused && !isFit) Color(0xFFA1A1AA) else Color.White
                    ),
                    border = BorderStroke(
                        if (fitFocused) 2.dp else 1.dp,
                        if (fitFocused || isFit) Color(0xFF38BDF8) else Color(0xFF3F3F46)
                    ),
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 6.dp)
                ) {
                    fitLabel(fitFocused, isFit)
                }

                val isCrop = scaleMode == "crop"
                val cropFocused = focusedSection == 0 && focusedIndex == 1
                OutlinedButton(
                    onClick = onCropClick,
                    modifier = Modifier.weight(1f).height(42.dp),
                    enabled = false,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (cropFocused) {
                            if (isCrop) Color(0xFF0284C7) else Color(0xFF1E293B)
                        } else {
                            if (isCrop) Color(0xFF0369A1) else Color(0xFF27272A)
                        },
                        contentColor = if (!cropFocused && !isCrop) Color(0xFFA1A1AA) else Color.White
                    ),
                    border = BorderStroke(
                        if (cropFocused) 2.dp else 1.dp,
                        if (cropFocused || isCrop) Color(0xFF38BDF8) else Color(0xFF3F3F46)
                    ),
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 6.dp)
                ) {
                    cropLabel(cropFocused, isCrop)
                }
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // Section 1: display, effects and sound toggles
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    if (focusedSection == 1) Color(0x1838BDF8) else Color(0x0AFFFFFF),
                    RoundedCornerShape(12.dp)
                )
                .border(
                    1.5.dp,
                    if (focusedSection == 1) Color(0x8038BDF8) else Color(0x223F3F46),
                    RoundedCornerShape(12.dp)
                )
                .padding(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Visualizaci\u00f3n, Efectos & Sonido",
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                if (focusedSection == 1) {
                    Text(
                        text = "\u25c0 Mando TV \u25b6",
                        color = Color(0xFF38BDF8),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The five toggles in section 1 map to focusedIndex 0..4 in left-to-right order:
                // clock, status pill, chime, sound, Ken Burns. Reordering the buttons changes which
                // index selects which toggle.
                val clockFocused = focusedSection == 1 && focusedIndex == 0
                OutlinedButton(
                    onClick = onClockClick,
                    modifier = Modifier.weight(1f).height(42.dp),
                    enabled = false,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (clockFocused) {
                            // Off focus, the toggle buttons use dark fills for both on and off.
                            // Only the blue border and white text show that a toggle is on.
                            if (showClock) Color(0xFF0284C7) else Color(0xFF1E293B)
                        } else if (!showClock) {
                            Color(0xFF27272A)
                        } else {
                            Color(0xFF1E293B)
                        },
                        contentColor = if (!clockFocused && !showClock) Color(0xFFA1A1AA) else Color.White
                    ),
                    border = BorderStroke(
                        if (clockFocused) 2.dp else 1.dp,
                        if (clockFocused || showClock) Color(0xFF38BDF8) else Color(0xFF3F3F46)
                    ),
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp)
                ) {
                    clockLabel(showClock, clockFocused)
                }

                val statusPillFocused = focusedSection == 1 && focusedIndex == 1
                OutlinedButton(
                    onClick = onStatusPillClick,
                    modifier = Modifier.weight(1f).height(42.dp),
                    enabled = false,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (statusPillFocused) {
                            if (showStatusPill) Color(0xFF0284C7) else Color(0xFF1E293B)
                        } else if (!showStatusPill) {
                            Color(0xFF27272A)
                        } else {
                            Color(0xFF1E293B)
                        },
                        contentColor = if (!statusPillFocused && !showStatusPill) Color(0xFFA1A1AA) else Color.White
                    ),
                    border = BorderStroke(
                        if (statusPillFocused) 2.dp else 1.dp,
                        if (statusPillFocused || showStatusPill) Color(0xFF38BDF8) else Color(0xFF3F3F46)
                    ),
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp)
                ) {
                    statusPillLabel(showStatusPill, statusPillFocused)
                }

                val chimeFocused = focusedSection == 1 && focusedIndex == 2
                OutlinedButton(
                    onClick = onChimeClick,
                    modifier = Modifier.weight(1f).height(42.dp),
                    enabled = false,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (chimeFocused) {
                            if (chimeEnabled) Color(0xFF0284C7) else Color(0xFF1E293B)
                        } else if (!chimeEnabled) {
                            Color(0xFF27272A)
                        } else {
                            Color(0xFF1E293B)
                        },
                        contentColor = if (!chimeFocused && !chimeEnabled) Color(0xFFA1A1AA) else Color.White
                    ),
                    border = BorderStroke(
                        if (chimeFocused) 2.dp else 1.dp,
                        if (chimeFocused || chimeEnabled) Color(0xFF38BDF8) else Color(0xFF3F3F46)
                    ),
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp)
                ) {
                    chimeLabel(chimeEnabled, chimeFocused)
                }

                // This toggle is shown as active while sound is on, i.e. while not muted.
                val soundFocused = focusedSection == 1 && focusedIndex == 3
                val soundOn = !isMuted
                OutlinedButton(
                    onClick = onMuteClick,
                    modifier = Modifier.weight(1f).height(42.dp),
                    enabled = false,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (soundFocused) {
                            if (!isMuted) Color(0xFF0284C7) else Color(0xFF1E293B)
                        } else if (isMuted) {
                            Color(0xFF27272A)
                        } else {
                            Color(0xFF1E293B)
                        },
                        contentColor = if (!soundFocused && isMuted) Color(0xFFA1A1AA) else Color.White
                    ),
                    border = BorderStroke(
                        if (soundFocused) 2.dp else 1.dp,
                        if (soundFocused || !isMuted) Color(0xFF38BDF8) else Color(0xFF3F3F46)
                    ),
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp)
                ) {
                    // The screen's soundLabel ignores the focus argument and shows a speaker icon
                    // chosen by soundOn.
                    soundLabel(soundFocused, soundOn)
                }

                val kenBurnsFocused = focusedSection == 1 && focusedIndex == 4
                OutlinedButton(
                    onClick = onKenBurnsClick,
                    modifier = Modifier.weight(1f).height(42.dp),
                    enabled = false,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = if (kenBurnsFocused) {
                            if (kenBurnsEnabled) Color(0xFF0284C7) else Color(0xFF1E293B)
                        } else if (!kenBurnsEnabled) {
                            Color(0xFF27272A)
                        } else {
                            Color(0xFF1E293B)
                        },
                        contentColor = if (!kenBurnsFocused && !kenBurnsEnabled) Color(0xFFA1A1AA) else Color.White
                    ),
                    border = BorderStroke(
                        if (kenBurnsFocused) 2.dp else 1.dp,
                        if (kenBurnsFocused || kenBurnsEnabled) Color(0xFF38BDF8) else Color(0xFF3F3F46)
                    ),
                    contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp)
                ) {
                    kenBurnsLabel(kenBurnsEnabled, kenBurnsFocused)
                }
            }
        }

        Spacer(modifier = Modifier.height(12.dp))

        // Section 2: photo display duration
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    if (focusedSection == 2) Color(0x1838BDF8) else Color(0x0AFFFFFF),
                    RoundedCornerShape(12.dp)
                )
                .border(
                    1.5.dp,
                    if (focusedSection == 2) Color(0x8038BDF8) else Color(0x223F3F46),
                    RoundedCornerShape(12.dp)
                )
                .padding(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.settings_speed_title),
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                if (focusedSection == 2) {
                    Text(
                        text = "\u25c0 Mando TV \u25b6",
                        color = Color(0xFF38BDF8),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Spacer(modifier = Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Same values and order as the durations list in handleFrameKey, so the cursor
                // column and the saved value agree. Only 60 gets the minute label.
                listOf(10, 15, 30, 60).forEachIndexed { index, seconds ->
                    val label = if (seconds >= 60) "1 min" else "${seconds}s"
                    // A stored value outside these four, such as 20, leaves no button marked as
                    // selected.
                    val selected = displaySeconds == seconds
                    val focused = focusedSection == 2 && focusedIndex == index
                    OutlinedButton(
                        onClick = { onDisplaySecondsClick(seconds) },
                        modifier = Modifier.weight(1f).height(42.dp),
                        enabled = false,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (focused) {
                                if (selected) Color(0xFF0284C7) else Color(0xFF1E293B)
                            } else {
                                if (selected) Color(0xFF0369A1) else Color(0xFF27272A)
                            },
                            contentColor = if (!focused && !selected) Color(0xFFA1A1AA) else Color.White
                        ),
                        border = BorderStroke(
                            if (focused) 2.dp else 1.dp,
                            if (focused || selected) Color(0xFF38BDF8) else Color(0xFF3F3F46)
                        ),
                        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp)
                    ) {
                        speedOptionLabel(label, focused, selected)
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(12.dp))
        HorizontalDivider(thickness = 1.dp, color = Color(0xFF3F3F46))
        Spacer(modifier = Modifier.height(12.dp))

        // Section 3: storage limit
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    if (focusedSection == 3) Color(0x1838BDF8) else Color(0x0AFFFFFF),
                    RoundedCornerShape(12.dp)
                )
                .border(
                    1.5.dp,
                    if (focusedSection == 3) Color(0x8038BDF8) else Color(0x223F3F46),
                    RoundedCornerShape(12.dp)
                )
                .padding(10.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.storage_title),
                    color = Color.White,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
                // Usage appears in the header only while the section is not focused; focus
                // replaces it with the remote hint.
                if (focusedSection == 3) {
                    Text(
                        text = "\u25c0 Mando TV \u25b6",
                        color = Color(0xFF38BDF8),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                } else {
                    Text(
                        text = storageUsage,
                        color = Color(0xFFA1A1AA),
                        fontSize = 11.sp,
                        fontFamily = FontFamily.Monospace
                    )
                }
            }
            Spacer(modifier = Modifier.height(6.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // Same values and order as the limits list in handleFrameKey; 1024 and 2048 are
                // labelled 1 GB and 2 GB.
                listOf(256, 512, 1024, 2048).forEachIndexed { index, sizeMb ->
                    val label = if (sizeMb >= 1024) "${sizeMb / 1024} GB" else "$sizeMb MB"
                    val selected = cacheLimitMb == sizeMb
                    val focused = focusedSection == 3 && focusedIndex == index
                    OutlinedButton(
                        onClick = { onCacheLimitClick(sizeMb, label) },
                        modifier = Modifier.weight(1f).height(42.dp),
                        enabled = false,
                        shape = RoundedCornerShape(8.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (focused) {
                                if (selected) Color(0xFF0284C7) else Color(0xFF1E293B)
                            } else {
                                if (selected) Color(0xFF0369A1) else Color(0xFF27272A)
                            },
                            contentColor = if (!focused && !selected) Color(0xFFA1A1AA) else Color.White
                        ),
                        border = BorderStroke(
                            if (focused) 2.dp else 1.dp,
                            if (focused || selected) Color(0xFF38BDF8) else Color(0xFF3F3F46)
                        ),
                        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp)
                    ) {
                        storageOptionLabel(label, focused, selected)
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(14.dp))

        // Section 4: action buttons
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    if (focusedSection == 4) Color(0x1838BDF8) else Color(0x0AFFFFFF),
                    RoundedCornerShape(12.dp)
                )
                .border(
                    1.5.dp,
                    if (focusedSection == 4) Color(0x8038BDF8) else Color(0x223F3F46),
                    RoundedCornerShape(12.dp)
                )
                .padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // The action buttons have no selected state. Their colours are fixed by role, and only
            // focus changes the fill and border.
            val clearFocused = focusedSection == 4 && focusedIndex == 0
            OutlinedButton(
                onClick = onClearStorageClick,
                modifier = Modifier.weight(1f).height(42.dp),
                enabled = false,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (clearFocused) Color(0x44DC2626) else Color.Transparent,
                    contentColor = Color(0xFFF87171)
                ),
                border = BorderStroke(
                    if (clearFocused) 2.dp else 1.dp,
                    if (clearFocused) Color(0xFFF87171) else Color(0xFF7F1D1D)
                ),
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp)
            ) {
                clearStorageLabel(clearFocused)
            }

            val resetFocused = focusedSection == 4 && focusedIndex == 1
            OutlinedButton(
                onClick = onResetClick,
                modifier = Modifier.weight(1f).height(42.dp),
                enabled = false,
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (resetFocused) Color(0x44D97706) else Color.Transparent,
                    contentColor = Color(0xFFF59E0B)
                ),
                border = BorderStroke(
                    if (resetFocused) 2.dp else 1.dp,
                    Color(if (resetFocused) 0xFFFBBF24 else 0xFFB45309)
                ),
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp)
            ) {
                resetLabel(resetFocused)
            }

            val extraFocused = focusedSection == 4 && focusedIndex == 2
            // Unlike the option buttons above, which are all disabled, this one keeps the default
            // enabled state, so a touch runs onExtraActionClick. The screen passes a function that
            // closes the panel.
            Button(
                onClick = onExtraActionClick,
                modifier = Modifier.weight(1f).height(42.dp),
                shape = RoundedCornerShape(10.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = if (extraFocused) Color(0xFF0EA5E9) else Color(0xFF0284C7)
                ),
                border = BorderStroke(
                    if (extraFocused) 2.dp else 0.dp,
                    if (extraFocused) Color(0xFF38BDF8) else Color.Transparent
                ),
                contentPadding = PaddingValues(horizontal = 4.dp, vertical = 6.dp)
            ) {
                extraActionLabel(extraFocused)
            }
        }

        // Shown only when the screen passes a notice; the screen uses the first non-null of its
        // three notice states.
        if (statusMessage != null) {
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = statusMessage,
                color = Color(0xFF34D399),
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        }

        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = "PritaVo v1.0.13 (Build 17) \u2022 Google Play Store Edition",
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFF64748B),
            fontSize = 11.sp,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Loads the current slot URI into an [ExoPlayer] that lives in [AndroidView].
 * The player is recreated when [uri] changes. Unless [repeatSingle] is set, a watchdog
 * skips to the next item after 60 seconds.
 *
 * [scaleMode] `"crop"` fills the view, anything else fits it.
 * [isVideowall] selects the video-wall player layout.
 */
@Composable
fun VideoPlayer(
    uri: String,
    scaleMode: String,
    isMuted: Boolean = true,
    repeatSingle: Boolean = false,
    isVideowall: Boolean = false,
    onVideoEnded: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Keyed on uri, so each new video starts with the spinner. The listener created below receives
    // this same state object.
    val isBufferingState = remember(uri) { mutableStateOf(true) }
    var isBuffering by isBufferingState
    // Watchdog: a non-looping video that keeps playing too long is skipped.
    LaunchedEffect(uri, repeatSingle) {
        // Counted from the moment this uri was set, not from the start of playback, so buffering
        // time counts too. A new uri or a change of repeatSingle restarts the count.
        if (!repeatSingle) {
            delay(60_000L)
            Log.w("FramePlayer", "Video playback watchdog timeout (60s). Skipping to next item.")
            onVideoEnded()
        }
    }
    // One player per uri. The volume and repeat mode set here are only starting values; the
    // effects below update them on the existing player.
    val player = remember(uri) {
        // When the application is not a PritaVoApplication, the player keeps ExoPlayer's default
        // media source factory.
        val app = context.applicationContext as? PritaVoApplication
        val playerBuilder = ExoPlayer.Builder(context)
        if (app != null) playerBuilder.setMediaSourceFactory(
            DefaultMediaSourceFactory(app.videoCacheDataSourceFactory),
        )
        playerBuilder.build().apply {
            // The fully qualified name keeps media3's MediaItem apart from the playlist MediaItem
            // used elsewhere in this file.
            setMediaItem(androidx.media3.common.MediaItem.Builder().setUri(uri).build())
            repeatMode = if (repeatSingle) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
            volume = if (isMuted) 0f else 1f
            // Setting playWhenReady before prepare makes playback start as soon as enough is
            // buffered, with no separate play call.
            playWhenReady = true
            prepare()
        }
    }
    // Keyed on player as well, so the player created for a new uri gets the current mute setting.
    LaunchedEffect(isMuted, player) {
        player.volume = if (isMuted) 0f else 1f
    }
    LaunchedEffect(repeatSingle, player) {
        player.repeatMode =
            if (repeatSingle) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
    }
    // Holds the view made in the factory. The player listener and the update lambda both receive
    // this state object.
    val playerViewState = remember { mutableStateOf<PlayerView?>(null) }
    var playerView by playerViewState
    // Shares the uri key with the player, so the previous player loses its listener and is
    // released when the uri changes. An error skips to the next item like the end does.
    DisposableEffect(uri) {
        val listener = VideoPlayerListener(playerViewState, repeatSingle, onVideoEnded, isBufferingState)
        player.addListener(listener)
        ExoPlayerDisposable(player, listener)
    }
    Box(modifier) {
        // The factory runs once per AndroidView. It picks the wall layout or a plain PlayerView,
        // hides the controller and applies the scale mode; later scale changes arrive through the
        // update lambda.
        AndroidView(
            factory = { viewContext ->
                val pv =
                    if (isVideowall) {
                        LayoutInflater
                            .from(viewContext)
                            .inflate(R.layout.view_videowall_player, null) as PlayerView
                    } else {
                        PlayerView(viewContext)
                    }
                pv.apply {
                    this.player = player
                    useController = false
                    resizeMode =
                        if (scaleMode == "crop") {
                            // Zoom fills the view and cuts off the edges; Fit shows the whole
                            // frame with bars, as ContentScale does for images.
                            androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                        } else {
                            androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT
                        }
                    layoutParams =
                        ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                        )
                }
                playerView = pv
                pv.post(PlayerViewHoverRunnable(pv, 0))
                pv
            },
            modifier = Modifier.fillMaxSize(),
            update = PlayerViewBindingLambda(playerViewState, scaleMode),
        )
        // Drawn on top of the player view while the buffering state is true.
        if (isBuffering) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(
                    modifier = Modifier.size(36.dp),
                    color = Color.White.copy(alpha = 0.75f),
                    strokeWidth = 2.5.dp,
                )
            }
        }
    }
}

/**
 * Binds a PlayerView on each update: remembers it, applies the scale mode and relayouts it.
 */
fun bindPlayerView(scaleMode: String, playerViewState: MutableState<PlayerView?>, pv: PlayerView) {
    // Writes the view into the state on every call. resizeMode follows the current scale mode, and
    // the posted runnable runs on a later turn of the view's message queue rather than
    // immediately.
    playerViewState.value = pv
    pv.resizeMode =
        if (scaleMode == "crop") {
            androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM
        } else {
            androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
    pv.post(PlayerViewHoverRunnable(pv, 0))
}

/**
 * Relayouts the view once it is attached, so it sizes itself to the video.
 */
fun resetPlayerView(pv: PlayerView) {
    // requestLayout only schedules a new measure and layout pass; it does not perform one
    // immediately.
    pv.requestLayout()
}

/**
 * Linear interpolation: fraction 0 gives start and 1 gives stop, and values outside 0 to 1
 * extrapolate. lerpFloat(10f, 20f, 0.25f) = 12.5f.
 */
private fun lerpFloat(start: Float, stop: Float, fraction: Float): Float =
    (stop - start) * fraction + start
