package com.ixtafen.ads

import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.adjust.sdk.Adjust
import com.applovin.sdk.AppLovinInventory
import com.fineboost.sdk.dataacqu.YFDataAgent
import com.google.android.gms.ads.appopen.AppOpenAd
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdType
import com.ixtafen.sdkx.LaunchAction
import com.umeng.analytics.MobclickAgent
import com.umeng.commonsdk.UMConfigure
import com.yifants.sdk.purchase.VerifyHelper
import java.lang.reflect.Modifier
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The SDK keeps its state in Kotlin objects, which outlive a test: each test starts the program afresh. */
internal val app get() = RuntimeEnvironment.getApplication()

internal fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

/** Back to the state before SdkX.init (and the stand-ins to their defaults). */
internal fun resetSdk() {
    repeat(2) {
        Ads.disableAd(AdType.SPLASH) // detaches the splash slots from the process lifecycle
        resetStatics(SdkX::class.java, setOf("showSplash", "isAdjustInited"),
            mapOf("lastLaunchAction" to LaunchAction.SHOW_POLICY, "channel" to "Google Play", "firebaseAnalytics" to null,
                "pendingAction" to null, "fetchCallback" to null))
        resetStatics(Ads::class.java, setOf("firstLaunch"), mapOf("extraFeature" to null, "fakeHighValueInterstitialRatio" to 0f))
        resetStatics(Class.forName("com.ixtafen.ads.SdkXToolsKt"), setOf("isNetworkAvailable"))
        resetStatics(Class.forName("com.ixtafen.ads.SdkXAnalyticsKt"))
        AppLovinInventory.reset()
        Adjust.reset()
        UMConfigure.reset()
        MobclickAgent.getEvents().clear()
        YFDataAgent.events.clear()
        FirebaseAnalytics.getInstance(app).events.clear()
        FirebaseRemoteConfig.getServerValues().clear()
        FirebaseRemoteConfig.getInstance().reset()
        VerifyHelper.getInstance().results.clear()
        AppOpenAd.unfilled.clear()
        idle() // lets callbacks already posted by the app's own start run out before the second pass
    }
}

private fun resetStatics(type: Class<*>, trues: Set<String> = emptySet(), values: Map<String, Any?> = emptyMap()) {
    for (f in type.declaredFields) {
        if (!Modifier.isStatic(f.modifiers) || f.name == "INSTANCE") continue
        f.isAccessible = true
        val v = f.get(null)
        when {
            f.name in values -> f.set(null, values[f.name])
            f.type == Boolean::class.javaPrimitiveType -> f.set(null, f.name in trues)
            BaseAd::class.java.isAssignableFrom(f.type) -> f.set(null, null)
            v is MutableCollection<*> -> v.clear()
            v is MutableMap<*, *> -> v.clear()
        }
    }
}

/** The program's start (SdkX.init) with some sdkX_* strings set otherwise. */
internal fun startSdk(vararg strings: Pair<String, String>) {
    sdkxStrings.putAll(strings)
    SdkX.init(app)
    idle()
}

internal fun launch(): AppCompatActivity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

internal fun acceptPolicy() = prefs(app).edit().putBoolean("isAcceptPolicy", true).apply()

/** Records the ad events the app's listener gets, as "shown:VIDEO" etc. */
internal class RecordingAdListener : AdListener {
    val events = mutableListOf<String>()
    override fun onAdShown(ad: Ad) { events += "shown:${ad.type}" }
    override fun onAdClicked(ad: Ad) { events += "clicked:${ad.type}" }
    override fun onAdClosed(ad: Ad) { events += "closed:${ad.type}" }
    override fun onAdRewarded(ad: Ad) { events += "rewarded:${ad.type}" }
    override fun onAdRevenue(ad: Ad) {}
    override fun onAdFailedToShow(ad: Ad, error: Exception) { events += "failed:${ad.type}" }
}
