/*
 * React Native bridge module. download registers a new Downloader under the url, then runs its
 * downloadAsset on a background handler thread, passing the promise along. stopDownload hands the
 * url to ReactDownloadMethodManager, which force-stops that Downloader, sends a remove for the
 * queued download and drops the entry.
 */
package com.brentvatne.offline_module.react

import android.os.Handler
import android.os.HandlerThread
import com.brentvatne.offline_module.download.ForceStopDownloadingHelper
import com.brentvatne.offline_module.download.model.Downloader
import com.brentvatne.offline_module.download.model.VideoDto
import com.brentvatne.offline_module.download.util.ReactDownloadMethodManager
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * What JavaScript calls to download a video for offline use and to stop that download.
 */
class OfflineModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    // The licence and manifest requests block, and DownloadHelper.prepare needs a looper.
    private val downloadHandler by lazy {
        // The thread is created on the first download, and tasks posted to its single looper run
        // one after another, so a second download waits for the first task to return.
        Handler(HandlerThread("offline_download").apply { start() }.looper)
    }

    override fun getName() = "OfflineModule"

    @ReactMethod
    fun download(
        url: String,
        id: String,
        assetName: String,
        bitrate: Int,
        asset: String,
        root: String?,
        image: String?,
        drmUrl: String,
        userId: String,
        promise: Promise
    ) {
        val downloader = Downloader()
        // The Downloader is registered before posting, so a stopDownload that arrives while the
        // task still waits in the queue finds it; a second download of the same url replaces the
        // entry.
        ForceStopDownloadingHelper.addDownloader(url, downloader)
        val videoDto = VideoDto(url, id, assetName, bitrate, asset, root, image)
        downloadHandler.post {
            downloader.downloadAsset(reactApplicationContext, videoDto, drmUrl, userId, promise)
        }
    }

    @ReactMethod
    fun stopDownload(url: String) {
        // No listener is passed, so no download manager listener is removed.
        ReactDownloadMethodManager.getSingletonInstance()
            .forceStopDownloading(url, anonymousLaminarDownloadListener = null, reactApplicationContext)
    }
}
