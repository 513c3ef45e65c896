/*
 * Tears down a player when its Compose disposable effect leaves: the listener is detached first so
 * no callbacks arrive, then playback stops and the player is released.
 */
package com.pritavo.app.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

class ExoPlayerDisposable(
    private val exoPlayer: ExoPlayer,
    private val listener: VideoPlayerListener
) : DisposableEffectResult {
    override fun dispose() {
        exoPlayer.removeListener(listener)
        exoPlayer.stop() // Stop playback before releasing
        exoPlayer.release()
    }
}
