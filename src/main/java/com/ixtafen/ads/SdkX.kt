/*
 * Wires the app's ad, analytics, attribution, consent, feedback and rating SDKs behind one
 * singleton that implements SdkXComponent. init(Application) must run first: it stores the
 * Application, starts AppLovin MAX and the analytics trackers, and chooses whether the "YF"
 * tracker and the removable components wait for AppLovin. launchFlow then runs the listed launch
 * steps in order, each reporting success through a callback, and at the end starts Ads and the
 * splash, or parks that work in pendingAction until AppLovin calls back. Events and user
 * properties for a tracker that is not ready yet are queued in cacheEvents and replayed by
 * firePendingAnalyseEvents once that tracker is marked ready. The volatile flags and pendingAction
 * are shared between the AppLovin init callback, the launch sequence and the policy dialog.
 */
package com.ixtafen.ads

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.os.bundleOf
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkConfiguration
import com.applovin.sdk.AppLovinSdkSettings
import com.ixtafen.ad.card.IxtafenAdCard
import com.ixtafen.dialog.rate.IxtafenRateDialog
import com.ixtafen.feedback.Feedback
import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.policy.interf.OnPrivatePolicyClickListener
import com.ixtafen.sdkx.EventEndPoint
import com.ixtafen.sdkx.LaunchAction
import com.ixtafen.sdkx.Purchase
import com.ixtafen.sdkx.SdkXComponent
import com.fineboost.sdk.dataacqu.YFDataAgent
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.umeng.analytics.MobclickAgent
import com.yifants.sdk.purchase.GIAPConfig
import com.yifants.sdk.purchase.VerifyHelper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The object keeps the Application and reaches the current activity, so the static-field lint
 * warning is suppressed.
 */
@SuppressLint("StaticFieldLeak")
object SdkX: SdkXComponent {
    /**
     * Assigned at the start of init; getOnlineParam's feature branch and Umeng event sending read
     * it, so calling those before init throws UninitializedPropertyAccessException.
     */
    private lateinit var app: Application

    /**
     * While null, getOnlineParam returns "", Remote Config is never fetched, and FIREBASE events
     * and properties are dropped rather than cached.
     */
    internal var firebaseAnalytics: FirebaseAnalytics? = null

    @Volatile
    private var hasUmeng = false

    @Volatile
    var isApplovinInited = false

    @Volatile
    internal var isAdCardInited = false

    /**
     * True only when the AppLovin consent flow is used and the user has not accepted it yet; YF
     * init and the removable components then wait for AppLovin's callback and for the end of the
     * launch sequence.
     */
    @Volatile
    private var initYFWhenLaunchComplete = false

    /**
     * Set only by the non-CMP branch of showPolicy, so that runSequence does not repeat the
     * deferInit that showPolicy already ran.
     */
    private var isDeferInited = false

    @Volatile
    private var isUmengInited = false

    @Volatile
    private var isUsingMaxCMP = false

    /**
     * Work that needs AppLovin to be ready; the initializeSdk callback runs it once and then
     * clears it, and each assignment replaces any earlier value.
     */
    var pendingAction: (() -> Unit)? = null

    /**
     * Reported to the launchFlow callback on success; it is the last action requested, not
     * necessarily the last one that did real work.
     */
    private var lastLaunchAction = LaunchAction.SHOW_POLICY

    /**
     * Cleared when the policy dialog is shown, because the agree click shows the splash itself and
     * the end of the sequence must not show it a second time.
     */
    private var showSplash = true

    private var channel = "Google Play"

    /**
     * Starts true, so ADJUST events go straight to Adjust; they are cached only if something
     * clears this flag.
     */
    @Volatile
    private var isAdjustInited = true

    /**
     * Copy-on-write so that events can be added from any thread while a replay iterates over a
     * snapshot.
     */
    private val cacheEvents = CopyOnWriteArrayList<CacheEvent>()

    /** Set once the first Remote Config fetch has ended (DeferInitCallback). */
    internal var isRemoteFetchSuccess = false

    /** Run once when that fetch ends. */
    internal var fetchCallback: (() -> Unit)? = null

    /**
     * "Google Play" unless init found an APP_STORE meta-data entry.
     */
    override fun getChannel(): String {
        return channel
    }

    override fun getOnlineParam(key: String): String {
        // "sdkXInternal_initWithFeature_<feature>" stores the feature for the next Ads.init.
        if (key.startsWith("sdkXInternal_initWithFeature_")) {
            // For example, the key "sdkXInternal_initWithFeature_abc" stores "abc" under
            // sdkx_extra_feature and returns "" instead of a remote value.
            prefs(app).edit { putString("sdkx_extra_feature", key.removePrefix("sdkXInternal_initWithFeature_")) }
            return ""
        }
        // Gives the activated Remote Config string for the key, or "" when Firebase is absent.
        return if (firebaseAnalytics == null) {
            ""
        } else {
            FirebaseRemoteConfig.getInstance().getString(key)
        }
    }

    /** The raw remote value; null while Firebase is absent. */
    internal fun getOnlineParamInternal(key: String): String? =
        if (firebaseAnalytics == null) null else FirebaseRemoteConfig.getInstance().getString(key)

    override fun getUniqueId(): String {
        return com.ixtafen.ads.uniqueId
    }

    /**
     * 初始化SDK
     */
    fun init(context: Application) {
        // Stored first, because the other members read app.
        app = context
        readSdkxStrings(context)
        registerNetworkCallback(context)
        context.registerActivityLifecycleCallbacks(SdkLifecycleObserver())
        // metaData is null when the manifest declares no meta-data; toString also accepts a
        // non-string APP_STORE value, such as a number.
        val metaData = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA).metaData
        if (metaData != null && metaData.containsKey("APP_STORE")) {
            channel = metaData.get("APP_STORE").toString()
            extraOverseaChannel = channel
        }
        // toBoolean is true only for "true" in any letter case, so a missing or other value turns
        // the consent flow off.
        isUsingMaxCMP = getSdkXString("sdkX_max_cmp").toBoolean()
        hasUmeng = getSdkXString("sdkX_umengId").isValid
        val sdkSettings = AppLovinSdkSettings(context)
        // Keeps AppLovin from installing its own uncaught-exception handler.
        sdkSettings.isExceptionHandlerEnabled = false
        if (!isTest) {
            sdkSettings.setCreativeDebuggerEnabled(false)
        }
        // When ad unit ids resolve, AppLovin initializes those units along with the SDK.
        val adIds = context.resolveAdIds()
        if (adIds != null) {
            sdkSettings.initializationAdUnitIds = adIds
        }
        // AppLovin's terms and privacy flow then collects consent; a terms link is set only when
        // sdkX_terms_url is valid, and test builds pretend to be in a GDPR region.
        if (isUsingMaxCMP) {
            sdkSettings.termsAndPrivacyPolicyFlowSettings.isEnabled = true
            sdkSettings.termsAndPrivacyPolicyFlowSettings.privacyPolicyUri = Uri.parse(getSdkXString("sdkX_policy_url"))
            val termsUri = getSdkXString("sdkX_terms_url").takeIf { it.isValid }
            if (termsUri != null) {
                sdkSettings.termsAndPrivacyPolicyFlowSettings.termsOfServiceUri = Uri.parse(termsUri)
            }
            if (isTest) {
                sdkSettings.termsAndPrivacyPolicyFlowSettings.setDebugUserGeography(AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR)
            }
        }
        // Example: consent flow on and isAcceptPolicy2 false gives true, so YF and the extras
        // wait; on a later launch the flag is already true, this gives false, and they start right
        // away.
        initYFWhenLaunchComplete = isUsingMaxCMP && !prefs(context).getBoolean("isAcceptPolicy2", false)
        // Shared by both branches below, so the removable components start exactly once: inside
        // AppLovin's callback or at the end of init.
        val initExtra: () -> Unit = { initRemovableComponent(context) }
        AppLovinSdk.getInstance(sdkSettings, context).apply {
            mediationProvider = "max"
            // Order inside the callback: extras, DMA tracking, the ready flag, stored acceptance,
            // then pendingAction, so that the pending work already sees isApplovinInited as true.
            initializeSdk {
                if (initYFWhenLaunchComplete) {
                    initExtra.invoke()
                }
                // Reports whether AppLovin placed the user in a GDPR region.
                trackGoogleDMA(context, it.consentFlowUserGeography == AppLovinSdkConfiguration.ConsentFlowUserGeography.GDPR)
                isApplovinInited = true
                // With the AppLovin consent flow, init ends once the user has answered it.
                if (isUsingMaxCMP) prefs(context).edit { putBoolean("isAcceptPolicy2", true) }
                pendingAction?.invoke()
                pendingAction = null
                // Scoped to this package so that only the app's own receivers get the notice.
                context.sendBroadcast(Intent("APPLOVIN_INITIALIZED").apply { `package` = context.packageName })
                log("AppLovinSdk inited")
            }
        }
        // Umeng is left to deferInit, after policy handling; YF starts now unless it waits for
        // consent.
        initAnalysis(context, initUmeng = false, initFirebase = true, initYF = !initYFWhenLaunchComplete)
        if (isLoggable || isTest) {
            GIAPConfig.setDebugAble(true)
        }
        initAdjust(context)
        if (!initYFWhenLaunchComplete) {
            initExtra.invoke()
        }
    }

    /**
     * A null list means only SHOW_POLICY; an empty list runs no step and at once reports the
     * previous lastLaunchAction with success.
     */
    override fun launchFlow(
        activity: AppCompatActivity,
        actions: List<LaunchAction>?,
        callback: (LaunchAction, Boolean) -> Unit
    ) {
        currentActivity = activity
        val actions = actions ?: listOf(LaunchAction.SHOW_POLICY)
        // Only SHOW_POLICY does real work here; every other step reports success at once.
        val actionMap = mapOf<LaunchAction, (AppCompatActivity,  (Boolean) -> Unit) -> Unit>(
            LaunchAction.CHECK_PERMISSIONS to { a, c -> a.skipAction(c) },
            LaunchAction.SHOW_POLICY to { a, c -> a.showPolicy(c) },
            LaunchAction.LOGIN to { a, c -> a.skipAction(c) },
            LaunchAction.CHECK_REAL_NAME to { a, c -> a.skipAction(c) },
            LaunchAction.CHECK_GAME_TIME to { a, c -> a.skipAction(c) }
        )
        if (actions.isNotEmpty()) {
            lastLaunchAction = actions.last()
        }
        // Removes the card_holder view from its parent before the steps start; the call is wrapped
        // in safeRun.
        safeRun {
            (activity.findViewById<ViewGroup>(R.id.card_holder)?.parent as? ViewGroup)?.removeView(
                activity.findViewById(R.id.card_holder)
            )
        }
        // A LaunchAction without an entry in actionMap makes the !! throw.
        val actionList = actions.map {
            actionMap[it]!! to it
        }
        runSequence(actionList, 0, activity, callback)
    }

    /**
     * 依次执行启动任务
     */
    private fun runSequence(
        actions: List<Pair<(AppCompatActivity, (Boolean) -> Unit) -> Unit, LaunchAction>>,
        idx: Int,
        activity: AppCompatActivity,
        callback: (LaunchAction, Boolean) -> Unit
    ) {
        // Each step continues the chain from its own callback, so the next step starts only when
        // the previous one reports true; a false ends the chain with that step's action and false.
        // Example: [SHOW_POLICY, LOGIN] runs the policy, then LOGIN, and at idx 2 reaches the
        // completion branch.
        if (idx < actions.size) {
            actions[idx].first(activity) { success ->
                if (success) {
                    runSequence(actions, idx + 1, activity, callback)
                } else {
                    callback.invoke(actions[idx].second, false)
                }
            }
        } else {
            // If showPolicy already ran deferInit, only Ads.init is left; otherwise (consent-flow
            // path or no SHOW_POLICY step) the full deferInit runs here.
            if (isDeferInited) {
                if (isApplovinInited) Ads.init(activity)
            } else {
                activity.deferInit(initFirstPart = true, initAll = true)
            }

            // AppLovin not ready: Ads init and the splash are queued for its callback, replacing
            // any earlier pendingAction.
            if (!isApplovinInited) {
                pendingAction = {
                    Ads.init(activity)
                    if (showSplash) Ads.showSplashIfAvailable(true)
                }
            } else if (showSplash) {
                // Posted to the main thread, since the sequence can end on whatever thread a step
                // called back from.
                ContextCompat.getMainExecutor(activity).execute { Ads.showSplashIfAvailable(true) }
            }
            Ads.firstLaunch = false
            // YF was held back for consent; it starts here and its queued events are replayed.
            if (initYFWhenLaunchComplete) {
                activity.initYF()
                firePendingAnalyseEvents(EventEndPoint.YF)
            }
            activity.trackAutoEventIfNeed()
            callback.invoke(lastLaunchAction, true)
        }
    }
    /**
     * 显示策略
     */
    private fun AppCompatActivity.showPolicy(callback:(Boolean)->Unit) {
        // With the consent flow, AppLovin shows the consent screen itself; until the user accepts
        // and AppLovin calls back, this step's callback is parked in pendingAction together with
        // YF start and the splash.
        if (isUsingMaxCMP) {
            val isPolicyAccepted = prefs(this).getBoolean("isAcceptPolicy2", false)
            if (!isApplovinInited && !isPolicyAccepted) {
                pendingAction = {
                    if (initYFWhenLaunchComplete) {
                        initYF()
                        firePendingAnalyseEvents(EventEndPoint.YF)
                    }
                    Ads.showSplashIfAvailable(false)
                    callback(true)
                }
            } else {
                callback(true)
            }
        } else {
            isDeferInited = true
            // Acceptance is read from either the policy SDK or the stored isAcceptPolicy flag.
            if (EwPolicySDK.isAcceptedPrivatePolicy(this) || prefs(this).getBoolean("isAcceptPolicy", false)) {
                deferInit(initFirstPart = true, initAll = true)
                callback.invoke(true)
            } else {
                showSplash = false
                // Only the Remote Config fetch runs before agreement; Umeng waits for the agree
                // click.
                deferInit(initFirstPart = true)
                EwPolicySDK.createPrivatePolicyDialog(this)
                    .setPublishArea(2)
                    .setOnPrivatePolicyClickListener(object : OnPrivatePolicyClickListener {
                        override fun onPrivatePolicyAgreedClick() {
                            // Starts Umeng, replays its cache and fetches Remote Config once more;
                            // Ads starts here only if AppLovin is ready.
                            deferInit(initFirstPart = false, initAll = true)
                            if (isApplovinInited) {
                                Ads.init(this@showPolicy)
                                Ads.showSplashIfAvailable(true)
                            }
                            callback.invoke(true)
                        }

                        override fun onPrivatePolicyLinkClick(link: String?) { }
                        // Cancel closes the activity without calling the callback, so the launch
                        // sequence never reports.
                        override fun onPrivatePolicyCancelClick() { safeRun { finish() } }
                    })
                    .show2()
            }
        }
    }
    /**
     * 延时初始化
     */
    private fun AppCompatActivity.deferInit(initFirstPart:Boolean, initAll:Boolean = false) {
        // Flags traced: (true,false) fetches only; (false,true) and (true,true) fetch and start
        // Umeng; (false,false) starts Umeng only.
        if (firebaseAnalytics != null && (initAll || initFirstPart)) {
            FirebaseRemoteConfig.getInstance().setConfigSettingsAsync(
                FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(3600L)
                    .build()
            )
            FirebaseRemoteConfig.getInstance().fetchAndActivate().addOnCompleteListener { DeferInitCallback(it.isSuccessful) }
        }
        if (initAll || !initFirstPart) {
            initUmeng()
            // Marks Umeng ready before replaying, so the replayed events are sent instead of
            // queued again.
            firePendingAnalyseEvents(EventEndPoint.UMENG)
            if (isApplovinInited) Ads.init(this)
        }
    }
    /**
     * 空操作
     */
    private fun AppCompatActivity.skipAction(callback: (Boolean) -> Unit) = callback(true)
    /**
     * 打开PP窗口
     */
    override fun showPrivatePolicy(activity: Activity) {
        // Under the consent flow, the policy URL opens in any app that can view it, and nothing
        // happens if none can; otherwise the policy SDK's dialog is shown.
        if (isUsingMaxCMP) {
            val uri = Uri.parse(getSdkXString("sdkX_policy_url"))
            Intent(Intent.ACTION_VIEW, uri)
                .takeIf { it.resolveActivity(activity.packageManager) != null }
                ?.also{ activity.startActivity(it) }
        } else {
            activity.showDialog(true)
        }
    }
    /**
     * 打开TOS协议
     */
    override fun showTerms(activity: Activity) {
        // Falls back to the dialog when the consent flow is off or no valid terms URL is set.
        if (isUsingMaxCMP && getSdkXString("sdkX_terms_url").isValid) {
            val uri = Uri.parse(getSdkXString("sdkX_terms_url"))
            Intent(Intent.ACTION_VIEW, uri)
                .takeIf { it.resolveActivity(activity.packageManager) != null }
                ?.also{ activity.startActivity(it) }
        } else {
            activity.showDialog(false)
        }
    }
    /**
     * 检测网络
     */
    override fun checkNetworkAvailable(activity: Activity): Boolean {
        return activity.checkNetwork()
    }

    /**
     * 初始化3rd插件
     */
    internal fun initRemovableComponent(context: Context) {
        // The app-id component starts only with a valid id; the default one always starts; each
        // runs inside its own safeRun.
        val id = getSdkXString("sdkX_ixtafen_app_id").takeIf { it.isValid }
        if (id != null) {
            safeRun { context.removableComponentAppId(id) }
        }
        safeRun { context.removableComponentDefault() }
    }
    /**
     * 是否可显示广告卡
     */
    override fun hasAdCard(): Boolean {
        // False until the ad card is marked initialized, whatever the card SDK holds.
        return isAdCardInited && IxtafenAdCard.hasAd(currentActivity)
    }
    /**
     * 展示广告卡
     */
    override fun showAdCard(eventParams: Map<String, Any>) {
        if (isAdCardInited) {
            // The event parameters become card globals before the card is shown on the UI thread;
            // when the card is not initialized, nothing happens.
            currentActivity.runOnUiThread {
                eventParams.forEach { IxtafenAdCard.setGlobalVariable(it.key, it.value) }
                IxtafenAdCard.show(currentActivity)
            }
        }
    }
    /**
     * 显示反馈
     */
    override fun showFeedback() {
        // Needs an AppCompatActivity as the current activity and both ixtafen credentials;
        // otherwise it logs an error and returns.
        val activity = currentActivity as? AppCompatActivity
        if (activity == null) {
            loge("currentActivity is not AppCompatActivity")
            return
        }
        val ixtafenAppId = getSdkXString("sdkX_ixtafen_app_id")
        val ixtafenSecret = getSdkXString("sdkX_ixtafen_app_secret")
        if (!ixtafenAppId.isValid || !ixtafenSecret.isValid) {
            loge("miss ixtafen_app_id or ixtafen_app_secret")
            return
        }
        // A null versionName is sent as "".
        val version = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: ""
        activity.runOnUiThread {
            Feedback.show(activity, version, ixtafenAppId, ixtafenSecret)
        }
    }
    /**
     * 校验是否有效
     */
    override fun verifyPurchase(purchase: Purchase) {
        // The purchase type goes in as its lowercase name; the final argument is null.
        VerifyHelper.getInstance().verifyPurchase(
            purchase.type.toString().lowercase(),
            purchase.skuId,
            purchase.price,
            purchase.priceMicros,
            purchase.currencyCode,
            purchase.orderId,
            purchase.purchaseToken,
            purchase.purchaseTime,
            null
        )
    }
    /**
     * 显示评分窗
     */
    override fun showRateDialog(activity: Activity, isPublicRelease: Boolean, rateThreshold: Int) {
        // Shadows the parameter with its AppCompatActivity cast; a plain Activity only logs an
        // error.
        val activity = activity as? AppCompatActivity
        if (activity == null) {
            loge("activity is not AppCompatActivity")
            return
        }
        val ixtafenAppId = getSdkXString("sdkX_ixtafen_app_id")
        val ixtafenSecret = getSdkXString("sdkX_ixtafen_app_secret")
        if (!ixtafenAppId.isValid || !ixtafenSecret.isValid) {
            loge("miss ixtafen_app_id or ixtafen_app_secret")
            return
        }
        // fire pop event
        trackEvent(EventEndPoint.YF, "popup_window", mapOf("popup_id" to "rate"))
        // A threshold of zero or less keeps the dialog's default progress.
        activity.runOnUiThread {
            IxtafenRateDialog.Builder()
                .apply { if (rateThreshold > 0) setCustomProgress(rateThreshold) }
                .build(activity, ixtafenAppId, ixtafenSecret, isPublicRelease)
                .setListener(rateDialogListener())
                .show()
        }
    }
    /**
     * 发送事件
     */
    override fun trackEvent(endPoint: EventEndPoint, key:String, params: Map<String, Any>?) {
        // Endpoints are handled as follows: YF and UMENG queue until ready, ADJUST queues only
        // while isAdjustInited is false, FIREBASE never queues, and other endpoints are ignored.
        when (endPoint) {
            EventEndPoint.YF -> {
                if (isEventTrackerInited) {
                    YFDataAgent.trackEvents(key, params)
                } else {
                    cacheEvents.add(CacheEvent(true, endPoint, key, params))
                }
            }
            EventEndPoint.FIREBASE -> {
                // bundleOf turns map entries into Bundle values, so {"n" to 1} becomes an int
                // extra n; a value type Bundle cannot hold makes bundleOf throw.
                firebaseAnalytics?.logEvent(key, params?.let { p -> bundleOf(*p.toList().toTypedArray()) } ?: Bundle())
            }
            EventEndPoint.ADJUST -> {
                if (isAdjustInited) {
                    // Only the key goes to Adjust as the event token; params are not passed.
                    Adjust.trackEvent(AdjustEvent(key))
                } else {
                    cacheEvents.add(CacheEvent(true, endPoint, key, params))
                }
            }
            EventEndPoint.UMENG -> {
                // Without a valid Umeng id, UMENG events are dropped, not cached.
                if (hasUmeng) {
                    if (isUmengInited) {
                        if (params.isNullOrEmpty()) {
                            MobclickAgent.onEvent(app, key)
                        } else {
                            MobclickAgent.onEventObject(app, key, params)
                        }
                    } else {
                        cacheEvents.add(CacheEvent(true, endPoint, key, params))
                    }
                }
            }
            else -> {}
        }
    }
    /**
     * 设置用户属性
     */
    override fun setUserProperty(endPoint: EventEndPoint, key:String, value: Any) {
        // Only YF properties are queued; Firebase gets the value's string form, and other
        // endpoints are ignored.
        when (endPoint) {
            EventEndPoint.YF -> {
                if (isEventTrackerInited) {
                    yfSetUserProperty(key, value)
                } else {
                    cacheEvents.add(CacheEvent(false, endPoint, key, value = value))
                }
            }
            EventEndPoint.FIREBASE -> {
                firebaseAnalytics?.setUserProperty(key, value.toString())
            }
            else -> {}
        }
    }
    /**
     * 触发缓存事件
     */
    private fun firePendingAnalyseEvents(endPoint: EventEndPoint) = when (endPoint) {
        EventEndPoint.UMENG -> {
            isUmengInited = true
            true
        }
        EventEndPoint.ADJUST -> {
            isAdjustInited = true
            true
        }
        else -> false
    }.run {
        // Replays a filtered snapshot of this endpoint's entries, then removes exactly those, so
        // entries for other endpoints, or ones added meanwhile, stay queued.
        if (cacheEvents.isNotEmpty()) {
            cacheEvents.filter { it.endPoint == endPoint }
                .apply {
                    forEach {
                        if (it.isEvent) {
                            trackEvent(endPoint, it.key, it.params)
                        } else {
                            // Property entries always come from setUserProperty, whose value is
                            // non-null, so the !! holds for them.
                            setUserProperty(endPoint, it.key, it.value!!)
                        }
                    }
                }
                .run{ cacheEvents -= this.toSet() }
        }
    }
}
