/*
 * Drives the error listeners by hand with a made-up failed download and checks that each failure
 * reaches JavaScript as a downloadError event with its own errorType. A download failure goes
 * through DownloadErrorListener, and a lost network and low storage go through
 * CompletionListener's requirements callback. Every emit lands in TestHost.events through the
 * shared React context. The test then checks that the failed asset's listener removed itself from
 * the manager, and that a listener given a new context emits there instead.
 */
package com.brentvatne

import android.net.Uri
import com.brentvatne.offline_module.download.data.DownloadManagerProvider
import com.brentvatne.offline_module.download.model.CompletionListener
import com.brentvatne.offline_module.download.model.DownloadErrorListener
import com.brentvatne.offline_module.download.model.VideoDto
import com.brentvatne.stubs.hostReactContext
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.scheduler.Requirements
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DownloadErrorsTest {

    @Test
    fun `a failed download, a lost network and low storage reach JavaScript as downloadError events`() {
        val url = "https://test/film.mpd"
        // The manager comes from the provider, so the listener registered below sits on the same
        // instance whose listener set is inspected at the end.
        val downloadManager = DownloadManagerProvider.get(TestHost.app)
        val failed = Download(DownloadRequest.Builder(url, Uri.parse(url)).build(), Download.STATE_FAILED,
            0, 0, 0, Download.STOP_REASON_NONE, Download.FAILURE_REASON_UNKNOWN)

        val errorListener = DownloadErrorListener("7", TestHost.reactContext, url, "Film")
        downloadManager.addListener(errorListener)
        // This listener is for another URL, so the download of url must make it emit nothing: the
        // assertions below expect exactly three events, all for asset "7".
        DownloadErrorListener("8", TestHost.reactContext, "https://test/other.mpd", "Other")
            .onDownloadChanged(downloadManager, failed, IOException("connection reset"))
        errorListener.onDownloadChanged(downloadManager, failed, IOException("connection reset"))
        val completionListener = CompletionListener(TestHost.reactContext,
            VideoDto(url, "7", "Film", 0, "{}", null, null), byteArrayOf(1), emptyList(), "user")
        // The third argument is the set of unmet requirements, and the test expects NETWORK to
        // give lostInternetConnection and DEVICE_STORAGE_NOT_LOW to give memoryError.
        completionListener.onRequirementsStateChanged(downloadManager, downloadManager.requirements, Requirements.NETWORK)
        completionListener.onRequirementsStateChanged(downloadManager, downloadManager.requirements, Requirements.DEVICE_STORAGE_NOT_LOW)

        val events = TestHost.events.map { (name, data) -> assertEquals("downloadError", name); data }
        assertEquals(listOf("networkError", "lostInternetConnection", "memoryError"), events.map { it.getString("errorType") })
        assertTrue(events.all { it.getString("assetId") == "7" && it.getString("assetName") == "Film" })
        assertTrue(events[0].getString("message").startsWith("java.io.IOException: connection reset, message: connection reset"))
        // DownloadManager keeps its listeners in a private field, which is read by reflection to
        // prove the failed listener unregistered itself after reporting.
        val listeners = DownloadManager::class.java.getDeclaredField("listeners").apply { isAccessible = true }
        assertFalse((listeners.get(downloadManager) as Set<*>).contains(errorListener))

        // After a JavaScript reload the host hands a new context to the next download.
        val reloaded = CopyOnWriteArrayList<String>()
        DownloadErrorListener("9", hostReactContext(TestHost.app) { name, _ -> reloaded.add(name) }, url, "Film")
            .onDownloadChanged(downloadManager, failed, IOException("connection reset"))
        assertEquals(listOf("downloadError"), reloaded)
    }
}
