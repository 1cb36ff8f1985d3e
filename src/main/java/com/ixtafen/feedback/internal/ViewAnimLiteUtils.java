package com.ixtafen.feedback.internal;

import android.view.View;

/** Page transitions: a page slides in from the end side and the old one out to the start side. */
final class ViewAnimLiteUtils {
    /** Slides in from the end side. */
    static final short IN_FROM_END = 1;
    /** Slides out to the start side. */
    static final short OUT_TO_START = 3;

    private ViewAnimLiteUtils() {
    }

    static void rtlPopupAnim(View view, short mode, int durationMs) {
        rtlPopupAnim(view, mode, durationMs, null);
    }

    /** mode is IN_FROM_END or OUT_TO_START; the directions are mirrored in right-to-left layouts. */
    static void rtlPopupAnim(View view, short mode, int durationMs, Runnable onEnd) {
        final float width = view.getResources().getDisplayMetrics().widthPixels;
        final float end = view.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL ? -width : width;
        final boolean in = mode == IN_FROM_END;
        view.setTranslationX(in ? end : 0);
        view.animate().translationX(in ? 0 : -end).setDuration(durationMs).withEndAction(() -> {
            if (onEnd != null) onEnd.run();
        }).start();
    }
}
