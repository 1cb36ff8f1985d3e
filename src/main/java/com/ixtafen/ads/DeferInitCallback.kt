/*
 * Marks the remote fetch successful, then runs and clears any pending SdkX fetch callback.
 */
package com.ixtafen.ads

internal object DeferInitCallback : (Boolean) -> Unit {
    override fun invoke(fetched: Boolean) {
        SdkX.isRemoteFetchSuccess = true
        SdkX.fetchCallback?.invoke()
        SdkX.fetchCallback = null
    }
}
