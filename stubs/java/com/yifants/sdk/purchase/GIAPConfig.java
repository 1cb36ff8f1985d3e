// Stand-in for the GIAP purchase library (com.yifants.sdk.purchase.GIAPConfig): its settings.
package com.yifants.sdk.purchase;

public class GIAPConfig {
    private static volatile boolean debugAble;

    public static void setDebugAble(boolean debug) {
        debugAble = debug;
    }

    public static boolean isDebugAble() {
        return debugAble;
    }
}
