package com.pritavo.app.ui

import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.pritavo.app.PritaVoApplication
import com.pritavo.app.R
import kotlinx.coroutines.delay

/**
 * Loads the current slot URI into an [ExoPlayer] that lives in [AndroidView].
 * The player is recreated when [uri] changes. Unless [repeatSingle] is set, a watchdog
 * skips to the next item after 60 seconds.
 *
 * [gridKey] is the scale mode: `"crop"` fills the view, anything else fits it.
 * [showLoadingOverlay] selects the video-wall player layout.
 */
@Composable
fun VideoPlayer(
    uri: String,
    gridKey: String,
    isMuted: Boolean = true,
    repeatSingle: Boolean = false,
    showLoadingOverlay: Boolean = false,
    onVideoEnded: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    // Reset per uri so the spinner shows again for each new item until its first frame or a
    // non-buffering state.
    var isBuffering by remember(uri) { mutableStateOf(true) }
    // Watchdog: a non-looping video that keeps playing too long is skipped.
    LaunchedEffect(uri, repeatSingle) {
        // Keyed on uri and repeatSingle, so every new item or mode switch restarts the full 60
        // seconds; leaving composition cancels it.
        if (!repeatSingle) {
            delay(60_000L)
            Log.w("FramePlayer", "Video playback watchdog timeout (60s). Skipping to next item.")
            onVideoEnded()
        }
    }
    val player = remember(uri) {
        // When the application is not a PritaVoApplication, the player keeps ExoPlayer's default
        // media source factory.
        val app = context.applicationContext as? PritaVoApplication
        val factoryBuilder = ExoPlayer.Builder(context)
        if (app != null) factoryBuilder.setMediaSourceFactory(
            DefaultMediaSourceFactory(app.videoCacheDataSourceFactory),
        )
        factoryBuilder.build().apply {
            setMediaItem(MediaItem.Builder().setUri(uri).build())
            repeatMode = if (repeatSingle) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
            volume = if (isMuted) 0f else 1f
            playWhenReady = true
            prepare()
        }
    }
    // Applies later mute changes without rebuilding the player; keying on player also reapplies
    // them to each recreated player.
    LaunchedEffect(isMuted, player) {
        player.volume = if (isMuted) 0f else 1f
    }
    LaunchedEffect(repeatSingle, player) {
        player.repeatMode =
            if (repeatSingle) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
    }
    var playerView by remember { mutableStateOf<PlayerView?>(null) }
    // Shares the uri key with the player, so the previous player loses its listener and is
    // released when the uri changes.
    DisposableEffect(uri) {
        val listener = object : Player.Listener {
            override fun onPlaybackStateChanged(playbackState: Int) {
                // Any state other than buffering hides the spinner; ENDED advances only when not
                // repeating a single item.
                isBuffering = playbackState == Player.STATE_BUFFERING
                if (playbackState == Player.STATE_ENDED && !repeatSingle) {
                    onVideoEnded()
                }
            }

            // Clears the spinner even if no state change follows, and relayouts so the view sizes
            // itself to the video.
            override fun onRenderedFirstFrame() {
                isBuffering = false
                playerView?.requestLayout()
            }
        }
        player.addListener(listener)
        onDispose {
            player.removeListener(listener)
            player.release()
        }
    }
    Box(modifier) {
        AndroidView(
            factory = { viewContext ->
                val pv =
                    if (showLoadingOverlay) {
                        // Inflating with a null parent drops the root's layout params, so they are
                        // set explicitly below.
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
                        if (gridKey == "crop") {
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
                pv.post { pv.requestLayout() }
                pv
            },
            modifier = Modifier.fillMaxSize(),
            update = { pv ->
                playerView = pv
                pv.resizeMode =
                    if (gridKey == "crop") {
                        androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                    } else {
                        androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_FIT
                    }
                pv.post { pv.requestLayout() }
            },
        )
        // Drawn after the AndroidView so it sits above the video.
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
 * For example, lerpFloat(10f, 20f, 0.25f) is 12.5; fractions outside 0..1 extrapolate.
 */
private fun lerpFloat(start: Float, stop: Float, fraction: Float): Float =
    (stop - start) * fraction + start
