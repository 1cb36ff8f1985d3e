package com.ixtafen.feedback;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;

import com.ixtafen.android.feedback.R;
import com.ixtafen.feedback.internal.DialogControllerForInApp;
import com.ixtafen.feedback.internal.DialogControllerForMain;

/**
 * The in-app purchase dialog, opened from the start page over the hidden main dialog: a hint with
 * the order links, then screenshots, description and contact, submitted directly.
 */
public class FeedbackInAppDialog extends AppCompatDialog {
    private final DialogControllerForInApp controller;

    public FeedbackInAppDialog(@NonNull Context context, @NonNull DialogControllerForMain parentController) {
        super(context, R.style.FeedbackDialog);
        setContentView(R.layout.feedback_dialog_in_app);
        setCanceledOnTouchOutside(false);
        // This form has no previous page.
        findViewById(R.id.feedback_prev).setVisibility(View.GONE);
        findViewById(R.id.feedback_division).setVisibility(View.GONE);
        controller = new DialogControllerForInApp(this, parentController);
    }

    @Override
    protected void onStop() {
        super.onStop();
        controller.onDestroy();
    }
}
