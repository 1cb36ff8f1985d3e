// Stand-in for the Play In-App Review API (com.google.android.play.core.review.ReviewInfo): the token of one review flow.
package com.google.android.play.core.review;

public class ReviewInfo {
}
