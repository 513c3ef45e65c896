/*
 * Puts a newly received media item at the front of the shared playlist and cuts the list to the
 * license limit. It then jumps playback to the new item, marks the device as paired and as showing
 * a featured new arrival, and plays a chime when that is enabled.
 */
package com.pritavo.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

suspend fun handleNewMedia(
    url: String,
    type: String,
    caption: String?,
    sender: String?,
    mediaId: Int?,
    licenseStatus: MutableState<String>,
    playlist: MutableState<List<MediaItem>>,
    currentIndex: MutableIntState,
    isPaired: MutableState<Boolean>,
    isFeaturedNewArrival: MutableState<Boolean>,
    chimeEnabled: MutableState<Boolean>,
    coroutineScope: CoroutineScope
) {
    // Relative paths are resolved against the default server
    val fixedUrl = if (url.startsWith("http://") || url.startsWith("https://") || url.isBlank()) {
        url
    } else {
        val baseUrl = DEFAULT_SERVER_URL.trimEnd('/')
        // The base has its trailing slashes trimmed, so one slash is added only when the path
        // lacks it: "photos/1.jpg" becomes base + "/photos/1.jpg", while "/photos/1.jpg" is
        // appended unchanged; absolute and blank URLs are kept as given.
        val slash = if (url.startsWith("/")) "" else "/"
        "$baseUrl$slash$url"
    }
    val newItem = MediaItem(type = type, url = fixedUrl, caption = caption, sender = sender, id = mediaId)
    val maxPhotos = if (licenseStatus.value == "licensed") Int.MAX_VALUE else 5
    // Demo items and any earlier copy with the same id are dropped, so a re-sent id is never
    // listed twice; when mediaId is null, existing items with a null id are removed as well.
    val updatedList = listOf(newItem) + playlist.value.filter { !isDemoItem(it) && it.id != mediaId }
    // Without a "licensed" status the cap is 5, so five stored items plus the new one loses the
    // last entry.
    playlist.value = updatedList.take(maxPhotos)
    currentIndex.intValue = 0
    isPaired.value = true
    isFeaturedNewArrival.value = true
    if (chimeEnabled.value) playAmbientChime(coroutineScope)
}
