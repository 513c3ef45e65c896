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
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.random.Random

private const val DEFAULT_SERVER_URL = "https://frame-server.example"

// ── SCREEN ────────────────────────────────────────────────────────────────────
@Composable
fun FramePlayerScreen() {
    val context = LocalContext.current
    val secManager = remember { DeviceSecurityManager(context) }

    // Language-aware demo playlist (images only)
    val lang = remember {
        // Any language other than Spanish uses the English demo assets.
        if (Locale.getDefault().language.lowercase(Locale.ROOT) == "es") "es" else "en"
    }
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

    // Demo items are recognised by their asset path. They suppress the love animation, the mute
    // toggle and captions.
    fun isDemoItem(item: MediaItem): Boolean = item.url.startsWith("file:///android_asset/demo/")

    var playlist by remember { mutableStateOf(demoItems) }
    var currentIndex by remember { mutableIntStateOf(0) }

    // The modulo keeps the index in range after the playlist is replaced by a shorter one. An
    // empty playlist falls back to the first demo item.
    val item = if (playlist.isNotEmpty()) playlist[currentIndex % playlist.size] else demoItems[0]

    // "----" is shown when no pairing code is stored.
    var pairingCode by remember { mutableStateOf(secManager.getPairingCode() ?: "----") }
    var licenseStatus by remember { mutableStateOf(secManager.getLicenseStatus()) }
    var isConnected by remember { mutableStateOf(false) }
    var isPaired by remember { mutableStateOf(secManager.getIsPaired()) }
    var isSleeping by remember { mutableStateOf(false) }
    var toastMessage by remember { mutableStateOf<String?>(null) }
    var focusIndex by remember { mutableIntStateOf(0) }
    var subFocusIndex by remember { mutableIntStateOf(0) }
    var showSettings by remember { mutableStateOf(false) }
    var settingsNotice by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    var showQrCode by remember { mutableStateOf(false) }
    var qrTitle by remember { mutableStateOf<String?>(null) }
    var qrUrl by remember { mutableStateOf<String?>(null) }
    var videoMuted by remember { mutableStateOf(secManager.getVideoMuted()) }
    var isSyncing by remember { mutableStateOf(false) }
    var updateStatus by remember { mutableStateOf<String?>(null) }
    var imageScaleMode by remember { mutableStateOf(secManager.getImageScaleMode()) }
    var showClock by remember { mutableStateOf(secManager.getShowClock()) }
    var showStatusPill by remember { mutableStateOf(secManager.getShowStatusPill()) }
    var slideDurationSeconds by remember { mutableIntStateOf(secManager.getSlideDurationSec()) }
    var chimeEnabled by remember { mutableStateOf(secManager.getChimeEnabled()) }
    var kenBurnsEnabled by remember { mutableStateOf(secManager.getKenBurnsEnabled()) }
    // Set when a pushed item should stay on screen longer than the regular interval.
    var isFeaturedNewArrival by remember { mutableStateOf(false) }

    // The back key is intercepted only while settings are open.
    BackHandler(enabled = showSettings) { showSettings = false }

    var tapCount by remember { mutableIntStateOf(0) }
    var lastTapTime by remember { mutableLongStateOf(0L) }
    var tapJob by remember { mutableStateOf<Job?>(null) }
    var showLoveAnimation by remember { mutableStateOf(false) }
    var cacheUsage by remember { mutableStateOf(secManager.getFormattedCacheUsage()) }
    var cacheLimitMb by remember { mutableIntStateOf(secManager.getCacheLimitMb()) }
    var cacheNotice by remember { mutableStateOf<String?>(null) }

    // Without a MainActivity there are no remote keys, pushes or QR updates.
    val activity = context as? MainActivity

    // Remote-control key handling, rebuilt whenever the state it reads changes.
    DisposableEffect(
        activity, isSleeping, showSettings, playlist, currentIndex, showStatusPill, focusIndex,
        subFocusIndex, imageScaleMode, showClock, slideDurationSeconds, chimeEnabled, videoMuted,
        cacheLimitMb, kenBurnsEnabled,
    ) {
        activity?.onRemoteKey = { keyCode ->
            when {
                // MENU toggles the settings panel from any state.
                keyCode == KeyEvent.KEYCODE_MENU -> {
                    showSettings = !showSettings
                    true
                }
                showSettings && keyCode == KeyEvent.KEYCODE_DPAD_DOWN -> {
                    focusIndex++
                    true
                }
                showSettings && keyCode == KeyEvent.KEYCODE_DPAD_UP -> {
                    // Focus never goes below 0.
                    focusIndex = (focusIndex - 1).coerceAtLeast(0)
                    true
                }
                // With an empty playlist neither left nor right matches, so the key is reported as
                // not handled.
                !showSettings && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT && playlist.isNotEmpty() -> {
                    currentIndex = (currentIndex + 1) % playlist.size
                    true
                }
                !showSettings && keyCode == KeyEvent.KEYCODE_DPAD_LEFT && playlist.isNotEmpty() -> {
                    // Adding the size before the modulo keeps the result non-negative. For
                    // example, index 0 with 9 items gives 8.
                    currentIndex = (currentIndex - 1 + playlist.size) % playlist.size
                    true
                }
                else -> false
            }
        }
        // Clearing the hook stops the activity from calling into a composition that has left the
        // screen.
        onDispose { activity?.onRemoteKey = null }
    }

    var videowall by remember { mutableStateOf<VideowallConfig?>(null) }

    // Register callback so MainActivity can push new items to this screen
    DisposableEffect(activity) {
        activity?.registerForPush(object : MainActivity.PushCallback {
            override fun onTextSlide(text: String, sender: String) {
                // A text slide replaces the whole playlist, and the index restarts at 0.
                playlist = listOf(MediaItem("text_slide", "", text, sender = sender))
                currentIndex = 0
            }
            override fun onMediaPush(mediaUrls: List<String>, @Suppress("UNUSED_PARAMETER") intervalMs: Long, rawItems: List<MainActivity.MediaPushItem>) {
                // URLs drive the list, and raw items are matched to them by position. A URL
                // without a matching raw item becomes a photo with an empty caption.
                playlist = mediaUrls.mapIndexed { index, url ->
                    val rawItem = rawItems.getOrNull(index)
                    val itemType = if (rawItem?.mediaType == "video") "video" else "photo"
                    MediaItem(itemType, url, rawItem?.caption ?: "")
                }
                currentIndex = 0
                // This marks the first pushed item for the longer display interval in the
                // slideshow timer.
                isFeaturedNewArrival = true
            }
            override fun onLicenseChange(newStatus: String) {
                licenseStatus = newStatus
                // The license status is stored so it persists beyond this screen.
                secManager.setLicenseStatus(newStatus)
            }
            override fun onConnectionChange(connected: Boolean) {
                isConnected = connected
            }
            override fun onVideowallUpdate(entries: List<MainActivity.PlaylistEntry>, config: VideowallConfig?, positionIndex: Int, serverSlideDurationSec: Int) {
                videowall = config
                // Entries replace the playlist, and the index restarts at 0. The slot timer then
                // moves it to the wall-clock slot.
                playlist = entries.map { MediaItem(it.mediaType, it.url, it.caption) }
                currentIndex = 0
            }
            override fun onUpdateShowClock(value: Boolean) {
                showClock = value
                secManager.setShowClock(value)
            }
            override fun onUpdateShowStatusPill(value: Boolean) {
                showStatusPill = value
                secManager.setShowStatusPill(value)
            }
            override fun onUpdateVideoMuted(value: Boolean) {
                videoMuted = value
                secManager.setVideoMuted(value)
            }
            override fun onUpdateImageScaleMode(value: String) {
                imageScaleMode = value
                secManager.setImageScaleMode(value)
            }
        })
        onDispose {}
    }

    DisposableEffect(activity) {
        activity?.onShowQr = { title, url ->
            qrTitle = title
            qrUrl = url
            showQrCode = url != null
        }
        onDispose { activity?.onShowQr = null }
    }

    // Both "text_slide" and "text" render as text slides.
    val isTextSlide = item.type == "text_slide" || item.type == "text"
    val isVideo = item.type == "video"

    // Advance the slideshow. Videos advance when playback ends.
    LaunchedEffect(currentIndex, playlist.size, isVideo, slideDurationSeconds, isFeaturedNewArrival, videowall) {
        // Videos advance through the player's end callback, not through this timer.
        if (isVideo || playlist.isEmpty()) return@LaunchedEffect
        // A 1×1 config counts as a single screen.
        val isVideowall = videowall != null && (videowall!!.cols > 1 || videowall!!.rows > 1)
        // A featured new arrival stays on screen twice as long.
        val slideMs = if (isFeaturedNewArrival && currentIndex == 0 && !isVideowall) {
            // A featured arrival gets twice the set interval and skips the 3 s floor of the
            // regular branch. For example, 5 s becomes 10 000 ms.
            slideDurationSeconds * 2000L
        } else {
            // Slides never advance faster than every 3 s. For example, a setting of 2 s gives 3
            // 000 ms.
            slideDurationSeconds.coerceAtLeast(3) * 1000L
        }
        if (!isVideowall) {
            delay(slideMs)
            // Clearing the flag makes the following slides use the regular interval.
            isFeaturedNewArrival = false
            // Changing currentIndex restarts this effect, so one delay per run is enough to keep
            // the slideshow looping.
            currentIndex = (currentIndex + 1) % playlist.size
            return@LaunchedEffect
        }
        // Videowall tiles follow the wall clock so every tile shows the same slot.
        while (true) {
            val now = System.currentTimeMillis()
            // Videowall slots come from the wall clock, not from a local timer, so every device
            // whose clock agrees shows the same index whenever it started. For example, with
            // slideMs 10 000, now 1 234 567 890 123 and 9 items: 123 456 789 % 9 = 0, and the next
            // boundary is 10 000 − 123 + 30 = 9 907 ms away.
            val target = ((now / slideMs) % playlist.size).toInt()
            // Writing currentIndex restarts this effect because it is a key. The new run works out
            // the same target and sleeps to the next boundary.
            if (currentIndex != target) currentIndex = target
            // Sleep to the next slot boundary (+30ms to land just past it).
            val toNext = slideMs - now % slideMs + 30L
            // toNext is always over 30 ms. The 250 ms floor means that when a boundary is less
            // than 220 ms away, the loop wakes between 30 and 250 ms after it instead.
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
            // Each offset is in the range −6..6 px. It starts at 0 until the first 5 minute tick.
            pixelShiftX = Random.nextFloat() * 12f - 6f
            pixelShiftY = Random.nextFloat() * 12f - 6f
        }
    }

    // Ken Burns slow zoom: 0→1 linearly over the slide interval (at least 3 s),
    // restarting on every advance. Pinned at 0 for video or when disabled.
    val kenBurnsAnim = remember { Animatable(0f) }
    val kenBurnsDirection = remember(item.id, currentIndex) {
        // The result is always 0..3, which picks right, left, down or up drift. abs(Int.MIN_VALUE)
        // stays negative, but it is divisible by 4, so it still gives 0. Items without an id use
        // their position instead.
        abs(item.id?.hashCode() ?: (currentIndex * 31)) % 4
    }
    LaunchedEffect(currentIndex, item.id, kenBurnsEnabled, slideDurationSeconds) {
        if (!kenBurnsEnabled || isVideo) {
            kenBurnsAnim.snapTo(0f)
            return@LaunchedEffect
        }
        // This uses the same 3 s floor as the slide timer. On a featured arrival the slide stays
        // twice as long, so the zoom reaches 1 halfway through and then holds.
        val durationMs = (slideDurationSeconds * 1000).coerceAtLeast(3000)
        // Restarting from 0 makes every slide begin unzoomed, even when the key change lands
        // mid-animation.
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
                // A tap counts toward a double tap only when it comes within 400 ms of the
                // previous one.
                tapCount = if (now - lastTapTime < 400L) tapCount + 1 else 1
                lastTapTime = now
                // Cancelling the pending single-tap job stops a double tap from also toggling
                // settings.
                tapJob?.cancel()
                if (tapCount >= 2) {
                    tapCount = 0
                    // No love animation is shown while settings are open or on demo slides.
                    if (!showSettings && !isDemoItem(item)) showLoveAnimation = true
                } else {
                    // The single-tap action waits out the 400 ms double-tap window. It refreshes
                    // cache usage just before the panel opens.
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
            TextSlideView(
                item.caption ?: item.url,
                item.sender,
                Modifier.fillMaxSize().graphicsLayer {
                    // Videowall: show only this device's tile of the full picture.
                    val wall = videowall
                    // This shows one tile of the whole picture. The layer is scaled cols × rows
                    // from its top-left corner, then shifted back by the tile's column and row
                    // times the layer size. On a 2×2 wall at 1920×1080, tile row 0, col 1 gets
                    // scale 2 and translationX −1920, which leaves the top-right quarter visible.
                    if (wall != null && (wall.cols > 1 || wall.rows > 1)) {
                        transformOrigin = TransformOrigin(0f, 0f)
                        scaleX = wall.cols.toFloat()
                        scaleY = wall.rows.toFloat()
                        translationX = -wall.myCol * size.width
                        translationY = -wall.myRow * size.height
                    }
                },
            )
        } else if (isVideo) {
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
                val isVideowall = videowall != null && (videowall!!.cols > 1 || videowall!!.rows > 1)
                // The end callback advances the slideshow and does nothing on an empty playlist.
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
            if (!isDemoItem(item)) {
                // Mute toggle
                Surface(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(bottom = 28.dp)
                        .clickable {
                            val muted = !videoMuted
                            videoMuted = muted
                            secManager.setVideoMuted(muted)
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
            // Only http URLs start with the spinner, so local demo assets never show it. Keying on
            // the URL resets the flag for each item.
            var isLoading by remember(item.url) { mutableStateOf(item.url.startsWith("http")) }

            // Warm the image cache with the next photo in the playlist.
            LaunchedEffect(currentIndex, playlist) {
                // Only the next photo with a non-blank URL is prefetched. After the last item this
                // wraps to the first.
                if (playlist.size > 1) {
                    val next = playlist[(currentIndex + 1) % playlist.size]
                    if (next.type == "photo" && !next.url.isBlank()) {
                        Coil.imageLoader(context).enqueue(ImageRequest.Builder(context).data(next.url).build())
                    }
                }
            }

            // Blurred full-bleed backdrop behind the photo.
            val backdropRequest = ImageRequest.Builder(context).data(item.url).crossfade(true).build()
            // The backdrop gets no videowall or Ken Burns transform, so it always fills the
            // screen.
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
                    if (wall != null && (wall.cols > 1 || wall.rows > 1)) {
                        transformOrigin = TransformOrigin(0f, 0f)
                        scaleX = wall.cols.toFloat()
                        scaleY = wall.rows.toFloat()
                        translationX = -wall.myCol * size.width
                        translationY = -wall.myRow * size.height
                    } else {
                        if (kenBurnsEnabled) {
                            val progress = kenBurnsAnim.value
                            // Zoom tops out at 1.08×. Drift is 2% of the layer width, for example
                            // 38.4 px on a 1920 px wide screen.
                            val scale = 1f + 0.08f * progress
                            scaleX = scale
                            scaleY = scale
                            val drift = size.width * 0.02f * progress
                            when (kenBurnsDirection) {
                                0 -> translationX = drift
                                1 -> translationX = -drift
                                2 -> translationY = drift
                                else -> translationY = -drift
                            }
                        }
                        // The shift is added on top of any Ken Burns drift so both apply.
                        // Videowall tiles get neither effect, which keeps the tiles aligned.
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

        var clockTick by remember { mutableLongStateOf(System.currentTimeMillis()) }
        // Clock: refresh every 15 s while the clock overlay is on.
        LaunchedEffect(showClock) {
            // Turning the clock off ends the loop, and turning it back on restarts it. The shown
            // minute can lag by up to 15 s.
            if (!showClock) return@LaunchedEffect
            while (true) {
                clockTick = System.currentTimeMillis()
                delay(15_000L)
            }
        }
        if (showClock && !isSecondaryWallTile) {
            // Keying on clockTick reformats the text only on each tick, not on every
            // recomposition.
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
        // Items with an id count as server items. In demo mode the status pill shows even when it
        // is switched off.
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
                        // The dot is green while connected and red otherwise.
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

        // Captions are hidden on text slides and demo items.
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
                    // When there is no sender, the line falls back to the demo-mode text.
                    val senderLine = item.sender?.let { stringResource(R.string.sent_by, it) }
                        ?: stringResource(R.string.demo_mode)
                    Text(senderLine, color = Color(0xFFA1A1AA), fontSize = 13.sp)
                }
            }
        }

        // Secondary wall tiles hide the QR code.
        if (showQrCode && !qrUrl.isNullOrBlank() && !isSecondaryWallTile) {
            // The bitmap is regenerated only when the URL changes. A null result shows no panel.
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
                // The empty fallback keeps the box drawable while it fades out after the message
                // is cleared.
                Text(toastMessage ?: "", color = Color.White, fontSize = 15.sp)
            }
        }

        AnimatedVisibility(
            visible = showSettings,
            modifier = Modifier.align(Alignment.Center),
            enter = fadeIn(tween(200)),
            exit = fadeOut(tween(200)),
        ) {
            SettingsScreen(
                secManager = secManager,
                isDemoMode = isDemoMode,
                licenseStatus = licenseStatus,
                pairingCode = pairingCode,
                focusIndex = focusIndex,
                showClock = showClock,
                onShowClockChange = {
                    showClock = it
                    secManager.setShowClock(it)
                },
                showStatusPill = showStatusPill,
                onShowStatusPillChange = {
                    showStatusPill = it
                    secManager.setShowStatusPill(it)
                },
                videoMuted = videoMuted,
                onVideoMutedChange = {
                    videoMuted = it
                    secManager.setVideoMuted(it)
                },
                imageScaleMode = imageScaleMode,
                onImageScaleModeChange = {
                    imageScaleMode = it
                    secManager.setImageScaleMode(it)
                },
                cacheUsage = cacheUsage,
                notice = settingsNotice ?: cacheNotice ?: updateStatus,
                isSyncing = isSyncing,
                onClose = { showSettings = false },
            )
        }

        // Hide the ❤ animation again after ~2 s.
        LaunchedEffect(showLoveAnimation) {
            // The icon hides 2.2 s after it appears. A new double tap restarts the timer only
            // after it has gone false.
            if (showLoveAnimation) {
                delay(2200L)
                showLoveAnimation = false
            }
        }
        AnimatedVisibility(
            visible = showLoveAnimation,
            modifier = Modifier.align(Alignment.Center),
            enter = fadeIn(tween(150)) + scaleIn(tween(300)),
            exit = fadeOut(tween(400)) + scaleOut(tween(400)),
        ) {
            Icon(
                Icons.Filled.Favorite,
                contentDescription = null,
                tint = Color(0xFFFF4466),
                modifier = Modifier.size(160.dp),
            )
        }

        // This is drawn last, so the black sleep overlay covers everything else.
        AnimatedVisibility(
            visible = isSleeping,
            modifier = Modifier.fillMaxSize(),
            enter = fadeIn(tween(300)),
            exit = fadeOut(tween(300)),
        ) {
            Box(Modifier.fillMaxSize().background(Color.Black))
        }
    }
}
