/*
 * Scrolls the modal to the focused row: rows 0 to 3 use fixed 140-pixel steps, row 4 goes to the
 * bottom, and any other index leaves the scroll unchanged.
 */
package com.pritavo.app.ui

import androidx.compose.foundation.ScrollState

internal suspend fun scrollModalToFocusedRow(
    modalScrollState: ScrollState,
    focusedModalRow: Int
) {
    when (focusedModalRow) {
        0 -> modalScrollState.animateScrollTo(0)
        1 -> modalScrollState.animateScrollTo(140)
        2 -> modalScrollState.animateScrollTo(280)
        3 -> modalScrollState.animateScrollTo(420)
        4 -> modalScrollState.animateScrollTo(modalScrollState.maxValue)
    }
}
