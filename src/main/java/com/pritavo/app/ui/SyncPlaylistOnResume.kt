/*
 * Refreshes live event and playlist state from the server when the app resumes. The live event
 * fields are written first. Only items that have an id and are not bundled demo assets count. They
 * mark the device as paired, are capped by license status, and get relative URLs made absolute
 * against the server. The playlist is replaced only when it differs. Any exception is logged, and
 * updates made before it stay in place.
 */
package com.pritavo.app.ui

import android.util.Log
import androidx.compose.runtime.MutableState
import com.pritavo.app.data.DeviceSecurityManager

private suspend fun syncPlaylistOnResume(
    securityManager: DeviceSecurityManager,
    liveEventActive: MutableState<Boolean>,
    liveEventTitle: MutableState<String?>,
    liveEventQrUrl: MutableState<String?>,
    isPaired: MutableState<Boolean>,
    licenseStatus: MutableState<String>,
    playlist: MutableState<List<MediaItem>>
) {
    try {
        val remoteResult = securityManager.fetchPlaylist(DEFAULT_SERVER_URL)

        // Update live event state
        liveEventActive.value = remoteResult.liveEventActive
        liveEventTitle.value = remoteResult.liveEventTitle
        liveEventQrUrl.value = remoteResult.liveEventQrUrl

        val remotePayloadItems = remoteResult.items
            .filter { it.id != null && !it.url.startsWith("file:///android_asset/demo/") }

        // An empty filtered list leaves pairing, license status and playlist untouched.
        if (remotePayloadItems.isNotEmpty()) {
            isPaired.value = true
            // Refresh license status
            licenseStatus.value = securityManager.getLicenseStatus()
            // Unlicensed devices keep only the first five items; for example, eight items become
            // five.
            val maxItems = if (licenseStatus.value == "licensed") Int.MAX_VALUE else 5
            val remoteItems = remotePayloadItems.take(maxItems).map { p ->
                val url = p.url
                val absoluteUrl = if (url.startsWith("http://") || url.startsWith("https://") ||
                    url.isBlank()
                ) url else {
                    // Trimming the server's trailing slash and adding a leading one gives exactly
                    // one slash: "a.mp4" and "/a.mp4" both become server + "/a.mp4".
                    DEFAULT_SERVER_URL.trimEnd('/') + (if (url.startsWith("/")) url else "/$url")
                }
                MediaItem(type = p.type, url = absoluteUrl, caption = p.caption, sender = p.sender, id = p.id)
            }

            if (playlist.value != remoteItems) {
                playlist.value = remoteItems
            }
        }
    } catch (e: Exception) {
        Log.w("PritaVo.UI", "Sync on resume failed: ${e.message}")
    }
}
