/*
 * Lazily creates one Widevine OfflineLicenseHelper that requests licenses from the fixed DRM_URL
 * through a DefaultHttpDataSource factory.
 */
package com.brentvatne.offline_module.download.data

import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.OfflineLicenseHelper
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource

class OfflineLicenseHelperProvider {
    companion object {
        private lateinit var offlineLicenseHelper: OfflineLicenseHelper
        /**
         * License server endpoint; every license request made through the helper goes here.
         */
        private const val DRM_URL =
            "https://widevine-dash.ezdrm.com/widevine-php/widevine-foreignkey.php?pX=YOUR_PX_ID"

        fun get(): OfflineLicenseHelper {
            if (!this::offlineLicenseHelper.isInitialized) {
                // The event dispatcher is created without any listeners added, so DRM session
                // events from these license requests reach no one.
                offlineLicenseHelper = OfflineLicenseHelper.newWidevineInstance(
                    DRM_URL,
                    DefaultHttpDataSource.Factory(),
                    DrmSessionEventListener.EventDispatcher()
                )
            }
            return offlineLicenseHelper
        }
    }
}
