/*
 * Covers the licence jobs around a stored download. It checks CompletionListener recording a
 * finished download together with its renewal and termination work, and the two WorkManager jobs
 * run through LicenseJobManager. TestHost.awaitWork pumps the main looper until a job reaches a
 * finished state. Room reads and writes go through TestHost.offMain because the test thread is the
 * main thread.
 */
package com.brentvatne

import android.net.Uri
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import com.brentvatne.offline_module.download.data.DownloadManagerProvider
import com.brentvatne.offline_module.download.data.VideoDatabase
import com.brentvatne.offline_module.download.model.CompletionListener
import com.brentvatne.offline_module.download.model.LicenseJobManager
import com.brentvatne.offline_module.download.model.LicenseRenewalJob
import com.brentvatne.offline_module.download.model.Video
import com.brentvatne.offline_module.download.model.VideoDto
import com.brentvatne.stubs.ShadowMediaDrm
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadRequest
import java.util.Date
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseJobsTest {

    private val dao by lazy { VideoDatabase.get(TestHost.app).videoDao() }
    /**
     * Reading TestHost.workManager first initialises WorkManager before LicenseJobManager is
     * created.
     */
    private val jobManager by lazy { TestHost.workManager.let { LicenseJobManager.get(TestHost.app) } }

    @Test
    fun `a completed download is recorded with its renewal and termination jobs`() {
        val url = "https://test/done.mpd"
        ShadowMediaDrm.addKeySet("done".toByteArray(), 7200, 3600)
        val listener = CompletionListener(TestHost.reactContext, VideoDto(url, "9", "Done", 800, "{}", null, null),
            "done".toByteArray(), listOf("json"), "user")
        val download = Download(DownloadRequest.Builder(url, Uri.parse(url)).build(), Download.STATE_COMPLETED,
            0, 0, 100, Download.STOP_REASON_NONE, Download.FAILURE_REASON_NONE)
        jobManager
        val before = System.currentTimeMillis()

        listener.onDownloadChanged(DownloadManagerProvider.get(TestHost.app), download, null)

        var video: Video? = null
        TestHost.idleUntil { video = TestHost.offMain { dao.get(url) }; video != null }
        val workManager = TestHost.workManager
        // The jobs are unique work named after the URL, and the row keeps their ids so they can be
        // found or cancelled later.
        assertEquals(workManager.getWorkInfosForUniqueWork("renewal-$url").get().single().id, video!!.refreshLicenseUuid)
        assertEquals(workManager.getWorkInfosForUniqueWork("termination-$url").get().single().id, video!!.videoRefreshTasksUuid)
        val expiresIn = video!!.expirationDate.time - before
        // The key set was registered with 7200, so expiry should be about 7_200_000 ms after the
        // start, and the extra 60_000 ms allow for the time the test itself takes.
        assertTrue("$expiresIn", expiresIn in 7_200_000..7_260_000)
        assertEquals(listOf("json"), video!!.formatDataJsonList)
    }

    @Test
    fun `the renewal job fails without a URL and for an unknown video`() {
        // A request without input data is the missing-URL case.
        val noUrl = OneTimeWorkRequest.Builder(LicenseRenewalJob::class.java).build()
        TestHost.workManager.enqueue(noUrl)
        assertEquals(WorkInfo.State.FAILED, TestHost.awaitWork(noUrl.id))
        assertEquals(WorkInfo.State.FAILED, TestHost.awaitWork(jobManager.scheduleRenewalJob("https://test/none.mpd", 0)))
    }

    @Test
    fun `the termination job deletes the video and its renewal, and fails for an unknown URL`() {
        val url = "https://test/ending.mpd"
        // A one-day delay (86_400_000 ms) keeps the renewal enqueued, so the termination job has
        // something to cancel.
        val renewal = jobManager.scheduleRenewalJob(url, 86_400_000)
        TestHost.offMain {
            dao.insert(Video(url, "E", "3", byteArrayOf(1), Date(), Date(), renewal, UUID.randomUUID(), 0,
                emptyList(), "user", "{}", null, null, Date()))
        }

        assertEquals(WorkInfo.State.SUCCEEDED, TestHost.awaitWork(jobManager.scheduleTerminationJob(url, 0)))
        assertNull(TestHost.offMain { dao.get(url) })
        // Terminating the video also cancels the renewal whose id is stored in its row.
        assertEquals(WorkInfo.State.CANCELLED, TestHost.workManager.getWorkInfoById(renewal).get().state)
        assertEquals(WorkInfo.State.FAILED, TestHost.awaitWork(jobManager.scheduleTerminationJob("https://test/none.mpd", 0)))
    }
}
