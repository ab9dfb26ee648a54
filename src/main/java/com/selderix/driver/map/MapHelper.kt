/*
 * Gives the app one global access point to the current map adapter, built through the MapFactory
 * singleton. It keeps its own reference to the adapter that the factory also tracks.
 * switchProvider and setApiKey therefore store the factory's return value here, so both references
 * point at the same live module.
 */
package com.selderix.driver.map

import android.content.Context

/**
 * initialize() must run first. Before initialize or after release(), getMapModule() fails its
 * check with IllegalStateException, and the other calls except release() dereference mapFactory
 * with !! and throw NullPointerException.
 */
object MapHelper {
    
    private var mapFactory: MapFactory? = null
    private var mapModule: MapModule? = null
    private var context: Context? = null
    
    fun initialize(ctx: Context) {
        context = ctx.applicationContext
        // getInstance returns the existing factory if one was already created, and release() does
        // not clear it. Re-initializing therefore reuses that factory and its stored settings.
        mapFactory = MapFactory.getInstance(ctx)
        // create() destroys whatever adapter the factory held before, so calling initialize twice
        // leaves only the new adapter live.
        mapModule = mapFactory!!.create()
    }
    
    fun getMapModule(): MapModule {
        check(mapModule != null && context != null) { "MapHelper not initialized. Call initialize() first." }
        return mapModule!!
    }
    
    fun switchProvider(provider: MapProvider) {
        mapModule = mapFactory!!.switchProvider(provider)
    }
    
    fun getCurrentProvider(): MapProvider {
        return mapFactory!!.getCurrentProvider()
    }
    
    fun setApiKey(provider: MapProvider, apiKey: String) {
        val factory = mapFactory!!
        val config = factory.getConfig()
        when (provider) {
            MapProvider.TIANDITU -> config.tiandituKey = apiKey
            MapProvider.AMAP -> config.amapApiKey = apiKey
            MapProvider.BAIDU -> config.baiduApiKey = apiKey
        }
        // Only the active provider is rebuilt, so the new key reaches its adapter. A key for any
        // other provider is just stored and takes effect at that provider's next create.
        if (provider == config.currentProvider) {
            mapModule = factory.create(provider)
        }
    }
    
    fun release() {
        // Destroys the factory's adapter, the same one held in mapModule, before dropping all
        // references.
        mapFactory?.destroy()
        mapFactory = null
        mapModule = null
        context = null
    }
}
