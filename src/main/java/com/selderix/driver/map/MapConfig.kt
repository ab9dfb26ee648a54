/*
 * Keeps the chosen map provider and the per-service keys in one private SharedPreferences file.
 * They are exposed as properties that read the file on every get and queue a write with apply() on
 * every set. Absent entries read back as an empty string, except the provider, which falls back to
 * BAIDU. configureDefaultKeys fills only the key entries that are still empty, so it never
 * overwrites a stored value. getApiKeyForProviderName decides which stored key MapFactory hands to
 * a new adapter.
 */
package com.selderix.driver.map

import android.content.Context
import android.content.SharedPreferences

class MapConfig(context: Context) {
    
    companion object {
        private const val PREFS_NAME = "map_config"
        private const val KEY_PROVIDER = "provider"
        private const val PREF_TIANDITU_KEY = "tianditu_key"
        private const val PREF_BAIDU_KEY = "baidu_key"
        private const val PREF_AMAP_KEY = "amap_key"
        private const val PREF_AMAP_SECURITY_CODE = "amap_security_js_code"
        private const val PREF_TIANDITU_SERVICE_KEY = "tianditu_service_key"
        private const val PREF_TIANDITU_BROWSER_KEY = "tianditu_browser_key"
        private const val PREF_TIANDITU_SECURITY_CODE = "tianditu_security_code"
        
        /**
         * These provider constants hold the same text as the MapProvider enum names, which lets
         * CoordinateConverter match on MapProvider.name.
         */
        const val DEFAULT_MAP_PROVIDER = "AMAP"
        const val MAP_PROVIDER_TIANDITU = "TIANDITU"
        const val MAP_PROVIDER_AMAP = "AMAP"
        const val MAP_PROVIDER_BAIDU = "BAIDU"
        
        /**
         * 预配置 API Keys（仅在尚未设置时写入）
         */
        fun configureDefaultKeys(context: Context) {
            // Each check reads through this fresh MapConfig, and a stored empty string counts the
            // same as a missing entry. tiandituSecurityCode is not filled here.
            val config = MapConfig(context)
            
            // 天地图 API Key
            if (config.tiandituKey.isEmpty()) {
                config.tiandituKey = "YOUR_TIANDITU_KEY"
            }
            
            // 百度地图 API Key
            if (config.baiduApiKey.isEmpty()) {
                config.baiduApiKey = "YOUR_BAIDU_API_KEY"
            }
            
            // 高德地图 API Key
            if (config.amapApiKey.isEmpty()) {
                config.amapApiKey = "YOUR_AMAP_API_KEY"
            }
            
            // 高德 JS Security Code
            if (config.amapSecurityJsCode.isEmpty()) {
                config.amapSecurityJsCode = "YOUR_AMAP_SECURITY_JS_CODE"
            }
            
            // 天地图 服务端 Key
            if (config.tiandituServiceKey.isEmpty()) {
                config.tiandituServiceKey = "YOUR_TIANDITU_SERVICE_KEY"
            }
            
            // 天地图 浏览器端 Key
            if (config.tiandituBrowserKey.isEmpty()) {
                config.tiandituBrowserKey = "YOUR_TIANDITU_KEY"
            }
        }
    }
    
    private val prefs: SharedPreferences = 
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    
    /**
     * Stored as the enum name, so the setter round-trips. valueOf throws IllegalArgumentException
     * if the stored text is not exactly one of the MapProvider names.
     */
    var currentProvider: MapProvider
        get() = MapProvider.valueOf(prefs.getString(KEY_PROVIDER, MAP_PROVIDER_BAIDU) ?: MAP_PROVIDER_BAIDU)
        set(value) = prefs.edit().putString(KEY_PROVIDER, value.name).apply()
    
    /**
     * All key entries follow one pattern: a missing or null value reads as an empty string.
     * apply() makes a new value visible to the next get at once, while the disk write happens
     * later.
     */
    var tiandituKey: String
        get() = prefs.getString(PREF_TIANDITU_KEY, "") ?: ""
        set(value) = prefs.edit().putString(PREF_TIANDITU_KEY, value).apply()
    
    var tiandituBrowserKey: String
        get() = prefs.getString(PREF_TIANDITU_BROWSER_KEY, "") ?: ""
        set(value) = prefs.edit().putString(PREF_TIANDITU_BROWSER_KEY, value).apply()
    
    var amapApiKey: String
        get() = prefs.getString(PREF_AMAP_KEY, "") ?: ""
        set(value) = prefs.edit().putString(PREF_AMAP_KEY, value).apply()
    
    var amapSecurityJsCode: String
        get() = prefs.getString(PREF_AMAP_SECURITY_CODE, "") ?: ""
        set(value) = prefs.edit().putString(PREF_AMAP_SECURITY_CODE, value).apply()
    
    var baiduApiKey: String
        get() = prefs.getString(PREF_BAIDU_KEY, "") ?: ""
        set(value) = prefs.edit().putString(PREF_BAIDU_KEY, value).apply()
    
    var tiandituSecurityCode: String
        get() = prefs.getString(PREF_TIANDITU_SECURITY_CODE, "") ?: ""
        set(value) = prefs.edit().putString(PREF_TIANDITU_SECURITY_CODE, value).apply()
    
    /**
     * The service and browser keys are separate entries from tiandituKey, and the adapter lookup
     * below returns neither of them.
     */
    var tiandituServiceKey: String
        get() = prefs.getString(PREF_TIANDITU_SERVICE_KEY, "") ?: ""
        set(value) = prefs.edit().putString(PREF_TIANDITU_SERVICE_KEY, value).apply()
    
    /**
     * Matches on MapProvider names. TIANDITU and any unrecognised name both fall through to
     * tiandituKey, so an unknown name never throws here.
     */
    fun getApiKeyForProviderName(providerName: String): String {
        return when (providerName) {
            MapProvider.BAIDU.name -> baiduApiKey
            MapProvider.AMAP.name -> amapApiKey
            else -> tiandituKey
        }
    }

}
