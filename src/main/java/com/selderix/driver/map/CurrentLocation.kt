package com.selderix.driver.map

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper

/**
 * AMapAdapter's way to a position, for TiandituAdapter and BaiduMapAdapter: listens on the enabled
 * GPS and network providers and, after 15 s without a fix, falls back to the last known location.
 * onFix gets WGS84; both callbacks run on the main thread.
 */
internal fun requestCurrentLocation(
    context: Context,
    onFix: (lat: Double, lng: Double) -> Unit,
    onError: (String) -> Unit
) {
    val handler = Handler(Looper.getMainLooper())
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val providers = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
        .filter { locationManager.isProviderEnabled(it) }
    if (providers.isEmpty()) {
        handler.post { onError("请在设置中开启位置服务") }
        return
    }

    // The listener and the timeout both run on the main looper; whichever comes first wins.
    var isLocationReceived = false
    val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) {
            if (isLocationReceived) return
            isLocationReceived = true
            locationManager.removeUpdates(this)
            onFix(location.latitude, location.longitude)
        }
    }

    try {
        providers.forEach {
            locationManager.requestLocationUpdates(it, 0L, 0f, listener, Looper.getMainLooper())
        }
        handler.postDelayed({
            if (!isLocationReceived) {
                isLocationReceived = true
                locationManager.removeUpdates(listener)
                val lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                    ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                if (lastLocation != null) {
                    onFix(lastLocation.latitude, lastLocation.longitude)
                } else {
                    onError("无法获取当前位置，请检查定位设置")
                }
            }
        }, 15000L)
    } catch (e: SecurityException) {
        handler.post { onError("缺少位置权限") }
    } catch (e: Exception) {
        handler.post { onError(e.message ?: "获取位置失败") }
    }
}

/**
 * getCurrentLocation for TiandituAdapter and BaiduMapAdapter: the position, with the address from
 * the module's own reverseGeocode. A failed lookup still reports the position, with an empty address.
 */
internal fun MapModule.locateWithAddress(context: Context, callback: MapModule.LocationCallback) {
    requestCurrentLocation(context, { lat, lng ->
        reverseGeocode(lat, lng, object : MapModule.ReverseGeocodeCallback {
            override fun onResult(address: String) = callback.onLocationResult(lat, lng, address)
            override fun onError(error: String) = callback.onLocationResult(lat, lng, "")
        })
    }, callback::onLocationError)
}
