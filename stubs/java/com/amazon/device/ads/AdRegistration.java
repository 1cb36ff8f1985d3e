// Stand-in for Amazon Publisher Services (com.amazon.device.ads.AdRegistration): the APS SDK's setup.
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {
    private static volatile String appId;
    private static volatile boolean testing;
    private static volatile boolean logging;
    private static volatile DTBAdNetworkInfo adNetworkInfo;
    private static volatile String[] mraidVersions = new String[0];
    private static volatile MRAIDPolicy mraidPolicy;

    private AdRegistration() {
    }

    /**
     * Only records the id; APS itself starts its SDK with the context here.
     */
    public static AdRegistration getInstance(String id, Context context) {
        appId = id;
        return new AdRegistration();
    }

    public static boolean isInitialized() {
        return appId != null;
    }

    public static void enableTesting(boolean enable) {
        testing = enable;
    }

    public static void enableLogging(boolean enable) {
        logging = enable;
    }

    public static void setAdNetworkInfo(DTBAdNetworkInfo info) {
        adNetworkInfo = info;
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
        mraidVersions = versions;
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
        mraidPolicy = policy;
    }
}
