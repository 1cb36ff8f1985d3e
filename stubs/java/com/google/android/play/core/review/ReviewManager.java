// Stand-in for the Play In-App Review API (com.google.android.play.core.review.ReviewManager): every request
// gets a review flow; launching one shows nothing here (Play decides that) and counts it in launches().
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

import java.util.concurrent.atomic.AtomicInteger;

public class ReviewManager {
    private static final AtomicInteger LAUNCHES = new AtomicInteger();

    public Task<ReviewInfo> requestReviewFlow() {
        return new Task<>(true, new ReviewInfo());
    }

    public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
        LAUNCHES.incrementAndGet();
        return new Task<>(true, null);
    }

    /** Review flows launched so far in this process. */
    public static int launches() {
        return LAUNCHES.get();
    }
}
