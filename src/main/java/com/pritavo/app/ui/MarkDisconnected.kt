/*
 * Clears the shared connection flag that syncOnConnect sets to true.
 */
package com.pritavo.app.ui

internal fun markDisconnected(isConnected: androidx.compose.runtime.MutableState<Boolean>) {
    isConnected.value = false
}
