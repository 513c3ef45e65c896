/*
 * Clears the local cache, rebuilds the image loader when the app is a PritaVoApplication, then
 * refreshes the displayed usage text.
 */
package com.pritavo.app.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.pritavo.app.PritaVoApplication
import com.pritavo.app.data.DeviceSecurityManager

// Helper to clear local cache and refresh usage text
internal fun clearCacheAndUpdateUsage(
    securityManager: DeviceSecurityManager,
    context: Context,
    cacheUsageText: MutableState<String>
) {
    securityManager.clearLocalCache()
    (context.applicationContext as? PritaVoApplication)?.updateImageLoader()
    // Read after clearing so the text reflects the emptied cache.
    cacheUsageText.value = securityManager.getFormattedCacheUsage()
}
