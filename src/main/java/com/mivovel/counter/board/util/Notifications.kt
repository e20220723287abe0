/*
 * Returns a notification builder with the download icon, the given title and the given text. On
 * Android O and later it first registers a low-importance channel, because notifications there
 * need an existing channel. The caller adds any further settings and posts the notification.
 */
package com.mivovel.counter.board.util

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import com.mivovel.counter.board.R

/**
 * Builds the download service's foreground notification on its own channel.
 */
class Notifications(private val context: Context) {

    fun createNotification(title: String, content: String): NotificationCompat.Builder {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registering a channel id that already exists does not create a second channel, so
            // this can run on every call.
            val channel = NotificationChannel(CHANNEL_ID, context.getString(R.string.txt_download_channel), NotificationManager.IMPORTANCE_LOW)
            context.getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
        return NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setContentTitle(title)
            .setContentText(content)
    }
}

private const val CHANNEL_ID = "com.mivovel.counter.board.DOWNLOAD"
