package com.ixtafen.ads

import android.app.Activity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdResult

/**
 * An interstitial shown when the app comes back to the foreground (used when there is no MAX app-open splash),
 * unless skipSplashAdOnce is set; it loads at once.
 */
class HotSplashAd(activity: Activity, adUnitId: String, listener: AdListener) : BaseAd(activity, adUnitId, listener),
    LifecycleEventObserver {
    private val impl = InterstitialAd(activity, adUnitId, listener)
    private var wentToBackground = false

    init {
        impl.loadAd()
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
    }

    override fun loadAd() = impl.loadAd()

    override fun isLoaded(): Boolean = impl.isLoaded()

    override fun show(callback: ((AdResult) -> Unit)?) = impl.show(callback)

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_STOP) {
            wentToBackground = true
        } else if (event == Lifecycle.Event.ON_START && wentToBackground) {
            wentToBackground = false
            if (skipSplashAdOnce) skipSplashAdOnce = false else show()
        }
    }
}
