// Stand-in for Adjust (com.adjust.sdk.Adjust): keeps what the app sends (events, ad revenue, third-party sharing, referrers) instead of uploading it; getConfig() is the config of onCreate.
package com.adjust.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Adjust {
    public static final List<AdjustEvent> events = new CopyOnWriteArrayList<>();
    public static final List<AdjustAdRevenue> adRevenues = new CopyOnWriteArrayList<>();
    public static final List<AdjustThirdPartySharing> thirdPartySharings = new CopyOnWriteArrayList<>();
    public static final List<String> referrers = new CopyOnWriteArrayList<>();
    private static final AdjustInstance defaultInstance = new AdjustInstance();
    private static volatile AdjustConfig config;

    /**
     * Only keeps the config, without checking it or starting any tracking, whereas the real
     * onCreate sets up the Adjust SDK from it.
     */
    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
    }

    public static AdjustConfig getConfig() {
        return config;
    }

    public static void trackEvent(AdjustEvent event) {
        events.add(event);
    }

    public static void trackAdRevenue(AdjustAdRevenue adRevenue) {
        adRevenues.add(adRevenue);
    }

    public static void trackThirdPartySharing(AdjustThirdPartySharing sharing) {
        thirdPartySharings.add(sharing);
    }

    public static AdjustInstance getDefaultInstance() {
        return defaultInstance;
    }

    public static void reset() {
        config = null;
        events.clear();
        adRevenues.clear();
        thirdPartySharings.clear();
        referrers.clear();
    }
}
