/*
 * Turns Firebase Cloud Messaging payloads into local notifications that open the app's launcher
 * activity when tapped. Callers first pass a RemoteMessage to parseMessage, and a non-null result
 * then goes to showNotification, which builds the notification, checks the runtime permission and
 * posts it under a time-derived ID.
 */
package com.bralalix.oripa_android_prod.repository

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.RemoteMessage
import com.bralalix.oripa_android_prod.R

class NotificationRepository(
    private val context: Context,
) {
    data class NotificationMessage(
        val message: String,
        val title: String,
    )

    fun parseMessage(remoteMessage: RemoteMessage): NotificationMessage? {
        /**
         * An empty data map yields null, which tells the caller there is nothing to post.
         */
        if (remoteMessage.data.isEmpty()) return null

        /**
         * A missing "default" key gives an empty body instead of null, while the title is always
         * the app name.
         */
        val message = remoteMessage.data["default"] ?: ""
        val title = context.getString(R.string.app_name)
        return NotificationMessage(message, title)
    }

    fun showNotification(messageContainer: NotificationMessage) {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        val pendingIntent = PendingIntent.getActivity(
            context,
            0,
            intent,
            getPendingIntentFlagForNotification()
        )
        val notificationBuilder = NotificationCompat.Builder(
            context,
            context.getString(R.string.notification_channel_id)
        )
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(messageContainer.title)
            .setContentText(messageContainer.message)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)

        val notification = notificationBuilder.build()
        // From API 33, without the POST_NOTIFICATIONS grant the notification is built but never
        // posted, and the return is silent.
        if (Build.VERSION.SDK_INT >= 33) {
            if (ContextCompat.checkSelfPermission(
                    context,
                    Manifest.permission.POST_NOTIFICATIONS
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
        }
        val notificationId = generateOneTimeNotificationId()
        NotificationManagerCompat.from(context).notify(notificationId, notification)
    }

    /**
     * Android 12 以上では FLAG_IMMUTABLE か FLAG_MUTABLE の指定が必須
     */
    private fun getPendingIntentFlagForNotification(): Int =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }

    fun generateOneTimeNotificationId(): Int {
        // Uptime milliseconds are truncated to Int, so two posts in the same millisecond share an
        // ID and the second replaces the first.
        return SystemClock.uptimeMillis().toInt()
    }
}
