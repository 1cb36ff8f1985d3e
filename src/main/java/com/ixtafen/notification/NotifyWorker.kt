/*
 * Background WorkManager job that posts a notification from its input data, unless the app is in
 * the foreground and the data does not ask to show it there.
 */
package com.ixtafen.notification

import android.content.Context
import androidx.core.os.bundleOf
import androidx.work.Worker
import androidx.work.WorkerParameters

internal class NotifyWorker(appContext: Context, workerParams: WorkerParameters)
    : Worker(appContext, workerParams) {

    override fun doWork(): Result {
        val data = inputData
        val showInForeground = data.getBoolean("KEY_SHOW_IN_FOREGROUND", false)
        if (!isInForeground() || showInForeground) {
            val id = data.getInt("KEY_NOTIFICATION_ID", 0)
            val title = data.getString("KEY_NOTIFICATION_TITLE")
            val message = data.getString("KEY_NOTIFICATION_BODY")!!
            // The remaining keys, including the notification id, are passed on as Bundle extras.
            val extras = data.keyValueMap.toMutableMap()
            extras.remove("KEY_SHOW_IN_FOREGROUND")
            extras.remove("KEY_NOTIFICATION_TITLE")
            extras.remove("KEY_NOTIFICATION_BODY")
            val bundle = bundleOf(*extras.toList().toTypedArray())
            Notifications.sendNotification(id, title, message, bundle)
        }
        // Success even when nothing was shown, so WorkManager does not retry this work.
        return Result.success()
    }
}
