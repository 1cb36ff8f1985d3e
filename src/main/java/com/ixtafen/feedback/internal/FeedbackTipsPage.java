/*
 * Shows the tips as radio buttons inserted under the page title, above the text field and submit
 * button inflated from the layout. The shared instance's tips controller listens to the buttons'
 * check changes and to the text field's focus. notifyRefresh rebuilds the buttons from the current
 * tip list once when inflation finishes, and again each time it is called.
 */
package com.ixtafen.feedback.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatRadioButton;

import com.ixtafen.android.feedback.R;

import java.util.ArrayList;
import java.util.List;

/** The tips page: a radio button a tip below the title, then the text field and submit. */
public class FeedbackTipsPage extends LinearLayout implements Page<FeedbackTipsPage> {
    EditText userInput;
    View submit;
    View animView;
    /**
     * Holds only the buttons this page added, so a refresh can remove them without touching the
     * inflated children.
     */
    final List<AppCompatRadioButton> reasonViews = new ArrayList<>();

    public FeedbackTipsPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    static int layoutId() {
        return R.layout.feedback_page_tips;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        userInput = findViewById(R.id.feedback_user_input);
        submit = findViewById(R.id.feedback_submit);
        animView = findViewById(R.id.feedback_finish_anim);
        // Enabled once a tip is chosen or text is entered.
        submit.setEnabled(false);
        // The layout editor preview has no running SDK, so it stops before reaching the shared
        // instance.
        if (isInEditMode()) return;
        final DialogControllerForTips controller = FeedbackInstance.getInst().currentTipsController();
        if (controller != null) userInput.setOnFocusChangeListener(controller);
        notifyRefresh();
    }

    /** Lists the tips held by FeedbackInstance (none until they are fetched). */
    @Override
    public void notifyRefresh() {
        final DialogControllerForTips controller = FeedbackInstance.getInst().currentTipsController();
        // Without a controller nothing changes, so buttons from an earlier refresh stay in place.
        if (controller == null) return;
        for (AppCompatRadioButton view : reasonViews) {
            removeView(view);
        }
        reasonViews.clear();
        for (FeedbackReason tip : FeedbackInstance.getInst().getTips()) {
            final AppCompatRadioButton button = new AppCompatRadioButton(getContext());
            final String label = Helper.getText(controller.locales, tip.getDescriptions());
            // A tip with no text for the controller's locales shows its id instead, and the tag
            // carries the id whatever the label is.
            button.setText(label != null ? label : tip.getId());
            button.setTag(tip.getId());
            button.setOnCheckedChangeListener(controller);
            // After the title and the buttons before it.
            addView(button, 1 + reasonViews.size());
            reasonViews.add(button);
        }
    }

    @Override
    public int getLayoutId() {
        return layoutId();
    }

    @Override
    public FeedbackTipsPage self() {
        return this;
    }
}
