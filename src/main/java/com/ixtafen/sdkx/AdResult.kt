/*
 * The outcome passed to the callback of AdsComponent.showAd.
 */
package com.ixtafen.sdkx

enum class AdResult {
    FAIL, COMPLETE, REWARD
}
