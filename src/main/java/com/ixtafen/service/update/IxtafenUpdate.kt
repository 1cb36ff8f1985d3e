package com.ixtafen.service.update

import android.content.Context
import com.ixtafen.lib.core.IxtafenCore

/**
 * The update service. [shared] is its preference store, "ixtafen_update" (for example
 * `esu_days_last_<id>`, -1 once the user asked not to be reminded of that update).
 */
object IxtafenUpdate {
    val shared = Shared("ixtafen_update")

    class Shared(private val name: String) {
        operator fun set(key: String, value: Int) {
            IxtafenCore.getContext().getSharedPreferences(name, Context.MODE_PRIVATE).edit().putInt(key, value).apply()
        }
    }
}
