/*
 * Lazily creates a single OfflineLicenseChecker and returns it on every later call; only the
 * context from the first call is used.
 */
package com.brentvatne.offline_module.download.data

import android.content.Context
import com.brentvatne.offline_module.download.model.OfflineLicenseChecker

object OfflineLicenseCheckerProvider {
    private lateinit var SINGLETON: OfflineLicenseChecker

    fun getSingleton(context: Context): OfflineLicenseChecker {
        if (!this::SINGLETON.isInitialized) {
            SINGLETON = OfflineLicenseChecker(context)
        }
        return SINGLETON
    }
}
