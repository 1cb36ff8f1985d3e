/*
 * Acts as the app's single ad component: it reads ad unit ids and remote switches, builds
 * rewarded, interstitial, banner, splash and native ad holders, and routes hasAd and showAd
 * requests to them. init runs once and may wait 800 ms before creating holders, so that a remote
 * fetch can finish first. updateConfigInternal sets the double-load or eCPM-layer flags and, when
 * a fetch completes late, clones second holders. Every holder reports through one listener chain
 * wrapped around holderListener. hasAd(VIDEO) records the substitution it picked in shared flags,
 * and showAd(VIDEO) then consumes one of them.
 */
package com.ixtafen.ads

import android.app.Activity
import android.content.res.Resources
import android.os.Handler
import android.text.TextUtils
import android.view.Gravity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ProcessLifecycleOwner
import com.amazon.device.ads.AdRegistration
import com.amazon.device.ads.DTBAdNetwork
import com.amazon.device.ads.DTBAdNetworkInfo
import com.amazon.device.ads.MRAIDPolicy
import com.applovin.mediation.MaxAdFormat
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkUtils
import com.ixtafen.ads.BaseAd.Companion.maxEcpmAd
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdResult
import com.ixtafen.sdkx.AdType
import com.ixtafen.sdkx.AdsComponent
import com.ixtafen.sdkx.NativeAdParams
import com.ixtafen.sdkx.WrapAdListener
import com.google.firebase.analytics.FirebaseAnalytics
import org.json.JSONArray
import java.util.ArrayList
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Process-wide singleton, so all holders and flags are shared by every caller and activity.
 */
object Ads : AdsComponent{

    private var rewardedAd: RewardedAd? = null
    /**
     * Second rewarded holder, built either from sdkX_videoId2 when double loading or from the
     * primary id plus videoEcpmLayers; maxEcpmAd chooses between it and rewardedAd.
     */
    private var rewardedAd2: RewardedAd? = null
    private var interstitialAd: InterstitialAd? = null
    private var interstitialAd2: InterstitialAd? = null
    private var bannerAd: BannerAd? = null
    /**
     * When present, maxSplashAd takes precedence, and hotInterstitialAd and splashAd are never
     * created.
     */
    private var maxSplashAd: MaxSplashAd? = null
    private var hotInterstitialAd: HotSplashAd? = null
    private var splashAd: SplashAd? = null
    private var nativeAd: NativeAd? = null

    /**
     * Innermost target of the wrapper chain built in initInternal; setAdListener hands the app
     * listener to it, so it can be called before or after init without rebuilding the chain.
     */
    private val holderListener = PlaceHolderAdListener()
    /**
     * Starts as 56 dp converted with the system density, e.g. 56 × 2.75 = 154 px, and is replaced
     * with the adaptive banner height once initInternal runs.
     */
    private var bannerHeight = (56 * Resources.getSystem().displayMetrics.density).toInt()

    @Volatile
    private var inited = false

    @Volatile
    private var isInitComplete = false

    @Volatile
    private var isDoubleLoadAd = false

    @Volatile
    private var isHighValueInterstitialReplaceVideo = false

    @Volatile
    private var isInterstitialReplaceNotFillVideo = false

    @Volatile
    private var showBannerWhenInit = false

    @Volatile
    private var bannerGravity = Gravity.BOTTOM

    internal var frozenEcpmLayerUpdate = false

    /**
     * Each pair is (eCPM value, ad unit id) parsed from the online parameter in
     * updateConfigInternal; the list is handed to the second rewarded holder.
     */
    internal val videoEcpmLayers = CopyOnWriteArrayList<Pair<Double, String>>()
    internal val interstitialEcpmLayers = CopyOnWriteArrayList<Pair<Double, String>>()
    /**
     * Probability in 0..1 used by hasAd(VIDEO); the debug property in init supplies it as a
     * percentage.
     */
    internal var fakeHighValueInterstitialRatio = 0f
    /**
     * Set by the random roll in hasAd(VIDEO) and reset by showAd(VIDEO), so a fake replacement
     * applies only to the show that follows the check.
     */
    private var showFakeHighValueInterstitial = false

    /**
     * Selects the "doubleLoadAd" or "ecpmLayers" branch of updateConfigInternal; any other value
     * skips both.
     */
    private var extraFeature: String? = null

    private val disableAds = mutableSetOf<AdType>()

    var isReplaceNotFillVideoToInterstitial = false
    var isLastHighValueInterstitialReplaceVideo = false
    /**
     * Stays true until showSplashIfAvailable receives isFirstLaunch = true; earlier calls show
     * nothing.
     */
    internal var firstLaunch = true

    fun init(activity: Activity){
        safeRun {
            // debug override of the fake high-value interstitial ratio (percent)
            val fakeRatio = getSystemProperty("debug.ixtafen.fakeratio")
            if(fakeRatio.isNotEmpty()){
                // The property is a percentage, e.g. "25" gives 25 / 100 = 0.25.
                fakeHighValueInterstitialRatio = fakeRatio.toInt() / 100f
            }
        }

        // With sdkX_delay_init set to "true", init does nothing, and initWithFeature becomes the
        // only way to create holders.
        val delayInit = getSdkXString("sdkX_delay_init") == "true"
        if(inited || delayInit) return
        inited = true

        extraFeature = activity.prefs().getString("sdkx_extra_feature", null)
        // updateConfig returns true only when the remote fetch has already succeeded.
        val now = updateConfig(activity)
        // Holders are created at once if the config is current or no feature depends on it.
        // Otherwise creation waits 800 ms on the main looper, and the fetch callback can still
        // clone second holders later.
        if(now || extraFeature.isNullOrEmpty()){
            initInternal(activity)
        }else{
            activity.mainLooper.let {
                Handler(it).postDelayed({
                    initInternal(activity)
                }, 800)
            }
        }
    }

    /**
     * Skips the delay flag and the stored preference, applies config for the given feature and
     * creates holders at once.
     */
    fun initWithFeature(activity: Activity, feature: String){
        inited = true
        extraFeature = feature
        updateConfigInternal(activity)
        initInternal(activity)
    }

    private fun initInternal(activity: Activity) {
        // Adaptive banner height in dp times screen density, e.g. 50 dp at density 3.0 = 150 px.
        bannerHeight = (MaxAdFormat.BANNER.getAdaptiveSize(activity).height * activity.resources.displayMetrics.density).toInt()

        var hasFirebase = false
        safeRun {
            // Referencing the class probes whether Firebase Analytics is present; hasFirebase
            // turns true only if this block completes.
            hasFirebase = FirebaseAnalytics::class.java.name.isNotEmpty()
        }
        // The chain is built inside-out, so each wrapper added below encloses the previous one and
        // the last one added is outermost.
        var listener: WrapAdListener = LogWrapAdListener(holderListener)
        val notTrack = mutableListOf<String>()
        // A comma-separated, lowercased list; the entries "taichi", "aro" and "adjust" each leave
        // out the matching wrapper.
        getSdkXString("sdkX_ads_revenue_not_track").takeIf { it.isValid() }?.let { notTrack.addAll(it.lowercase().split(",")) }
        if(hasFirebase) {
            // Each triple is (key, event name, threshold), and each triple adds its own wrapper,
            // so six Taichi wrappers are stacked.
            val revenueMap = listOf(
                    Triple("total", "Total_Ads_Revenue_01", 0.1f),
                    Triple("total001", "Total_Ads_Revenue_001", 0.01f),
                    Triple("total005", "Total_Ads_Revenue_005", 0.05f),
                    Triple("total02", "Total_Ads_Revenue_02", 0.2f),
                    Triple("total03", "Total_Ads_Revenue_03", 0.3f),
                    Triple("total05", "Total_Ads_Revenue_05", 0.5f),
            )
            val analytics = FirebaseAnalytics.getInstance(activity)
            if (!notTrack.contains("taichi")) {
                revenueMap.forEach {
                    listener = TaichiRevenueWrapAdListener(listener, activity, analytics, it.first, it.second, it.third)
                }
            }
            if(!notTrack.contains("aro")){
                listener = ARORevenueWrapAdListener(listener, analytics)
            }
        }
        // The Adjust wrapper is added only when an Adjust id is configured, whatever Firebase
        // availability is.
        if(!notTrack.contains("adjust") && getSdkXString("sdkX_adjustId").isValid()){
            listener = AdjustRevenueWrapAdListener(listener)
        }

        // 初始化Amazon SDK
        var amazonAppId = getSdkXString("sdkX_amazon_appId").takeIf { it.isValid() }
        var amazonBannerId = getSdkXString("sdkX_amazon_bannerId").takeIf { it.isValid() }
        var amazonBannerId2 = getSdkXString("sdkX_amazon_bannerId2").takeIf { it.isValid() }
        var isAmazonTablet = false
        // Amazon setup runs only when both the app id and the banner id are valid.
        amazonAppId?.let { appId ->
            amazonBannerId?.let {
                // The first block given to safeRun clears amazonBannerId, so when it runs the
                // banner is built without an Amazon id.
                safeRun({ amazonBannerId = null }) {
                    if(isTest()) {
                        AdRegistration.enableTesting(true)
                        AdRegistration.enableLogging(true)
                    }

                    AdRegistration.getInstance(appId, activity)
                    AdRegistration.setAdNetworkInfo(
                        DTBAdNetworkInfo(
                            DTBAdNetwork.MAX
                        )
                    )
                    AdRegistration.setMRAIDSupportedVersions(
                        arrayOf("1.0", "2.0", "3.0")
                    )
                    AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM)
                    // Tablets switch to the second Amazon banner id only if one is configured.
                    if(AppLovinSdkUtils.isTablet(activity) && !amazonBannerId2.isNullOrEmpty()){
                        amazonBannerId = amazonBannerId2
                        isAmazonTablet = true
                    }
                }
            }
        }
        // When layers are parsed, rewardedAd2 reuses the primary id together with videoEcpmLayers
        // instead of using a separate id.
        getSdkXString("sdkX_videoId").takeIf { it.isValid() && !disableAds.contains(AdType.VIDEO) }?.let { id ->
            rewardedAd = RewardedAd(activity, id, listener).also {
                if(videoEcpmLayers.isNotEmpty()){
                    rewardedAd2 = RewardedAd(activity, id, listener, videoEcpmLayers)
                }
            }
        }
        // sdkX_videoId2 is used only without layers and with double loading on;
        // updateConfigInternal has already set isDoubleLoadAd before this runs.
        if(videoEcpmLayers.isEmpty()){
            getSdkXString("sdkX_videoId2").takeIf { it.isValid() && !disableAds.contains(AdType.VIDEO) && isDoubleLoadAd }?.let {
                rewardedAd2 = RewardedAd(activity, it, listener)
            }
        }
        getSdkXString("sdkX_interstitialId").takeIf { it.isValid() && !disableAds.contains(AdType.INTERSTITIAL) }?.let { id ->
            interstitialAd = InterstitialAd(activity, id, listener).also {
                if(interstitialEcpmLayers.isNotEmpty()){
                    interstitialAd2 = InterstitialAd(activity, id, listener, interstitialEcpmLayers)
                }
            }
        }
        if(interstitialEcpmLayers.isEmpty()){
            getSdkXString("sdkX_interstitialId2").takeIf { it.isValid() && !disableAds.contains(AdType.INTERSTITIAL) && isDoubleLoadAd }?.let {
                interstitialAd2 = InterstitialAd(activity, it, listener)
            }
        }
        getSdkXString("sdkX_bannerId").takeIf { it.isValid() && !disableAds.contains(AdType.BANNER) }?.let {
            bannerAd = BannerAd(activity, it, amazonBannerId, isAmazonTablet, listener)
        }
        // The hot and AdMob splash holders are created only when no MAX splash id is configured.
        if(!disableAds.contains(AdType.SPLASH)) {
            getSdkXString("sdkX_splashId").takeIf { it.isValid() }?.let {
                maxSplashAd = MaxSplashAd(activity, it, listener)
            }
            if (maxSplashAd == null) {
                getSdkXString("sdkX_hotInterstitialId").takeIf { it.isValid() }?.let {
                    hotInterstitialAd = HotSplashAd(activity, it, listener)
                }
                getSdkXString("sdkX_admob_splashId").takeIf { it.isValid() }?.let {
                    // The AdMob splash and native holders start loading here, before the
                    // main-thread block below runs.
                    splashAd = SplashAd(activity, it, listener).also { it.loadAd() }
                }
            }
        }
        getSdkXString("sdkX_nativeId").takeIf { it.isValid() && !disableAds.contains(AdType.NATIVE) }?.let {
            nativeAd = NativeAd(activity, it, listener).also { it.loadAd() }
        }

        // 加载所有广告
        ContextCompat.getMainExecutor(activity).execute {
            rewardedAd?.loadAd()
            rewardedAd2?.loadAd()
            interstitialAd?.loadAd()
            interstitialAd2?.loadAd()
            bannerAd?.loadAd()
            if(showBannerWhenInit){
                showBannerWhenInit = false
                bannerAd?.show(bannerGravity)
            }
        }

        // Set before the posted loads run, so hasAd can be called earlier and still answer false
        // through isLoaded.
        isInitComplete = true
    }

    /**
     * Applies config now and, if the fetch is still pending, registers a callback that reapplies
     * it with createAdIfNeed = true.
     */
    private fun updateConfig(activity: Activity): Boolean {
        updateConfigInternal(activity)

        var updated = false
        if (SdkX.isRemoteFetchSuccess) {
            updated = true
        }else{
            SdkX.fetchCallback = {
                if (!frozenEcpmLayerUpdate) {
                    updateConfigInternal(activity, true)
                }
            }
        }
        return updated
    }

    /**
     * createAdIfNeed is true only from the fetch callback, when holders may already exist and a
     * missing second holder must be cloned and loaded.
     */
    internal fun updateConfigInternal(activity: Activity, createAdIfNeed: Boolean = false) {
        if (extraFeature == "doubleLoadAd") {
            isDoubleLoadAd = getRemoteBoolean("isDoubleLoadAd") ?: false
            isHighValueInterstitialReplaceVideo = getRemoteBoolean("isHighValueInterstitialReplaceVideo") ?: true
            isInterstitialReplaceNotFillVideo = getRemoteBoolean("isInterstitialReplaceNotFillVideo") ?: true

            // A second holder is cloned only when none exists and the primary exists, so a second
            // fetch callback adds nothing.
            if (createAdIfNeed && isDoubleLoadAd) {
                val videoId2 = getSdkXString("sdkX_videoId2")
                if (rewardedAd2 == null && videoId2.isValid()) {
                    rewardedAd?.clone(videoId2)?.also {
                        it.loadAd()
                        rewardedAd2 = it
                    }
                }

                val interstitialId2 = getSdkXString("sdkX_interstitialId2")
                if (interstitialAd2 == null && interstitialId2.isValid()) {
                    interstitialAd?.clone(interstitialId2)?.also {
                        it.loadAd()
                        interstitialAd2 = it
                    }
                }
            }
        } else if (extraFeature == "ecpmLayers") {
            // Expects a JSON array of "value:id" strings, e.g. ["1.5: unitA"] gives the pair (1.5,
            // "unitA") after trimming.
            var str = SdkX.getOnlineParamInternal("videoEcpmLayers")
            val ids = ArrayList<String>()
            val formats = ArrayList<MaxAdFormat>()
            if (!TextUtils.isEmpty(str)) {
                safeRun {
                    val array = JSONArray(str)
                    for (i in 0 until array.length()) {
                        val entry = array.getString(i)
                        val parts = entry.split(":")
                        val ecpmLayer = parts[0].trim().toDouble() to parts[1].trim()
                        videoEcpmLayers.add(ecpmLayer)
                        ids.add(ecpmLayer.second)
                    }
                    // When any layer is parsed, the primary video id and the rewarded format are
                    // also added to the lists passed to AppLovin.
                    if (array.length() > 0) {
                        getSdkXString("sdkX_videoId").takeIf { it.isValid() }?.let(ids::add)
                        formats.add(MaxAdFormat.REWARDED)
                    }
                }
            }
            str = SdkX.getOnlineParamInternal("interstitialEcpmLayers")
            if (!TextUtils.isEmpty(str)) {
                safeRun {
                    val array = JSONArray(str)
                    for (i in 0 until array.length()) {
                        val entry = array.getString(i)
                        val parts = entry.split(":")
                        val ecpmLayer = parts[0].trim().toDouble() to parts[1].trim()
                        interstitialEcpmLayers.add(ecpmLayer)
                        ids.add(ecpmLayer.second)
                    }
                    if (array.length() > 0) {
                        getSdkXString("sdkX_interstitialId").takeIf { it.isValid() }?.let(ids::add)
                        formats.add(MaxAdFormat.INTERSTITIAL)
                    }
                }
            }

            // disable auto retry
            val settings = AppLovinSdk.getInstance(activity).settings
            if (ids.isNotEmpty()) {
                // The collected layer ids and primary ids are passed to AppLovin as one
                // comma-separated list.
                settings.setExtraParameter("disable_b2b_ad_unit_ids", ids.joinToString(","))
            }
            if (formats.isNotEmpty()) {
                settings.setExtraParameter("disable_auto_retry_ad_formats", formats.joinToString(",") { it.label })
            }
            // Runs only from the late fetch callback; clones take the primary's settings with the
            // parsed layers.
            if (createAdIfNeed) {
                // clone rewardedAd with ecpmLayers into rewardedAd2
                if (rewardedAd2 == null && videoEcpmLayers.isNotEmpty()) {
                    rewardedAd?.clone(ecpmLayers = videoEcpmLayers)?.also {
                        it.loadAd()
                        rewardedAd2 = it
                    }
                }
                // clone interstitialAd with ecpmLayers into interstitialAd2
                if (interstitialAd2 == null && interstitialEcpmLayers.isNotEmpty()) {
                    interstitialAd?.clone(ecpmLayers = interstitialEcpmLayers)?.also {
                        it.loadAd()
                        interstitialAd2 = it
                    }
                }
            }
        }
    }

    override fun setAdListener(adListener: AdListener) {
        holderListener.setAdListener(adListener)
    }

    /**
     * Answers false before init completes or for a disabled type, whatever is loaded.
     */
    override fun hasAd(type: AdType): Boolean {
        if(!isInitComplete || disableAds.contains(type)) return false
        when (type) {
            AdType.VIDEO -> {
                // These three flags are reset on every video check, so they describe only the most
                // recent one.
                isLastHighValueInterstitialReplaceVideo = false
                isReplaceNotFillVideoToInterstitial = false
                showFakeHighValueInterstitial = false
                // Checks the first non-null holder, not the best-ranked one; rewardedAd2 counts
                // only when rewardedAd is null.
                var isShow = (rewardedAd ?: rewardedAd2)?.isLoaded() == true
                // Without a loaded video, a loaded top interstitial answers true and is marked as
                // a no-fill replacement.
                if(isInterstitialReplaceNotFillVideo && !isShow){
                    isShow = maxEcpmAd(interstitialAd, interstitialAd2)?.isLoaded() == true
                    if(isShow){
                        isReplaceNotFillVideoToInterstitial = true
                        return true
                    }
                }
                if (isHighValueInterstitialReplaceVideo) {
                    val video = maxEcpmAd(rewardedAd, rewardedAd2)
                    val interstitial = maxEcpmAd(interstitialAd, interstitialAd2)
                    var showFakeRewarded = false
                    if(fakeHighValueInterstitialRatio > 0){
                        // Example: a ratio of 0.25 lets about one check in four accept a loaded
                        // interstitial whatever its eCPM. The flag below follows the roll.
                        showFakeRewarded = Math.random() < fakeHighValueInterstitialRatio
                        showFakeHighValueInterstitial = showFakeRewarded
                    }
                    // The interstitial must be loaded and must either rank above the top video
                    // holder, compared through BaseAd, or have won the fake roll; the video does
                    // not need to be loaded.
                    if (interstitial != null && interstitial.isLoaded() && ((video != null && interstitial > video) || showFakeRewarded)) {
                        isLastHighValueInterstitialReplaceVideo = true
                        return true
                    }
                }
                return isShow
            }
            AdType.INTERSTITIAL -> {
                return (interstitialAd ?: interstitialAd2)?.isLoaded() == true
            }
            AdType.BANNER -> {
                return bannerAd?.isLoaded() == true
            }
            AdType.SPLASH -> {
                if(maxSplashAd == null) return splashAd?.isLoaded() == true
                return maxSplashAd?.isLoaded() == true
            }
            AdType.NATIVE -> {
                return nativeAd?.isLoaded() == true
            }
            else -> {

            }
        }
        return false
    }

    /**
     * A disabled type fails immediately. Before init completes, only a banner request is
     * remembered, and other types get no callback.
     */
    override fun showAd(type: AdType, callback: ((AdResult) -> Unit)?) {
        if(disableAds.contains(type)){
            callback?.invoke(AdResult.FAIL)
            return
        }
        if(isInitComplete) {
            var ad: BaseAd? = null
            when (type) {
                AdType.VIDEO -> {
                    // The fake choice from hasAd is consumed here whether or not a loaded
                    // interstitial is found.
                    if(showFakeHighValueInterstitial){
                        showFakeHighValueInterstitial = false
                        ad = (maxEcpmAd(interstitialAd, interstitialAd2) as InterstitialAd?)?.takeIf { it.isLoaded() }?.also {
                            it.setTriggerRewardWhenClose(true)
                        }
                    }
                    if(ad == null) {
                        // Without a fake choice, the top video is shown. A higher-ranked loaded
                        // interstitial replaces it when it is loaded, and any loaded interstitial
                        // replaces it when it is not.
                        ad = maxEcpmAd(rewardedAd, rewardedAd2)
                        if(ad?.isLoaded() == true){
                            if (isHighValueInterstitialReplaceVideo) {
                                val interstitial = maxEcpmAd(interstitialAd, interstitialAd2) as InterstitialAd?
                                if (interstitial != null && interstitial > ad && interstitial.isLoaded()) {
                                    // The interstitial is marked to grant the reward when it
                                    // closes, standing in for the video.
                                    interstitial.setTriggerRewardWhenClose(true)
                                    ad = interstitial
                                }
                            }
                        }else if(isInterstitialReplaceNotFillVideo){
                            val interstitial = maxEcpmAd(interstitialAd, interstitialAd2) as InterstitialAd?
                            if (interstitial != null && interstitial.isLoaded()) {
                                interstitial.setTriggerRewardWhenClose(true)
                                ad = interstitial
                            }
                        }
                    }
                }
                AdType.INTERSTITIAL -> {
                    ad = maxEcpmAd(interstitialAd, interstitialAd2)
                }
                AdType.BANNER -> {
                    ad = bannerAd
                }
                AdType.SPLASH -> {
                    ad = maxSplashAd ?: splashAd
                }
                AdType.NATIVE -> {
                    ad = nativeAd
                }
                else -> {

                }
            }
            // ad can be an unloaded holder here; only a null ad gives FAIL directly.
            if(ad == null) {
                callback?.invoke(AdResult.FAIL)
            }else{
                ad.show(callback)
            }
        }else{
            if(type == AdType.BANNER){
                showBannerWhenInit = true
            }
        }
    }

    /**
     * The gravity is stored before the check, so a deferred banner uses it when init shows it.
     */
    override fun showBanner(gravity: Int){
        bannerGravity = gravity
        if(isInitComplete) {
            bannerAd?.show(gravity)
        }else{
            showBannerWhenInit = true
        }
    }

    override fun hideBanner() {
        if(isInitComplete) {
            bannerAd?.hide()
        }
        // Clears any pending request so a banner asked for before init is not shown later.
        showBannerWhenInit = false
    }

    override fun getBannerHeight() = bannerHeight
    override fun showDebugger(activity: Activity) {
        AppLovinSdk.getInstance(activity).showMediationDebugger()
    }

    /**
     * The first call with isFirstLaunch = true clears firstLaunch and shows now, or after 3000 ms
     * if not loaded. Later calls show only a loaded ad, and calls before that first one show
     * nothing.
     */
    fun showSplashIfAvailable(isFirstLaunch: Boolean = false) {
        if(disableAds.contains(AdType.SPLASH))  return
        // Without MAX splash, only the AdMob splash holder is used here, never hotInterstitialAd.
        if(maxSplashAd == null) {
            splashAd?.also { ad ->
                if(isFirstLaunch) {
                    firstLaunch = false
                }
                if(!firstLaunch) {
                    if (ad.isLoaded()) {
                        ad.show()
                    } else if(isFirstLaunch) {
                        ad.showDelay(3000)
                    }
                }
            }
        }else{
            maxSplashAd!!.also { ad ->
                if(isFirstLaunch) {
                    firstLaunch = false
                }
                if(!firstLaunch) {
                    if (ad.isLoaded()) {
                        ad.show()
                    } else if(isFirstLaunch){
                        ad.showDelay(3000)
                    }
                }
            }
        }
    }

    override fun showNative(params: NativeAdParams) {
        nativeAd?.show(params)
    }

    override fun hideNative() {
        nativeAd?.hide()
    }

    /**
     * A null type disables every AdType and also tears down the app-open splash holders.
     */
    override fun disableAd(type: AdType?) {
        if(type == null) {
            AdType.values().forEach(disableAds::add)
            disableSplash()
        }else{
            disableAds.add(type)
            if(type == AdType.SPLASH){
                disableSplash()
            }
        }
    }

    /**
     * Removes the app-open holders from the process lifecycle so they stop reacting to app
     * foregrounding; splashAd stays, but the SPLASH entry in disableAds blocks it.
     */
    private fun disableSplash() {
        val appOpenAd = maxSplashAd
        if (appOpenAd != null) {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(appOpenAd)
        }
        maxSplashAd = null
        val hotAppOpenAd = hotInterstitialAd
        if (hotAppOpenAd != null) {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(hotAppOpenAd)
        }
        hotInterstitialAd = null
    }

    /**
     * Sets only the shared skipSplashAdOnce flag.
     */
    override fun skipSplashAdOnce() {
        skipSplashAdOnce = true
    }
}
