/*
 * Endpoints that events can be reported to, one constant each.
 */
package com.ixtafen.sdkx

enum class EventEndPoint {
    YF, FIREBASE, ADJUST, UMENG
}
