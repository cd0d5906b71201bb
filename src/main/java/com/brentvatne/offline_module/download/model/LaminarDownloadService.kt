/*
 * Runs the ExoPlayer download service that carries out downloads in the background under a
 * foreground notification, and posts a separate notification whenever a download completes or
 * fails. The base DownloadService calls getDownloadManager to get the manager, getScheduler to
 * restart work once its requirements are met again, and getForegroundNotification on each progress
 * refresh. A listener attached to the manager turns terminal state changes into their own
 * notifications. These are numbered upward from one past the foreground id, so none of them
 * replaces the ongoing notification or each other.
 */
package com.brentvatne.offline_module.download.model

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import com.brentvatne.offline_module.download.data.DownloadManagerProvider
import com.brentvatne.offline_module.download.model.notifications.ParallelDownloadNotificationHelper
import com.brentvatne.react.R
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.scheduler.PlatformScheduler
import com.google.android.exoplayer2.scheduler.Scheduler
import com.google.android.exoplayer2.ui.DownloadNotificationHelper
import com.google.android.exoplayer2.util.NotificationUtil
import com.google.android.exoplayer2.util.Util

/**
 * The constructor arguments give the base class the foreground notification id and its refresh
 * interval. They also give the channel id plus the name and description resources used to create
 * that channel.
 */
class LaminarDownloadService: DownloadService(
    FOREGROUND_NOTIFICATION_ID, DEFAULT_FOREGROUND_NOTIFICATION_UPDATE_INTERVAL,
    DOWNLOAD_NOTIFICATION_CHANNEL_ID, R.string.download_channel_name,
    R.string.download_channel_description
) {

    override fun getDownloadManager(): DownloadManager {

        val downloadManager = DownloadManagerProvider.get(this)
        val notificationHelper = DownloadNotificationHelper(this, DOWNLOAD_NOTIFICATION_CHANNEL_ID)
        // Terminal notifications start at id 2, which is the foreground id 1 plus one, and they
        // share the foreground notification's channel.
        downloadManager.addListener(
            TerminalStateNotificationHelper(this, notificationHelper, FOREGROUND_NOTIFICATION_ID + 1)
        )
        return downloadManager
    }

    override fun getScheduler(): Scheduler? {
        // PlatformScheduler relies on the JobScheduler API, which is available from API 21.
        // Returning null below that level leaves the service with no scheduler to restart it when
        // requirements such as network come back.
        return if (Util.SDK_INT >= 21) PlatformScheduler(this, JOB_ID) else null
    }

    override fun getForegroundNotification(
        downloads: MutableList<Download>,
        notMetRequirements: Int
    ): Notification {
        // This is rebuilt on every refresh, with a title that only counts the downloads in the
        // list.
        return ParallelDownloadNotificationHelper(this, DOWNLOAD_NOTIFICATION_CHANNEL_ID)
            .buildNotification(
                R.drawable.ic_download,
                null,
                buildNotificationTitle(downloads)
            )
    }

    private fun buildNotificationTitle(download: MutableList<Download>): String {
        // The list size serves as both the plural quantity and the format argument, so three
        // downloads select the plural form and insert 3.
        return  resources.getQuantityString(
            R.plurals.download_titles,
            download.size, download.size
        )
    }

   /**
    * Holds a mutable counter so that each completed or failed download gets a fresh notification
    * id.
    */
   private class TerminalStateNotificationHelper(
        private val context: Context,
        private val notificationHelper: DownloadNotificationHelper,
        private var nextNotificationId: Int,
    ) : DownloadManager.Listener {
        override fun onDownloadChanged(
            downloadManager: DownloadManager,
            download: Download,
            finalException: Exception?
        ) {
            // Only the completed and failed states produce a notification; any other state maps to
            // null and nothing is posted.
            val notification =
                when (download.state) {
                    Download.STATE_COMPLETED -> {
                        val intent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("https://app-links.example")
                        )
                        val bundle = Bundle()
                        // The request id and the notification id travel as extras, so the activity
                        // that opens can identify the video and its notification.
                        bundle.putString(VIDEO_DATA, download.request.id)
                        bundle.putInt(NOTIFICATION_ID, nextNotificationId)
                        intent.putExtras(bundle)

                        // The notification id is the request code, so FLAG_CANCEL_CURRENT leaves
                        // the intents of earlier completed notifications in place.
                        val pendingIntent = PendingIntent.getActivity(
                            context,
                            nextNotificationId,
                            intent,
                            PendingIntent.FLAG_CANCEL_CURRENT or
                                    PendingIntent.FLAG_IMMUTABLE
                        )

                        notificationHelper.buildDownloadCompletedNotification(
                            context,
                            R.drawable.ic_done,
                            pendingIntent ,
                            /* message= */ ""
                        )
                    }
                    Download.STATE_FAILED -> {
                        notificationHelper.buildDownloadFailedNotification(
                            context,
                            R.drawable.ic_error,
                            /* contentIntent= */ null,
                            /* message= */ ""
                        )
                    }
                    else -> null
                }
            notification?.run {
                // The id is read before the increment, so the notification is posted under the
                // same id that served as the request code above. The first terminal event uses 2
                // and the next uses 3.
                NotificationUtil.setNotification(context, nextNotificationId++, this)
            }
        }
    }

    companion object {
        private const val JOB_ID = 1
        private const val FOREGROUND_NOTIFICATION_ID = 1
        private const val DOWNLOAD_NOTIFICATION_CHANNEL_ID = "Downloads"
        const val DOWNLOAD_DIR = "videos"
        private const val NOTIFICATION_ID = "NOTIFICATION_ID_DL"
        private const val VIDEO_DATA = "VIDEO_DATA_DL"
    }
}
