/*
 * Sends the Play install referrer to Adjust and records that in the preference flag
 * checkedInstallReferrer. On the first activity created, if the flag is unset, a background thread
 * connects an InstallReferrerClient. Its setup callback reads the referrer, hands it to Adjust on
 * another thread, and sets the flag. An unsupported referrer API also sets the flag, while an
 * unavailable service or a failed read leaves it unset, so a later observer checks again.
 */
package com.ixtafen.ads

import android.app.Activity
import android.os.Bundle
import android.os.RemoteException
import androidx.core.content.edit
import com.adjust.sdk.Adjust
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails
import kotlin.concurrent.thread

class SdkLifecycleObserver : ActivityLifecycleCallbacksAdapter() {
    /**
     * Only the first onActivityCreated on this instance starts the check; this guard lives in
     * memory and is not saved.
     */
    private var inited: Boolean = false

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (!inited) {
            inited = true

            // 如果Install Referrer没有检查过，则检测Install Referrer
            if (!prefs(activity).getBoolean("checkedInstallReferrer", false)) {
                thread { //子线程进行耗时操作
                    //创建一个InstallReferrerClient
                    val referrerClient = InstallReferrerClient.newBuilder(activity).build()
                    //连接服务器
                    referrerClient.startConnection(object : InstallReferrerStateListener {
                        override fun onInstallReferrerServiceDisconnected() {}
                        override fun onInstallReferrerSetupFinished(responseCode: Int) {
                            when (responseCode) {
                                InstallReferrerClient.InstallReferrerResponse.OK -> {// 初始化成功
                                    val referrer: ReferrerDetails = try {
                                        referrerClient.installReferrer
                                    } catch (e: RemoteException) {
                                        e.printStackTrace()
                                        referrerClient.endConnection()
                                        // Leaves the callback before the endConnection below, so
                                        // the connection is closed first and the flag stays unset.
                                        return
                                    }
                                    // Only the referrer string is captured, so ending the
                                    // connection at the end of this callback does not affect the
                                    // Adjust call.
                                    val installReferrer = referrer.installReferrer
                                    thread { //子线程进行耗时操作
                                        //发送给adjust
                                        Adjust.getDefaultInstance().sendReferrer(installReferrer, activity)
                                        // The flag is written only after sendReferrer returns; if
                                        // that call throws, the flag stays unset.
                                        setHasTracked(activity)
                                    }
                                }
                                InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED -> // API not available on the current Play Store app
                                    setHasTracked(activity)
                                // The flag stays false here, so the referrer is checked again on a
                                // later run.
                                InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE -> { // Connection couldn't be established
                                }
                            }
                            referrerClient.endConnection()
                        }
                    })
                }
            }
        }
    }

    fun setHasTracked(activity: Activity) {
        // commit = true writes the change synchronously instead of in the background.
        prefs(activity).edit(commit = true) {
            putBoolean("checkedInstallReferrer", true)
        }
    }
}
