package com.selderix.driver.map

import android.content.Context

class TiandituAdapter(
    private val context: Context,
    private val apiKey: String
) : MapModule {
    override fun initialize() {}
    override fun setLocationEnabled(enabled: Boolean) {}
    override fun calculateRoute(startLat: Double, startLng: Double, endLat: Double, endLng: Double, params: VehicleRouteParams, callback: MapModule.RouteCallback) {
        callback.onRouteError("unavailable")
    }
    override fun reverseGeocode(lat: Double, lng: Double, callback: MapModule.ReverseGeocodeCallback) {
        callback.onError("unavailable")
    }
    override fun searchAddress(keyword: String, city: String?, callback: MapModule.SearchCallback) {
        callback.onSearchError("unavailable")
    }
    override fun getCurrentLocation(callback: MapModule.LocationCallback) {
        callback.onLocationError("unavailable")
    }
    override fun destroy() {}
}
