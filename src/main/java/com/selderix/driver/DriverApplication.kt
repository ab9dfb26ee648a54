/*
 * Initializes app-wide singletons once per process start, before any component runs;
 * DriverDataManager's accessors throw until its init here has run.
 */
package com.selderix.driver

import android.app.Application
import com.selderix.driver.map.MapConfig
import com.selderix.driver.map.MapHelper

class DriverApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        DriverDataManager.init(this)
        OrderGpsTracker.init(this)
        NotificationHelper.init(this)
        MapConfig.configureDefaultKeys(this)
        MapHelper.initialize(this)
    }
}
