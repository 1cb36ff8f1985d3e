package com.ixtafen.dialog.rate

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import androidx.fragment.app.FragmentActivity

object Tools {
    private const val CLICK_INTERVAL_MS = 500L
    private var lastClickTime = -CLICK_INTERVAL_MS

    /** True for a click that follows the last accepted one within half a second. */
    fun cantOnClick(): Boolean {
        val now = SystemClock.elapsedRealtime()
        if (now - lastClickTime in 0 until CLICK_INTERVAL_MS) return true
        lastClickTime = now
        return false
    }

    fun containsClass(className: String): Boolean = try {
        Class.forName(className)
        true
    } catch (e: ClassNotFoundException) {
        false
    }

    /** Opens the app's page in the Play Store app, or in the browser without it. */
    fun rateGoogle(activity: FragmentActivity) {
        val id = activity.packageName
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$id"))
                .setPackage("com.android.vending"))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$id")))
        }
    }
}
