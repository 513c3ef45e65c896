/*
 * Copies a live event's active flag, title and QR URL into three Compose states, replacing earlier
 * values, nulls included.
 */
package com.pritavo.app.ui

internal fun applyLiveEventState(
    active: Boolean,
    title: String?,
    qrUrl: String?,
    liveEventActive: androidx.compose.runtime.MutableState<Boolean>,
    liveEventTitle: androidx.compose.runtime.MutableState<String?>,
    liveEventQrUrl: androidx.compose.runtime.MutableState<String?>
) {
    liveEventActive.value = active
    liveEventTitle.value = title
    liveEventQrUrl.value = qrUrl
}
