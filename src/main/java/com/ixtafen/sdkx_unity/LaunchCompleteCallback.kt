/*
 * Ends the launch flow: exits the process on failure, otherwise checks Crashlytics and reports
 * completion.
 */
package com.ixtafen.sdkx_unity

import com.ixtafen.sdkx.LaunchAction
import com.ixtafen.sdkx_unity.model.CallbackPayload
import kotlin.system.exitProcess

internal object LaunchCompleteCallback : (LaunchAction, Boolean) -> Unit {
    override fun invoke(action: LaunchAction, success: Boolean) {
        if (!success) {
            // exitProcess never returns, so the calls below run only after success.
            exitProcess(0)
        }
        UnitySdk.checkFirebaseCrashlytics()
        CallbackPayload.Companion.sendLaunchComplete(true)
    }
}
