/*
 * Stores remote config values for one backend platform: it keeps them in memory, saves them as one
 * JSON string in shared preferences, and decides in get which source wins. The sources are forced
 * config, the platform value, the locally saved value, bundled defaults and the caller's default.
 * The constructor loads the saved JSON, moving it over from an older key if needed, fills
 * localMap, and only then initializes the platform. get may call saveValue, which rewrites the
 * whole JSON, and it notifies the init or change listeners. updateValueHandler passes fetched
 * state values to the platform in a way chosen by canChangeValue.
 */
package com.ixtafen.config.core

import android.app.Application
import android.content.SharedPreferences

import com.ixtafen.config.EwConfigSDK
import com.ixtafen.config.debugger.Debugger
import com.ixtafen.config.interf.OnParamsLoadedListener
import com.ixtafen.config.log.ConfigLog
import com.ixtafen.config.notifier.AnalyticsChangeNotifier
import com.ixtafen.config.util.LibVersionInfo
import com.ixtafen.config.value.RemoteValue
import com.ixtafen.config.value.RemoteValueImp
import com.ixtafen.pool.StateValue
import com.ixtafen.pool.expand.SpfHelper

import org.json.JSONObject

/**
 * Each RemoteSource maps to a fixed integer, which goes to the DataManager constructor.
 */
internal class DataManagerImp(application: Application, source: EwConfigSDK.RemoteSource, listener: AnalyticsChangeNotifier<OnParamsLoadedListener>) : DataManager(
    when (source) {
        EwConfigSDK.RemoteSource.FIREBASE -> 1
        EwConfigSDK.RemoteSource.UMENG -> 2
        EwConfigSDK.RemoteSource.YIFAN -> 3
        EwConfigSDK.RemoteSource.SDKX -> 4
    }) {

    // Holds the saved values in memory. loadValue reads only from here, so it sees a value as soon
    // as saveValue is called, even before it is persisted.
    private val localMap = HashMap<String, String>()
    // Holds the same pairs in the form that gets serialized; saveValue writes keys into it before
    // each persist.
    private val json: JSONObject
    private var locked: Boolean = false
    private val sharedPreferences: SharedPreferences
    // Holds keys saved while locked. Their values stay only in localMap until the next unlocked
    // saveValue copies them into json.
    private val blocked = HashSet<String>()

    init {
        sharedPreferences = SpfHelper.getSpf("ew_analytics")!!
        val spTag = platform.spTag
        // The "{}" default means a length of 2 marks "nothing saved under this tag".
        var data = sharedPreferences.getString(spTag, "{}") ?: "{}"
        // After an upgrade from a library version below 42, an empty new tag falls back to the
        // legacy "config_data" entry. A non-empty legacy entry is copied to the tag, and the
        // legacy key is left in place.
        if (LibVersionInfo.libUpgradeFromVersion < 42 && data.length == 2) {
            data = sharedPreferences.getString("config_data", "{}") ?: "{}"
            if (data.length > 2) {
                val editor = sharedPreferences.edit()
                editor.putString(platform.spTag, data)
                editor.apply()
            }
        }
        // Unparseable saved data is treated as an empty object, so every key starts unsaved.
        json = try {
            JSONObject(data)
        } catch (e: Exception) {
            JSONObject()
        }
        val keys = json.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // optString turns non-string JSON values into text, so a saved 5 is read back as "5".
            val value = json.optString(key)
            localMap[key] = value
        }
        platform.initialize(application, listener)
    }

    override fun loadValue(key: String): String? {
        return localMap[key]
    }

    override fun saveValue(key: String, value: String) {
        localMap[key] = value
        // Keys saved while a write is in progress are flushed with the next write
        if (locked) {
            blocked.add(key)
        } else {
            // Any exception is swallowed and locked is then cleared. The value stays in localMap
            // even if persisting failed.
            locked = true
            try {
                if (blocked.isNotEmpty()) {
                    // The keys are copied and the set cleared before copying values into json, so
                    // the loop runs over a snapshot.
                    val temp = HashSet(blocked)
                    blocked.clear()
                    temp.forEach {
                        val v = localMap[it]
                        if (v != null) {
                            json.put(it, v)
                        }
                    }
                }
                json.put(key, value)
                val editor = sharedPreferences.edit()
                // The full JSON is rewritten under the platform tag on every save.
                editor.putString(platform.spTag, json.toString())
                editor.apply()
            } catch (e: Exception) {
            }
            locked = false
        }
    }

    override fun get(key: String, defaultValue: String): RemoteValue {
        ConfigLog.i?.info("开始获取参数[$key]")

        val localValue = loadValue(key)?.let {
            RemoteValueImp(EwConfigSDK.ValueSource.LOCAL_SAVED, it)
        }

        // A forced config wins over the platform. A blank platform value counts as missing.
        var result = DataManager.getForceConfig(key).let {
            if (it == null) {
                val v = platform.get(key)
                if (v?.asString()?.isBlank() == true) {
                    null
                } else {
                    v
                }
            } else {
                it
            }
        }

        // Results ranked at or above FORCE_ADB skip all local reconciliation and saving.
        if (result == null || result.source.value < EwConfigSDK.ValueSource.FORCE_ADB.value) {
            // A key with no saved value falls back to DefaultConfig, then to defaultValue. For
            // example, a key found nowhere with defaultValue "3" gives STATIC "3".
            if (localValue == null) {
                val original = result
                if (result == null) {
                    result = (DefaultConfig.configMap[key] as String?)?.let {
                        RemoteValueImp(EwConfigSDK.ValueSource.LOCAL_CONFIG, it)
                    } ?: RemoteValueImp(EwConfigSDK.ValueSource.STATIC, defaultValue)
                }
                // resetAble is true only while the listeners run, so they may replace the value
                // with a FORCE_APP one. clearProxyValue then takes out any replacement.
                if (platform.canChangeValue(key) != true || original == null) {
                    result.resetAble = true
                    result.resetValueSource = EwConfigSDK.ValueSource.FORCE_APP
                    EwConfigSDK.onParamsListener?.onParamsInit(key, result)
                    EwConfigSDK.onParamChangeListener?.onParamInit(key, result)
                    result.resetAble = false
                    result = result.clearProxyValue() ?: result
                }
                // Only saveable, non-empty values are kept for later reads.
                if (result.source.saveAble && result.asString().isNotEmpty()) {
                    saveValue(key, result.asString())
                }
            } else if (result == null) {
                result = localValue
            } else if (result.source.value >= EwConfigSDK.ValueSource.REMOTE.value && localValue.asString() != result.asString()) {
                when (platform.canChangeValue(key)) {
                    true -> {
                        EwConfigSDK.onParamsListener?.onParamsChange(key, result, localValue)
                        EwConfigSDK.onParamChangeListener?.onParamValueChange(key, result, localValue)
                        if (result.source.saveAble) {
                            saveValue(key, result.asString())
                        }
                        // The new value is saved and returned marked FORCE_REMOTE.
                        result = RemoteValueImp(EwConfigSDK.ValueSource.FORCE_REMOTE, result.asString())
                    }
                    false -> {
                        // The saved value is kept but marked FORCE_REMOTE.
                        result = localValue
                        result.resetSource(EwConfigSDK.ValueSource.FORCE_REMOTE)
                    }
                    else -> {
                        result.resetAble = true
                        result.resetValueSource = EwConfigSDK.ValueSource.FORCE_APP
                        EwConfigSDK.onParamsListener?.onParamsChange(key, result, localValue)
                        EwConfigSDK.onParamChangeListener?.onParamValueChange(key, result, localValue)
                        result.resetAble = false
                        result = result.clearProxyValue() ?: result
                        // The value is saved only if the listeners left a different, saveable
                        // value.
                        if (result.asString() != localValue.asString() && result.source.saveAble) {
                            saveValue(key, result.asString())
                        }
                    }
                }
            } else if (result.source.saveAble) {
                saveValue(key, result.asString())
            }
        }

        ConfigLog.i?.info("$key=${result.asString()}", "来源:${
            when (result.source) {
                EwConfigSDK.ValueSource.REMOTE -> "服务器(${platform.name})"
                EwConfigSDK.ValueSource.CONDITION -> "服务器条件匹配(${platform.name})"
                EwConfigSDK.ValueSource.FORCE_ADB -> "adb命令设置"
                EwConfigSDK.ValueSource.FORCE_APP -> "应用限制"
                EwConfigSDK.ValueSource.FORCE_REMOTE -> "服务器限制(${platform.name})"
                EwConfigSDK.ValueSource.FORCE_DEBUG -> "控制台限制"
                EwConfigSDK.ValueSource.STATIC -> "默认值"
                EwConfigSDK.ValueSource.STATIC_FOR_USE -> "默认使用值"
                EwConfigSDK.ValueSource.LOCAL_CONFIG -> "本地配置"
                EwConfigSDK.ValueSource.LOCAL_SAVED -> "本地记录"
            }
        }")
        // The last argument tells the platform whether no saved value existed before this read.
        platform.afterGetValue(key, result, localValue == null)
        Debugger.addParamValueToDebugger(key, result)
        return result
    }

    override fun updateValueHandler(stateValue: StateValue<String, Any>, firstLoad: Boolean) {
        // The forced config is updated before the platform gets the value, so later get calls see
        // it.
        DataManager.updateForceConfig(stateValue)
        when (platform.canChangeValue(stateValue.key)) {
            true -> {
                // true: the platform applies the value with 500. false: the current value is set
                // again with 500 and false, without the platform. null: the platform's default
                // update is used.
                platform.update(stateValue, 500)
            }
            false -> {
                val currValue = stateValue.value
                if (currValue != null) {
                    stateValue.setValue(currValue, 500, false)
                }
            }
            null -> {
                platform.update(stateValue)
            }
        }
        ConfigLog.i?.info("获取在线参数", "[${stateValue.key}:${stateValue.asString()}]", stateValue.sourceLevel, platform.name)
        // firstLoad is passed on unchanged to the platform's post-update hook.
        platform.afterUpdate(stateValue, firstLoad)
        Debugger.addParamValueToDebugger(stateValue)
    }
}
