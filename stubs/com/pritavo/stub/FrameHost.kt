/*
 * FrameHost: a device stand-in for trying the app by hand. It is NOT a test (surefire's default
 * patterns skip its name): the README's start command runs it through JUnitCore. It starts the
 * frame server stand-in (FrameServer), points the app at it (system property pritavo.server.url),
 * runs MainActivity under Robolectric with the main looper (and with it the clock, Compose's frames
 * and the background loopers) driven in real time, and reads typed commands, one a line:
 *   DPAD_UP, DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT, DPAD_CENTER, MENU, BACK, ...   a remote key
 *   tap | doubletap     touch the screen centre (one tap: settings panel; two taps: love)
 *   wait N              let N seconds pass
 *   shot FILE.png       screenshot to a PNG file
 *   quit                (end of input quits too)
 * Videos need decoders (a device): plain stand-ins for H.264 (pass-through) and AAC (silence) are
 * registered through Robolectric's shadow codec API; they decode nothing, so a video shows black
 * but plays to its end.
 */
package com.pritavo.stub

import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaCodecInfo.CodecCapabilities
import android.media.MediaCodecInfo.CodecProfileLevel
import android.media.MediaCrypto
import android.media.MediaFormat
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import com.pritavo.app.MainActivity
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class FrameHost {
    private lateinit var activity: MainActivity
    private var clock = System.nanoTime()
    private var drawn = 0L
    private var screen: Bitmap? = null

    @Test
    fun run() {
        val server = FrameServer.start(0)
        System.setProperty("pritavo.server.url", server.baseUrl())
        println("Frame server stand-in at ${server.baseUrl()} (admin calls: see the README or FrameServer.java)")
        addDecoders()
        // Frames come as the clock advances, not at once (that would run the clock ahead of time).
        ShadowChoreographer.setPaused(true)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("MainActivity started; type a key name, tap, doubletap, wait N, shot FILE.png or quit")
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            System.`in`.bufferedReader().forEachLine { lines.put(it) }
            lines.put("quit")
        }
        while (true) {
            val line = lines.poll(10, TimeUnit.MILLISECONDS)?.trim()
            step()
            if (line.isNullOrEmpty()) continue
            if (line == "quit") break
            command(line)
        }
        println("quit")
        server.shutdown()
        System.clearProperty("pritavo.server.url")
    }

    /**
     * Runs the main looper up to now (Robolectric's clock follows the real one) and, as a display
     * would, draws the screen every 100 ms: what animates while drawn (Coil's crossfade) moves on.
     */
    private fun step() {
        val ms = (System.nanoTime() - clock) / 1_000_000
        if (ms > 0) {
            clock += ms * 1_000_000
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        }
        if (System.nanoTime() - drawn > 100_000_000) {
            drawn = System.nanoTime()
            draw()
        }
    }

    private fun draw(): Bitmap {
        val view = activity.window.decorView
        val bitmap = screen?.takeIf { it.width == view.width && it.height == view.height }
            ?: Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { screen = it }
        bitmap.eraseColor(0)
        view.draw(Canvas(bitmap))
        return bitmap
    }

    private fun pass(ms: Long) {
        val end = System.nanoTime() + ms * 1_000_000
        while (System.nanoTime() < end) {
            Thread.sleep(10)
            step()
        }
    }

    private fun command(line: String) {
        val words = line.split(Regex("\\s+"))
        when {
            words[0] == "wait" && words.size == 2 && words[1].toDoubleOrNull() != null -> {
                pass((words[1].toDouble() * 1000).toLong())
                println("waited ${words[1]} s")
            }
            words[0] == "shot" && words.size == 2 -> {
                val file = File(words[1]).absoluteFile
                val bitmap = draw()
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot ${bitmap.width}x${bitmap.height} saved to $file")
            }
            line == "tap" -> {
                tap()
                println("tapped the screen centre")
            }
            line == "doubletap" -> {
                tap()
                pass(100)
                tap()
                println("double-tapped the screen centre")
            }
            words.size == 1 && KeyEvent.keyCodeFromString("KEYCODE_" + line.uppercase()) != KeyEvent.KEYCODE_UNKNOWN -> {
                val code = KeyEvent.keyCodeFromString("KEYCODE_" + line.uppercase())
                val handled = activity.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code))
                println("key ${line.uppercase()} sent (${if (handled) "handled" else "not handled"})")
            }
            else -> println("unknown command: $line (a key name, tap, doubletap, wait N, shot FILE.png, quit)")
        }
    }

    private fun tap() {
        val view = activity.window.decorView
        val x = view.width / 2f
        val y = view.height / 2f
        val down = SystemClock.uptimeMillis()
        activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        pass(50)
        activity.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0))
        step()
    }

    /** Stand-in decoders: enough for ExoPlayer to pick one and play a video to its end. */
    private fun addDecoders() {
        for (mime in listOf(MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC)) {
            val name = "stand-in.decoder.$mime"
            val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }
            val capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
            if (mime.startsWith("video/")) {
                capabilities
                    .setProfileLevels(arrayOf(CodecProfileLevel().apply {
                        profile = CodecProfileLevel.AVCProfileHigh
                        level = CodecProfileLevel.AVCLevel62
                    }))
                    .setColorFormats(intArrayOf(CodecCapabilities.COLOR_FormatYUV420Flexible))
            }
            ShadowMediaCodecList.addCodec(
                MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities.build()).build()
            )
            // A video buffer holds a whole compressed frame (a 4K key frame can take megabytes).
            val config = if (mime.startsWith("video/")) {
                ShadowMediaCodec.CodecConfig(4_000_000, 4_000_000) { input, output -> output.put(input) }
            } else {
                ShadowMediaCodec.CodecConfig(100_000, 100_000, SilentAudio())
            }
            ShadowMediaCodec.addDecoder(name, config)
        }
    }

    /** Silence for each AAC frame: 1024 samples of 16-bit PCM on every channel. */
    private class SilentAudio : ShadowMediaCodec.CodecConfig.Codec {
        private var frameBytes = 0

        override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
            frameBytes = 1024 * 2 * format.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
        }

        override fun process(input: ByteBuffer, output: ByteBuffer) {
            if (!input.hasRemaining()) return
            input.position(input.limit())
            output.put(ByteArray(frameBytes))
        }
    }
}
