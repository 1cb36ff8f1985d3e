/*
 * Holds parameters, each a default plus conditional values guarded by filter names, and picks a
 * value per key from booleans in a session pool. parse accepts only JSON whose type is "filters":
 * it hands the variables and filters sections to JsonParser with both pools, associatedParamMap
 * and this, then builds configMap from parameters. As a status listener, onStatusChange
 * reevaluates associated conditions whose flags match the changed key and writes the results into
 * sessionPool, which later get calls read. getValue looks a key up in sessionPool, then
 * persistPool, then EwStatusSDK.
 */
package com.ixtafen.config.util

import android.app.Application
import com.ixtafen.config.bean.AssociatedParam
import com.ixtafen.config.bean.IxtafenParam
import com.ixtafen.config.bean.IxtafenParamValue
import com.ixtafen.remote_config.EwAnalyticsSDK
import com.ixtafen.remote_config.value.InnerRemoteValue
import com.ixtafen.remote_config.value.RemoteValueImp
import com.ixtafen.status.EwStatusSDK
import com.ixtafen.status.EwTriggerSDK
import com.ixtafen.status.imp.LateInitPersistPool
import com.ixtafen.status.imp.SessionPool
import com.ixtafen.status.imp.StatusPool
import com.ixtafen.status.interf.OnStatusChangeListener
import com.ixtafen.status.util.StatusFlag
import org.json.JSONObject
import java.util.HashSet

class IxtafenParse : OnStatusChangeListener {

    private val sessionPool = SessionPool()
    private val persistPool = LateInitPersistPool("ew_config_status_pool")
    private val associatedParamMap = HashMap<String, AssociatedParam>()
    var listener: ((String, String) -> Unit)? = null
    private var configMap = HashMap<String, IxtafenParam>()

    fun initialize(application: Application) {
        persistPool.initialize(application)
    }

    fun parse(json: JSONObject) {
        // Any other type returns here, leaving the previous filters and configMap as they were.
        if (json.optString("type") != "filters") return
        // Old associations and this listener's registration are dropped first, so a reparse stops
        // reacting to the previous config's conditions.
        associatedParamMap.clear()
        EwTriggerSDK.statusListeners.removeListener(this)
        json.optJSONObject("variables")?.let {
            JsonParser.parse(it, sessionPool, persistPool, associatedParamMap, this, this::getValue)
        }
        json.optJSONObject("filters")?.let {
            JsonParser.parse(it, sessionPool, persistPool, associatedParamMap, this, this::getValue)
        }
        // Without a parameters section the old configMap stays in place even though the filters
        // above were rebuilt.
        val parameters = json.optJSONObject("parameters") ?: return
        val keys = parameters.keys()
        val map = HashMap<String, IxtafenParam>()
        while (keys.hasNext()) {
            val key = keys.next()
            val value = parameters.optJSONObject(key) ?: continue
            map[key] = parseParams(value)
        }
        // The map is replaced as a whole, so keys absent from the new parameters no longer
        // resolve.
        configMap = map
    }

    operator fun get(key: String): InnerRemoteValue? {
        val param = configMap[key] ?: return null
        // Conditional values are tried in order; the first whose filters are all true in
        // sessionPool wins, e.g. filters [a, b] with a true and b unset skip to the next value,
        // and an empty filter array matches at once.
        values@ for (value in param.values) {
            for(filter in value.filters) {
                if(sessionPool.getBoolean(filter) != true) continue@values
            }
            // The A/B pair is reported every time this value is chosen, not only on the first get.
            value.abTest?.let {
                listener?.invoke(it.first, it.second)
            }
            return RemoteValueImp(EwAnalyticsSDK.ValueSource.REMOTE, value.value)
        }
        // When no conditional value matches, the default is returned, which is an empty string if
        // the JSON had none.
        return RemoteValueImp(EwAnalyticsSDK.ValueSource.REMOTE, param.defaultValue)
    }

    private fun parseParams(json: JSONObject): IxtafenParam {
        val array = json.optJSONArray("conditionalValues")
        val defaultValue = json.opt("defaultValue")?.toString() ?: ""
        val values = if (array == null || array.length() == 0) {
            ArrayList(0)
        }else {
            ArrayList<IxtafenParamValue>(array.length()).apply {
                for (i in 0 until array.length()) {
                    val item = array.optJSONObject(i) ?: continue
                    // An entry without a filters array is skipped entirely, while an empty array
                    // gives a value that always matches.
                    val itemFilters = item.optJSONArray("filters") ?: continue
                    val value = item.opt("value")?.toString() ?: ""
                    val filters = Array(itemFilters.length()) { itemFilters.optString(it) ?: "" }
                    // The pair is kept only when abtest is true and both exp and variant are
                    // non-empty.
                    val abTest = if (item.optBoolean("abtest")) {
                        val exp = item.optString("exp")
                        val variant = item.optString("variant")
                        if (exp.isNotEmpty() && variant.isNotEmpty()) {
                            Pair(exp, variant)
                        }else null
                    }else null
                    add(IxtafenParamValue(value, filters, abTest))
                }
            }
        }
        return IxtafenParam(defaultValue, values)
    }

    override fun onStatusChange(
        key: String,
        newValue: Any,
        oldValue: Any?,
        statusPool: StatusPool
    ) {
        if (associatedParamMap.isEmpty()) return
        val flag = StatusFlag.getFlag(key)
        val iterator = associatedParamMap.entries.iterator()
        while (iterator.hasNext()) {
            val (paramKey, associatedParam) = iterator.next()
            // Only params whose flag array contains the changed key's flag are reevaluated.
            if (!StatusFlag.containFlag(associatedParam.array, flag)) continue
            val associatedKeys = HashSet<String>()
            // Every key isMatch reads through getValue is recorded, so the flag array is rebuilt
            // from the keys this evaluation actually consulted.
            val jsonResult = JsonParser.isMatch(associatedParam.json) {
                associatedKeys.add(it)
                getValue(it)
            }
            sessionPool[paramKey] = jsonResult
            if(associatedKeys.isNotEmpty()) {
                associatedParam.array = StatusFlag.createArray(associatedKeys)
            }else {
                // A condition that consulted no keys is dropped after its result is stored, and
                // once none remain this listener unregisters itself.
                iterator.remove()
                if(associatedParamMap.isEmpty()) {
                    EwTriggerSDK.statusListeners.removeListener(this)
                }
            }
        }
    }

    /**
     * The session pool shadows the persisted pool, which in turn shadows EwStatusSDK, for the same
     * key.
     */
    internal fun getValue(key: String) = sessionPool.getValue(key) ?: persistPool.getValue(key)
    ?: EwStatusSDK.getValue(key)

}
