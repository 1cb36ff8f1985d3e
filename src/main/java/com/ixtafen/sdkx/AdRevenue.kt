/*
 * The revenue amount of an ad, paired with its currency.
 */
package com.ixtafen.sdkx

data class AdRevenue(val value: Double, val currency: String)
