// Stand-in for AppLovin MAX (com.applovin.sdk.AppLovinSdk): SDK init with its terms and privacy consent flow (a dialog on the resumed activity when the user is in the GDPR region), the mediation debugger.
package com.applovin.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

public class AppLovinSdk {
    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    private static AppLovinSdk instance;
    private static Application trackedApp;
    private static Activity resumedActivity;
    static volatile boolean consentAnswered;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final AppLovinSdkSettings settings;
    private String mediationProvider;
    private Consumer<Activity> waitingForActivity;

    private AppLovinSdk(AppLovinSdkSettings settings, Context context) {
        this.settings = settings;
        Application app = (Application) context.getApplicationContext();
        if (trackedApp != app) {
            trackedApp = app;
            resumedActivity = null;
            app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                public void onActivityResumed(Activity activity) {
                    resumedActivity = activity;
                    if (instance != null && instance.waitingForActivity != null) {
                        Consumer<Activity> show = instance.waitingForActivity;
                        instance.waitingForActivity = null;
                        main.post(() -> show.accept(activity));
                    }
                }

                public void onActivityPaused(Activity activity) {
                    if (resumedActivity == activity) resumedActivity = null;
                }

                public void onActivityCreated(Activity activity, Bundle state) {}
                public void onActivityStarted(Activity activity) {}
                public void onActivityStopped(Activity activity) {}
                public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
                public void onActivityDestroyed(Activity activity) {}
            });
        }
    }

    public static synchronized AppLovinSdk getInstance(AppLovinSdkSettings settings, Context context) {
        instance = new AppLovinSdk(settings, context);
        return instance;
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) instance = new AppLovinSdk(new AppLovinSdkSettings(context), context);
        return instance;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public String getMediationProvider() {
        return mediationProvider;
    }

    public void setMediationProvider(String provider) {
        mediationProvider = provider;
    }

    /** Reports on the main thread; with the consent flow on and a GDPR user, only once the user has accepted. */
    public void initializeSdk(SdkInitializationListener listener) {
        AppLovinSdkSettings.TermsAndPrivacyPolicyFlowSettings flow = settings.getTermsAndPrivacyPolicyFlowSettings();
        AppLovinSdkConfiguration.ConsentFlowUserGeography geography =
                flow.debugUserGeography != null ? flow.debugUserGeography : AppLovinInventory.geography;
        AppLovinSdkConfiguration configuration = new AppLovinSdkConfiguration(geography);
        Runnable done = () -> listener.onSdkInitialized(configuration);
        // A one-button dialog stands in for MAX's own terms and privacy screens.
        if (flow.isEnabled() && geography == AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR && !consentAnswered) {
            onResumedActivity(activity -> new AlertDialog.Builder(activity)
                    .setTitle("Terms and Privacy Policy")
                    .setMessage("Privacy Policy: " + flow.getPrivacyPolicyUri()
                            + (flow.getTermsOfServiceUri() != null ? "\nTerms of Service: " + flow.getTermsOfServiceUri() : ""))
                    .setCancelable(false)
                    .setPositiveButton("Accept", (d, which) -> {
                        consentAnswered = true;
                        main.post(done);
                    })
                    .show());
        } else {
            // Reports at once here, without the server and network setup that MAX runs first.
            main.post(done);
        }
    }

    /** Lists the settings' ad units in a dialog on the resumed activity. */
    public void showMediationDebugger() {
        // A text dialog stands in for MAX's full debugger screen.
        onResumedActivity(activity -> new AlertDialog.Builder(activity)
                .setTitle("Mediation Debugger")
                .setMessage("Ad units: " + settings.getInitializationAdUnitIds() + "\nProvider: " + mediationProvider)
                .setPositiveButton(android.R.string.ok, null)
                .show());
    }

    private void onResumedActivity(Consumer<Activity> show) {
        Activity activity = resumedActivity;
        if (activity != null) main.post(() -> show.accept(activity));
        else waitingForActivity = show;
    }
}
