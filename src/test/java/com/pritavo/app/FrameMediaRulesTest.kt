package com.pritavo.app

import androidx.compose.runtime.mutableStateOf
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.test.core.app.ApplicationProvider
import coil.Coil
import com.pritavo.app.data.DeviceSecurityManager
import com.pritavo.app.ui.VideoPlayerListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FrameMediaRulesTest {
    @Test
    fun videoEndAndErrorMoveOnUnlessSingleItemRepeats() {
        for (repeatSingle in listOf(false, true)) {
            var movedOn = 0
            val buffering = mutableStateOf(true)
            val listener = VideoPlayerListener(mutableStateOf(null), repeatSingle, { movedOn++ }, buffering)
            listener.onPlaybackStateChanged(Player.STATE_ENDED)
            listener.onPlayerError(PlaybackException("broken", null, PlaybackException.ERROR_CODE_IO_UNSPECIFIED))
            assertEquals(if (repeatSingle) 0 else 2, movedOn)
            assertFalse(buffering.value)
        }
    }

    @Test
    fun imageDiskCacheTakesSavedLimitWithin128To4096Mb() {
        val app = ApplicationProvider.getApplicationContext<PritaVoApplication>()
        for ((savedMb, usedMb) in listOf(64 to 128L, 512 to 512L, 8192 to 4096L)) {
            DeviceSecurityManager(app).saveCacheLimitMb(savedMb)
            app.updateImageLoader()
            assertEquals(usedMb shl 20, Coil.imageLoader(app).diskCache!!.maxSize)
        }
    }
}
