/*
 * Builds one ongoing notification for downloads on the channel given at construction.
 */
package com.brentvatne.offline_module.download.model.notifications

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import androidx.core.app.NotificationCompat

/**
 * Builds the ongoing notification shown while downloads run side by side.
 */
class ParallelDownloadNotificationHelper(private val context: Context, private val channelId: String) {

    /**
     * setProgress(0, 0, true) shows an indeterminate bar with no percentage; ongoing keeps the
     * user from swiping it away, no time is shown, and a null content intent leaves a tap with
     * nothing to open.
     */
    fun buildNotification(smallIcon: Int, contentIntent: PendingIntent?, title: String): Notification =
        NotificationCompat.Builder(context, channelId)
            .setSmallIcon(smallIcon)
            .setContentIntent(contentIntent)
            .setContentTitle(title)
            .setProgress(0, 0, true)
            .setOngoing(true)
            .setShowWhen(false)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .build()
}
