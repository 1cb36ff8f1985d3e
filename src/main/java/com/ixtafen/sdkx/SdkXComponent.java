package com.ixtafen.sdkx;

import android.app.Activity;

import androidx.appcompat.app.AppCompatActivity;

import com.ixtafen.policy.EwPolicySDK;

import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * The SDK's app-facing calls, implemented by com.ixtafen.ads.SdkX. Java, so that Kotlin callers can read the
 * getters as properties (sdkX.channel, sdkX.uniqueId). The defaults are the forms and actions this version
 * skips, as SdkX's launch flow skips them: exit, real name and game time pass at once.
 */
public interface SdkXComponent {
    String getChannel();

    String getOnlineParam(String key);

    String getUniqueId();

    void launchFlow(AppCompatActivity activity, List<LaunchAction> actions, Function2<? super LaunchAction, ? super Boolean, Unit> callback);

    /** A null action list: the policy-only flow. */
    default void launchFlow(AppCompatActivity activity, Function2<? super LaunchAction, ? super Boolean, Unit> callback) {
        launchFlow(activity, null, callback);
    }

    void showPrivatePolicy(Activity activity);

    void showTerms(Activity activity);

    boolean checkNetworkAvailable(Activity activity);

    boolean hasAdCard();

    void showAdCard(Map<String, Object> eventParams);

    void showFeedback();

    void verifyPurchase(Purchase purchase);

    /** A threshold of 0 or less keeps the rate dialog's own. */
    void showRateDialog(Activity activity, boolean isPublicRelease, int rateThreshold);

    default void showRateDialog(Activity activity, boolean isPublicRelease) {
        showRateDialog(activity, isPublicRelease, -1);
    }

    void trackEvent(EventEndPoint endPoint, String key, Map<String, Object> params);

    void setUserProperty(EventEndPoint endPoint, String key, Object value);

    /** No exit dialog in this version: exits at once. */
    default void exit(Activity activity, Function0<Unit> onExit) {
        onExit.invoke();
    }

    /** Real-name check skipped: reports (verified, adult) at once. */
    default void showRealNameAuthDialog(Activity activity, Function2<? super Boolean, ? super Boolean, Unit> callback) {
        callback.invoke(true, true);
    }

    /** Game-time check skipped: it is always game time. */
    default boolean isGameTime() {
        return true;
    }

    /** Game-time check skipped: time is never up, so onTimeUp is not called. */
    default boolean checkGameTime(Activity activity, Function0<Unit> onTimeUp) {
        return isGameTime();
    }

    default void showSchoolAgeDialog(Activity activity, int age, Function0<Unit> onDismiss) {
        EwPolicySDK.createSchoolAgeDialog(activity).setAge(age).setOnDismissListener(d -> onDismiss.invoke()).show();
    }
}
