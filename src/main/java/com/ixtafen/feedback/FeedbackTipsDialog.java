/*
 * Builds the tips dialog on the main dialog's layout, not cancelable by touching outside, and
 * hands it to a tips controller created with no reason chosen yet (the empty type id).
 */
package com.ixtafen.feedback;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDialog;

import com.ixtafen.android.feedback.R;
import com.ixtafen.feedback.internal.DialogControllerForTips;

/** The tips dialog: reason radio buttons, a text field and submit. */
public class FeedbackTipsDialog extends AppCompatDialog {
    private final DialogControllerForTips controller;

    public FeedbackTipsDialog(@NonNull Context context, @NonNull FeedbackLifecycleFragment fragment, @NonNull String appId, @NonNull String appSecret, @NonNull String appVersion) {
        super(context, R.style.FeedbackDialog);
        setContentView(R.layout.feedback_dialog);
        setCanceledOnTouchOutside(false);
        controller = new DialogControllerForTips(this, "", appId, appSecret, appVersion, fragment, null, null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStop runs when the dialog is dismissed, so the controller is ended once per showing.
        controller.onDestroy();
    }
}
