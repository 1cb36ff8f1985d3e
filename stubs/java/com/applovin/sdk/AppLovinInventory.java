// Stand-in for AppLovin MAX: the stand-in's own inventory (no part of the real SDK). Which ad units fill, with what revenue, and the user's consent-flow geography; tests and the example set them.
package com.applovin.sdk;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AppLovinInventory {
    /** Revenue (USD per impression) of the ad a unit gets unless set otherwise: every unit fills. */
    public static volatile double defaultRevenue = 0.001;
    /** Where the user is, for the consent flow (a debug geography in the SDK settings wins). */
    public static volatile AppLovinSdkConfiguration.ConsentFlowUserGeography geography =
            AppLovinSdkConfiguration.ConsentFlowUserGeography.OTHER;
    /** The ad unit ids requested so far, in order. */
    public static final List<String> requests = new CopyOnWriteArrayList<>();
    private static final Map<String, Double> revenues = new ConcurrentHashMap<>();
    private static final Set<String> unfilled = ConcurrentHashMap.newKeySet();

    private AppLovinInventory() {
    }

    public static void fill(String adUnitId, double revenue) {
        unfilled.remove(adUnitId);
        revenues.put(adUnitId, revenue);
    }

    public static void noFill(String adUnitId) {
        unfilled.add(adUnitId);
    }

    /** Records a request; the revenue of the ad it gets, or null for no fill. */
    public static Double request(String adUnitId) {
        requests.add(adUnitId);
        return unfilled.contains(adUnitId) ? null : revenues.getOrDefault(adUnitId, defaultRevenue);
    }

    public static void reset() {
        defaultRevenue = 0.001;
        geography = AppLovinSdkConfiguration.ConsentFlowUserGeography.OTHER;
        requests.clear();
        revenues.clear();
        unfilled.clear();
        AppLovinSdk.consentAnswered = false;
    }
}
