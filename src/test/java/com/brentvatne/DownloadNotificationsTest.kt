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
            server.hold = CountDownLatch(1)
            server.failing = "/bad/"
            val intents = listOf("/good/stream.mpd", "/bad/stream.mpd").map { server.url(it) }.map {
                DownloadService.buildAddDownloadIntent(TestHost.app, LaminarDownloadService::class.java,
                    DownloadRequest.Builder(it, Uri.parse(it)).build(), true)
            }
            val service = Robolectric.buildService(LaminarDownloadService::class.java, intents[0]).create().startCommand(0, 1)
            service.withIntent(intents[1]).startCommand(0, 2)

            val notifications = shadowOf(TestHost.app.getSystemService(NotificationManager::class.java))
            val title = { notifications.getNotification(1)?.extras?.getString(Notification.EXTRA_TITLE) }
            TestHost.idleUntil { title() == "Downloading 2 videos" }
            server.hold.countDown()

            TestHost.idleUntil(60_000) { notifications.getNotification(3) != null }
            assertEquals(R.drawable.ic_done, notifications.getNotification(2).smallIcon.resId)
            assertEquals(R.drawable.ic_error, notifications.getNotification(3).smallIcon.resId)
        }
    }
}
