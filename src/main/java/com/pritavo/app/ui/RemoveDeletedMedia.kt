package com.pritavo.app.ui

import androidx.compose.runtime.MutableIntState

internal fun removeDeletedMedia(
    initialDemo: List<MediaItem>,
    playlist: androidx.compose.runtime.MutableState<List<MediaItem>>,
    mediaId: Long,
    currentIndex: MutableIntState
) {
    // Items with a null id never match, so they are always kept.
    val updatedItems = playlist.value.filterNot { it.id?.toLong() == mediaId }
    // Fall back to the demo items once nothing is left
    playlist.value = updatedItems.ifEmpty { initialDemo }
    // For example, at index 2 of three items, removing one resets the index to 0.
    if (currentIndex.intValue >= playlist.value.size) currentIndex.intValue = 0
}
