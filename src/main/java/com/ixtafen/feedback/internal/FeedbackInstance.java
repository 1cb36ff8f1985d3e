package com.ixtafen.feedback.internal;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * State kept across the feedback dialogs of the process: the fetched reasons and tips, the
 * controllers on screen, and the draft (content and contact) until it is sent.
 */
final class FeedbackInstance {
    private static final FeedbackInstance INST = new FeedbackInstance();

    private final List<FeedbackReason> reasons = new ArrayList<>();
    private final List<FeedbackReason> tips = new ArrayList<>();
    private DialogControllerForMain currentController;
    private DialogControllerForTips currentTipsController;
    private FeedbackContent currentContent;

    String customFeedbackContact;

    static FeedbackInstance getInst() {
        return INST;
    }

    List<FeedbackReason> getReasons() {
        return reasons;
    }

    List<FeedbackReason> getTips() {
        return tips;
    }

    DialogControllerForMain currentController() {
        return currentController;
    }

    void setCurrentController(DialogControllerForMain controller) {
        currentController = controller;
    }

    DialogControllerForTips currentTipsController() {
        return currentTipsController;
    }

    void setCurrentTipsController(DialogControllerForTips controller) {
        currentTipsController = controller;
    }

    FeedbackContent currentContent() {
        return currentContent;
    }

    void setCurrentContent(FeedbackContent content) {
        currentContent = content;
    }

    /** Without a draft, the screenshots copied for an earlier one are deleted. */
    void cleanUp(Context context) {
        if (currentContent != null) return;
        final File[] files = Helper.feedbackImageFolder(context).listFiles();
        if (files == null) return;
        for (File file : files) {
            file.delete();
        }
    }
}
