package com.selderix.driver.map

import android.content.Context
import android.location.Location

/**
 * Map backend built on TiandituService, which already speaks WGS84, so coordinates pass through
 * unchanged. Results reach callbacks on the main thread.
 */
class TiandituAdapter(
    private val context: Context,
    private val apiKey: String
) : MapModule {

    // Tianditu's web API takes the server-side key; the given key serves when none is set.
    private val service = TiandituService(MapConfig(context).tiandituServiceKey.ifEmpty { apiKey })

    override fun initialize() {}
    override fun setLocationEnabled(enabled: Boolean) {}

    override fun getCurrentLocation(callback: MapModule.LocationCallback) {
        locateWithAddress(context, callback)
    }

    override fun reverseGeocode(lat: Double, lng: Double, callback: MapModule.ReverseGeocodeCallback) {
        service.reverseGeocode(lat, lng, callback::onResult, callback::onError)
    }

    override fun searchAddress(keyword: String, city: String?, callback: MapModule.SearchCallback) {
        service.searchAddress(keyword, city, onResult = callback::onSearchResult, onError = callback::onSearchError)
    }

    override fun calculateRoute(
        startLat: Double,
        startLng: Double,
        endLat: Double,
        endLng: Double,
        params: VehicleRouteParams,
        callback: MapModule.RouteCallback
    ) {
        service.calculateRoute(startLat, startLng, endLat, endLng, params.routeMode, { distance, duration, path ->
            // Each leg of the path becomes a step, its share of the time in proportion to its length.
            val legs = path.zipWithNext()
            val lengths = legs.map { (a, b) ->
                FloatArray(1).also { Location.distanceBetween(a.first, a.second, b.first, b.second, it) }[0].toDouble()
            }
            val total = lengths.sum()
            val steps = legs.mapIndexed { i, (a, b) ->
                RouteStep(
                    instruction = "沿路线行驶${lengths[i].toLong()}米",
                    distance = lengths[i].toLong(),
                    duration = if (total > 0) (duration * lengths[i] / total).toLong() else 0L,
                    startLat = a.first, startLng = a.second,
                    endLat = b.first, endLng = b.second
                )
            }
            callback.onRouteResult(RouteInfo(distance, duration, steps))
        }, callback::onRouteError)
    }

    override fun destroy() {
        service.destroy()
    }
}
