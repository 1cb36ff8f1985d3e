package com.ixtafen.ads

import com.ixtafen.sdkx.EventEndPoint

/** An event (isEvent) or user property (value) held until its tracker is ready. */
data class CacheEvent(
    val isEvent: Boolean,
    val endPoint: EventEndPoint,
    val key: String,
    val params: Map<String, Any>? = null,
    val value: Any? = null
)
