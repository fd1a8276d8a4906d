/*
 * Posts a local notification when a broadcast arrives with identifier, title and body extras. It
 * first removes the identifier from the pending-notifications preferences. It then makes sure a
 * high-importance default channel exists and builds a tap action that reopens the app's launch
 * activity with all the broadcast's extras. The identifier's hash code is both the PendingIntent
 * request code and the notification id, so a later broadcast with the same identifier replaces the
 * earlier notification and its tap intent.
 */
package com.solnolio.app.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.solnolio.app.R

class NotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Without an identifier, nothing is removed or posted; a missing title or body becomes an
        // empty string.
        val notificationIdentifier = intent.getStringExtra("identifier") ?: return
        val title = intent.getStringExtra("title") ?: ""
        val body = intent.getStringExtra("body") ?: ""
        // Delivered: no longer pending.
        context.getSharedPreferences(PENDING_NOTIFICATIONS_PREFERENCES, Context.MODE_PRIVATE).edit().remove(notificationIdentifier).apply()

        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val channelId = "default_channel"
        // This runs on every broadcast; creating a channel whose id already exists does not add a
        // second channel.
        notificationManager.createNotificationChannel(
            NotificationChannel(
                channelId,
                "Default",
                NotificationManager.IMPORTANCE_HIGH
            )
        )

        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
            putExtras(intent.extras!!)
            // With CLEAR_TOP and SINGLE_TOP, a running launch activity receives this intent
            // instead of a new instance being stacked on top.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        }

        val pendingIntent = PendingIntent.getActivity(
            context, notificationIdentifier.hashCode(), launchIntent, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notificationBuilder = NotificationCompat.Builder(context, channelId)
            .setContentTitle(title)
            .setContentText(body)
            .setSmallIcon(R.drawable.logo_small)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_ALL)
            .setContentIntent(pendingIntent)

        notificationManager.notify(notificationIdentifier.hashCode(), notificationBuilder.build())
    }
}
