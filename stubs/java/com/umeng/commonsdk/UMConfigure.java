// Stand-in for Umeng (com.umeng.commonsdk.UMConfigure): Umeng's setup with the app key; MobclickAgent takes events only after it.
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {
    private static volatile String appKey;

    public static void init(Context context, String key, String channel) {
        appKey = key;
    }

    public static boolean isInit() {
        return appKey != null;
    }

    public static void reset() {
        appKey = null;
    }
}
