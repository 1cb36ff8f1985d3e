package com.ixtafen.ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.ixtafen.sdkx.AdListener
import com.ixtafen.sdkx.AdResult

/**
 * One ad slot: its unit id (or eCPM layers of unit ids), the retry settings, the eCPM of the ad it holds,
 * and the one-shot result callback of the show in progress. Slots order by that eCPM.
 */
abstract class BaseAd(
    activity: Activity,
    val adUnitId: String,
    listener: AdListener,
    private val ecpmLayers: List<Pair<Double, String>>? = null
) : Comparable<BaseAd> {
    val handler = Handler(Looper.getMainLooper())
    val initRetryCount = 0
    val maxRetryCount = 6

    /** Loads wait for the network until one has succeeded. */
    var checkNetwork = true
    private var ecpm = 0.0
    private var layer = 0
    private var layerLoading = false
    private var oneshotCallback: ((AdResult) -> Unit)? = null

    /** 0 when a load starts, the loaded ad's revenue when it has loaded. */
    fun setEcpm(ecpm: Double) {
        this.ecpm = ecpm
        layerLoading = ecpm == 0.0
    }

    /**
     * The unit id to load. With eCPM layers, the highest layer first; after a load that did not fill, the next
     * lower one (then the highest again); after a fill, the highest again.
     */
    fun findId(): String {
        val layers = ecpmLayers?.sortedByDescending { it.first }
        if (layers.isNullOrEmpty()) return adUnitId
        layer = if (layerLoading) (layer + 1) % layers.size else if (ecpm > 0) 0 else layer.coerceAtMost(layers.size - 1)
        layerLoading = false
        return layers[layer].second
    }

    fun setOneshotCallback(cb: ((AdResult) -> Unit)?) {
        oneshotCallback = cb
    }

    /** Hands the result to the callback of the current show, once. */
    fun sendResult(result: AdResult) {
        val cb = oneshotCallback
        oneshotCallback = null
        cb?.invoke(result)
    }

    abstract fun loadAd()

    abstract fun isLoaded(): Boolean

    abstract fun show(callback: ((AdResult) -> Unit)? = null)

    override fun compareTo(other: BaseAd): Int = ecpm.compareTo(other.ecpm)

    companion object {
        /** The one of the two to show: a loaded one before one that is not, then the higher eCPM; a on a tie. */
        fun maxEcpmAd(a: BaseAd?, b: BaseAd?): BaseAd? = when {
            a == null -> b
            b == null -> a
            b.isLoaded() && (!a.isLoaded() || b > a) -> b
            else -> a
        }
    }
}
