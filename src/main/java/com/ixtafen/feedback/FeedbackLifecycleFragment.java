/*
 * A headless fragment, added once to the host activity under a fixed tag, picks an image for the
 * feedback dialogs. launchForImage stores a result callback and a denial callback. Before Android
 * 13 without the storage grant it starts the permission launcher, which opens the image picker
 * when granted and runs the denial callback when refused; otherwise it opens the picker directly,
 * which hands the uri to the stored callback. Both launchers are registered in field initializers
 * because registerForActivityResult has to be called before the fragment is created.
 */
package com.ixtafen.feedback;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

/** Headless fragment of the host activity that picks images for the feedback dialogs. */
public class FeedbackLifecycleFragment extends Fragment {
    /**
     * `of` looks the fragment up by this tag, so repeated dialogs on one activity share a single
     * instance and its launchers.
     */
    private static final String TAG = "com.ixtafen.feedback.lifecycle";

    private Consumer<Uri> onImage;
    private Runnable onDenied;

    private final ActivityResultLauncher<String> imagePicker = registerForActivityResult(
            new ActivityResultContracts.GetContent(), uri -> {
                // The callback is taken and cleared before it runs, so a stray later result finds
                // nothing to call, and a callback that starts another pick can store a new one.
                final Consumer<Uri> callback = onImage;
                onImage = null;
                if (callback != null) callback.accept(uri);
            });

    private final ActivityResultLauncher<String> permission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), granted -> {
                if (granted) {
                    imagePicker.launch("image/*");
                } else if (onDenied != null) {
                    onImage = null;
                    onDenied.run();
                }
            });

    static FeedbackLifecycleFragment of(FragmentActivity activity) {
        final FragmentManager manager = activity.getSupportFragmentManager();
        final Fragment found = manager.findFragmentByTag(TAG);
        if (found instanceof FeedbackLifecycleFragment) return (FeedbackLifecycleFragment) found;
        final FeedbackLifecycleFragment fragment = new FeedbackLifecycleFragment();
        // commitNowAllowingStateLoss adds the fragment synchronously, so it is attached on return
        // and the next `of` finds it; it does not throw if the activity state was already saved.
        manager.beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss();
        return fragment;
    }

    /**
     * Lets the user pick an image; onResult gets its uri, or null when nothing was picked. Before
     * Android 13 reading it needs the storage permission; onDenied runs when it is refused.
     */
    public void launchForImage(@NonNull Context context, @NonNull Consumer<Uri> onResult, @NonNull Runnable onDenied) {
        this.onImage = onResult;
        this.onDenied = onDenied;
        // On API 32 without the grant, the picker opens only after the permission result above
        // reports granted.
        if (Build.VERSION.SDK_INT < 33 && ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            permission.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
        } else {
            imagePicker.launch("image/*");
        }
    }
}
