package com.ixtafen.dialog.rate

import androidx.fragment.app.FragmentActivity
import com.google.android.play.core.review.ReviewManagerFactory

/** The Play in-app review; Play decides whether it shows. */
object GoogleReview {
    fun rate(activity: FragmentActivity) {
        val manager = ReviewManagerFactory.create(activity)
        manager.requestReviewFlow().addOnCompleteListener { task ->
            if (task.isSuccessful) manager.launchReviewFlow(activity, task.result)
        }
    }
}
