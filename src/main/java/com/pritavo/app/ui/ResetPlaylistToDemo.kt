package com.pritavo.app.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

// Helper to reset the playlist to the demo items and rewind to the first item
internal fun resetPlaylistToDemo(
    initialDemo: List<MediaItem>,
    playlist: MutableState<List<MediaItem>>,
    currentIndex: MutableIntState
) {
    playlist.value = initialDemo
    // Rewinds so the old index cannot point past a shorter demo list.
    currentIndex.value = 0
}
