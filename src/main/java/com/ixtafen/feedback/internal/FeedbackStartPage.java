package com.ixtafen.feedback.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixtafen.android.feedback.R;
import com.ixtafen.feedback.FeedbackInAppDialog;

import java.util.List;
import java.util.Map;

/** The first page: the reasons, below the title. The in-app purchase reason has its own dialog. */
public class FeedbackStartPage extends LinearLayout implements Page<FeedbackStartPage>, View.OnClickListener {
    /** Id of the in-app purchase reason in feedback.json. */
    static final String IN_APP_REASON = "in_app";

    public FeedbackStartPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    static int layoutId() {
        return R.layout.feedback_page_start;
    }

    @Override
    public int getLayoutId() {
        return layoutId();
    }

    @Override
    public FeedbackStartPage self() {
        return this;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (!isInEditMode()) notifyRefresh();
    }

    /** Lists the reasons held by FeedbackInstance (none until they are fetched). */
    @Override
    public void notifyRefresh() {
        final DialogControllerForMain controller = FeedbackInstance.getInst().currentController();
        if (controller == null) return;
        // The title stays; the reasons follow it.
        removeViews(1, getChildCount() - 1);
        final List<FeedbackReason> reasons = FeedbackInstance.getInst().getReasons();
        for (FeedbackReason reason : reasons) {
            addView(item(this, controller.locales, reason.getId(), reason.getDescriptions(), reason, this));
        }
    }

    @Override
    public void onClick(View v) {
        final DialogControllerForMain controller = FeedbackInstance.getInst().currentController();
        if (controller == null) return;
        final FeedbackReason reason = (FeedbackReason) v.getTag();
        controller.shared.feedbackContent.typeId(reason.getId(), true);
        if (IN_APP_REASON.equals(reason.getId())) {
            controller.hide();
            new FeedbackInAppDialog(controller.fragment.requireActivity(), controller).show();
        } else {
            controller.switchToMainPage(reason, false, reason.isCustomInputMode());
        }
    }

    /** A row of a choice list: its label in the device's locale, else its id; tag is the choice. */
    static TextView item(LinearLayout parent, List<String> locales, String id, Map<String, String> labels, Object tag, OnClickListener listener) {
        final TextView item = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.feedback_item, parent, false);
        final String label = Helper.getText(locales, labels);
        item.setText(label != null ? label : id);
        item.setTag(tag);
        item.setOnClickListener(listener);
        return item;
    }
}
