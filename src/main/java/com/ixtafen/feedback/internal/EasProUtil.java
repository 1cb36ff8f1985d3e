package com.ixtafen.feedback.internal;

import android.util.Log;

/** User properties that link a feedback to the user; no analytics is bound here, so they are logged. */
final class EasProUtil {
    private EasProUtil() {
    }

    static void setUserProperty(String key, String value) {
        Log.i("feedback", "user property " + key + "=" + value);
    }
}
