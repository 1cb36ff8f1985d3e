package com.ixtafen.sdkx

import com.ixtafen.ads.Ads
import com.ixtafen.ads.SdkX

/** The SDK, seen through its interface. */
val sdkX: SdkXComponent get() = SdkX

/** The ads, seen through their interface. */
val ads: AdsComponent get() = Ads
