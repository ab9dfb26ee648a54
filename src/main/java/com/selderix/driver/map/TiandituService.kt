/*
 * Wraps three Tianditu web API calls, reverse geocoding, place search and driving route planning,
 * as asynchronous methods that each send one HTTP GET from a two-thread pool and answer through
 * callbacks. Every request carries a JSON postStr and the service key tk in the query string of a
 * URL built from baseUrl. Results and errors are posted to the main looper, so onResult and
 * onError run on the main thread. Route bodies are parsed as XML or JSON depending on their
 * content, and both parsers turn the path string into lat,lng pairs through parseRoutePath.
 * destroy stops the pool.
 */
package com.selderix.driver.map

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.StringReader
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserFactory

/**
 * 天地图 Web API 服务类
 */
class TiandituService(private val serviceKey: String) {

    /**
     * Shared by all three calls; connecting and each read wait at most 10 seconds before the call
     * throws, and the callers' catch blocks turn that into onError.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Every result and error is posted through this handler, so callbacks run on the main thread
     * whichever pool thread did the work.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Two worker threads, so at most two requests run at once and further calls wait in the queue;
     * shut down by destroy.
     */
    private val executor: ExecutorService = Executors.newFixedThreadPool(2)

    companion object {
        private const val TAG = "TiandituService"

        /** Scheme, host and port of the service, from the driver.tianditu.url setting. */
        private fun baseUrl(): HttpUrl.Builder =
            System.getProperty("driver.tianditu.url", "https://api.tianditu.gov.cn").toHttpUrl().newBuilder()
    }

    /**
     * 逆地理编码：根据经纬度获取地址
     */
    fun reverseGeocode(
        lat: Double,
        lng: Double,
        onResult: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        executor.execute {
            try {
                // 构建 postStr 参数（JSON 格式）
                val postStr = """{"lon":$lng,"lat":$lat,"ver":1}"""
                
                // baseUrl reads the system property on every call, and an unparsable value makes
                // toHttpUrl throw here, inside the try, so it reaches onError. The coordinates go
                // into postStr as Kotlin Double text, e.g. lng 116.4 gives "lon":116.4, and
                // addQueryParameter percent-encodes the braces and quotes.
                val url = baseUrl()
                    .addPathSegment("geocoder")
                    .addQueryParameter("type", "reverse")
                    .addQueryParameter("postStr", postStr)
                    .addQueryParameter("tk", serviceKey)
                    .build()

                val request = Request.Builder()
                    .url(url)
                    .build()

                // A blocking call, which is allowed because this runs on a pool thread; network
                // failures and timeouts throw and are caught below.
                val response = client.newCall(request).execute()
                
                if (response.isSuccessful) {
                    // string() reads the whole body and closes it, so this branch needs no
                    // explicit close; a missing body throws into the catch.
                    val responseBody = response.body?.string() ?: throw Exception("空响应")
                    val json = JSONObject(responseBody)
                    // optString turns a numeric status into text, so both 0 and "0" in the
                    // response match the check below; a missing status gives an empty string and
                    // goes to onError.
                    val statusStr = json.optString("status")
                    
                    if (statusStr == "0") {
                        val result = json.optJSONObject("result")
                        // formatted_address is preferred and address is the fallback; if both are
                        // empty or absent, or result itself is missing, the throw sends that
                        // message to onError through the catch.
                        val address = result?.optString("formatted_address")?.takeIf { it.isNotEmpty() }
                            ?: result?.optString("address")?.takeIf { it.isNotEmpty() }
                            ?: throw Exception("未解析到地址")
                        handler.post { onResult(address) }
                    } else {
                        val msg = json.optString("msg", "逆地理编码拒绝")
                        handler.post { onError(msg) }
                    }
                } else {
                    // The body is never read on this branch, so the response is closed explicitly;
                    // response.code can still be read after closing.
                    response.close()
                    handler.post { onError("HTTP ${response.code}") }
                }
            } catch (e: Exception) {
                Log.e(TAG, "reverseGeocode error", e)
                handler.post { onError(e.message ?: "逆地理编码异常") }
            }
        }
    }

    /**
     * 搜索地址
     */
    fun searchAddress(
        keyword: String,
        city: String? = null,
        mapBound: String = "73.66,3.86,135.05,53.55",  // 中国境内范围
        level: String = "5",
        onResult: (List<PoiInfo>) -> Unit,
        onError: (String) -> Unit
    ) {
        executor.execute {
            try {
                // 构建 postStr 参数（JSON 格式），关键字经过转义
                val postStr = """{"keyWord":${JSONObject.quote(keyword)},"level":"$level","mapBound":"$mapBound","queryType":"1","start":"0","count":"10"}"""
                
                // Built like the reverse-geocoding URL but on the v2/search path. keyword passes
                // through JSONObject.quote, so quotes and backslashes in it keep the JSON valid,
                // while level and mapBound are inserted verbatim and must not contain double
                // quotes.
                val url = baseUrl()
                    .addPathSegment("v2")
                    .addPathSegment("search")
                    .addQueryParameter("type", "query")
                    .addQueryParameter("postStr", postStr)
                    .addQueryParameter("tk", serviceKey)
                    .build()

                val request = Request.Builder()
                    .url(url)
                    .build()

                val response = client.newCall(request).execute()
                
                if (response.isSuccessful) {
                    val responseBody = response.body?.string() ?: throw Exception("空响应")
                    Log.d(TAG, "searchAddress response: $responseBody")
                    val json = JSONObject(responseBody)
                    val results = mutableListOf<PoiInfo>()
                    
                    // A body without pois yields an empty list through onResult, not an error.
                    if (json.has("pois")) {
                        val pois = json.getJSONArray("pois")
                        for (i in 0 until pois.length()) {
                            val poi = pois.getJSONObject(i)
                            // 解析经纬度（lonlat 格式为 "lng,lat"）
                            val lonlat = poi.optString("lonlat", "0,0")
                            // lonlat puts lng first, so "116.39,39.91" gives lng 116.39 and lat
                            // 39.91; a missing lonlat, a missing part or a non-number gives 0.0
                            // for that coordinate.
                            val coords = lonlat.split(",")
                            val lng = coords.getOrNull(0)?.toDoubleOrNull() ?: 0.0
                            val lat = coords.getOrNull(1)?.toDoubleOrNull() ?: 0.0
                            
                            val name = poi.optString("name", "")
                            val address = poi.optString("address", "")
                            val cityName = poi.optString("city", "")
                            val province = poi.optString("province", "")
                            
                            // The constructor takes lat before lng, the reverse of the order in
                            // lonlat.
                            results.add(PoiInfo(name, lat, lng, address, cityName, province))
                        }
                    }
                    
                    handler.post { onResult(results) }
                } else {
                    // On this branch the error body is read, which also closes it, and goes into
                    // both the log and the onError text, e.g. "HTTP 403: " followed by the body.
                    val errorBody = response.body?.string() ?: ""
                    Log.w(TAG, "searchAddress HTTP ${response.code}: $errorBody")
                    handler.post { onError("HTTP ${response.code}: $errorBody") }
                }
            } catch (e: Exception) {
                Log.e(TAG, "searchAddress error", e)
                handler.post { onError(e.message ?: "搜索异常") }
            }
        }
    }

    /**
     * 路线规划 - 使用天地图驾车导航 API
     */
    fun calculateRoute(
        startLat: Double,
        startLng: Double,
        endLat: Double,
        endLng: Double,
        mode: String,
        onResult: (distance: Long, duration: Long, path: List<Pair<Double, Double>>) -> Unit,
        onError: (String) -> Unit
    ) {
        executor.execute {
            try {
                // 构建 postStr 参数（JSON 格式）
                // orig 和 dest 格式为 "lng,lat"
                // style=1 表示使用 routelatlon 字段返回路径
                val postStr = """{"orig":"$startLng,$startLat","dest":"$endLng,$endLat","style":"1"}"""
                
                // orig and dest put lng before lat, the same order the path string uses.
                val url = baseUrl()
                    .addPathSegment("drive")
                    .addQueryParameter("type", "search")
                    .addQueryParameter("postStr", postStr)
                    .addQueryParameter("tk", serviceKey)
                    .build()

                // The service key is replaced with *** before logging, so the key itself does not
                // appear in this log line.
                Log.d(TAG, "route url: ${url.toString().replace(serviceKey, "***")}")

                val request = Request.Builder()
                    .url(url)
                    .build()

                val response = client.newCall(request).execute()
                
                if (response.isSuccessful) {
                    val responseBody = response.body?.string() ?: throw Exception("空响应")
                    Log.d(TAG, "route raw: ${responseBody.take(200)}")
                    
                    val contentType = response.header("Content-Type") ?: ""
                    // XML is chosen when the Content-Type mentions xml or the body starts with '<'
                    // after leading whitespace; anything else goes to the JSON parser. Both
                    // parsers run here on the pool thread and post their own callbacks.
                    if (contentType.contains("xml", ignoreCase = true) || responseBody.trimStart().startsWith("<")) {
                        parseRouteXml(responseBody, onResult, onError)
                    } else {
                        parseRouteJson(responseBody, onResult, onError)
                    }
                } else {
                    response.close()
                    handler.post { onError("HTTP ${response.code}") }
                }
            } catch (e: Exception) {
                Log.e(TAG, "calculateRoute error", e)
                handler.post { onError(e.message ?: "路线规划异常") }
            }
        }
    }
    
    /**
     * 解析驾车导航 JSON 响应
     * style=1 时，路径保存在 routelatlon 字段，格式为 "lng,lat;lng,lat;..."
     */
    private fun parseRouteJson(
        responseBody: String,
        onResult: (distance: Long, duration: Long, path: List<Pair<Double, Double>>) -> Unit,
        onError: (String) -> Unit
    ) {
        // Any parse failure posts onError with the JSON解析失败 prefix rather than propagating, so
        // calculateRoute's catch does not see it.
        try {
            val json = JSONObject(responseBody)
            // optInt also accepts a numeric string such as "0"; a missing or non-numeric status
            // becomes -1 and goes to onError.
            val status = json.optInt("status", -1)
            
            // status=0 表示成功
            if (status == 0) {
                // distance 单位是公里，duration 单位是秒
                val distance = json.optDouble("distance", 0.0)  // 公里
                val duration = json.optDouble("duration", 0.0)  // 秒
                
                // Converts kilometres to metres and truncates, so distance 12.3456 becomes 12345
                // and duration 95.7 becomes 95. routelatlon is read and parsed inside the posted
                // block, so that work runs on the main thread.
                handler.post {
                    val distanceMeters = (distance * 1000).toLong()
                    val durationSeconds = (duration).toLong()
                    val pathStr = json.optString("routelatlon", "")
                    val routePath = parseRoutePath(pathStr)
                    onResult(distanceMeters, durationSeconds, routePath)
                }
            } else {
                // The default text carries the status number; for example, status 1 with no msg
                // gives "路线规划请求失败 (status=1)".
                val msg = json.optString("msg", "路线规划请求失败 (status=$status)")
                handler.post { onError(msg) }
            }
        } catch (e: Exception) {
            handler.post { onError("JSON解析失败: ${e.message}") }
        }
    }
    
    /**
     * 解析 XML 格式的路线响应（降级处理）
     */
    private fun parseRouteXml(
        responseBody: String,
        onResult: (distance: Long, duration: Long, path: List<Pair<Double, Double>>) -> Unit,
        onError: (String) -> Unit
    ) {
        // Unlike parseRouteJson, there is no status check here, so any document that parses
        // without error ends in onResult.
        try {
            val factory = XmlPullParserFactory.newInstance()
            val parser = factory.newPullParser()
            parser.setInput(StringReader(responseBody))

            // currentTag holds the name of the innermost open element and is cleared at every end
            // tag, so text after a closing tag is ignored. A later distance, duration or
            // routelatlon element overwrites an earlier one. Absent or non-numeric values leave
            // 0.0, and a missing routelatlon leaves an empty path.
            var eventType = parser.eventType
            var distance = 0.0
            var duration = 0.0
            var currentTag = ""
            var routePath = ""

            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        currentTag = parser.name
                    }
                    XmlPullParser.TEXT -> {
                        when (currentTag) {
                            "distance" -> distance = parser.text.toDoubleOrNull() ?: 0.0
                            "duration" -> duration = parser.text.toDoubleOrNull() ?: 0.0
                            "routelatlon" -> routePath = parser.text
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        currentTag = ""
                    }
                }
                eventType = parser.next()
            }

            handler.post {
                // Same unit handling as the JSON path: kilometres become truncated metres, and
                // seconds are truncated.
                onResult((distance * 1000).toLong(), duration.toLong(), parseRoutePath(routePath))
            }
        } catch (e: Exception) {
            handler.post { onError("XML解析失败: ${e.message}") }
        }
    }
    
    /**
     * 解析路径字符串
     * @param pathStr 格式为 "lng,lat;lng,lat;..."
     * @return List<Pair<lat, lng>>
     */
    private fun parseRoutePath(pathStr: String): List<Pair<Double, Double>> {
        // Returns a new list each time; empty input returns it empty.
        val path = mutableListOf<Pair<Double, Double>>()
        if (pathStr.isEmpty()) return path
        
        // Each ';'-separated point is split on ','. Points with fewer than two parts, such as the
        // empty piece after a trailing ';', are skipped.
        val points = pathStr.split(";")
        points.forEach { point ->
            val coords = point.split(",")
            if (coords.size >= 2) {
                val lng = coords[0].toDoubleOrNull() ?: 0.0
                val lat = coords[1].toDoubleOrNull() ?: 0.0
                // Swaps to (lat, lng), so "116.3,39.9;116.4,40.0;" gives [(39.9, 116.3), (40.0,
                // 116.4)]. A non-numeric part becomes 0.0, but the point is still kept.
                path.add(Pair(lat, lng))
            }
        }
        return path
    }

    fun destroy() {
        // shutdown lets queued and running requests finish and still post their callbacks. Any
        // later reverseGeocode, searchAddress or calculateRoute call makes execute throw
        // RejectedExecutionException on the caller's thread.
        executor.shutdown()
    }
}
