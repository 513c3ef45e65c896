/*
 * Sets the shared screen-off flag, which is true only when the state is "off".
 */
package com.pritavo.app.ui

import androidx.compose.runtime.MutableState

suspend fun handleScreenState(
    state: String,
    isScreenOff: MutableState<Boolean>
) {
    isScreenOff.value = state == "off"
}
