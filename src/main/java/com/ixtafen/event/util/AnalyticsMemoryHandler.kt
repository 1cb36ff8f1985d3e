/*
 * Wraps a main-looper Handler whose dispatch can be switched off, and offers static helpers that
 * run work on the main thread through one shared instance. After onDestroy sets the flag,
 * dispatchMessage drops every message, including posted Runnables, since those also pass through
 * dispatchMessage.
 */
package com.ixtafen.event.util

import android.os.Handler
import android.os.Looper
import android.os.Message

class AnalyticsMemoryHandler(looper: Looper, callBack: Callback?) : Handler(looper, callBack) {

    constructor() : this(Looper.getMainLooper(), null)
    constructor(callback: Callback) : this(Looper.getMainLooper(), callback)

    var stopHandler = false

    override fun dispatchMessage(msg: Message) {
        if (!stopHandler) {
            super.dispatchMessage(msg)
        }
    }

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
    }

    fun onDestroy() {
        stopHandler = true
    }

    companion object {
        @JvmStatic
        fun postDelay(runnable: Runnable){
            mainHandler.post(runnable)
        }
        @JvmStatic
        val mainHandler = AnalyticsMemoryHandler()
        @JvmStatic
        fun post(callback: ()->Unit){
            // Runs the callback inline when already on the main thread, so it can run ahead of
            // messages already queued; otherwise it is queued on mainHandler.
            if (Looper.getMainLooper() == Looper.myLooper()) callback()
            else mainHandler.post {
                callback()
            }
        }
        @JvmStatic
        fun postDelayed(runnable: Runnable, delayed: Long){
            mainHandler.postDelayed(runnable, delayed)
        }
    }
}
