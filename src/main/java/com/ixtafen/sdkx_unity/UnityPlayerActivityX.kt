package com.ixtafen.sdkx_unity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.unity3d.player.UnityPlayer

/**
 * Hosts the Unity player in an AppCompatActivity and makes it the player's current activity.
 */
open class UnityPlayerActivityX : AppCompatActivity() {
    protected lateinit var unityPlayer: UnityPlayer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UnityPlayer.currentActivity = this
        unityPlayer = UnityPlayer(this)
        setContentView(unityPlayer)
    }
}
