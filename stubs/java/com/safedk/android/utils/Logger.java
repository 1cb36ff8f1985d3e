// Stand-in for SafeDK's Logger (com.safedk.android.utils.Logger, the AppLovin SafeDK debug logger): writes to logcat.
package com.safedk.android.utils;

import android.util.Log;

public class Logger {
    public static void d(String msg) {
        Log.d("SafeDK", msg);
    }
}
