/*
 * Keeps this device's Firebase Messaging topic subscriptions in step with install version, current
 * version, region, language and UTC offset. The constructor reads a private SharedPreferences map
 * of topic name to Boolean, where false means a subscribe was requested and true means it was
 * confirmed, and fills a pending subscribe set and an unsubscribe list. subscribeTopics later
 * sends both only when Firebase Messaging loads and the default FirebaseApp exists; completion
 * listeners then update the map.
 */
package com.ixtafen.notification

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import androidx.core.content.edit
import com.ixtafen.android.telemetry.PredictionLocation
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.util.Date
import java.util.Locale
import java.util.TimeZone

 internal class TopicManager(
    context: Context,
    userPrefs: UserPrefs,
) {
    private var isFirebaseInited = false
    private var hasFirebaseMessage = false
    /**
     * A set, so a topic queued twice is sent once.
     */
    private val tobeSubscribes = mutableSetOf<String>()
    private val toBeUnSubscribes = mutableListOf<String>()
    private var pref: SharedPreferences

    init {
        safeRun {
            // Touches the class so hasFirebaseMessage turns true only if FirebaseMessaging loads
            // and the block runs to its end.
            println(FirebaseMessaging::class.java)
            hasFirebaseMessage = true
        }
        pref = context.getSharedPreferences(".ew_notification_topic", Context.MODE_PRIVATE)
        // A new token drops all stored topics, so every topic below counts as not found and is
        // queued again.
        if (userPrefs.isTokenChanged) {
            userPrefs.clearTokenChanged()
            pref.edit().clear().apply()
        }

        var installVersionCodeFound = false
        var currentVersionCodeFound = false
        var oldVersionCode: String? = null
        var langCodeFound = false
        var regionCodeFound = false
        var timeZoneFound = false
        val map = pref.all
        if (!map.containsKey("all_users")) {
            // Once stored, all_users is re-queued only while its value is still false, through the
            // loop below.
            tobeSubscribes.add("all_users")
        }
        for ((key, value) in map) {
            value as Boolean
            // False marks a subscribe that never completed, so it is retried.
            if (!value) {
                tobeSubscribes.add(key)
            }
            if (key.startsWith("install_version")) {
                installVersionCodeFound = true
            }
            if (key.startsWith("current_version")) {
                currentVersionCodeFound = true
                // Takes the text after the prefix and its separator: key current_version_2.3.1
                // gives 2.3.1.
                oldVersionCode = key.substring("current_version".length + 1)
            }
            if (key.startsWith("region")) {
                regionCodeFound = true
            }
            if (key.startsWith("lang")) {
                langCodeFound = true
            }
            if (key.startsWith("timezone")) {
                timeZoneFound = true
            }
        }

        val pkgManager = context.packageManager
        val pkgInfo: PackageInfo =
            pkgManager.getPackageInfo(context.packageName, 0)
        val newVersionCode: String = pkgInfo.versionName
        var firstInstallVersionCode: String? = null
        // Equal times mean the app was never updated, so only then is this version known to be the
        // installed one.
        if (pkgInfo.firstInstallTime == pkgInfo.lastUpdateTime) {
            firstInstallVersionCode = newVersionCode
        }
        if (!installVersionCodeFound) {
            if (!firstInstallVersionCode.isNullOrEmpty()) {
                val topic = "install_version_$firstInstallVersionCode"
                tobeSubscribes.add(topic)
            }
        }
        if (currentVersionCodeFound) {
            // On an upgrade from 2.3.0 to 2.4.0, current_version_2.3.0 moves to the unsubscribe
            // list and current_version_2.4.0 is queued.
            if (newVersionCode != oldVersionCode) {
                val topic = "current_version_$oldVersionCode"
                tobeSubscribes.remove(topic)
                toBeUnSubscribes.add(topic)
                tobeSubscribes.add("current_version_$newVersionCode")
            }
        } else {
            tobeSubscribes.add("current_version_$newVersionCode")
        }

        // The Locale country feeds the Chinese script check only when a region topic already
        // exists; otherwise the predicted country replaces it.
        var region = Locale.getDefault().country
        if (!regionCodeFound) {
            region = PredictionLocation.getPredictionLocationCountryCode(context).uppercase(Locale.ROOT)
            tobeSubscribes.add("region_$region")
        }

        if (!langCodeFound) {
            var langCode = Locale.getDefault().language
            if (langCode.contains("zh")) {
                // E.g. language zh with region TW gives lang_zh-Hant, with region CN gives
                // lang_zh.
                val isTraditionalZh = arrayOf("HK", "TW", "MO").contains(region)
                        || langCode.contains("Hant")
                langCode = if (isTraditionalZh) "zh-Hant" else "zh"
            }
            val sequence = "zh,zh-Hant,en,ar,fr,de,id,it,ja,ko,pt,ru,es,th,tr,vi,hi"
            // A substring test on the whole list; a code absent from it, such as sv, falls back to
            // lang_en.
            val hitLangCode = if (sequence.contains(langCode)) langCode else "en"
            tobeSubscribes.add("lang_$hitLangCode")
        }

        if (!timeZoneFound) {
            // UTC offset in whole hours, shifted by 12 so the topic number is not negative
            val rawOffset = (TimeZone.getDefault().getOffset(Date().time) / 3600000L).toInt() + 12
            // UTC+8 gives 8 + 12 = 20, topic timezone_20; UTC-5 gives 07; an offset such as +5:30
            // is cut to 5 whole hours, giving 17.
            val timeZone = String.format("timezone_%02d", rawOffset)
            tobeSubscribes.add(timeZone)
        }
    }

    /**
     * 订阅 Topic，目前默认情况下，订阅：全部用户，分版本（安装），分版本（当前），分区域，分语言，分付费
     * @return true-成功订阅，false-没有提交订阅
     */
    fun subscribeTopics(): Boolean {
        if (checkFirebase()) {
            for (tobeSubscribe in tobeSubscribes) {
                subscribeTopic(tobeSubscribe)
            }
            // Unsubscribes follow subscribes; the queues are kept, so a second call re-sends the
            // unsubscribes and any subscribe not yet confirmed.
            for (toBeUnSubscribe in toBeUnSubscribes) {
                unsubscribeTopic(toBeUnSubscribe)
            }
            return true
        }
        log("firebase not init, skip subscribe topics")
        return false
    }

    fun setIsPaidUser() {
        if (checkFirebase()) {
            // Once stored as false, a paid_users subscribe that fails is re-queued by the
            // constructor's false-value check.
            subscribeTopic("paid_users")
        }
    }

    /**
     * 检查 Firebase，并开启初始化
     * @return true-已经初始化，可以用，false-未初始化，不可用
     */
    private fun checkFirebase(): Boolean {
        if (!hasFirebaseMessage) {
            return false
        }
        // FirebaseApp.getInstance throws when the default app is not initialised, leaving the flag
        // false so the next call tries again.
        if (!isFirebaseInited) {
            safeRun {
                FirebaseApp.getInstance()
                isFirebaseInited = true
            }
        }
        return isFirebaseInited
    }

    /**
     * 订阅对应 topic
     */
    private fun subscribeTopic(topic: String) {
        // Skips only confirmed topics; a pending false entry is sent again.
        if (pref.contains(topic) && pref.getBoolean(topic, true)) {
            return
        }
        // Written as false before the request so an interrupted or failed subscribe is retried on
        // the next construction.
        pref.edit {
            putBoolean(topic, false)
        }
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    pref.edit {
                        putBoolean(topic, true)
                    }
                    log("subscribeTopic $topic successfully")
                }
            }
    }

    /**
     * 反订阅某个 topic
     */
    private fun unsubscribeTopic(topic: String) {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
            .addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    // The key is removed only on success, so a failed unsubscribe leaves the old
                    // topic stored.
                    pref.edit {
                        remove(topic)
                    }
                    log("unsubscribeTopic $topic successfully")
                }
            }
    }

    /**
     * 获取当前所有订阅的 topics
     */
    fun getSubscribedTopics(): Set<String> {
        // Includes pending topics stored as false, not only confirmed ones.
        return pref.all.keys
    }
}
