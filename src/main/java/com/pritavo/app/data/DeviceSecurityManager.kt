/*
 * Keeps a display device's identity, server credentials and playback settings in one private
 * SharedPreferences file, and talks to a server over HTTP to register, fetch a playlist, send
 * reactions and unpair. Each network method runs on Dispatchers.IO and reads the stored device id
 * and token. Registration and playlist fetches write back what the server returns, such as the
 * token, pairing code, license status or paired flag, so later calls and getters see that state.
 * getDeviceId creates and persists the id on first use, and registerDevice falls back once to
 * rotateDeviceIdForRecovery on HTTP 403. The cache helpers measure and empty the app cache
 * directory and Coil's caches.
 */
package com.pritavo.app.data

import android.content.Context
import android.provider.Settings
import android.util.Log
import coil.Coil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.File
import java.util.Locale
import java.util.UUID

class DeviceSecurityManager(private val context: Context) {
    
    /**
     * Every setting and credential in this class lives in this one file. Writes use apply(), which
     * persists in the background while the in-memory value is updated at once, so a getter called
     * right after a save already returns the new value.
     */
    private val prefs = context.getSharedPreferences("pritavo_security_prefs", Context.MODE_PRIVATE)
    
    companion object {
        private const val TAG = "PritaVo.Security"
        private const val KEY_DEVICE_TOKEN = "pritavo_device_token"
        private const val KEY_DEVICE_ID = "pritavo_device_id"
        private const val KEY_PAIRING_CODE = "pritavo_pairing_code"
        private const val KEY_LICENSE_STATUS = "pritavo_license_status"
        private const val KEY_CACHE_LIMIT_MB = "pritavo_cache_limit_mb"
        private const val KEY_CHIME_ON_NEW_MEDIA = "pritavo_chime_on_new_media"
        private const val KEY_SLIDE_DURATION_SEC = "pritavo_slide_duration_sec"
        private const val KEY_IMAGE_SCALE_MODE = "pritavo_image_scale_mode"
        private const val KEY_KEN_BURNS_ENABLED = "pritavo_ken_burns_enabled"
        private const val KEY_SHOW_CLOCK = "pritavo_show_clock"
        private const val KEY_SHOW_STATUS_PILL = "pritavo_show_status_pill"
        private const val KEY_VIDEO_MUTED = "pritavo_video_muted"
        // Used by cacheLimitMb until saveCacheLimitMb stores a value. Nothing in this class
        // enforces the limit; getFormattedCacheUsage only displays it.
        const val DEFAULT_CACHE_LIMIT_MB = 1024
    }

    /**
     * Defaults to 14 seconds until saveSlideDurationSec stores a value, which is returned exactly
     * as saved.
     */
    val slideDurationSec: Int
        get() = prefs.getInt(KEY_SLIDE_DURATION_SEC, 14)

    fun saveSlideDurationSec(sec: Int) {
        prefs.edit().putInt(KEY_SLIDE_DURATION_SEC, sec).apply()
    }

    val chimeEnabled: Boolean
        get() = prefs.getBoolean(KEY_CHIME_ON_NEW_MEDIA, true)

    fun saveChimeEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_CHIME_ON_NEW_MEDIA, enabled).apply()
    }

    val cacheLimitMb: Int
        get() = prefs.getInt(KEY_CACHE_LIMIT_MB, DEFAULT_CACHE_LIMIT_MB)

    fun saveCacheLimitMb(mb: Int) {
        prefs.edit().putInt(KEY_CACHE_LIMIT_MB, mb).apply()
        Log.i(TAG, "Updated local cache limit to: $mb MB")
    }

    /**
     * Retrieves or generates an Android-ID-based deviceId.
     * Prefixed with "gf-".
     */
    fun getDeviceId(): String {
        val existingId = prefs.getString(KEY_DEVICE_ID, null)
        // A stored id is reused on every later call, so it stays the same across restarts until
        // rotateDeviceIdForRecovery replaces it.
        if (!existingId.isNullOrBlank()) return existingId

        // Any lookup exception becomes null, so id creation does not throw and falls through to
        // the random branch.
        val androidId = try {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        } catch (_: Exception) {
            null
        }
        val generatedId = when {
            androidId.isNullOrBlank() -> "gf-${UUID.randomUUID()}"
            // This one hard-coded ANDROID_ID is handled like a missing one, so such a device gets
            // a random UUID-based id instead.
            androidId == "9774d56d682e549c" -> "gf-${UUID.randomUUID()}"
            else -> "gf-$androidId"
        }
        // Persisting here keeps the random branches stable too: the first call may produce a
        // gf-<uuid>, and every later call returns that same stored string rather than a new UUID.
        prefs.edit().putString(KEY_DEVICE_ID, generatedId).apply()
        Log.i(TAG, "Generated persistent deviceId: $generatedId")
        return generatedId
    }

    /**
     * Gives the device a fresh identity: a new random id, no token, no pairing code and a cleared
     * paired flag. The next registerDevice call therefore sends only the new id, with no
     * device_token field or X-Device-Token header.
     */
    fun rotateDeviceIdForRecovery(): String {
        val regeneratedId = "gf-${UUID.randomUUID()}"
        prefs.edit()
            .putString(KEY_DEVICE_ID, regeneratedId)
            .remove(KEY_DEVICE_TOKEN)
            .remove(KEY_PAIRING_CODE)
            .apply()
        saveIsPaired(false)
        Log.w(TAG, "Rotated deviceId for clean recovery: $regeneratedId")
        return regeneratedId
    }

    fun getDeviceToken(): String? {
        return prefs.getString(KEY_DEVICE_TOKEN, null)
    }

    fun saveDeviceToken(token: String) {
        prefs.edit().putString(KEY_DEVICE_TOKEN, token).apply()
    }

    fun savePairingCode(code: String) {
        prefs.edit().putString(KEY_PAIRING_CODE, code).apply()
    }

    fun getPairingCode(): String? {
        return prefs.getString(KEY_PAIRING_CODE, null)
    }

    fun saveLicenseStatus(status: String) {
        prefs.edit().putString(KEY_LICENSE_STATUS, status).apply()
    }

    fun getLicenseStatus(): String {
        // Returns "demo" both when the key is missing and when the stored value is null.
        return prefs.getString(KEY_LICENSE_STATUS, "demo") ?: "demo"
    }

    fun saveIsPaired(isPaired: Boolean) {
        // Uses the literal key "is_paired" rather than a companion constant, so getIsPaired must
        // keep using the same string.
        prefs.edit().putBoolean("is_paired", isPaired).apply()
    }

    fun getIsPaired(): Boolean {
        return prefs.getBoolean("is_paired", false)
    }

    fun saveImageScaleMode(mode: String) {
        prefs.edit().putString(KEY_IMAGE_SCALE_MODE, mode).apply()
    }

    fun getImageScaleMode(): String {
        return prefs.getString(KEY_IMAGE_SCALE_MODE, "fit") ?: "fit"
    }

    fun saveKenBurnsEnabled(enabled: Boolean) {
        prefs.edit().putBoolean(KEY_KEN_BURNS_ENABLED, enabled).apply()
    }

    fun getKenBurnsEnabled(): Boolean {
        return prefs.getBoolean(KEY_KEN_BURNS_ENABLED, true)
    }

    fun saveShowClock(show: Boolean) {
        prefs.edit().putBoolean(KEY_SHOW_CLOCK, show).apply()
    }

    fun getShowClock(): Boolean {
        return prefs.getBoolean(KEY_SHOW_CLOCK, true)
    }

    fun saveShowStatusPill(show: Boolean) {
        prefs.edit().putBoolean(KEY_SHOW_STATUS_PILL, show).apply()
    }

    fun getShowStatusPill(): Boolean {
        return prefs.getBoolean(KEY_SHOW_STATUS_PILL, false)
    }

    fun saveVideoMuted(muted: Boolean) {
        prefs.edit().putBoolean(KEY_VIDEO_MUTED, muted).apply()
    }

    fun getVideoMuted(): Boolean {
        return prefs.getBoolean(KEY_VIDEO_MUTED, true)
    }

    /**
     * Returns bytes used by the app's cache directory.
     */
    fun getCacheSizeBytes(): Long {
        return calculateDirSize(context.cacheDir)
    }

    /**
     * Adds up file lengths recursively. A missing directory, or a null from listFiles(), counts as
     * 0. Example: a directory holding a 100-byte file plus a subdirectory with a 50-byte file
     * returns 150.
     */
    private fun calculateDirSize(dir: File?): Long {
        if (dir == null || !dir.exists()) return 0L
        var size: Long = 0
        dir.listFiles()?.forEach { file ->
            size += if (file.isDirectory) {
                calculateDirSize(file)
            } else {
                file.length()
            }
        }
        return size
    }

    /**
     * Clears the image loader caches and the local image cache folder.
     * Returns the cache size in bytes measured before clearing.
     */
    fun clearLocalCache(): Long {
        // Measured before clearing, so the value is the whole cacheDir total, not just what gets
        // deleted. It is returned even if clearing throws.
        val freedBytes = getCacheSizeBytes()
        try {
            // Clear Coil disk and memory caches
            Coil.imageLoader(context).diskCache?.clear()
            // After both Coil caches, the image_cache subfolder of cacheDir is emptied, but the
            // folder itself is kept. Any exception here is logged and swallowed.
            Coil.imageLoader(context).memoryCache?.clear()

            // Delete any other temporary cached image folders if created
            deleteDirContents(File(context.cacheDir, "image_cache"))

            Log.i(TAG, "Local cache purged. Freed ~$freedBytes bytes.")
        } catch (e: Exception) {
            Log.e(TAG, "Error purging local cache", e)
        }
        return freedBytes
    }

    /**
     * Works depth first, so each subdirectory is emptied before its own delete() is called. The
     * top directory itself is not deleted, and the results of delete() are not checked.
     */
    private fun deleteDirContents(dir: File?) {
        if (dir == null || !dir.exists()) return
        dir.listFiles()?.forEach { file ->
            if (file.isDirectory) {
                deleteDirContents(file)
            }
            file.delete()
        }
    }

    // --- HTTP Setup & Registration ---
    private val httpClient = okhttp3.OkHttpClient()
    /**
     * Shared content type for the JSON bodies POSTed by registerDevice, sendReaction and
     * unpairFromServer.
     */
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * Registers this device on the given server. 
     * Performs a synchronous network call within IO Dispatchers context.
     */
    suspend fun registerDevice(
        serverBaseUrl: String,
        deviceName: String = getDefaultDeviceName(),
        allowRecoveryRetry: Boolean = true
    ): Result<RegistrationResult> = withContext(Dispatchers.IO) {
        try {
            val deviceId = getDeviceId()
            val deviceToken = getDeviceToken()
            // trimEnd('/') strips any trailing slashes from the base URL, so a base ending in one
            // or more slashes yields the same endpoint as one without.
            val endpoint = "${serverBaseUrl.trimEnd('/')}/api/device/register"

            val jsonBody = JSONObject().apply {
                put("device_id", deviceId)
                put("device_name", deviceName)
                put("device_type", "android")
                // A stored token is sent twice, in the body and in the X-Device-Token header
                // below. With no token, or a blank one, neither is sent.
                if (!deviceToken.isNullOrBlank()) {
                    put("device_token", deviceToken)
                }
            }

            val requestBuilder = okhttp3.Request.Builder()
                .url(endpoint)
                .post(jsonBody.toString().toRequestBody(jsonMediaType))
            if (!deviceToken.isNullOrBlank()) {
                requestBuilder.header("X-Device-Token", deviceToken)
            }
            val request = requestBuilder.build()

            val response = httpClient.newCall(request).execute()
            val statusCode = response.code
            // The body is read before the status checks so the failure message can include it. A
            // missing body becomes an empty string.
            val bodyString = response.body?.string() ?: ""

            // Only the first attempt may recover. The recursive call passes allowRecoveryRetry =
            // false, so a second 403 goes to the failure branch instead of rotating again.
            if (statusCode == 403 && allowRecoveryRetry) {
                Log.w(TAG, "HTTP 403 during registration for $deviceId; rotating deviceId and retrying...")
                rotateDeviceIdForRecovery()
                return@withContext registerDevice(
                    serverBaseUrl = serverBaseUrl,
                    deviceName = deviceName,
                    allowRecoveryRetry = false
                )
            }

            if (!response.isSuccessful) {
                Log.e(TAG, "Device registration failed: HTTP $statusCode -> $bodyString")
                return@withContext Result.failure(SecurityException("Registration failed: HTTP $statusCode ($bodyString)"))
            }

            // A success body that is not a JSON object throws here, and the catch turns that into
            // Result.failure.
            val jsonResp = JSONObject(bodyString)
            val serverToken = jsonResp.optString("device_token", "")
            // "----" marks a missing code. The check below keeps it from overwriting a stored
            // code, but it is still returned in RegistrationResult.
            val pairingCode = jsonResp.optString("pairing_code", "----")
            val licenseStatus = jsonResp.optString("license_status", "demo")
            val isPairedState = jsonResp.optBoolean("is_paired", false)

            // The literal text "null" is treated like a blank value, so grid and position become
            // Kotlin null. They are only returned, never persisted.
            val videowallGrid = jsonResp.optString("videowall_grid", "").takeIf { it.isNotBlank() && it != "null" }
            val videowallPos = jsonResp.optString("videowall_pos", "").takeIf { it.isNotBlank() && it != "null" }

            // Save security tokens
            if (serverToken.isNotBlank()) {
                saveDeviceToken(serverToken)
            }
            if (pairingCode.isNotBlank() && pairingCode != "----") {
                savePairingCode(pairingCode)
            }
            saveLicenseStatus(licenseStatus)
            // Only true is stored. A false from the server leaves the existing flag as it was,
            // whereas fetchPlaylist overwrites it either way.
            if (isPairedState) {
                saveIsPaired(true)
            }

            Log.i(TAG, "Device registered successfully: id=$deviceId, code=$pairingCode, licensed=$licenseStatus, paired=$isPairedState, grid=$videowallGrid, pos=$videowallPos")
            // The token falls back to the locally stored one when the server sends none. Example:
            // server "" with stored "abc" gives "abc"; with nothing stored it gives "".
            Result.success(
                RegistrationResult(
                    deviceId = deviceId,
                    deviceToken = serverToken.ifBlank { deviceToken ?: "" },
                    pairingCode = pairingCode,
                    licenseStatus = licenseStatus,
                    isPaired = isPairedState,
                    videowallGrid = videowallGrid,
                    videowallPos = videowallPos
                )
            )
        } catch (e: Exception) {
            Log.e(TAG, "Exception during registerDevice", e)
            Result.failure(e)
        }
    }

    /**
     * Fetches the queue of photos for this device.
     */
    suspend fun fetchPlaylist(serverBaseUrl: String): PlaylistResult = withContext(Dispatchers.IO) {
        try {
            // The query uses the lowercase language only, while the header uses the full tag.
            // Example: a de-DE locale gives lang=de and Accept-Language de-DE.
            val deviceLang = java.util.Locale.getDefault().language.lowercase()
            val deviceId = getDeviceId()
            val endpoint = "${serverBaseUrl.trimEnd('/')}/api/device/${deviceId}/playlist?lang=${deviceLang}"
            val languageHeader = try {
                java.util.Locale.getDefault().toLanguageTag()
            } catch (_: Throwable) {
                java.util.Locale.getDefault().language
            }
            
            val requestBuilder = okhttp3.Request.Builder()
                .url(endpoint)
                .addHeader("Accept-Language", languageHeader)
            val deviceToken = getDeviceToken()
            if (!deviceToken.isNullOrBlank()) {
                requestBuilder.addHeader("X-Device-Token", deviceToken)
            }
            val request = requestBuilder.build()

            val response = httpClient.newCall(request).execute()
            // Any non-2xx status returns an empty PlaylistResult, with no items and the live event
            // off, and leaves stored pairing and license state unchanged.
            if (!response.isSuccessful) {
                response.close()
                return@withContext PlaylistResult()
            }

            val bodyString = response.body?.string() ?: "{}"
            val jsonResp = JSONObject(bodyString)
            
            // Sync paired & license status
            val isPairedState = jsonResp.optBoolean("is_paired", false)
            // Overwritten on every successful fetch, so a response without is_paired marks the
            // device unpaired.
            saveIsPaired(isPairedState)

            // Falls back to the stored status, so a response without the field keeps the current
            // value.
            val licenseStatus = jsonResp.optString("license_status", getLicenseStatus())
            saveLicenseStatus(licenseStatus)

            val liveEvent = jsonResp.optJSONObject("live_event")
            // A missing live_event object gives inactive, with a null title and QR URL. Blank
            // strings are also turned into null.
            val liveEventActive = liveEvent?.optBoolean("active", false) ?: false
            val liveEventTitle = liveEvent?.optString("title", "")?.takeIf { it.isNotBlank() }
            val liveEventQrUrl = liveEvent?.optString("qr_url", "")?.takeIf { it.isNotBlank() }

            val itemsArray = jsonResp.optJSONArray("items")
            if (itemsArray == null) {
                return@withContext PlaylistResult(items = emptyList(), liveEventActive = liveEventActive, liveEventTitle = liveEventTitle, liveEventQrUrl = liveEventQrUrl)
            }

            val mediaList = mutableListOf<MediaItemPayload>()
            for (i in 0 until itemsArray.length()) {
                // getJSONObject throws if an entry is not an object. The catch then returns an
                // empty PlaylistResult, discarding the whole list.
                val itemObj = itemsArray.getJSONObject(i)
                // id is null when absent or JSON null. A non-numeric value yields 0 from optInt.
                val id = if (itemObj.has("id") && !itemObj.isNull("id")) itemObj.optInt("id") else null
                val type = itemObj.optString("type", "photo")
                val url = itemObj.optString("url", "")
                // JSONObject.isNull is also true for a missing key, so caption and sender are null
                // whether they are absent or JSON null.
                val caption = if (itemObj.isNull("caption")) null else itemObj.optString("caption")
                val sender = if (itemObj.isNull("sender")) null else itemObj.optString("sender")
                // Items without duration_seconds get 45, the same as MediaItemPayload's default.
                val duration = itemObj.optInt("duration_seconds", 45)
                mediaList.add(MediaItemPayload(id, type, url, caption, sender, duration))
            }
            PlaylistResult(
                items = mediaList,
                liveEventActive = liveEventActive,
                liveEventTitle = liveEventTitle,
                liveEventQrUrl = liveEventQrUrl
            )
        } catch (e: Exception) {
            Log.w(TAG, "Failed to fetch playlist", e)
            // Any exception, including malformed JSON, ends in the same empty result as an HTTP
            // failure.
            PlaylistResult()
        }
    }

    /**
     * The defaults describe the empty or failed state returned on errors: no items and no live
     * event.
     */
    data class PlaylistResult(
        val items: List<MediaItemPayload> = emptyList(),
        val liveEventActive: Boolean = false,
        val liveEventTitle: String? = null,
        val liveEventQrUrl: String? = null
    )

    /**
     * Sends a reaction for a media item to the server.
     */
    suspend fun sendReaction(serverBaseUrl: String, mediaId: Int?, reaction: String = "love"): Boolean = withContext(Dispatchers.IO) {
        try {
            val jsonBody = JSONObject().apply {
                put("device_id", getDeviceId())
                // A null mediaId leaves media_id out of the body entirely rather than sending JSON
                // null.
                if (mediaId != null) {
                    put("media_id", mediaId)
                }
                put("reaction", reaction)
            }
            val endpoint = "${serverBaseUrl.trimEnd('/')}/api/device/reaction"

            val request = okhttp3.Request.Builder()
                .url(endpoint)
                .post(jsonBody.toString().toRequestBody(jsonMediaType))
                .apply {
                    val token = getDeviceToken()
                    if (token != null) {
                        // HTTP header names are case-insensitive, so this is the same
                        // X-Device-Token header the other calls send. Here only a null token is
                        // skipped.
                        addHeader("x-device-token", token)
                    }
                }
                .build()

            // use() closes the response. The result is true only for a 2xx status, and the body is
            // never read.
            httpClient.newCall(request).execute().use { it.isSuccessful }
        } catch (e: Exception) {
            Log.w(TAG, "HTTP sendReaction failed", e)
            false
        }
    }

    /**
     * Unpairs this device on the server and stores the new pairing code it returns.
     */
    suspend fun unpairFromServer(serverBaseUrl: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val deviceId = getDeviceId()
            // With no stored token the method returns false at once, without any request.
            val token = getDeviceToken() ?: return@withContext false
            val endpoint = "${serverBaseUrl.trimEnd('/')}/api/device/unpair"
            
            val jsonBody = JSONObject().apply {
                put("device_id", deviceId)
            }

            val request = okhttp3.Request.Builder()
                .url(endpoint)
                .addHeader("X-Device-Token", token)
                .post(jsonBody.toString().toRequestBody(jsonMediaType))
                .build()

            val response = httpClient.newCall(request).execute()
            if (response.isSuccessful) {
                val body = JSONObject(response.body?.string() ?: "{}")
                val pairingCode = body.optString("pairing_code", "")
                // A blank code leaves the stored one in place. The paired flag is cleared only on
                // a successful response.
                if (pairingCode.isNotBlank()) {
                    savePairingCode(pairingCode)
                }
                saveIsPaired(false)
                return@withContext true
            }
            response.close()
            return@withContext false
        } catch (e: Exception) {
            Log.w(TAG, "Failed to unpair device cleanly", e)
            false
        }
    }

    /**
     * Built only by registerDevice. deviceToken is never null; it is "" when neither the server
     * nor preferences supplied one.
     */
    data class RegistrationResult(
        val deviceId: String,
        val deviceToken: String,
        val pairingCode: String,
        val licenseStatus: String,
        val isPaired: Boolean = false,
        val videowallGrid: String? = null,
        val videowallPos: String? = null
    )

    data class MediaItemPayload(
        val id: Int?,
        val type: String,
        val url: String,
        val caption: String?,
        val sender: String?,
        val durationSeconds: Int = 45
    )

    fun getDefaultDeviceName(): String {
        /**
         * Falls back to "Android Display" if MODEL is null, giving "PritaVo (Android Display)".
         */
        val model = android.os.Build.MODEL ?: "Android Display"
        return "PritaVo ($model)"
    }

    fun getFormattedCacheUsage(): String {
        // Converts bytes to MiB. Example: 3,145,728 bytes with the default limit formats as "3.0
        // MB / 1024 MB", and Locale.US keeps the decimal point a dot.
        val usedMb = getCacheSizeBytes() / (1024.0 * 1024.0)
        return String.format(Locale.US, "%.1f MB / %d MB", usedMb, cacheLimitMb)
    }
}
