/*
 * Loads a JSON config for this platform first from a file cache and then from HttpUtil, and
 * IxtafenParse evaluates each key's value. initialize sets load state 1 and then, on a new thread,
 * parses the cached file, fetches fresh JSON, overwrites the cache and reparses on a non-empty
 * reply. It ends by posting state 2 and the onParamsLoaded callbacks through
 * AnalyticsMemoryHandler.postDelay. get delegates to the parser, whose A/B assignments are
 * forwarded to setUserProperty.
 */
package com.ixtafen.config.platform

import android.app.Application
import com.ixtafen.config.EwConfigSDK
import com.ixtafen.config.interf.OnParamsLoadedListener
import com.ixtafen.config.log.ConfigLog
import com.ixtafen.config.util.AnalyticsFileUtil
import com.ixtafen.config.util.IxtafenParse
import com.ixtafen.config.util.HttpUtil
import com.ixtafen.remote_config.EwAnalyticsSDK
import com.ixtafen.remote_config.notifier.AnalyticsChangeNotifier
import com.ixtafen.remote_config.util.AnalyticsMemoryHandler
import com.ixtafen.remote_config.value.InnerRemoteValue
import com.ixtafen.remote_config.value.RemoteValue
import org.json.JSONObject
import java.io.File

class IxtafenPlatform : Platform() {
    
    /**
     * Every experiment and variant pair the parser reports when it picks a conditional value is
     * passed on as a user property.
     */
    private val parser = IxtafenParse().apply {
        listener = { key, value -> setUserProperty(key, value) }
    }

    override val spTag: String
        get() = "ixtafen_config_data"

    override fun initialize(application: Application, listener: AnalyticsChangeNotifier<OnParamsLoadedListener>) {
        super.initialize(application, listener)
        ConfigLog.info("initialize Ixtafen Remote Config")
        val cacheDir = File(application.filesDir, "ew_config")
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }

        // Load state is 1 while the thread below runs and becomes 2 only inside the posted
        // callback.
        setLoadState(1)

        Thread(Runnable {
            val file = File(cacheDir, "remote_config.json")
            if(file.exists()) {
                val jsonText = AnalyticsFileUtil.readText(file)
                if (jsonText != null) {
                    try {
                        val json = JSONObject(jsonText)
                        // The cached config is parsed first, so get can answer from it while the
                        // network request is still pending.
                        parser.parse(json)
                    } catch (_: Exception) {
                    }
                }
            }
            // A null reply (offline or a failed request) is treated like an empty one: the cached
            // values stay and the listeners below are still notified.
            val json = HttpUtil.getJson("")
            if (json != null && json.length() > 0) {
                // The cache file is overwritten before parsing, so a reply that fails to parse is
                // still kept and tried again at the next start.
                AnalyticsFileUtil.writeText(json.toString(), file)
                try {
                    parser.parse(json)
                } catch (_: Exception) {
                }
            }
            ConfigLog.info("initialize Ixtafen Json File Remote Config Success!")

            AnalyticsMemoryHandler.postDelay{
                // Load state, the two SDK-level listeners and the notifier's listeners all run in
                // the posted callback, even when neither source yielded a config.
                setLoadState(2)
                ConfigLog.info("onParamsLoaded")
                EwAnalyticsSDK.onlineParamABController?.onParamsLoaded()
                EwConfigSDK.onParamsListener?.onParamsLoaded()
                listener.notifyListeners { onParamsLoaded() }
            }
        }).start()
    }

    override fun get(key: String): InnerRemoteValue? {
        return parser[key]
    }

    override fun afterGetValue(key: String, value: RemoteValue, firstGet: Boolean) {

    }

    override fun canChangeValue(key: String): Boolean? {
        return null
    }

}
