package com.ixtafen.ads

import android.app.Application
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.AdjustThirdPartySharing
import com.fineboost.sdk.dataacqu.YFDataAgent
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.ixtafen.ad.card.IxtafenAdCard
import com.ixtafen.lib.core.IxtafenCore
import com.ixtafen.sdkx.EventEndPoint
import com.umeng.commonsdk.UMConfigure

/** Set when the YF tracker is ready; events for it are cached until then. */
@Volatile
var isEventTrackerInited = false

fun initAnalysis(context: Application, initUmeng: Boolean, initFirebase: Boolean, initYF: Boolean) {
    if (initFirebase) safeRun {
        FirebaseApp.initializeApp(context)
        SdkX.firebaseAnalytics = FirebaseAnalytics.getInstance(context)
    }
    if (initUmeng) context.initUmeng()
    if (initYF) context.initYF()
}

/** Umeng starts only with a Umeng app key. */
fun Context.initUmeng() {
    val key = getSdkXString("sdkX_umengId")
    if (key.isValid()) UMConfigure.init(applicationContext, key, SdkX.getChannel())
}

fun Context.initYF() {
    isEventTrackerInited = true
    log("YF inited")
}

fun yfSetUserProperty(key: String, value: Any) {
    YFDataAgent.trackEvents("user_property", mapOf(key to value))
}

/** Adjust starts only with an Adjust app token. */
fun initAdjust(context: Application) {
    val token = getSdkXString("sdkX_adjustId")
    if (token.isValid()) {
        Adjust.onCreate(AdjustConfig(context, token, if (isTest) AdjustConfig.ENVIRONMENT_SANDBOX else AdjustConfig.ENVIRONMENT_PRODUCTION))
    }
}

/** Tells Google (through Adjust) whether the user is in the EEA, as the DMA asks. */
fun trackGoogleDMA(context: Application, isGdpr: Boolean) {
    Adjust.trackThirdPartySharing(AdjustThirdPartySharing(null).apply {
        addGranularOption("google_dma", "eea", if (isGdpr) "1" else "0")
    })
}

/** A remote flag: null when the remote config has no such key (or no true/false value for it). */
fun getRemoteBoolean(key: String): Boolean? = SdkX.getOnlineParamInternal(key)?.toBooleanStrictOrNull()

/** The removable components (the ad card) work under this app id and the SDK's channel. */
fun Context.removableComponentAppId(appId: String) {
    IxtafenCore.getSdkLocalConfig().setIxtafenAppId(appId).setChannel(SdkX.getChannel())
}

fun Context.removableComponentDefault() {
    IxtafenAdCard.init(this)
    SdkX.isAdCardInited = true
}

/** Once per install, when the first launch completes: the first_launch event. */
fun AppCompatActivity.trackAutoEventIfNeed() {
    if (!prefs().getBoolean("sdkx_first_launch", false)) {
        prefs().edit { putBoolean("sdkx_first_launch", true) }
        SdkX.trackEvent(EventEndPoint.YF, "first_launch", null)
    }
}
