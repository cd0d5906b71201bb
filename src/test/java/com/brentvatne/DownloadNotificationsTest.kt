/*
 * Starts the download service with three downloads from the local DASH server, one of whose paths
 * fails, and follows the notifications the service posts. While the server holds its responses,
 * notification 1 must read "Downloading 3 videos". Once the responses are released, the test waits
 * for notification 4 and expects ids 2 and 3 to be finished downloads and id 4 the failure. Each
 * finished notification's tap intent must carry its own video URL.
 */
package com.brentvatne

import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import com.brentvatne.offline_module.download.model.LaminarDownloadService
import com.brentvatne.react.R
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.DownloadService
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadNotificationsTest {

    @Test
    fun `the service shows the running downloads, then one notification per finished download`() {
        DashServer().use { server ->
            TestHost.validateNetwork()
            // Responses wait on this latch, so all three downloads are still running when the
            // progress title is checked.
            server.hold = CountDownLatch(1)
            server.failing = "/bad/"
            val intents = listOf("/good/stream.mpd", "/other/stream.mpd", "/bad/stream.mpd").map { server.url(it) }.map {
                DownloadService.buildAddDownloadIntent(TestHost.app, LaminarDownloadService::class.java,
                    DownloadRequest.Builder(it, Uri.parse(it)).build(), true)
            }
            // Robolectric starts no service by itself, so the service is created here and handed
            // each add intent with its own start id.
            val service = Robolectric.buildService(LaminarDownloadService::class.java, intents[0]).create().startCommand(0, 1)
            service.withIntent(intents[1]).startCommand(0, 2)
            service.withIntent(intents[2]).startCommand(0, 3)

            val notifications = shadowOf(TestHost.app.getSystemService(NotificationManager::class.java))
            val title = { notifications.getNotification(1)?.extras?.getString(Notification.EXTRA_TITLE) }
            TestHost.idleUntil { title() == "Downloading 3 videos" }
            server.hold.countDown()

            TestHost.idleUntil(60_000) { notifications.getNotification(4) != null }
            val completed = listOf(notifications.getNotification(2), notifications.getNotification(3))
            assertEquals(listOf(R.drawable.ic_done, R.drawable.ic_done), completed.map { it.smallIcon.resId })
            assertEquals(R.drawable.ic_error, notifications.getNotification(4).smallIcon.resId)
            // Each completed notification opens its own video.
            val opened = completed.map { shadowOf(it.contentIntent) }.filter { !it.isCanceled }
            assertEquals(setOf(server.url("/good/stream.mpd"), server.url("/other/stream.mpd")),
                opened.map { it.savedIntent.getStringExtra("VIDEO_DATA_DL") }.toSet())
        }
    }
}
