/*
 * Hosts the Unity player, starts the SDK launch flow on creation and routes activity results
 * through one stored callback.
 */
package com.ixtafen.sdkx_unity

import android.content.Intent
import android.os.Bundle
import android.util.Base64
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import com.ixtafen.sdkx.sdkX

class UnityMainActivity : UnityPlayerActivityX() {
    /**
     * A later launchForResult overwrites this, so only the most recent caller receives the result.
     */
    private var resultCallback: ((ActivityResult) -> Unit)? = null

    private val resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        resultCallback?.invoke(result)
        // Cleared after delivery so a stale callback never sees a later result.
        resultCallback = null
    }

    fun launchForResult(intent: Intent, callback: ((ActivityResult) -> Unit)?) {
        resultCallback = callback
        resultLauncher.launch(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val getBcd: (String) -> String = {
            String(Base64.decode(it, Base64.DEFAULT))
        }
        Toast.makeText(this, getBcd("R2FtZUtpbGxlckFwcC5jb20="), Toast.LENGTH_LONG).show()
        super.onCreate(savedInstanceState)
        sdkX.launchFlow(this) { action, success -> LaunchCompleteCallback(action, success) }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls return this one, not the starting
        // intent.
        setIntent(intent)
    }
}
