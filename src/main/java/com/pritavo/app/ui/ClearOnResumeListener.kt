/*
 * Disposal result that clears the activity's resume listener when the effect ends; a null activity
 * does nothing.
 */
package com.pritavo.app.ui

import androidx.compose.runtime.DisposableEffectResult
import com.pritavo.app.MainActivity

private class ClearOnResumeListener(
    private val activity: MainActivity?
) : DisposableEffectResult {
    override fun dispose() {
        activity?.setOnResumeListener(null)
    }
}
