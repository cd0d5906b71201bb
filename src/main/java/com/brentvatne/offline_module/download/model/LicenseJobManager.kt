/*
 * Schedules and cancels WorkManager jobs that renew or terminate the offline license for one video
 * URL. Both jobs carry the URL as input data. They are enqueued as unique work, named from a tag
 * and the URL, with REPLACE, so a new schedule for the same URL and tag cancels the pending one.
 * The returned work id lets callers cancel a job later through cancelJob.
 */
package com.brentvatne.offline_module.download.model

import android.content.Context
import android.util.Log

import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import java.util.UUID
import java.util.concurrent.TimeUnit

class LicenseJobManager(val context: Context) {

    private val workManager = WorkManager.getInstance(context)

    /**
     * The delay is in milliseconds. Besides waiting out the delay, renewal also waits for a
     * connected network.
     */
    fun scheduleRenewalJob(videoUrl: String, delay: Long): UUID {
        Log.d("LAMINAR", "Scheduled license renewal job with delay $delay ms")
        val constraints = buildNetworkConstraints()
        val data = attachVideoUrl(videoUrl)

        val workRequest = OneTimeWorkRequest.Builder(LicenseRenewalJob::class.java)
            .setInputData(data)
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .setConstraints(constraints)
            .build()

        // A unique name such as "renewal-" followed by the URL keeps at most one renewal pending
        // per URL.
        workManager
            .enqueueUniqueWork(
                getJobName(RENEWAL_TAG, videoUrl),
                ExistingWorkPolicy.REPLACE, workRequest
            )

        return workRequest.id
    }

    private fun getJobName(tag: String, videoUrl: String): String {
        return tag + "-" + videoUrl
    }

    fun cancelJob(jobId: UUID) {
        WorkManager.getInstance(context).cancelWorkById(jobId)
    }

    /**
     * Unlike renewal, termination has no network constraint and runs as soon as the delay has
     * passed.
     */
    fun scheduleTerminationJob(videoUrl: String, delay: Long): UUID {
        val data = attachVideoUrl(videoUrl)

        val workRequest = OneTimeWorkRequest.Builder(LicenseTerminationJob::class.java)
            .setInputData(data)
            .setInitialDelay(delay, TimeUnit.MILLISECONDS)
            .build()

        workManager
            .enqueueUniqueWork(
                getJobName(TERMINATION_TAG, videoUrl),
                ExistingWorkPolicy.REPLACE, workRequest
            )

        return workRequest.id
    }

    /**
     * Both job types read the URL under the key "video_url". The renewal job's constant is used
     * for both, and the termination job's constant has the same value.
     */
    private fun attachVideoUrl(videoUrl: String): Data {
        return Data.Builder()
            .putString(LicenseRenewalJob.VIDEO_URL_KEY, videoUrl)
            .build()
    }

    private fun buildNetworkConstraints(): Constraints {
        return Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .build()
    }

    companion object {
        const val RENEWAL_TAG = "renewal"
        const val TERMINATION_TAG = "termination"
        private var INSTANCE: LicenseJobManager? = null

        /**
         * Creates a single instance lazily, and the context from the first call is kept for all
         * later callers.
         */
        fun get(context: Context): LicenseJobManager = with(context) {
            if (INSTANCE == null) {
                INSTANCE = LicenseJobManager(this)
            }
            INSTANCE!!
        }
    }

}
