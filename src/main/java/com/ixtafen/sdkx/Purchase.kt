/*
 * Holds a store purchase and parses it from the JSON form shown below.
 */
package com.ixtafen.sdkx

import org.json.JSONObject

/**
 * A store purchase to verify; the JSON form uses the field names as keys, e.g.
 * {"type":"INAPP","skuId":"coins_100","price":"$0.99","priceMicros":990000,…}.
 */
data class Purchase(
    val type: Type,
    val skuId: String,
    val price: String,
    val priceMicros: Long,
    val currencyCode: String,
    val orderId: String,
    val purchaseToken: String,
    val purchaseTime: Long
) {
    enum class Type { INAPP, SUBS }

    companion object {
        @JvmStatic
        fun fromJson(json: String): Purchase = JSONObject(json).run {
            Purchase(
                Type.valueOf(optString("type", "INAPP").uppercase()), optString("skuId"), optString("price"),
                optLong("priceMicros"), optString("currencyCode"), optString("orderId"),
                optString("purchaseToken"), optLong("purchaseTime")
            )
        }
    }
}
