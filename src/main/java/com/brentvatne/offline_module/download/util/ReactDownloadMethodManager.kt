package com.brentvatne.offline_module.download.util

import android.content.Context
import com.brentvatne.offline_module.download.ForceStopDownloadingHelper
import com.brentvatne.offline_module.download.data.DownloadManagerProvider
import com.brentvatne.offline_module.download.model.LaminarDownloadService
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadService

class ReactDownloadMethodManager private constructor() {

    /**
     * Stops the download of the url at whatever step it is: the licence or preparation step of its
     * Downloader, or the media queued in LaminarDownloadService.
     */
    fun forceStopDownloading(
        url: String,
        anonymousLaminarDownloadListener: DownloadManager.Listener?,
        context: Context
    ) {
        // The url is the download id in both the helper and the service.
        ForceStopDownloadingHelper.getDownloader(url)?.forceStop()
        // The remove request is sent even when nothing is queued for the url.
        DownloadService.sendRemoveDownload(context, LaminarDownloadService::class.java, url, false)
        // Only a listener that is passed in gets removed, and OfflineModule passes null.
        anonymousLaminarDownloadListener?.let { DownloadManagerProvider.get(context).removeListener(it) }
        // The Downloader is dropped last, so it stays reachable until both stop requests have been
        // sent.
        ForceStopDownloadingHelper.deleteDownloader(url)
    }

    companion object {
        private val instance by lazy { ReactDownloadMethodManager() }

        fun getSingletonInstance() = instance
    }
}
