package com.brentvatne.offline_module.download.model

import android.content.Context
import com.brentvatne.offline_module.download.data.DownloadManagerProvider
import com.brentvatne.offline_module.download.data.VideoDatabase

/**
 * Removes a downloaded video: its cached media, its scheduled licence renewal and its record.
 */
class VideoRemover(private val context: Context) {

    private val videoDao by lazy { VideoDatabase.get(context).videoDao() }

    /**
     * False when there is no URL or no record for it.
     */
    fun deleteVideo(url: String?): Boolean {
        val video = url?.let { videoDao.get(it) } ?: return false
        // The record is deleted last, so if an earlier step throws, it remains and deleteVideo can
        // be called again.
        DownloadManagerProvider.get(context).removeDownload(video.url)
        LicenseJobManager.get(context).cancelJob(video.refreshLicenseUuid)
        videoDao.delete(video)
        return true
    }
}
