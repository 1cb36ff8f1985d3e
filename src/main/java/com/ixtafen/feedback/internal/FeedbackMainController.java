/*
 * Handles the clicks of the main page, which switches between a select layout (scene and subtype
 * lists) and a submit layout. onFinishInflate must run first: it takes the registered main dialog
 * controller and the data it holds for this layout, sets the title and wires the buttons. Each
 * pick is written to the shared FeedbackContent and advances the lists; submit copies the contact
 * held in FeedbackInstance into the content and moves to the finish page. The step indicator shows
 * step 0 of 2 while selecting and 1 of 2 on submit.
 */
package com.ixtafen.feedback.internal;

import android.view.View;
import android.widget.TextView;

import com.ixtafen.android.feedback.R;

import java.util.Objects;

/**
 * Drives the main page. A reason in custom input mode, or one without scenes, goes straight to
 * description and contact; otherwise the user first picks a scene and then, when it has any, a
 * subtype (a choice in custom input mode skips the rest). Submit moves to the finish page once the
 * required fields are filled.
 */
final class FeedbackMainController implements View.OnClickListener {
    private final FeedbackMainPage page;
    private DialogControllerForMain dialogController;
    private FeedbackReason reason;
    /**
     * Whether this reason has a scene step; it decides where the previous button leads and whether
     * the step indicator shows.
     */
    private boolean hasSelectStep;

    FeedbackMainController(FeedbackMainPage page) {
        this.page = page;
    }

    /** Runs once the page's views are found; the data is the {reason, isFirst, customInputMode} of switchToMainPage. */
    void onFinishInflate() {
        // Fails fast with a NullPointerException when no main dialog controller is registered.
        dialogController = Objects.requireNonNull(FeedbackInstance.getInst().currentController());
        final Object[] data = dialogController.getData(FeedbackMainPage.layoutId());
        reason = (FeedbackReason) data[0];
        final boolean isFirst = (Boolean) data[1];
        // The unboxing needs Booleans at indexes 1 and 2; a null there throws here.
        final boolean customInputMode = (Boolean) data[2];

        if (reason != null) {
            final String title = Helper.getText(dialogController.locales, reason.getDescriptions());
            // Falls back to the reason id when no label matches the device's locales.
            page.getTitle().setText(title != null ? title : reason.getId());
        }
        final FeedbackMainPage.CustomSubmitLayout submitLayout = page.getCustomSubmitLayout();
        submitLayout.submitButton.setOnClickListener(this);
        // Without a page before this one there is nowhere to go back to.
        if (isFirst) {
            submitLayout.hidePrevButton();
        } else {
            submitLayout.prevButton.setOnClickListener(this);
        }
        // Screenshots are asked for only by the in-app purchase dialog.
        submitLayout.shotCardText.setVisibility(View.GONE);
        for (FeedbackMainPage.SnapshotCard card : submitLayout.shotCards) {
            card.parent.setVisibility(View.GONE);
        }
        final FeedbackMainPage.SelectLayout selectLayout = page.getSelectLayout();
        selectLayout.sceneButton.setOnClickListener(this);
        selectLayout.subtypeButton.setOnClickListener(this);

        // A reason with two scenes and no custom input mode opens the scene list; a null reason,
        // one with no scenes, or custom input mode goes straight to the submit layout with the
        // indicator hidden.
        hasSelectStep = !customInputMode && reason != null && !reason.getScenes().isEmpty();
        if (hasSelectStep) {
            showSelectLayout();
        } else {
            showSubmitLayout();
        }
    }

    @Override
    public void onClick(View v) {
        final FeedbackMainPage.CustomSubmitLayout submitLayout = page.getCustomSubmitLayout();
        final FeedbackMainPage.SelectLayout selectLayout = page.getSelectLayout();
        if (v == submitLayout.submitButton) {
            if (submitLayout.check()) {
                // The contact sent is the one kept in FeedbackInstance, set only once check()
                // passes.
                dialogController.shared.feedbackContent.contact(FeedbackInstance.getInst().customFeedbackContact);
                dialogController.switchToFinishedPage();
            }
        } else if (v == submitLayout.prevButton) {
            // Back from the submit layout returns to the rebuilt scene list when there was a
            // select step, otherwise to the start page.
            if (hasSelectStep) {
                showSelectLayout();
            } else {
                dialogController.switchToStartPage();
            }
        } else if (v == selectLayout.sceneButton) {
            toggle(selectLayout.sceneLayout, selectLayout.sceneIndicator);
        } else if (v == selectLayout.subtypeButton) {
            toggle(selectLayout.subtypeLayout, selectLayout.subtypeIndicator);
        } else if (v.getTag() instanceof FeedbackReason.Scene) {
            chooseScene((FeedbackReason.Scene) v.getTag());
        } else if (v.getTag() instanceof FeedbackReason.Subtype) {
            chooseSubtype((FeedbackReason.Subtype) v.getTag());
        }
    }

    private void showSelectLayout() {
        final FeedbackMainPage.SelectLayout selectLayout = page.getSelectLayout();
        page.getCustomSubmitLayout().root.setVisibility(View.GONE);
        selectLayout.root.setVisibility(View.VISIBLE);
        page.getIndicator().setStep(0, 2);
        // Clearing before refilling keeps a return from the submit layout from duplicating the
        // rows.
        selectLayout.sceneLayout.removeAllViews();
        for (FeedbackReason.Scene scene : reason.getScenes()) {
            selectLayout.sceneLayout.addView(FeedbackStartPage.item(selectLayout.sceneLayout, dialogController.locales,
                    scene.getId(), scene.getDescriptions(), scene, this));
        }
        expand(selectLayout.sceneLayout, selectLayout.sceneIndicator, true);
        ((TextView) selectLayout.sceneButton).setText(R.string.feedback_choose_scene);
        // The subtype controls stay hidden until a scene is picked.
        selectLayout.subtypeButton.setVisibility(View.GONE);
        selectLayout.subtypeIndicator.setVisibility(View.GONE);
        selectLayout.subtypeLayout.setVisibility(View.GONE);
    }

    private void showSubmitLayout() {
        page.getSelectLayout().root.setVisibility(View.GONE);
        page.getCustomSubmitLayout().root.setVisibility(View.VISIBLE);
        // setStep(1, 2) marks the second of two steps; the indicator is hidden when there was no
        // select step.
        page.getIndicator().setVisibility(hasSelectStep ? View.VISIBLE : View.GONE);
        page.getIndicator().setStep(1, 2);
    }

    private void chooseScene(FeedbackReason.Scene scene) {
        // Setting the scene also clears any subtype picked under the previous scene.
        dialogController.shared.feedbackContent.sceneId(scene.getId());
        final FeedbackMainPage.SelectLayout selectLayout = page.getSelectLayout();
        ((TextView) selectLayout.sceneButton).setText(((TextView) selectLayout.sceneLayout.findViewWithTag(scene)).getText());
        expand(selectLayout.sceneLayout, selectLayout.sceneIndicator, false);
        // A scene in custom input mode or without subtypes ends the selection; otherwise its
        // subtype list is rebuilt and opened.
        if (scene.isCustomInputMode() || scene.getSubtypes().isEmpty()) {
            showSubmitLayout();
            return;
        }
        selectLayout.subtypeLayout.removeAllViews();
        for (FeedbackReason.Subtype subtype : scene.getSubtypes()) {
            selectLayout.subtypeLayout.addView(FeedbackStartPage.item(selectLayout.subtypeLayout, dialogController.locales,
                    subtype.getId(), subtype.getDescriptions(), subtype, this));
        }
        ((TextView) selectLayout.subtypeButton).setText(R.string.feedback_choose_subtype);
        selectLayout.subtypeButton.setVisibility(View.VISIBLE);
        selectLayout.subtypeIndicator.setVisibility(View.VISIBLE);
        expand(selectLayout.subtypeLayout, selectLayout.subtypeIndicator, true);
    }

    private void chooseSubtype(FeedbackReason.Subtype subtype) {
        dialogController.shared.feedbackContent.subtypeId(subtype.getId());
        final FeedbackMainPage.SelectLayout selectLayout = page.getSelectLayout();
        ((TextView) selectLayout.subtypeButton).setText(((TextView) selectLayout.subtypeLayout.findViewWithTag(subtype)).getText());
        expand(selectLayout.subtypeLayout, selectLayout.subtypeIndicator, false);
        showSubmitLayout();
    }

    private static void toggle(View list, View indicator) {
        // A list that is GONE or INVISIBLE opens; a visible one closes.
        expand(list, indicator, list.getVisibility() != View.VISIBLE);
    }

    /** The indicator arrow points up while its list is open. */
    private static void expand(View list, View indicator, boolean open) {
        list.setVisibility(open ? View.VISIBLE : View.GONE);
        // 180 degrees while open, 0 while closed.
        indicator.setRotation(open ? 180 : 0);
    }
}
