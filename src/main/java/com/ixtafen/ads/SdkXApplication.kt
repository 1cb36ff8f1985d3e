package com.ixtafen.ads

import android.app.Application

/** The program's Application: starts the SDK. */
class SdkXApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        SdkX.init(this)
    }
}
