/*
 * Posts a notification built from the given title, text and extras; tapping it opens the launcher
 * activity with those extras and dismisses the notification. isInForeground reports whether the
 * process lifecycle is at least started.
 */
package com.ixtafen.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import com.ixtafen.lib.core.IxtafenCore

/**
 * Local notifications of the app, posted on the "ixtafen_notification" channel; a tap opens the
 * app's launcher activity with the notification's extras.
 */
object Notifications {
    private const val CHANNEL_ID = "ixtafen_notification"

    fun sendNotification(id: Int, title: String?, message: String, extras: Bundle) {
        val context = IxtafenCore.getContext()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Channels exist from API 26, and creating the same id again keeps the existing channel.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT))
        }
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)?.putExtras(extras)
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setContentTitle(title)
            .setContentText(message)
            .setExtras(extras)
            .setAutoCancel(true)
        // An app with no launcher activity gets a notification that does nothing when tapped.
        if (launch != null) {
            // The notification id is the request code, so each id keeps its own intent, and a
            // repeat of one id updates its extras.
            builder.setContentIntent(PendingIntent.getActivity(context, id, launch,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
        }
        // Posting again with the same id replaces the notification already shown.
        manager.notify(id, builder.build())
    }
}

/** Whether an activity of the app is started. */
fun isInForeground(): Boolean =
    ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
