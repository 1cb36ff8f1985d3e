// Stand-in for Umeng (com.umeng.commonsdk.UMConfigure): Umeng's setup with its app key and channel.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    private static volatile String appKey;

    public static void init(Context context, String key, String channel) {
        appKey = key;
    }

    /** The key of the latest init, null before any. */
    public static String getAppKey() {
        return appKey;
    }

    public static void reset() {
        appKey = null;
    }
}
