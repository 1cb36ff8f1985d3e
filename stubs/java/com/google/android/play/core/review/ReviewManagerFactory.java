// Stand-in for the Play In-App Review API (com.google.android.play.core.review.ReviewManagerFactory).
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {
    public static ReviewManager create(Context context) {
        return new ReviewManager();
    }
}
