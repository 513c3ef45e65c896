/*
 * Builds a Telegram start link for a device id and renders strings as QR images for Compose.
 * generateQrBitmap encodes with ZXing, copies the module matrix into an ARGB pixel array, and
 * returns null instead of throwing.
 */
package com.pritavo.app.util

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

object QrCodeGenerator {
    private const val BOT_USERNAME = "ExamplePairingAgent"

    /**
     * Builds the Telegram start link that carries [deviceId].
     */
    fun getTelegramPairingUrl(deviceId: String): String {
        return "https://t.me/$BOT_USERNAME?start=$deviceId"
    }

    /**
     * Generate a QR code image for the given [content] string.
     * Returns null if the content is blank, is the placeholder "----", or cannot be encoded.
     */
    fun generateQrBitmap(content: String, size: Int = 512): ImageBitmap? {
        if (content.isBlank() || content == "----") return null
        return try {
            val hints = mapOf(
                EncodeHintType.MARGIN to 1,
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M
            )
            val writer = QRCodeWriter()
            // The requested size is only a minimum; ZXing can return a larger matrix, so w and h
            // are read back from it rather than reusing size.
            val matrix = writer.encode(content, BarcodeFormat.QR_CODE, size, size, hints)
            val w = matrix.width
            val h = matrix.height
            val pixels = IntArray(w * h)
            for (y in 0 until h) {
                // Row-major layout: pixel (x, y) lands at index y*w + x, so (3, 2) in a 512-wide
                // image is index 1027.
                val offset = y * w
                for (x in 0 until w) {
                    pixels[offset + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
                }
            }
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h)
            bitmap.asImageBitmap()
        } catch (_: Exception) {
            // Any encoding or bitmap failure, such as content too long for a QR code, yields null.
            null
        }
    }
}
