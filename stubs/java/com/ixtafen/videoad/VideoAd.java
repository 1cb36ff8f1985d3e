// Stand-in for the video ad library com.ixtafen.videoad (not served by any registry): a plain
// video ad that "plays" at once, and whose close and click the caller or a test reports.
package com.ixtafen.videoad;

import android.content.Context;

public class VideoAd {
    public interface Callback {
        void onClose();

        void onClick();
    }

    private static Callback current;

    public static void show(Context context, Callback callback) {
        current = callback;
    }

    /** The callback of the video ad on screen, or null. */
    public static Callback current() {
        return current;
    }

    /** The user closes the video ad. */
    public static void close() {
        Callback callback = current;
        current = null;
        if (callback != null) callback.onClose();
    }
}
