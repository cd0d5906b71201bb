/*
 * A worker that deletes the downloaded video whose URL it receives as input, and reports success
 * or failure according to the result of VideoRemover.deleteVideo.
 */
package com.brentvatne.offline_module.download.model

import android.content.Context

import androidx.work.Worker
import androidx.work.WorkerParameters

class LicenseTerminationJob(
    private val context: Context,
    private val workerParameters: WorkerParameters
) : Worker(context, workerParameters) {

    override fun doWork(): Result {
        val videoRemover = VideoRemover(context)
        return if (videoRemover.deleteVideo(readVideoUrl())) {
            Result.success()
        } else {
            Result.failure()
        }
    }

    /**
     * Returns null when no URL was attached, and that null is passed on to deleteVideo.
     */
    private fun readVideoUrl() = workerParameters.inputData.getString(VIDEO_URL_KEY)

    companion object {
        const val VIDEO_URL_KEY = "video_url"
    }

}
