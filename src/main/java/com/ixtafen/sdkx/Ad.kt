/*
 * Describes one ad event: its type, network and unit, with revenue and request id when known.
 */
package com.ixtafen.sdkx

data class Ad(
    val type: AdType,
    val networkName: String,
    val adUnitId: String,
    val revenue: AdRevenue? = null,
    val requestId: String? = null
)
