package com.ixtafen.feedback.internal;

import android.view.View;

/** A page of a feedback dialog: the view inflated from its layout. */
interface Page<V extends View> {
    int getLayoutId();

    V self();

    /** The reasons or tips changed. */
    void notifyRefresh();
}
