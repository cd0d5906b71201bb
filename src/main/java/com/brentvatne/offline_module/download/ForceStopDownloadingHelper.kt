package com.brentvatne.offline_module.download

import com.brentvatne.offline_module.download.model.Downloader
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the running Downloaders by download id (the video url), so a download can be stopped.
 */
object ForceStopDownloadingHelper {
    private val downloaders = ConcurrentHashMap<String, Downloader>()

    fun addDownloader(downloadId: String, downloader: Downloader) {
        // A second download of the same url replaces the earlier Downloader, which can then no
        // longer be stopped through here.
        downloaders[downloadId] = downloader
    }

    fun getDownloader(downloadId: String): Downloader? = downloaders[downloadId]

    fun deleteDownloader(downloadId: String) {
        downloaders.remove(downloadId)
    }
}
