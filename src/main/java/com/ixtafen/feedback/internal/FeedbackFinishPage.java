/*
 * A page of the main dialog that, once inflated, finds its finish button and progress view and
 * exposes them through getters; layoutId names the layout inflated for it.
 */
package com.ixtafen.feedback.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.ixtafen.android.feedback.R;

/** The last page: its button sends the feedback, its progress view shows while it is sent. */
public class FeedbackFinishPage extends LinearLayout implements Page<FeedbackFinishPage> {
    private View finishButton;
    private View animView;

    public FeedbackFinishPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    static int layoutId() {
        return R.layout.feedback_page_finish;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The lookups run when inflation ends, so both getters return null before then.
        finishButton = findViewById(R.id.feedback_finish_button);
        animView = findViewById(R.id.feedback_finish_anim);
    }

    View getFinishButton() {
        return finishButton;
    }

    View getAnimView() {
        return animView;
    }

    @Override
    public int getLayoutId() {
        return layoutId();
    }

    @Override
    public FeedbackFinishPage self() {
        return this;
    }

    @Override
    public void notifyRefresh() {
        // nothing depends on the reasons here
    }
}
