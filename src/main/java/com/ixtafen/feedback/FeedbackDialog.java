package com.ixtafen.feedback;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;

import com.ixtafen.android.feedback.R;
import com.ixtafen.feedback.internal.DialogControllerForMain;

/**
 * The main feedback dialog: start page, main page, finish page. Its controller ends when the
 * dialog is dismissed (hiding it while the in-app dialog shows keeps it).
 */
public class FeedbackDialog extends AppCompatDialog {
    private final DialogControllerForMain controller;

    public FeedbackDialog(@NonNull Context context, @NonNull FeedbackLifecycleFragment fragment, @NonNull String appId, @NonNull String appSecret, @NonNull String appVersion) {
        super(context, R.style.FeedbackDialog);
        setContentView(R.layout.feedback_dialog);
        setCanceledOnTouchOutside(false);
        // No reason is chosen yet: the empty type id.
        controller = new DialogControllerForMain(this, "", appId, appSecret, appVersion, fragment, null, null, false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        controller.onDestroy();
    }
}
