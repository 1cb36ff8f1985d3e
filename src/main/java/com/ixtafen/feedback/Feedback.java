package com.ixtafen.feedback;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

/**
 * Entry points of the feedback dialogs. Reasons and tips come from the feedback CDN of the app id;
 * a submission authenticates with the app id and secret.
 */
public final class Feedback {
    private Feedback() {
    }

    /** Options of a feedback dialog; the entry points here use the defaults. */
    public static final class Settings {
    }

    /** Observer of a feedback dialog; the entry points here set none. */
    public interface Listener {
    }

    /**
     * Without credentials: the app id is the package name and the secret is empty, so the server
     * refuses the submission unless it knows the app that way.
     */
    public static void show(@NonNull FragmentActivity activity, @NonNull String versionName) {
        show(activity, versionName, activity.getPackageName(), "");
    }

    public static void show(@NonNull FragmentActivity activity, @NonNull String versionName, @NonNull String appId, @NonNull String appSecret) {
        new FeedbackDialog(activity, FeedbackLifecycleFragment.of(activity), appId, appSecret, versionName).show();
    }

    public static void showTips(@NonNull FragmentActivity activity, @NonNull String versionName, @NonNull String appId, @NonNull String appSecret) {
        new FeedbackTipsDialog(activity, FeedbackLifecycleFragment.of(activity), appId, appSecret, versionName).show();
    }
}
