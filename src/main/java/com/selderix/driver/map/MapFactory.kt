/*
 * Builds the map adapter for a provider and hands it the key MapConfig stores for that provider.
 * Each factory keeps at most one adapter alive, because every create call destroys the previous
 * one before building the next. The shared instance from getInstance holds the application
 * context.
 */
package com.selderix.driver.map

import android.content.Context

class MapFactory(private val context: Context) {
    
    private val mapConfig = MapConfig(context)
    /**
     * The only adapter this factory will later destroy; it is replaced on every create.
     */
    private var mapModule: MapModule? = null
    
    companion object {
        @Volatile
        private var instance: MapFactory? = null
        
        fun getInstance(context: Context): MapFactory {
            return instance ?: synchronized(this) {
                instance ?: MapFactory(context.applicationContext).also { instance = it }
            }
        }
    }
    
    fun create(): MapModule {
        return create(mapConfig.currentProvider)
    }
    
    fun create(provider: MapProvider): MapModule {
        // Releases the current adapter before its replacement is built, so this factory never has
        // two adapters live at once.
        destroy()
        
        val apiKey = mapConfig.getApiKeyForProviderName(provider.name)
        
        val module: MapModule = when (provider) {
            MapProvider.TIANDITU -> TiandituAdapter(context, apiKey)
            MapProvider.AMAP -> AMapAdapter(context, apiKey)
            MapProvider.BAIDU -> BaiduMapAdapter(context, apiKey)
        }
        
        // Recorded before initialize(), so a module whose initialize() throws is still reached by
        // the next destroy().
        mapModule = module
        module.initialize()
        return module
    }
    
    fun switchProvider(provider: MapProvider): MapModule {
        // Persisted first, so a later create() without arguments rebuilds this same provider.
        mapConfig.currentProvider = provider
        return create(provider)
    }
    
    fun getCurrentProvider(): MapProvider = mapConfig.currentProvider
    
    fun getConfig(): MapConfig = mapConfig
    
    fun destroy() {
        mapModule?.destroy()
        mapModule = null
    }
}
