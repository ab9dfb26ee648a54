package com.selderix.driver

import android.app.Application

class DriverApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // This must run before any DriverDataManager access, because prefs is lateinit.
        DriverDataManager.init(this)
        OrderGpsTracker.init(this)
    }
}
