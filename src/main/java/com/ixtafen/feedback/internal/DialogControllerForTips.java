/*
 * Controls the tips dialog, a single page where the user picks one reason and may type a
 * description. Each construction builds a new FeedbackContent tagged "tips" with its own
 * FeedbackShared and registers the controller with the FeedbackInstance singleton. Tips are
 * fetched in the background when the singleton has none cached. The radio buttons set the
 * content's type id and text edits set its description, and the submit button is enabled once
 * either is present. Submitting falls back to the type id "others" when none was chosen.
 */
package com.ixtafen.feedback.internal;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatRadioButton;

import com.ixtafen.android.feedback.R;
import com.ixtafen.feedback.Feedback;
import com.ixtafen.feedback.FeedbackLifecycleFragment;
import com.ixtafen.feedback.FeedbackTipsDialog;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

public class DialogControllerForTips implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, TextWatcher, View.OnFocusChangeListener {

    final FeedbackLifecycleFragment fragment;
    final List<String> locales;
    final FeedbackTipsDialog dialog;
    final FeedbackShared shared;

    private final FrameLayout pageLayout;
    private final int textPrimaryColor, textSecondaryColor;

    private volatile boolean destroyed;
    private Page<?> currentPage = null;

    private boolean checked = false;

    public DialogControllerForTips(@NonNull FeedbackTipsDialog dialog, @NonNull String typeId, @NonNull String appId, @NonNull String appSecret, @NonNull String appVersion, @NonNull FeedbackLifecycleFragment fragment, @Nullable Feedback.Settings settings, @Nullable Feedback.Listener listener) {
        this.dialog = dialog;
        this.fragment = fragment;
        locales = Helper.getLocales(dialog.getContext());

        pageLayout = findView(R.id.feedback_page_parent);
        // -1 is the fallback when the theme lacks the attribute. onFocusChange applies these
        // colors.
        textPrimaryColor = Helper.resolveAttributeColor(dialog.getContext(), R.attr.feedbackTextPrimaryColor, -1);
        textSecondaryColor = Helper.resolveAttributeColor(dialog.getContext(), R.attr.feedbackTextSecondaryColor, -1);

        final FeedbackInstance inst = FeedbackInstance.getInst();
        inst.setCurrentTipsController(this);

        FeedbackContent feedbackContent = new FeedbackContent(dialog.getContext(), appId, appSecret, appVersion, typeId, "tips");

        shared = new FeedbackShared(listener, settings, appId, feedbackContent);
        findView(R.id.feedback_close).setOnClickListener(this);

        if (inst.getTips().isEmpty()) {
            shared.destroyRequestSubmit();
            shared.requestSubmit = shared.scheduler.submit(this::requestOnlineConfigures);
        }
        // switchPage sets currentPage synchronously, so the cast below is valid. The input and
        // submit listeners are attached only once the page exists.
        switchToTipsPage();

        FeedbackTipsPage currentPage = (FeedbackTipsPage) this.currentPage;
        currentPage.userInput.addTextChangedListener(this);
        currentPage.submit.setOnClickListener(this);
    }

    public void onDestroy() {
        destroyed = true;
        // Unlike the main controller, true is always passed here.
        shared.destroyForTips(true);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.feedback_close) {
            dismiss();
        } else if (viewId == R.id.feedback_submit) {
            final FeedbackTipsPage currentPage = (FeedbackTipsPage) this.currentPage;
            // If no reason was picked, the type "others" is recorded before sending.
            if (shared.feedbackContent.getTypeId() == null) {
                shared.feedbackContent.typeId("others", true);
            }
            String description = currentPage.userInput.getText().toString();
            // An empty description is stored as null, and the last submit argument is true only
            // when text was typed.
            shared.feedbackContent.description(description.isEmpty() ? null : description);
            shared.submit(currentPage.submit, currentPage.animView, dialog::dismiss, !description.isEmpty());
        }
    }

    @MainThread
    void dismiss() {
        dialog.dismiss();
    }

    /**
     * The setChecked(false) calls below re-enter this listener with isChecked false, which the
     * first line ignores. Picking a reason clears the input's focus and hides the keyboard, and
     * the button's tag supplies the type id. checked is never reset, so once a reason has been
     * picked the submit button stays enabled.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!isChecked) return;

        final FeedbackTipsPage currentPage = (FeedbackTipsPage) this.currentPage;
        if (currentPage.userInput.isFocused()) {
            currentPage.userInput.clearFocus();
            Helper.hideKeyboard(currentPage.userInput);
        }
        shared.feedbackContent.typeId((String) buttonView.getTag(), true);
        checked = true;
        applyButton();

        for (AppCompatRadioButton reasonView: currentPage.reasonViews) {
            if (reasonView != buttonView) {
                reasonView.setChecked(false);
            }
        }
    }

    /**
     * Runs after every edit: the submit button is re-evaluated, and then the raw text, possibly
     * "", becomes the description. Submit turns an empty description into null.
     */
    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        applyButton();
        shared.feedbackContent.description(text);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) { }

    /**
     * Only EditText views change color: primary while focused, secondary otherwise.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!(v instanceof EditText)) return;
        final EditText editText = (EditText) v;
        editText.setTextColor(hasFocus ? textPrimaryColor : textSecondaryColor);
    }

    /**
     * No reason and empty text gives a disabled button, and typing "a" enables it. Deleting the
     * text again disables it only if no reason was ever picked.
     */
    void applyButton() {
        final FeedbackTipsPage currentPage = (FeedbackTipsPage) this.currentPage;
        currentPage.submit.setEnabled(checked || currentPage.userInput.getText().length() > 0);
    }

    private void switchToTipsPage() {
        switchPage(FeedbackTipsPage.layoutId());
    }

    private <T extends Page<? extends View>> void switchPage(@LayoutRes int layout) {
        if (currentPage != null && currentPage.getLayoutId() == layout) {
            return;
        }

        // Unlike the main controller, every page here is inflated with checkOrientation true, and
        // there is no creation callback.
        final Page<? extends View> newPageHolder = Helper.inflatePage(dialog.getLayoutInflater(), pageLayout, layout, true);
        final Page<? extends View> oldPageHolder = currentPage;
        currentPage = newPageHolder;
        Helper.switchAnim(oldPageHolder, newPageHolder, pageLayout);
    }

    /**
     * Runs on the scheduler thread, checking destroyed before and after the network call. Once
     * posted, the singleton's tips list is replaced even if destroyed has since turned true, and
     * only the page refresh is guarded. On IOException the list is untouched, so an empty list
     * makes the next construction fetch again.
     */
    private void requestOnlineConfigures() {
        try {
            if (destroyed) return;
            final List<FeedbackReason> reasons = HttpUtils.tips(shared.client, shared.appId);
            shared.requestSubmit = null;
            if (destroyed) return;
            shared.scheduler.postMainThread(() -> {
                final List<FeedbackReason> sharedTips = FeedbackInstance.getInst().getTips();
                sharedTips.clear();
                sharedTips.addAll(reasons);
                if (destroyed) return;
                if (currentPage == null) return;
                currentPage.notifyRefresh();
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * requireNonNull throws NullPointerException with "View is null" when the id is not in the
     * dialog.
     */
    private <T extends View> T findView(@IdRes int viewId) {
        final T view = dialog.findViewById(viewId);
        return Objects.requireNonNull(view, "View is null");
    }
}
