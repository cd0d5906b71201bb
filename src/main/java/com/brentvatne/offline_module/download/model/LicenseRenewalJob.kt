/*
 * A background worker that renews one video's stored offline license and saves the new key set id.
 * It then schedules the next renewal, but only while that renewal still falls before the video's
 * expiration date. It fails without retry when the URL input or the database row is missing.
 */
package com.brentvatne.offline_module.download.model

import android.content.Context
import android.util.Log

import androidx.work.Worker
import androidx.work.WorkerParameters

import com.brentvatne.offline_module.download.data.OfflineLicenseHelperProvider
import com.brentvatne.offline_module.download.data.VideoDatabase

import java.util.Date

class LicenseRenewalJob(
    val context: Context,
    private val workerParameters: WorkerParameters
) : Worker(context, workerParameters) {

    private val videoDao by lazy { VideoDatabase.get(context).videoDao() }
    private val offlineLicenseHelper by lazy { OfflineLicenseHelperProvider.get() }

    override fun doWork(): Result {
        val videoUrl = readVideoUrl() ?: return Result.failure()
        // Result.failure ends the work without a retry, so a missing row stops the renewal chain.
        val video = videoDao.get(videoUrl) ?: return Result.failure()
        val newKeySetId = offlineLicenseHelper.renewLicense(video.licenseKeyId)

        Log.e("License Test", video.licenseKeyId.toString())
        // The new id is set before scheduleNewRenewal runs, so the next delay is computed from the
        // renewed license.
        video.licenseKeyId = newKeySetId
        Log.e("License Test", newKeySetId.toString())

        scheduleNewRenewal(video)
        videoDao.update(video)
        return Result.success()
    }

    private fun scheduleNewRenewal(video: Video) {
        val now = System.currentTimeMillis()
        val playbackDurationInMillis = getPlaybackDuration(video).toMillis()
        val expectedRenewalDate = Date(now + playbackDurationInMillis)
        // For example, 3600 seconds remaining gives a delay of 3,600,000 ms. The renewal is
        // scheduled only if now plus that delay lands before expirationDate; otherwise the chain
        // ends.
        if (expectedRenewalDate.before(video.expirationDate)) {
            LicenseJobManager.get(context).scheduleRenewalJob(video.url, playbackDurationInMillis)
        }
    }

    private fun getPlaybackDuration(video: Video) = offlineLicenseHelper
        .getLicenseDurationRemainingSec(video.licenseKeyId).second

    private fun readVideoUrl() = workerParameters.inputData.getString(VIDEO_URL_KEY)

    /**
     * Converts seconds to milliseconds.
     */
    private fun Long.toMillis() = this * 1000

    companion object {
        const val VIDEO_URL_KEY = "video_url"
    }

}
