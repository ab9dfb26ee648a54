/*
 * Implements MapModule against Baidu's HTTP web service. Each lookup converts its WGS84 input to a
 * BD09 "lat,lng" string and hands path, query and a parser to get. get runs the request on a
 * two-thread pool and posts either the parsed value or an error message to the main looper.
 * Positions come from locateWithAddress, which calls this adapter's own reverseGeocode for the
 * address. After destroy, execute on the shut-down pool throws RejectedExecutionException on the
 * caller's thread.
 */
package com.selderix.driver.map

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Map backend built on the Baidu web service API. Callers pass and receive WGS84 coordinates, and
 * requests to Baidu are sent in BD09. Results reach callbacks on the main thread.
 */
class BaiduMapAdapter(
    private val context: Context,
    private val apiKey: String
) : MapModule {

    /**
     * A connect or read timeout throws inside get and reaches onError like any other failure.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    private val handler = Handler(Looper.getMainLooper())
    /**
     * At most two requests run at once; later ones wait in the pool's queue.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(2)

    companion object {
        // The property is read on every access, so a change takes effect on the next request.
        private val BASE_URL: String get() = System.getProperty("driver.baidu.url", "https://api.map.baidu.com")

        // Baidu takes "lat,lng" with at most 6 decimals.
        private fun bd09(wgsLat: Double, wgsLng: Double): String {
            val (lat, lng) = CoordinateConverter.wgs84ToBd09(wgsLat, wgsLng)
            // Locale.US keeps a dot as the decimal mark on any device. For example, a converted
            // 39.9, 116.4 becomes "39.900000,116.400000".
            return String.format(Locale.US, "%.6f,%.6f", lat, lng)
        }

        // A missing location object or key gives 0.0, which is converted like a real point, so an
        // absent location never fails the parse.
        private fun wgs84(location: JSONObject?): Pair<Double, Double> =
            CoordinateConverter.bd09ToWgs84(location?.optDouble("lat", 0.0) ?: 0.0, location?.optDouble("lng", 0.0) ?: 0.0)
    }

    /**
     * Sends a GET to Baidu in the background; a status other than 0 reports Baidu's message. The
     * answer is parsed there too, and only the result or the error is posted to the main thread.
     */
    private fun <T> get(path: String, params: Map<String, String>, parse: (JSONObject) -> T, onResult: (T) -> Unit, onError: (String) -> Unit) {
        executor.execute {
            try {
                // addPathSegments splits on slashes and keeps the trailing slash of paths such as
                // "reverse_geocoding/v3/".
                val url = BASE_URL.toHttpUrl().newBuilder().addPathSegments(path)
                params.forEach { (name, value) -> url.addQueryParameter(name, value) }
                url.addQueryParameter("output", "json").addQueryParameter("ak", apiKey)
                val response = client.newCall(Request.Builder().url(url.build()).build()).execute()
                if (!response.isSuccessful) throw Exception("请求失败: ${response.code}")
                val json = JSONObject(response.body?.string() ?: throw Exception("空响应"))
                // A missing status counts as -1 and fails. Any nonzero status reports Baidu's
                // message, or the generic text when there is none.
                if (json.optInt("status", -1) != 0) throw Exception(json.optString("message", "请求失败"))
                // parse runs on the worker thread. Its exceptions, such as "未找到路线", land in the
                // catch below and reach onError.
                val result = parse(json)
                handler.post { onResult(result) }
            } catch (e: Exception) {
                handler.post { onError(e.message ?: "请求异常") }
            }
        }
    }

    /**
     * Nothing to prepare: each location request starts its own listeners.
     */
    override fun initialize() {}
    override fun setLocationEnabled(enabled: Boolean) {}

    override fun getCurrentLocation(callback: MapModule.LocationCallback) {
        locateWithAddress(context, callback)
    }

    override fun reverseGeocode(lat: Double, lng: Double, callback: MapModule.ReverseGeocodeCallback) {
        get("reverse_geocoding/v3/", mapOf("location" to bd09(lat, lng), "coordtype" to "bd09ll"), { json ->
            json.optJSONObject("result")?.optString("formatted_address").orEmpty().ifEmpty { throw Exception("未找到地址") }
        }, callback::onResult, callback::onError)
    }

    /**
     * A missing results array gives an empty list, reported as a success. items!! is only reached
     * when the range is non-empty, which means items is non-null.
     */
    override fun searchAddress(keyword: String, city: String?, callback: MapModule.SearchCallback) {
        // Baidu needs a region; without a city the whole country is searched.
        get("place/v2/search", mapOf("query" to keyword, "region" to (city ?: "全国")), { json ->
            val items = json.optJSONArray("results")
            (0 until (items?.length() ?: 0)).map { i ->
                val item = items!!.getJSONObject(i)
                val (lat, lng) = wgs84(item.optJSONObject("location"))
                PoiInfo(
                    name = item.optString("name", ""),
                    lat = lat,
                    lng = lng,
                    address = item.optString("address", ""),
                    city = item.optString("city", ""),
                    province = item.optString("province", "")
                )
            }
        }, callback::onSearchResult, callback::onSearchError)
    }

    override fun calculateRoute(
        startLat: Double,
        startLng: Double,
        endLat: Double,
        endLng: Double,
        params: VehicleRouteParams,
        callback: MapModule.RouteCallback
    ) {
        // Only "riding" rides; trucks and everything else drive.
        val mode = if (params.routeMode == "riding") "riding" else "driving"
        // Both ends go out in BD09. Step points come back through wgs84, so callers see only
        // WGS84.
        val query = mapOf("origin" to bd09(startLat, startLng), "destination" to bd09(endLat, endLng))
        get("directionlite/v1/$mode", query, { json ->
            val route = json.optJSONObject("result")?.optJSONArray("routes")?.optJSONObject(0)
                ?: throw Exception("未找到路线")
            val stepsArray = route.optJSONArray("steps")
            // Only the first route is used; a route without steps yields an empty step list.
            val steps = (0 until (stepsArray?.length() ?: 0)).map { i ->
                val step = stepsArray!!.getJSONObject(i)
                val (sLat, sLng) = wgs84(step.optJSONObject("start_location"))
                val (eLat, eLng) = wgs84(step.optJSONObject("end_location"))
                RouteStep(
                    // Baidu marks road names up with <b> tags.
                    instruction = step.optString("instruction", "").replace(Regex("<[^>]*>"), ""),
                    distance = step.optLong("distance", 0),
                    duration = step.optLong("duration", 0),
                    startLat = sLat, startLng = sLng,
                    endLat = eLat, endLng = eLng
                )
            }
            RouteInfo(route.optLong("distance", 0), route.optLong("duration", 0), steps)
        }, callback::onRouteResult, callback::onRouteError)
    }

    /**
     * shutdown does not interrupt running or queued requests; they still post their results.
     */
    override fun destroy() {
        executor.shutdown()
    }
}
