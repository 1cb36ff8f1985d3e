package com.ixtafen.feedback.view;

import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;

import java.util.Objects;

/** Holds a view and finds its children; a missing child throws. */
public class FinalLayout<V extends View> {
    public final V root;

    public FinalLayout(@NonNull V view) {
        this.root = view;
    }

    protected <T extends View> T $(@IdRes int id) {
        return Objects.requireNonNull(root.findViewById(id), "View is null");
    }
}
