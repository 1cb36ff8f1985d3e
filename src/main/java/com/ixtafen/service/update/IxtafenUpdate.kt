package com.ixtafen.service.update

import com.ixtafen.lib.core.tools.SharedPreferencesHelper

/**
 * The update service. [shared] is its preference store "ixtafen_update" (for example
 * `esu_days_last_<id>`: -1 once the user asked not to be reminded of that update again).
 */
object IxtafenUpdate {
    val shared = Shared("ixtafen_update")

    class Shared(private val name: String) {
        operator fun set(key: String, value: Int) {
            SharedPreferencesHelper.getShared(name).edit().putInt(key, value).apply()
        }
    }
}
