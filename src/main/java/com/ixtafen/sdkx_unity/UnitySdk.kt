/*
 * Bridges Unity game scripts to the sdkX ads, policy, analytics and feedback layers. `init` must
 * run first: it captures the current Unity activity, installs an ad listener that turns each ad
 * callback into a small JSON string, and looks up the Unity surface view id. Most other methods
 * parse string arguments into `AdType` or `EventEndPoint` enum values or JSON maps and forward
 * them to `sdkX` or `ads`. Asynchronous results travel back through `CallbackPayload`, keyed by an
 * identifier the caller supplies. Crashlytics calls depend on a flag that only
 * `checkFirebaseCrashlytics` can set.
 */
package com.ixtafen.sdkx_unity

import android.app.Activity
import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import com.ixtafen.feedback.Feedback
import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdType
import com.ixtafen.sdkx.EventEndPoint
import com.ixtafen.sdkx.NativeAdParams
import com.ixtafen.sdkx.Purchase
import com.ixtafen.sdkx.ads
import com.ixtafen.sdkx.sdkX
import com.ixtafen.sdkx_unity.model.CallbackPayload
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.unity3d.player.UnityPlayer
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import org.json.JSONObject

class UnitySdk {
    companion object {
        /**
         * Stays false until `checkFirebaseCrashlytics` succeeds on the Google Play channel;
         * `reportException` and `logCustom` do nothing while it is false.
         */
        private var hasFirebaseCrashlytics: Boolean = false
        internal var inited = false

        /**
         * `getInstance` is touched first, so if it throws (any `Throwable`, including a
         * missing-class error) the flag is never set and the error is swallowed.
         */
        fun checkFirebaseCrashlytics() {
            try {
                System.out.println(FirebaseCrashlytics.getInstance())
                hasFirebaseCrashlytics = isGooglePlay()
            } catch (ignored: Throwable) {
            }
        }

        private fun isGooglePlay(): Boolean {
            // Exact, case-sensitive match against the channel string.
            return sdkX.channel == "Google Play"
        }
    }

    /**
     * This is `lateinit`, so any instance method that reads it before `init` throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var activity: Activity
    /**
     * Bound to the main looper, so work posted from ad callbacks runs on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Holds -1 until `init` replaces it with the result of the resource lookup.
     */
    private var unitySurfaceViewId = -1
    /**
     * When null, ad events go to `CallbackPayload.sendAdMessage` instead of the listener.
     */
    private var listener: OnAdEventListener? = null

    fun init() {
        inited = true
        activity = UnityPlayer.currentActivity
        ads.adListener = object : AdListener {
            override fun onAdShown(ad: Ad) {
                sendMessage("OnAdShown", ad)
            }

            override fun onAdClicked(ad: Ad) {
                sendMessage("OnAdClicked", ad)
            }

            override fun onAdClosed(ad: Ad) {
                if (ad.type == AdType.SPLASH) {
                    // Posted rather than called directly, so the view cleanup runs on the main
                    // thread after this callback returns.
                    handler.post(::fixSplashAd)
                }
                sendMessage("OnAdClosed", ad)
            }

            override fun onAdRewarded(ad: Ad) {
                sendMessage("OnAdRewarded", ad)
            }

            override fun onAdRevenue(ad: Ad) {
                sendMessage("OnAdRevenue", ad)
            }

            override fun onAdFailedToShow(ad: Ad, error: Exception) {
                sendMessage("OnAdFailedToShow", ad)
            }

            fun sendMessage(ev: String, ad: Ad) {
                // An ad with no revenue reports an `ecpm` of 0.0.
                val value = ad.revenue?.value ?: 0.0
                val json = JSONObject()
                json.put("type", ad.type)
                json.put("networkName", ad.networkName)
                json.put("adUnitId", ad.adUnitId)
                json.put("ecpm", value)
                val param = json.toString()
                // Checked on every event, so a listener set after `init` still receives later
                // events.
                if (listener == null) {
                    CallbackPayload(ev, param).sendAdMessage()
                } else {
                    listener?.onAdEvent(CallbackPayload(ev, param).generatePayloadJson())
                }
            }
        }
        // Reports launch with false here; `launch` reports true once the launch flow finishes.
        CallbackPayload.sendLaunchComplete(false)
        val res = activity.resources
        unitySurfaceViewId = res.getIdentifier("unitySurfaceView", "id", activity.packageName)
    }

    // Removes the extra child the splash ad leaves beside the Unity player's container
    fun fixSplashAd() {
        // If the grandparent of the surface view has more than one child, one child is removed per
        // call. Index 1 is removed unless it is the surface view's own parent, in which case index
        // 0 is removed. So children [container, splash] lose `splash`, and children [splash,
        // container] lose index 0.
        if (unitySurfaceViewId != -1) {
            val view = activity.findViewById<View?>(unitySurfaceViewId)
            if (view != null) {
                val grandparent = view.parent?.parent
                if (grandparent != null) {
                    grandparent as ViewGroup
                    if (grandparent.childCount > 1) {
                        if (grandparent.getChildAt(1) != view.parent) {
                            grandparent.removeViewAt(1)
                        } else {
                            grandparent.removeViewAt(0)
                        }
                    }
                }
            }
        }
    }

    fun exit(identifier: String) {
        // Runs on the UI thread; the exit callback sends the identifier with an empty payload.
        activity.runOnUiThread {
            sdkX.exit(activity) { CallbackPayload(identifier, "").sendMessage() }
        }
    }

    @JvmOverloads
    fun showAd(type: String, identifier: String = "") {
        if (identifier.isBlank()) {
            ads.showAd(AdType.valueOf(type))
        } else {
            ads.showAd(AdType.valueOf(type)) { CallbackPayload(identifier, it.toString()).sendMessage() }
        }
    }

    fun hasAd(type: String): Boolean {
        return ads.hasAd(AdType.valueOf(type))
    }

    fun hideBanner() {
        ads.hideBanner()
    }

    fun hideNativeAd() {
        ads.hideNative()
    }

    fun showNativeAd(layoutName: String, x: Int, y: Int, width: Int, height: Int) {
        val res = activity.resources
        val id = res.getIdentifier(layoutName, "layout", activity.packageName)
        // Shifts `x` relative to a horizontally centred ad. For example, screen width 1080, width
        // 600 and x 240 gives 240 + (600 - 1080) / 2 = 0. Integer division truncates toward zero.
        val xOffset = x + (width - activity.resources.displayMetrics.widthPixels) / 2
        // Same argument order as in `showNativeAd2`: alignBottom is false, `y` sits in the
        // marginVertical slot, and `xOffset` is appended.
        ads.showNative(NativeAdParams(false, y, id, width, height, xOffset))
    }

    fun showNativeAd2(layoutName: String, width: Int, height: Int, alignBottom: Boolean, marginVertical: Int) {
        val res = activity.resources
        // `getIdentifier` returns 0 when no layout has this name; the 0 is passed on unchanged.
        val id = res.getIdentifier(layoutName, "layout", activity.packageName)
        ads.showNative(NativeAdParams(alignBottom, marginVertical, id, width, height))
    }

    fun getBannerHeight(): Int {
        return ads.bannerHeight
    }

    fun showAdDebugger() {
        ads.showDebugger(activity)
    }

    fun showRealNameAuthDialog(identifier: String) {
        // The payload is the two flags joined by a comma, such as "true,false".
        sdkX.showRealNameAuthDialog(activity) { verified, adult ->
            CallbackPayload(identifier, "$verified,$adult").sendMessage()
        }
    }

    fun isGameTime(): Boolean {
        return sdkX.isGameTime()
    }

    fun getChannel(): String {
        return sdkX.channel
    }

    fun getOnlineParam(key: String): String {
        return sdkX.getOnlineParam(key)
    }

    fun trackEvent(endPoint: String, key: String, params: String) {
        val eventEndPoint = EventEndPoint.valueOf(endPoint)
        // Null or empty params give a null map. Otherwise the top-level keys are copied in
        // iteration order, so '{"level":3}' becomes {level=3}; nested objects stay `JSONObject`
        // values.
        val paramsObj = if (TextUtils.isEmpty(params)) null else JSONObject(params).let { json ->
            val map = LinkedHashMap<String, Any>()
            for (name in json.keys()) {
                map[name] = json.get(name)
            }
            map
        }
        sdkX.trackEvent(eventEndPoint, key, paramsObj)
    }

    fun setUserProperty(endPoint: String, key: String, value: Any) {
        val eventEndPoint = EventEndPoint.valueOf(endPoint)
        sdkX.setUserProperty(eventEndPoint, key, value)
    }

    fun showPrivatePolicy() {
        sdkX.showPrivatePolicy(activity)
    }

    fun showTerms() {
        sdkX.showTerms(activity)
    }

    fun checkGameTime(identifier: String): Boolean {
        // Returns the `sdkX` result at once; the identifier is sent later, when the callback
        // fires.
        return sdkX.checkGameTime(activity) { CallbackPayload(identifier, "").sendMessage() }
    }

    fun showSchoolAgeDialog(age: Int, identifier: String) {
        sdkX.showSchoolAgeDialog(activity, age) { CallbackPayload(identifier, "").sendMessage() }
    }

    /**
     * Builds the dialog directly on the UI thread. The IAP support and the opening sentence are
     * applied only when requested, and dismissing the dialog sends the identifier.
     */
    fun showSchoolAgeDialog(age: Int, supportIap: Boolean, firstSentence: String?, identifier: String) {
        activity.runOnUiThread {
            EwPolicySDK.createSchoolAgeDialog(activity).setAge(age).apply {
                if (supportIap) supportIAP()
                if (firstSentence != null) modifyOpeningSentence(firstSentence)
            }.setOnDismissListener {
                CallbackPayload(identifier, "").sendMessage()
            }.show()
        }
    }

    fun checkNetworkAvailable(): Boolean {
        return sdkX.checkNetworkAvailable(activity)
    }

    fun hasAdCard(): Boolean {
        return sdkX.hasAdCard()
    }

    fun showAdCard(params: String) {
        val jsonObj = JSONObject(params)
        // Copies the top-level keys into a map; malformed JSON throws `JSONException` to the
        // caller.
        sdkX.showAdCard(jsonObj.keys().asSequence().map { it to jsonObj.get(it) }.toMap())
    }

    fun showFeedback() {
        sdkX.showFeedback()
    }

    fun showFeedbackTips() {
        // The tips are shown only when both string resources exist (non-zero ids). Any failure,
        // including the `FragmentActivity` cast, is printed and swallowed.
        activity.runOnUiThread {
            try {
                val versionName = activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: ""
                val res = activity.resources
                val idApp = res.getIdentifier("sdkX_ixtafen_app_id", "string", activity.packageName)
                val idKey = res.getIdentifier("sdkX_ixtafen_app_secret", "string", activity.packageName)
                if (idApp != 0 && idKey != 0) {
                    Feedback.showTips(
                        activity as FragmentActivity, versionName,
                        activity.resources.getString(idApp),
                        activity.resources.getString(idKey))
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    fun verifyPurchase(params: String) {
        sdkX.verifyPurchase(Purchase.fromJson(params))
    }

    /**
     * Returns "left-top-width-height". It starts from the full real screen size and shrinks only
     * on API 28 or later. For a 1080x2400 screen with a cutout safe top inset of 80, the result is
     * "0-80-1080-2320".
     */
    fun getSafeArea(): String {
        val realSize = Point()
        activity.windowManager.defaultDisplay.getRealSize(realSize)
        val displayRect = Rect(0, 0, realSize.x, realSize.y)

        if (Build.VERSION.SDK_INT >= 28) {
            val statusBarId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
            val insets = activity.window.decorView.rootWindowInsets
            if (insets != null) {
                // If insets exist but there is no cutout, the full-screen rectangle is kept.
                insets.displayCutout?.let {
                    // The `width()` and `height()` arguments are read before `set` runs, so they
                    // describe the full-screen rectangle.
                    displayRect.set(
                        it.safeInsetLeft,
                        it.safeInsetTop,
                        displayRect.width() - it.safeInsetRight,
                        displayRect.height() - it.safeInsetBottom)
                }
            } else if (statusBarId > 0) {
                // Example: status bar 60, `heightPixels` 2280, real height 2400 gives a bottom of
                // min(2340, 2400) = 2340 and the result "0-60-1080-2280".
                val statusBarHeight = activity.resources.getDimensionPixelSize(statusBarId)
                displayRect.set(0, statusBarHeight,
                    displayRect.right,
                    (activity.resources.displayMetrics.heightPixels + statusBarHeight).coerceAtMost(realSize.y))
            }
        }
        return "${displayRect.left}-${displayRect.top}-${displayRect.width()}-${displayRect.height()}"
    }

    fun rate() {
        // Only the Google Play channel attempts a review; any reflection error is printed and
        // ignored.
        if (isGooglePlay()) {
            try {
                rateImpl()
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    // Requests the Play in-app review flow through reflection
    private fun rateImpl() {
        // Each Play Core and Tasks type is reached by name, so if a class is absent the
        // `ClassNotFoundException` reaches the catch in `rate`.
        val manager = Class.forName("com.google.android.play.core.review.ReviewManagerFactory").getMethod("create", Context::class.java).invoke(null, activity)
        val task = manager.javaClass.getMethod("requestReviewFlow").invoke(manager)
        val listenerClass = Class.forName("com.google.android.gms.tasks.OnCompleteListener")
        val taskClass = Class.forName("com.google.android.gms.tasks.Task")

        // The proxy implements `OnCompleteListener`. Any call on it runs this lambda and receives
        // the task as `args[0]`. When the task succeeded, its result is passed as the `ReviewInfo`
        // to `launchReviewFlow`.
        taskClass.getMethod("addOnCompleteListener", listenerClass).invoke(
            task,
            Proxy.newProxyInstance(activity.classLoader, arrayOf(listenerClass)) { proxy: Any?, method: Method, args: Array<out Any?> ->
                try {
                    val completedTask = args[0]!!
                    if (completedTask.javaClass.getMethod("isSuccessful").invoke(completedTask) as Boolean) {
                        manager.javaClass.getMethod("launchReviewFlow", Activity::class.java, Class.forName("com.google.android.play.core.review.ReviewInfo"))
                            .invoke(
                                manager,
                                activity,
                                completedTask.javaClass.getMethod("getResult").invoke(completedTask)
                            )
                    }
                } catch (t: Throwable) {
                    t.printStackTrace()
                }
                // The listener method returns `void`, so the handler returns null.
                null
            })
    }

    fun reportException(msg: String) {
        // The message is wrapped in a new `Exception`, so the recorded stack trace points here.
        if (hasFirebaseCrashlytics) FirebaseCrashlytics.getInstance().recordException(Exception(msg))
    }

    fun logCustom(msg: String) {
        if (hasFirebaseCrashlytics) FirebaseCrashlytics.getInstance().log(msg)
    }

    @JvmOverloads
    fun showRateDialog(isPublicRelease: Boolean, rateThreshold: Int = -1) {
        sdkX.showRateDialog(activity, isPublicRelease, rateThreshold)
    }

    fun disableAd(type: String?) {
        activity.runOnUiThread {
            // A null or empty type passes null to `disableAd`; any other value must be an `AdType`
            // name.
            if (type.isNullOrEmpty()) {
                ads.disableAd(null)
            } else {
                ads.disableAd(AdType.valueOf(type))
            }
        }
    }

    fun skipSplashAdOnce() {
        ads.skipSplashAdOnce()
    }

    fun getUniqueId(): String {
        return sdkX.uniqueId
    }

    fun launch() {
        activity.runOnUiThread {
            // Requires the Unity activity to be an `AppCompatActivity`; completion sends launch
            // complete with true.
            sdkX.launchFlow(activity as AppCompatActivity) { _, _ ->
                CallbackPayload.sendLaunchComplete(true)
            }
        }
    }

    fun setExtraFeature(feature: String) {
        // The returned value is discarded; only the lookup is made. For example, feature "x"
        // queries "sdkXInternal_initWithFeature_x".
        sdkX.getOnlineParam("sdkXInternal_initWithFeature_$feature")
    }

    fun setOnAdEventListener(listener: OnAdEventListener) {
        // Replaces any earlier listener; it takes effect from the next ad event.
        this.listener = listener
    }

    interface OnAdEventListener {
        /**
         * Receives the string built by `CallbackPayload.generatePayloadJson` for the event.
         */
        fun onAdEvent(payload: String)
    }
}
