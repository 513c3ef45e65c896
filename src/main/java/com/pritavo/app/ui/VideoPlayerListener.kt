/*
 * Turns player events into shared Compose state and callbacks. Each playback state change updates
 * the buffering flag. Readiness and video size changes post a runnable to the current PlayerView.
 * Reaching the end or failing calls onVideoEnded unless repeatSingle is set.
 */
package com.pritavo.app.ui

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.ui.PlayerView

class VideoPlayerListener(
    private val playerViewRef: MutableState<PlayerView?>,
    private val repeatSingle: Boolean,
    private val onVideoEnded: () -> Unit,
    private val isBuffering: MutableState<Boolean>
) : Player.Listener {

    companion object {
        @JvmStatic
        fun requestPlayerLayout(playerViewRef: MutableState<PlayerView?>) {
            // Does nothing while no view is attached.
            playerViewRef.value?.requestLayout()
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        // Idle counts as buffering too, so the flag stays true from creation until READY or ENDED.
        isBuffering.value = playbackState == Player.STATE_BUFFERING || playbackState == Player.STATE_IDLE
        if (playbackState == Player.STATE_READY) {
            // Re-trigger layout after video is prepared
            playerViewRef.value?.post(VideoListenerRunnable(playerViewRef))
        }
        if (playbackState == Player.STATE_ENDED) {
            if (!repeatSingle) {
                onVideoEnded.invoke()
            }
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        Log.e("FramePlayer", "Video error: ${error.message}", error)
        // Clears buffering so the flag does not stay true after a failed load.
        isBuffering.value = false
        // Skip to next item on error, unless repeating single video
        if (!repeatSingle) {
            onVideoEnded.invoke()
        }
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // Re-trigger layout after video dimensions are known
        playerViewRef.value?.post(VideoListenerRunnable(playerViewRef))
    }
}
