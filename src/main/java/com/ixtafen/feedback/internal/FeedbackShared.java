package com.ixtafen.feedback.internal;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import com.ixtafen.android.feedback.R;
import com.ixtafen.feedback.Feedback;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** What the controllers of one feedback share: content, threads, bitmap cache and HTTP client. */
final class FeedbackShared {
    /** Background work (requests, image loading) and posts back to the main thread. */
    static final class Scheduler {
        private static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
            final Thread thread = new Thread(r, "feedback");
            thread.setDaemon(true);
            return thread;
        });
        private final Handler mainHandler = new Handler(Looper.getMainLooper());

        void execute(Runnable task) {
            POOL.execute(task);
        }

        Future<?> submit(Runnable task) {
            return POOL.submit(task);
        }

        void postMainThread(Runnable task) {
            mainHandler.post(task);
        }
    }

    final Feedback.Listener listener;
    final Feedback.Settings settings;
    final String appId;
    final FeedbackContent feedbackContent;
    final Scheduler scheduler = new Scheduler();
    final Map<String, Bitmap> cache = Collections.synchronizedMap(Helper.newBitmapCache(8));
    final HttpClient client = new HttpClient();
    /** The pending fetch of reasons or tips. */
    volatile Future<?> requestSubmit;

    FeedbackShared(Feedback.Listener listener, Feedback.Settings settings, String appId, FeedbackContent content) {
        this.listener = listener;
        this.settings = settings;
        this.appId = appId;
        this.feedbackContent = content;
    }

    void destroyRequestSubmit() {
        final Future<?> request = requestSubmit;
        requestSubmit = null;
        if (request != null) request.cancel(true);
    }

    /** clean false: another dialog still uses this (the in-app one, or the main one again). */
    void destroyForMain(boolean clean) {
        if (!clean) return;
        destroyRequestSubmit();
        cache.clear();
        FeedbackInstance.getInst().setCurrentController(null);
    }

    void destroyForTips(boolean clean) {
        if (!clean) return;
        destroyRequestSubmit();
        FeedbackInstance.getInst().setCurrentTipsController(null);
    }

    /**
     * Sends the content in the background while animView shows and button is disabled. On success
     * the draft is dropped and onDone runs; on failure the user can try again.
     */
    void submit(View button, View animView, Runnable onDone, boolean saveParam) {
        final Context context = button.getContext();
        final String identifier = identifier(context);
        button.setEnabled(false);
        animView.setVisibility(View.VISIBLE);
        scheduler.execute(() -> {
            boolean sent;
            try {
                sent = HttpUtils.feedback(client, feedbackContent, saveParam, identifier);
            } catch (IOException e) {
                e.printStackTrace();
                sent = false;
            }
            final boolean success = sent;
            scheduler.postMainThread(() -> {
                animView.setVisibility(View.GONE);
                button.setEnabled(true);
                Toast.makeText(context, success ? R.string.feedback_sent : R.string.feedback_failed, Toast.LENGTH_SHORT).show();
                if (!success) return;
                final FeedbackInstance inst = FeedbackInstance.getInst();
                if (inst.currentContent() == feedbackContent) {
                    inst.setCurrentContent(null);
                    inst.customFeedbackContact = null;
                }
                onDone.run();
            });
        });
    }

    /** One id per install, set as a user property and sent with each feedback. */
    private static String identifier(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences("ixtafen_feedback", Context.MODE_PRIVATE);
        String identifier = prefs.getString("identifier", null);
        if (identifier == null) {
            identifier = UUID.randomUUID().toString();
            prefs.edit().putString("identifier", identifier).apply();
        }
        return identifier;
    }
}
