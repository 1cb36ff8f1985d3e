package com.ixtafen.sdkx_unity.model

import com.unity3d.player.UnityPlayer
import org.json.JSONObject

/**
 * A message to the game's "SdkX" object: a callback under its identifier, an ad event, or the
 * launch state.
 */
class CallbackPayload(private val nameOrIdentifier: String, private val param: String) {

    fun generatePayloadJson(): String =
        JSONObject().put("name", nameOrIdentifier).put("param", param).toString()

    fun sendMessage() {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "OnCallback", generatePayloadJson())
    }

    fun sendAdMessage() {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, "OnAdEvent", generatePayloadJson())
    }

    companion object {
        private const val GAME_OBJECT = "SdkX"

        fun sendLaunchComplete(complete: Boolean) {
            UnityPlayer.UnitySendMessage(GAME_OBJECT, "OnLaunchComplete", complete.toString())
        }
    }
}
