package com.ixtafen.lib.log;

import android.util.Log;

/**
 * The SDK's logger: general lines under the "IxtafenLog" tag, library lines under the library's tag.
 */
public class IxtafenLog {
    private static final String TAG = "IxtafenLog";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Exception e) {
        Log.e(TAG, msg, e);
    }

    public static void logLibInfo(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logLibError(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void logLibError(String tag, String msg, Exception e) {
        Log.e(tag, msg, e);
    }
}
