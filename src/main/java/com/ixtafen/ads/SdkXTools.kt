package com.ixtafen.ads

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import android.text.util.Linkify
import android.util.Log
import android.widget.TextView
import androidx.core.content.edit
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdFormat
import com.applovin.mediation.MaxError
import com.ixtafen.dialog.rate.IxtafenRateDialog
import com.ixtafen.lib.log.IxtafenLog
import com.ixtafen.sdkx.Ad
import com.ixtafen.sdkx.AdRevenue
import com.ixtafen.sdkx.AdType
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executor

private const val TAG = "SdkX"

private var sdkxApp: Application? = null

/** The sdkX_* strings read so far (each read once from the app's string resources). */
internal val sdkxStrings = ConcurrentHashMap<String, String>()

fun safeRun(block: () -> Unit) = safeRun({}, block)

fun safeRun(onError: () -> Unit, block: () -> Unit) {
    try {
        block()
    } catch (t: Throwable) {
        loge("safeRun: $t")
        onError()
    }
}

fun log(msg: String) = IxtafenLog.logLibInfo(TAG, msg)

fun loge(msg: String) = IxtafenLog.logLibError(TAG, msg)

/** The strings are then read from the app's resources, by name, as they are asked for. */
fun readSdkxStrings(context: Application) {
    sdkxApp = context
}

/** The app's string resource of that name, "" when it has none. */
fun getSdkXString(key: String): String = sdkxStrings[key] ?: sdkxApp?.let { c ->
    val id = c.resources.getIdentifier(key, "string", c.packageName)
    (if (id == 0) "" else c.getString(id)).also { sdkxStrings[key] = it }
} ?: ""

@JvmName("isValidString")
fun String.isValid(): Boolean = isNotBlank()

val String.isValid: Boolean get() = isValid()

/** Test mode: the app is a debuggable build. */
val isTest: Boolean get() = ((sdkxApp?.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_DEBUGGABLE) != 0

@JvmName("isTestMode")
fun isTest(): Boolean = isTest

val isLoggable: Boolean get() = Log.isLoggable(TAG, Log.DEBUG)

/** An Android system property, "" when unset or unreadable. */
fun getSystemProperty(name: String): String = try {
    Class.forName("android.os.SystemProperties").getMethod("get", String::class.java).invoke(null, name) as String
} catch (t: Throwable) {
    ""
}

fun prefs(context: Context): SharedPreferences = context.getSharedPreferences("sdkx", Context.MODE_PRIVATE)

@JvmName("prefsOf")
fun Context.prefs(): SharedPreferences = prefs(this)

fun MaxAd.toAd(revenue: Double? = null): Ad = Ad(
    when (format) {
        MaxAdFormat.REWARDED -> AdType.VIDEO
        MaxAdFormat.INTERSTITIAL -> AdType.INTERSTITIAL
        MaxAdFormat.APP_OPEN -> AdType.SPLASH
        MaxAdFormat.NATIVE -> AdType.NATIVE
        else -> AdType.BANNER
    }, networkName, adUnitId, revenue?.let { AdRevenue(it, "USD") }
)

/** Retries after "no fill" wait twice as long as after other errors. */
fun MaxError.delayFactor(): Long = if (code == MaxError.NO_FILL) 2L else 1L

@JvmName("delayFactorOf")
fun delayFactor(error: MaxError): Long = error.delayFactor()

/** Set by Ads.skipSplashAdOnce: the next return to the foreground shows no splash. */
@Volatile
var skipSplashAdOnce = false

/** The activity of the latest launch flow. */
lateinit var currentActivity: Activity

@JvmName("currentActivityOrThrow")
fun getCurrentActivity(): Activity = currentActivity

var extraOverseaChannel = ""

/** The configured ad unit ids, for AppLovin to initialise; null when there are none. */
fun Context.resolveAdIds(): List<String>? = listOf(
    "sdkX_videoId", "sdkX_videoId2", "sdkX_interstitialId", "sdkX_interstitialId2", "sdkX_bannerId",
    "sdkX_splashId", "sdkX_hotInterstitialId", "sdkX_nativeId"
).map(::getSdkXString).filter { it.isValid() }.takeIf { it.isNotEmpty() }

/** A random id made once per install. */
val uniqueId: String
    get() = prefs(sdkxApp!!).run {
        getString("sdkx_unique_id", null) ?: UUID.randomUUID().toString().also { edit { putString("sdkx_unique_id", it) } }
    }

@Volatile
private var isNetworkAvailable = true
private val waitingForNetwork = ConcurrentLinkedQueue<Runnable>()
private val mainHandler by lazy { Handler(Looper.getMainLooper()) }

/** Runs each task on the main thread once there is a network. */
val networkExecutor = Executor { r ->
    if (isNetworkAvailable) mainHandler.post(r) else waitingForNetwork.add(r)
}

fun registerNetworkCallback(context: Application) {
    isNetworkAvailable = context.checkNetwork()
    val request = NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build()
    context.getSystemService(ConnectivityManager::class.java)?.registerNetworkCallback(request, object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            isNetworkAvailable = true
            while (true) mainHandler.post(waitingForNetwork.poll() ?: break)
        }

        override fun onLost(network: Network) {
            isNetworkAvailable = context.checkNetwork()
        }
    })
}

@Suppress("DEPRECATION")
fun Context.checkNetwork(): Boolean =
    getSystemService(ConnectivityManager::class.java)?.activeNetworkInfo?.isConnected == true

/** The built-in policy (true) or terms (false) dialog: its title and link. */
fun Activity.showDialog(isPrivacy: Boolean) {
    val url = getSdkXString(if (isPrivacy) "sdkX_policy_url" else "sdkX_terms_url")
    runOnUiThread {
        AlertDialog.Builder(this)
            .setTitle(if (isPrivacy) R.string.sdkx_privacy_policy else R.string.sdkx_terms)
            .setMessage(url)
            .setPositiveButton(android.R.string.ok, null)
            .show()
            .findViewById<TextView>(android.R.id.message)?.let { Linkify.addLinks(it, Linkify.WEB_URLS) }
    }
}

fun rateDialogListener(): IxtafenRateDialog.OnRateDialogListener? = object : IxtafenRateDialog.OnRateDialogListener {
    override fun onRate(star: Int) = log("rate star:$star")
}
