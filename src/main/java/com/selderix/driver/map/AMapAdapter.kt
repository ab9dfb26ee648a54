/*
 * Adapts a map-service REST API and the Android location service to the MapModule interface,
 * running each blocking network call on a shared two-thread pool and delivering every callback
 * result on the main looper. Coordinates cross the interface as WGS84: points are converted to
 * GCJ02 before they go into a request URL, and POI coordinates in search responses are converted
 * back. getCurrentLocation races GPS and network fixes against a timeout that falls back to the
 * last known location, then resolves an address with the same reverse-geocoding request that
 * reverseGeocode sends. Calls after shutdownExecutor have no pool to run on.
 */
package com.selderix.driver.map

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * The context supplies the location service and MapConfig, and apiKey is appended to every request
 * this adapter builds.
 */
class AMapAdapter(
    private val context: Context,
    private val apiKey: String
) : MapModule {

    /**
     * One HTTP client per adapter, used by every request it sends, giving each call up to 10
     * seconds to connect and 10 seconds between reads.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Every callback result goes through this main-looper handler, so callers can touch UI
     * directly in their callbacks.
     */
    private val handler = Handler(Looper.getMainLooper())

    companion object {
        // A getter, so the system property is read again on every request and can redirect the
        // base address at runtime; without the property the built-in REST base is used.
        private val BASE_URL: String get() = System.getProperty("driver.amap.url", "https://restapi.amap.com/v3")
        // 15 seconds before getCurrentLocation stops waiting for a live fix and uses the last
        // known location instead.
        private const val LOCATION_TIMEOUT_MS = 15000L

        // Shared executor for all geocoding/search/route operations.
        private val executor: ExecutorService = Executors.newFixedThreadPool(2)

        // Shuts down the pool shared by every adapter instance, not just one; the pool will not
        // run any task submitted after this.
        fun shutdownExecutor() {
            executor.shutdown()
        }
    }

    /**
     * Results arrive on the main looper as raw WGS84 latitude and longitude plus an address
     * string, which is empty when the lookup fails.
     */
    override fun getCurrentLocation(callback: MapModule.LocationCallback) {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

        // With both providers off, nothing is registered and no timeout is scheduled, so this
        // posted error is the only callback.
        if (!isGpsEnabled && !isNetworkEnabled) {
            handler.post {
                callback.onLocationError("请在设置中开启位置服务")
            }
            return
        }

        // Shared by the listener and the timeout runnable, both on the main looper, so whichever
        // path sets it first keeps the timeout fallback from also reporting.
        var isLocationReceived = false
        val lock = Any()

        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                synchronized(lock) {
                    if (!isLocationReceived) {
                        isLocationReceived = true
                    }
                }
                synchronized(lock) {
                    // One removeUpdates call unregisters this listener from both the GPS and
                    // network providers, because they share the listener.
                    locationManager.removeUpdates(this)
                }

                // The address lookup blocks, so it runs on the executor, off the main looper.
                executor.execute {
                    // Blocks on HTTP, so it runs on the pool; a null address from a failed lookup
                    // becomes an empty string below.
                    val address = getAddressFromCoord(location.latitude, location.longitude)
                    handler.post {
                        callback.onLocationResult(
                            location.latitude,   // WGS84
                            location.longitude,  // WGS84
                            address ?: ""
                        )
                    }
                }
            }

            // The remaining LocationListener methods are required overrides with nothing to do
            // here.
            @Deprecated("Deprecated in Java")
            override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
            override fun onProviderEnabled(provider: String) {}
            override fun onProviderDisabled(provider: String) {}
        }

        // Catches errors thrown while registering for updates or scheduling the timeout; a missing
        // location permission surfaces as SecurityException.
        try {
            if (isGpsEnabled) {
                // Zero interval and zero distance ask for every fix as soon as it is available;
                // delivery is on the main looper, the same thread as the timeout.
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    0L,
                    0f,
                    listener,
                    Looper.getMainLooper()
                )
            }
            if (isNetworkEnabled) {
                locationManager.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    0L,
                    0f,
                    listener,
                    Looper.getMainLooper()
                )
            }

            // Timeout path: stop listening, then fall back to the last known GPS location, or
            // failing that the network one. It runs on the main looper, so the address lookup goes
            // to the executor and its result is posted back.
            handler.postDelayed({
                // Still runs after a live fix has arrived, but the flag check makes it do nothing
                // in that case.
                synchronized(lock) {
                    if (!isLocationReceived) {
                        isLocationReceived = true
                        locationManager.removeUpdates(listener)

                        // GPS is tried first; the network provider is asked only when GPS has no
                        // cached location.
                        val lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                            ?: locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)

                        if (lastLocation != null) {
                            executor.execute {
                                val address = getAddressFromCoord(lastLocation.latitude, lastLocation.longitude)
                                handler.post {
                                    callback.onLocationResult(
                                        lastLocation.latitude,   // WGS84
                                        lastLocation.longitude,  // WGS84
                                        address ?: ""
                                    )
                                }
                            }
                        } else {
                            // Called directly rather than posted, since this runnable already runs
                            // on the main looper.
                            callback.onLocationError("无法获取当前位置，请检查定位设置")
                        }
                    }
                }
            }, LOCATION_TIMEOUT_MS)
        } catch (e: SecurityException) {
            handler.post { callback.onLocationError("缺少位置权限") }
        } catch (e: Exception) {
            handler.post { callback.onLocationError(e.message ?: "获取位置失败") }
        }
    }

    /**
     * Blocks the calling thread for the whole request, so it runs only on the pool; it returns
     * null for a non-success status, an empty body, a status other than "1" or any exception.
     */
    private fun getAddressFromCoord(lat: Double, lng: Double): String? {
        // The network layer receives (lat, lng) from the caller.
        // Since this is called from getCurrentLocation with raw WGS84 data,
        // we must convert WGS84 to GCJ02 before sending to AMap REST API.
        val (gcj02Lat, gcj02Lng) = CoordinateConverter.wgs84ToGcj02(lat, lng)

        val config = MapConfig(context)
        val securityCode = config.amapSecurityJsCode

        return try {
            // The location parameter takes longitude first, e.g. WGS84 lat 39.9, lng 116.4 is
            // converted, then sent as roughly location=116.4…,39.9….
            val urlBuilder = StringBuilder("$BASE_URL/geocode/regeo?key=$apiKey&location=$gcj02Lng,$gcj02Lat")
            // The security code is added only when MapConfig holds a non-empty value.
            if (securityCode.isNotEmpty()) {
                urlBuilder.append("&jscode=$securityCode")
            }
            val url = urlBuilder.toString()
            val request = Request.Builder().url(url).build()
            val response = client.newCall(request).execute()

            if (response.isSuccessful) {
                // Reading the body with string() consumes and closes it, so only the non-success
                // branch closes the response explicitly.
                val body = response.body?.string()
                if (body != null) {
                    val json = JSONObject(body)
                    if (json.optString("status") == "1") {
                        val regeocode = json.optJSONObject("regeocode")
                        regeocode?.optString("formatted_address")
                    } else null
                } else null
            } else {
                response.close()
                null
            }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * When city is null the search has no city parameter; results are reported on the main looper.
     */
    override fun searchAddress(
        keyword: String,
        city: String?,
        callback: MapModule.SearchCallback
    ) {
        executor.execute {
            try {
                // Omitting city leaves the search without a city parameter.
                // Keyword and city are percent-encoded, so characters such as & or # stay in them.
                val cityParam = if (city != null) "&city=${Uri.encode(city)}" else ""
                // Percent-encoding keeps characters such as & or # inside the keyword and city
                // values instead of splitting the query.
                val url = "$BASE_URL/place/text?keywords=${Uri.encode(keyword)}$cityParam&output=json&key=$apiKey"

                val request = Request.Builder().url(url).build()
                val response = client.newCall(request).execute()

                if (response.isSuccessful) {
                    val body = response.body?.string()
                    if (body != null) {
                        val json = JSONObject(body)
                        val results = mutableListOf<PoiInfo>()

                        // A status other than "1", or no pois array, still reports success with an
                        // empty list rather than an error.
                        if (json.optString("status") == "1") {
                            val pois = json.optJSONArray("pois")
                            if (pois != null) {
                                for (i in 0 until pois.length()) {
                                    val item = pois.getJSONObject(i)
                                    // Locations come as "lng,lat", e.g. "116.48,39.99" gives lng
                                    // 116.48 and lat 39.99; a missing location defaults to "0,0"
                                    // and an unparsable part becomes 0.0, which is still run
                                    // through the conversion.
                                    val location = item.optString("location", "0,0")
                                    val coords = location.split(",")
                                    val gcj02Lng = coords.firstOrNull()?.toDoubleOrNull() ?: 0.0
                                    val gcj02Lat = coords.getOrNull(1)?.toDoubleOrNull() ?: 0.0

                                    // Convert GCJ02 (from AMap API) → WGS84
                                    val (wgsLat, wgsLng) = CoordinateConverter.gcj02ToWgs84(gcj02Lat, gcj02Lng)

                                    results.add(PoiInfo(
                                        name = item.optString("name", ""),
                                        lat = wgsLat,
                                        lng = wgsLng,
                                        address = item.optString("address", ""),
                                        city = item.optString("cityname", ""),
                                        province = item.optString("pname", "")
                                    ))
                                }
                            }
                        }
                        // Posted only once the whole array has been read, so the callback receives
                        // the complete list.
                        handler.post { callback.onSearchResult(results) }
                    } else {
                        // Thrown into the catch below, which reports it with the search error
                        // prefix.
                        throw Exception("空响应")
                    }
                } else {
                    response.close()
                    // Reading the status code after close is fine, since close only releases the
                    // body.
                    handler.post { callback.onSearchError("搜索失败: ${response.code}") }
                }
            } catch (e: Exception) {
                handler.post { callback.onSearchError("搜索异常: ${e.message}") }
            }
        }
    }

    /**
     * Unlike getCurrentLocation, an empty address is reported as an error here, and a status other
     * than "1" passes on the response's info text.
     */
    override fun reverseGeocode(
        lat: Double,
        lng: Double,
        callback: MapModule.ReverseGeocodeCallback
    ) {
        // Convert WGS84 → GCJ02 for AMap REST API
        val (gcj02Lat, gcj02Lng) = CoordinateConverter.wgs84ToGcj02(lat, lng)

        // MapConfig is read and the URL built on the calling thread; only the request and parsing
        // run on the pool.
        val config = MapConfig(context)
        val securityCode = config.amapSecurityJsCode

        // The request itself runs in the background
        val urlBuilder = StringBuilder(
            "$BASE_URL/geocode/regeo?key=$apiKey&location=$gcj02Lng,$gcj02Lat"
        )
        if (securityCode.isNotEmpty()) {
            urlBuilder.append("&jscode=$securityCode")
        }
        val url = urlBuilder.toString()

        executor.execute {
            try {
                val request = Request.Builder().url(url).build()
                val response = client.newCall(request).execute()

                if (response.isSuccessful) {
                    val body = response.body?.string()
                    if (body != null) {
                        val json = JSONObject(body)
                        if (json.optString("status") == "1") {
                            val regeocode = json.optJSONObject("regeocode")
                            val address = regeocode?.optString("formatted_address") ?: ""
                            handler.post {
                                if (address.isNotEmpty()) {
                                    callback.onResult(address)
                                } else {
                                    callback.onError("未找到地址")
                                }
                            }
                        } else {
                            handler.post {
                                callback.onError(json.optString("info", "请求失败"))
                            }
                        }
                    } else {
                        throw Exception("空响应")
                    }
                } else {
                    response.close()
                    handler.post { callback.onError("请求失败: ${response.code}") }
                }
            } catch (e: Exception) {
                handler.post { callback.onError(e.message ?: "逆地理编码异常") }
            }
        }
    }

    /**
     * Only the first path is reported; distance and duration come from the response and default to
     * 0 when absent.
     */
    override fun calculateRoute(
        startLat: Double,
        startLng: Double,
        endLat: Double,
        endLng: Double,
        params: VehicleRouteParams,
        callback: MapModule.RouteCallback
    ) {
        executor.execute {
            try {
                // Any route mode other than "riding", including unknown ones, falls back to the
                // driving endpoint.
                val endpoint = when (params.routeMode) {
                    "riding" -> "direction/bicycling"
                    else -> "direction/driving"
                }

                // Map vehicleType to AMap cartype (plug-in hybrids checked first, "phev" also contains "ev")
                val cartype = when {
                    // Checks are case-sensitive substring matches, e.g. "phev" matches this branch
                    // even though it also contains "ev", "electric" yields 1, and "diesel" yields
                    // 0.
                    params.vehicleType.contains("plug") || params.vehicleType.contains("phev") -> 2
                    params.vehicleType.contains("ev") || params.vehicleType.contains("electric") -> 1
                    else -> 0
                }

                val config = MapConfig(context)
                val securityCode = config.amapSecurityJsCode

                // Convert WGS84 → GCJ02 for route API
                val (gcj02StartLat, gcj02StartLng) = CoordinateConverter.wgs84ToGcj02(startLat, startLng)
                val (gcj02EndLat, gcj02EndLng) = CoordinateConverter.wgs84ToGcj02(endLat, endLng)

                val urlBuilder = StringBuilder(
                    "$BASE_URL/$endpoint" +
                    "?origin=$gcj02StartLng,$gcj02StartLat&destination=$gcj02EndLng,$gcj02EndLat" +
                    "&strategy=2&cartype=$cartype"
                )
                if (securityCode.isNotEmpty()) {
                    urlBuilder.append("&jscode=$securityCode")
                }
                // The key goes last, after the optional security code.
                val url = urlBuilder.append("&key=$apiKey").toString()

                val request = Request.Builder().url(url).build()
                val response = client.newCall(request).execute()

                if (response.isSuccessful) {
                    val body = response.body?.string()
                    if (body != null) {
                        val json = JSONObject(body)
                        if (json.optString("status") == "1") {
                            val route = json.optJSONObject("route")
                            if (route != null) {
                                val paths = route.optJSONArray("paths")
                                // A response with a route but no paths is reported as no route
                                // found rather than as a parse failure.
                                if (paths != null && paths.length() > 0) {
                                    val firstPath = paths.getJSONObject(0)
                                    val distance = firstPath.optLong("distance", 0)
                                    val duration = firstPath.optLong("duration", 0)

                                    val steps = mutableListOf<RouteStep>()
                                    val stepsArray = firstPath.optJSONArray("steps")
                                    if (stepsArray != null) {
                                        for (i in 0 until stepsArray.length()) {
                                            val step = stepsArray.getJSONObject(i)
                                            val road = step.optString("road", "")
                                            // Prefer a "follow road" instruction when the road name is known
                                            val instruction = if (road.isNotEmpty()) {
                                                "沿${road}直行"
                                            } else {
                                                // Used only when the step has no road name, e.g.
                                                // road "X" produces a "follow X" instruction, while
                                                // an empty road keeps the response's instruction
                                                // text.
                                                step.optString("instruction", "")
                                            }
                                            // Each step carries the request's overall WGS84 start
                                            // and end points, not positions taken from the step in
                                            // the response.
                                            steps.add(RouteStep(
                                                instruction = instruction,
                                                distance = step.optLong("distance", 0),
                                                duration = step.optLong("duration", 0),
                                                startLat = startLat, startLng = startLng,
                                                endLat = endLat, endLng = endLng
                                            ))
                                        }
                                    }

                                    handler.post {
                                        callback.onRouteResult(RouteInfo(distance, duration, steps))
                                    }
                                } else {
                                    handler.post { callback.onRouteError("未找到路线") }
                                }
                            } else {
                                handler.post { callback.onRouteError("路线数据解析失败") }
                            }
                        } else {
                            handler.post { callback.onRouteError(json.optString("info", "请求失败")) }
                        }
                    } else {
                        // Caught below and reported with the route error prefix, as any other
                        // exception in this block is.
                        throw Exception("空响应")
                    }
                } else {
                    response.close()
                    handler.post { callback.onRouteError("路线规划失败: ${response.code}") }
                }
            } catch (e: Exception) {
                handler.post { callback.onRouteError("路线规划异常: ${e.message}") }
            }
        }
    }

    /**
     * These lifecycle hooks do nothing; in particular destroy leaves the shared pool running,
     * since only shutdownExecutor stops it.
     */
    override fun initialize() {}
    override fun setLocationEnabled(enabled: Boolean) {}
    override fun destroy() {}
}
