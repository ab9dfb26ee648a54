/*
 * Defines the operations every map adapter exposes and the listener interfaces through which it
 * reports results. Each operation returns nothing and answers through its callback, which has one
 * success method and one method taking an error message. MapFactory calls initialize() after
 * building an adapter and destroy() before replacing it.
 */
package com.selderix.driver.map

/**
 * 地图模块统一接口
 */
interface MapModule {
    
    fun initialize()
    fun setLocationEnabled(enabled: Boolean)
    /**
     * params has a default but callback does not, so a caller who omits params must pass callback
     * by name. Implementing classes inherit the default and cannot redeclare it.
     */
    fun calculateRoute(startLat: Double, startLng: Double, endLat: Double, endLng: Double, params: VehicleRouteParams = VehicleRouteParams(), callback: RouteCallback)
    fun reverseGeocode(lat: Double, lng: Double, callback: ReverseGeocodeCallback)
    /**
     * city is nullable, so callers can pass null to search without naming a city.
     */
    fun searchAddress(keyword: String, city: String?, callback: SearchCallback)
    fun getCurrentLocation(callback: LocationCallback)
    fun destroy()
    
    interface RouteCallback {
        fun onRouteResult(route: RouteInfo)
        fun onRouteError(error: String)
    }
    
    interface ReverseGeocodeCallback {
        fun onResult(address: String)
        fun onError(error: String)
    }
    
    interface SearchCallback {
        fun onSearchResult(results: List<PoiInfo>)
        fun onSearchError(error: String)
    }
    
    interface LocationCallback {
        fun onLocationResult(lat: Double, lng: Double, address: String)
        fun onLocationError(error: String)
    }
}
