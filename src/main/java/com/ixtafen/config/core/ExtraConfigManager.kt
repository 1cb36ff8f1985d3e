/*
 * Serves config values parsed from a JSON string that provider returns, and caches both that
 * string and the parse result's condition map in shared preferences. Construction reads the saved
 * condition map at once and starts a thread that restores the last saved config into remoteMap.
 * Each get asks provider for the current string, reparses only when it differs from data, then
 * looks the key up. conditionJson is passed into every CustomConfigParse.parse call and is written
 * back to preferences after each non-null result.
 */
package com.ixtafen.config.core

import android.app.Application
import com.ixtafen.config.util.CustomConfigParse
import com.ixtafen.remote_config.EwAnalyticsSDK
import com.ixtafen.remote_config.shared_preferences.AnalyticsSharedPreferencesUtil
import com.ixtafen.remote_config.value.InnerRemoteValue
import com.ixtafen.remote_config.value.RemoteValueImp
import org.json.JSONObject

class ExtraConfigManager(
    application: Application,
    private val provider: () -> String
) {
    private val sharedPreferences = AnalyticsSharedPreferencesUtil.getSharePrefer(application)
    private val remoteMap = HashMap<String, InnerRemoteValue>()
    private val conditionJson: JSONObject
    private var data = ""

    init {
        // A missing or unparsable saved map falls back to an empty JSONObject, so conditionJson is
        // always set before the thread or get can use it.
        val jsonStr = sharedPreferences.getString("conditionRandomMap", "{}")
        conditionJson = try {
            JSONObject(jsonStr)
        } catch (e: Exception) {
            JSONObject()
        }
        // Restores the last saved config off the calling thread, holding the lock that get() takes,
        // so the two never write data and remoteMap at once; setting data here means updateData
        // reparses only if provider returns a different string.
        Thread {
            synchronized(this@ExtraConfigManager) {
                data = sharedPreferences.getString("extra_config", "")
                if (data.isEmpty()) return@Thread
                try {
                    val json = JSONObject(data)
                    val map = CustomConfigParse.parse(json, conditionJson)
                    if (map != null) {
                        val editor = sharedPreferences.edit()
                        editor.putString("conditionRandomMap", conditionJson.toString())
                        editor.apply()
                        for ((key, entry) in map) {
                            remoteMap[key] = RemoteValueImp(EwAnalyticsSDK.ValueSource.REMOTE, entry)
                        }
                    }
                } catch (e: Exception) {
                }
            }
        }.start()
    }

    private fun updateData() {
        val newData = provider()
        // This runs under the lock taken by get; a string equal to the last one skips saving and
        // parsing entirely.
        if (data != newData) {
            data = newData
            val editor = sharedPreferences.edit()
            // The new string is saved even if it later fails to parse, so the next restore at
            // startup reads it, fails the same way and leaves remoteMap empty.
            editor.putString("extra_config", data)
            // an empty or unparsable config drops the previously cached values
            var clearValues = false
            if(data.isNotEmpty()) {
                try {
                    val json = JSONObject(newData)
                    val map = CustomConfigParse.parse(json, conditionJson)
                    if (map != null) {
                        editor.putString("conditionRandomMap", conditionJson.toString())
                        try {
                            // Old values are removed only once parsing returned a map, so keys
                            // missing from the new config stop resolving.
                            remoteMap.clear()
                            for ((key, entry) in map) {
                                remoteMap[key] = RemoteValueImp(EwAnalyticsSDK.ValueSource.REMOTE, entry)
                            }
                        } catch (e: Exception) {
                        }
                    }else {
                        clearValues = true
                    }
                } catch (e: Exception) {
                    clearValues = true
                }
            } else {
                clearValues = true
            }
            if (clearValues) {
                remoteMap.clear()
            }
            editor.apply()
        }
    }

    @Synchronized
    operator fun get(key: String): InnerRemoteValue? {
        updateData()
        // Returns null for any key the current config lacks, including every key after an empty or
        // unparsable config.
        return remoteMap[key]
    }

}
