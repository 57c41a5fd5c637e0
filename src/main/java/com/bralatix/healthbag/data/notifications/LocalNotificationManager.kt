/*
 * Posts local notifications that open MainActivity when tapped. Each showNotification call first
 * makes sure the channel exists. On Android 13 and later it checks the notification permission and
 * returns without posting if it is missing. It then builds the notification, using the
 * notification id both as the PendingIntent request code and as the notify id.
 */
package com.bralatix.healthbag.data.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import com.bralatix.healthbag.MainActivity

class LocalNotificationManager(
    private val context: Context,
) {
    /**
     * Calling this again with the same channel id does not create a second channel, so it can run
     * before every notification.
     */
    fun ensureChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = CHANNEL_DESCRIPTION
        }
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
    }

    fun showNotification(notification: NotificationDto) {
        ensureChannel()
        // Before Android 13 posting needs no runtime permission; from 13 on, a missing grant
        // silently drops the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val granted = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            ) == PackageManager.PERMISSION_GRANTED
            if (!granted) {
                return
            }
        }

        // The extras carry an open_alerts flag and the notification id for MainActivity to read.
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("open_alerts", true)
            putExtra("notification_id", notification.id)
        }
        // Using the notification id as the request code gives each notification its own
        // PendingIntent, and UPDATE_CURRENT refreshes the extras when the same id is posted again.
        val pendingIntent = PendingIntent.getActivity(
            context,
            notification.id,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )

        // Example: with a blank or whitespace-only body, the title is shown as both heading and
        // text.
        val text = notification.body.ifBlank { notification.title }
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(notification.title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        // Posting with an id that is already shown replaces that notification instead of adding
        // another.
        NotificationManagerCompat.from(context).notify(notification.id, builder.build())
    }

    companion object {
        const val CHANNEL_ID = "healthbag_in_app_events"
        private const val CHANNEL_NAME = "HealthBag уведомления"
        private const val CHANNEL_DESCRIPTION = "Realtime-уведомления приложения HealthBag"
    }
}
