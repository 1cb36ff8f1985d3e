/*
 * Drives the main feedback dialog, swapping start, main and finish pages inside one container with
 * an animation. On construction it registers itself with the FeedbackInstance singleton, reuses
 * that singleton's current FeedbackContent if one exists, and wraps it in a new FeedbackShared.
 * When the singleton's reason list is empty, it fetches reasons on the scheduler, then replaces
 * the list on the main thread and refreshes the shown page. A restored content whose type id
 * matches a known reason opens straight on the main page; otherwise the start page is shown. Page
 * arguments travel through the data map, keyed by layout id.
 */
package com.ixtafen.feedback.internal;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.collection.ArrayMap;
import androidx.core.util.Consumer;

import com.ixtafen.android.feedback.R;
import com.ixtafen.feedback.Feedback;
import com.ixtafen.feedback.FeedbackDialog;
import com.ixtafen.feedback.FeedbackLifecycleFragment;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class DialogControllerForMain implements View.OnClickListener {

    private final FeedbackDialog dialog;
    final FeedbackLifecycleFragment fragment;
    private final boolean fillViewport;
    private final FrameLayout pageLayout;
    final List<String> locales;

    /**
     * Per-page arguments keyed by layout resource id; switchToMainPage stores an Object[] of
     * reason, isFirst and customInputMode here.
     */
    private final Map<Integer, Object> data = new ArrayMap<>();

    final FeedbackShared shared;

    /**
     * Passed to destroyForMain in onDestroy. It starts true and is set to false by
     * DialogControllerForInApp when its continue button takes over the session.
     */
    boolean clean = true;
    /**
     * Volatile because requestOnlineConfigures reads it on the scheduler thread, while onDestroy
     * may set it on another thread.
     */
    private volatile boolean destroyed;
    private Page<?> currentPage = null;

    public DialogControllerForMain(@NonNull FeedbackDialog dialog, @NonNull String typeId, @NonNull String appId, @NonNull String appSecret, @NonNull String appVersion, @NonNull FeedbackLifecycleFragment fragment, @Nullable Feedback.Settings settings, @Nullable Feedback.Listener listener, boolean fillViewport) {
        this.dialog = dialog;
        this.fragment = fragment;
        this.fillViewport = fillViewport;
        locales = Helper.getLocales(dialog.getContext());

        pageLayout = findView(R.id.feedback_page_parent);

        final FeedbackInstance inst = FeedbackInstance.getInst();
        // cleanUp runs before this controller is registered and before the current content is
        // read.
        inst.cleanUp(dialog.getContext());
        inst.setCurrentController(this);

        final FeedbackContent currentContent = inst.currentContent();
        FeedbackContent feedbackContent = currentContent;
        if (feedbackContent == null) {
            feedbackContent = new FeedbackContent(dialog.getContext(), appId, appSecret, appVersion, typeId, null);
        }
        inst.setCurrentContent(feedbackContent);

        shared = new FeedbackShared(listener, settings, appId, feedbackContent);
        findView(R.id.feedback_close).setOnClickListener(this);

        // A fetch starts only when the singleton holds no reasons, and destroyRequestSubmit is
        // called on the previous request handle before the new one is stored.
        if (inst.getReasons().isEmpty()) {
            shared.destroyRequestSubmit();
            shared.requestSubmit = shared.scheduler.submit(this::requestOnlineConfigures);
        }

        // Only a restored content may jump straight to the main page
        if (currentContent != null && !inst.getReasons().isEmpty()) {
            // The main page opens with the reason that matches the restored type id.
            final String restoredTypeId;
            // With a null type id, or with reasons still empty, control reaches the final
            // switchToStartPage. A matching reason opens the main page with isFirst true and its
            // own custom input mode, and no match falls back to the start page.
            if ((restoredTypeId = currentContent.getTypeId()) != null) {
                final List<FeedbackReason> reasons = inst.getReasons();

                boolean isFound = false;
                for (FeedbackReason reason: reasons) {
                    if (restoredTypeId.equals(reason.getId())) {
                        switchToMainPage(reason, true, reason.isCustomInputMode());
                        isFound = true;
                        break;
                    }
                }
                if (!isFound) {
                    switchToStartPage();
                }
                return;
            }
        }
        switchToStartPage();
    }

    public void onDestroy() {
        destroyed = true;
        shared.destroyForMain(clean);
    }

    /**
     * The cast is unchecked, so the caller must ask for the type stored under that layout id, such
     * as Object[] for the main page. An id never stored yields null.
     */
    @SuppressWarnings("unchecked")
    <T> T getData(@LayoutRes int pageId) {
        return (T) data.get(pageId);
    }

    void switchToStartPage() {
        switchPage(FeedbackStartPage.layoutId(), null);
    }

    void switchToMainPage(@Nullable FeedbackReason reason, boolean isFirst, boolean customInputMode) {
        int layout = FeedbackMainPage.layoutId();
        // The arguments are stored before switchPage, so they exist when the page is created. If
        // the main page is already showing, switchPage returns early and the arguments are only
        // stored.
        data.put(layout, new Object[]{reason, isFirst, customInputMode});
        switchPage(layout, null);
    }

    void switchToFinishedPage() {
        // The callback runs inside switchPage before currentPage is replaced, so currentPage here
        // is still the outgoing page whose height sizes the finish page. For example, a start page
        // 400 px high gives 400 × 1.35 = 540 px.
        this.<FeedbackFinishPage>switchPage(FeedbackFinishPage.layoutId(), page -> {
            page.getFinishButton().setOnClickListener(this);
            if (fillViewport) {
                final ViewGroup.LayoutParams layoutParams = page.getLayoutParams();
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                page.setLayoutParams(layoutParams);
            } else if (currentPage instanceof FeedbackMainPage) {
                final ViewGroup.LayoutParams layoutParams = page.getLayoutParams();
                layoutParams.height = ((FeedbackMainPage) currentPage).getHeight();
                page.setLayoutParams(layoutParams);
            } else if (currentPage instanceof FeedbackStartPage) {
                final ViewGroup.LayoutParams layoutParams = page.getLayoutParams();
                layoutParams.height = (int) (((FeedbackStartPage) currentPage).getHeight() * 1.35F);
                page.setLayoutParams(layoutParams);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.feedback_close) {
            dismiss();
        } else if (id == R.id.feedback_finish_button) {
            submit();
        }
    }

    @MainThread
    void hide() {
        dialog.hide();
    }

    @MainThread
    void dismiss() {
        dialog.dismiss();
    }

    void show() {
        dialog.show();
    }

    private void submit() {
        // Acts only while the finish page is showing, because shared.submit is given that page's
        // finish button and animation view.
        if (!(currentPage instanceof FeedbackFinishPage)) return;
        final FeedbackFinishPage page = (FeedbackFinishPage) currentPage;
        shared.submit(page.getFinishButton(), page.getAnimView(), this::dismiss, false);
    }

    private <T extends Page<? extends View>> void switchPage(@LayoutRes int layout, Consumer<T> onCreate) {
        // Asking for the page already shown does nothing, so there is no new inflation or
        // animation.
        if (currentPage != null && currentPage.getLayoutId() == layout) {
            return;
        }
        // Only the start page is inflated with checkOrientation true.
        final boolean checkOrientation = (layout == R.layout.feedback_page_start);
        final Page<? extends View> newPageHolder = Helper.inflatePage(dialog.getLayoutInflater(), pageLayout, layout, checkOrientation);
        if (onCreate != null) {
            onCreate.accept((T) newPageHolder);
        }

        // The outgoing holder is null on the first switch.
        final Page<? extends View> oldPageHolder = currentPage;
        currentPage = newPageHolder;
        Helper.switchAnim(oldPageHolder, newPageHolder, pageLayout);
    }

    /**
     * requireNonNull throws NullPointerException with "View is null" when the id is not in the
     * dialog.
     */
    private <T extends View> T findView(@IdRes int viewId) {
        final T view = dialog.findViewById(viewId);
        return Objects.requireNonNull(view, "View is null");
    }

    /**
     * Runs on the scheduler thread. destroyed is checked before and after the network call, so a
     * destroyed controller posts nothing. On IOException the singleton list stays as it was, and
     * if it is empty, the next construction fetches again. Once posted, the shared list is
     * replaced even if destroyed has since turned true, because only the page refresh is guarded.
     */
    private void requestOnlineConfigures() {
        try {
            if (destroyed) return;
            final List<FeedbackReason> reasons = HttpUtils.reasons(shared.client, shared.appId);
            shared.requestSubmit = null;
            if (destroyed) return;
            shared.scheduler.postMainThread(() -> {
                final List<FeedbackReason> sharedReasons = FeedbackInstance.getInst().getReasons();
                sharedReasons.clear();
                sharedReasons.addAll(reasons);
                if (destroyed) return;
                if (currentPage == null) return;
                currentPage.notifyRefresh();
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
