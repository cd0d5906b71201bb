/*
 * Exercises the download path against the local DASH server. It covers the module's download
 * method with its licence request, and Downloader.downloadFile preparing a stream and starting
 * LaminarDownloadService. It also checks the Room record written on completion, and a stop that
 * arrives while preparation is still waiting. Downloader work runs on a separate handler thread
 * while the test thread pumps the main looper, and started service intents are drained from the
 * shadow application and run by hand.
 */
package com.brentvatne

import android.os.Handler
import android.os.HandlerThread
import com.brentvatne.offline_module.download.ForceStopDownloadingHelper
import com.brentvatne.offline_module.download.data.VideoDatabase
import com.brentvatne.offline_module.download.model.Downloader
import com.brentvatne.offline_module.download.model.LaminarDownloadService
import com.brentvatne.offline_module.download.model.Video
import com.brentvatne.offline_module.download.model.VideoDto
import com.brentvatne.offline_module.download.model.use_case.FormatData
import com.brentvatne.offline_module.download.model.use_case.GetFormatDataJsonListDependsOnFormatDataList
import com.brentvatne.offline_module.react.OfflineModule
import com.brentvatne.offline_module.react.OfflineModulePackage
import com.brentvatne.stubs.HostPromise
import com.brentvatne.stubs.ShadowMediaDrm
import com.google.android.exoplayer2.offline.DownloadService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadTest {

    private val server = DashServer()
    /**
     * single() also checks that the package creates exactly one native module.
     */
    private val module by lazy { OfflineModulePackage().createNativeModules(TestHost.reactContext).single() as OfflineModule }
    /**
     * downloadFile is posted to this thread so it can block on the network while the test thread
     * keeps running the main looper.
     */
    private val downloadThread = Handler(HandlerThread("test_download").apply { start() }.looper)

    @After
    fun stopServer() = server.close()

    private fun dto(url: String) = VideoDto(url, "1", "Film", 1_900_000, "{}", null, null)

    /**
     * nextStartedService removes each intent it returns and gives null when none is left, which
     * ends the sequence, so a later call only sees intents started since.
     */
    private fun startedServices() = generateSequence { shadowOf(TestHost.app).nextStartedService }.toList()

    @Test
    fun `a download asks the licence server first and, refused, resolves with the reason`() {
        val url = server.url("/a/stream.mpd")
        val promise = HostPromise()

        module.download(url, "1", "Film", 1_900_000, "{}", null, null, server.url("/license"), "user", promise)

        TestHost.idleUntil { promise.result.isDone }
        // A refused licence still resolves the promise, with the reason as its value rather than
        // as a rejection.
        assertEquals("licenseKey is null, we can't download license for asset $url", promise.result.get())
        assertTrue(server.requests.contains("/license"))
    }

    @Test
    fun `behind the licence the video track nearest the bitrate is downloaded and recorded`() {
        // Reading workManager initialises WorkManager before the download completes and its jobs
        // are scheduled.
        TestHost.workManager
        ShadowMediaDrm.addKeySet("key".toByteArray(), 7200, 3600)
        val url = server.url("/b/stream.mpd")

        downloadThread.post { Downloader().downloadFile(TestHost.reactContext, dto(url), "key".toByteArray(), "user") }
        var started = emptyList<android.content.Intent>()
        TestHost.idleUntil { started = startedServices(); started.isNotEmpty() }
        // The single started intent is fed to a service built here, since nothing runs it
        // otherwise.
        Robolectric.buildService(LaminarDownloadService::class.java, started.single()).create().startCommand(0, 1)

        var video: Video? = null
        TestHost.idleUntil { video = TestHost.offMain { VideoDatabase.get(TestHost.app).videoDao().get(url) }; video != null }
        // The expected list comes from the same use case the code under test uses, so only the
        // chosen formats and their order are compared.
        val expected = GetFormatDataJsonListDependsOnFormatDataList()(listOf(FormatData(0, 1, 0), FormatData(0, 0, 1)))
        assertEquals(expected, video!!.formatDataJsonList)
        assertTrue(server.requests.containsAll(listOf("/b/high/1.m4s", "/b/high/2.m4s", "/b/audio/2.m4s")))
        assertFalse(server.requests.any { it.startsWith("/b/low") })
    }

    @Test
    fun `a stream that can't be prepared behind the licence reaches JavaScript as a downloadError event`() {
        server.failing = "/d/"
        val url = server.url("/d/stream.mpd")

        downloadThread.post { Downloader().downloadFile(TestHost.reactContext, dto(url), "key".toByteArray(), "user") }

        TestHost.idleUntil { TestHost.events.isNotEmpty() }
        val (name, event) = TestHost.events.single()
        assertEquals("downloadError", name)
        assertEquals("1", event.getString("assetId"))
    }

    @Test
    fun `a download stopped while it prepares queues nothing`() {
        val url = server.url("/c/stream.mpd")
        val downloader = Downloader()
        ForceStopDownloadingHelper.addDownloader(url, downloader)
        // Held responses keep preparation waiting on the manifest request, which is where
        // stopDownload must catch it.
        server.hold = java.util.concurrent.CountDownLatch(1)
        downloadThread.post { downloader.downloadFile(TestHost.reactContext, dto(url), "key".toByteArray(), "user") }
        TestHost.idleUntil { server.requests.contains("/c/stream.mpd") }

        module.stopDownload(url)
        server.hold.countDown()
        // No event marks the end of a cancelled preparation, so the test waits a fixed second
        // before checking what was queued.
        Thread.sleep(1000)

        // An add intent here would mean the stopped download was queued anyway.
        assertEquals(listOf(DownloadService.ACTION_REMOVE_DOWNLOAD), startedServices().map { it.action })
        assertNull(ForceStopDownloadingHelper.getDownloader(url))
    }
}
