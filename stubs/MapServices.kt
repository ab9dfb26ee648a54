/*
 * Stand-in for the AMap (GCJ-02), Tianditu (WGS84) and Baidu (BD-09) web services that the map
 * module calls, each answered in its own format from the named places in stubs/places.json:
 * reverse geocoding gives the nearest place's address, search matches the keyword against the
 * names, and a route is the straight line times ROAD_FACTOR at SPEED, in two steps via its middle.
 */
package stubs

import android.location.Location
import com.selderix.driver.map.CoordinateConverter
import java.io.File
import java.util.Locale
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

object MapServices {
    const val ROAD_FACTOR = 1.4
    const val SPEED = 10.0  // m/s

    private class Place(val json: JSONObject) {
        val name: String = json.getString("name")
        val address: String = json.getString("address")
        val at = Pair(json.getDouble("lat"), json.getDouble("lng"))  // WGS84
    }

    private val places by lazy {
        JSONArray(File("stubs/places.json").readText()).let { a -> (0 until a.length()).map { Place(a.getJSONObject(it)) } }
    }

    private fun meters(a: Pair<Double, Double>, b: Pair<Double, Double>) =
        FloatArray(1).also { Location.distanceBetween(a.first, a.second, b.first, b.second, it) }[0] * ROAD_FACTOR

    private fun nearest(p: Pair<Double, Double>) = places.minBy { meters(it.at, p) }
    private fun matching(keyword: String) = places.filter { it.name.contains(keyword) }

    /** Start, middle and end of the route between two WGS84 points. */
    private fun path(a: Pair<Double, Double>, b: Pair<Double, Double>) =
        listOf(a, Pair((a.first + b.first) / 2, (a.second + b.second) / 2), b)

    private fun lngLat(s: String) = s.split(",").let { Pair(it[1].toDouble(), it[0].toDouble()) }
    private fun latLng(s: String) = s.split(",").let { Pair(it[0].toDouble(), it[1].toDouble()) }
    private fun Pair<Double, Double>.text() = String.format(Locale.ROOT, "%.6f,%.6f", second, first)  // "lng,lat"
    private fun gcj(p: Pair<Double, Double>) = CoordinateConverter.wgs84ToGcj02(p.first, p.second)
    private fun bd(p: Pair<Double, Double>) = CoordinateConverter.wgs84ToBd09(p.first, p.second)

    fun dispatch(request: RecordedRequest): MockResponse? {
        val url = request.requestUrl ?: return null
        // Every parameter not read here is ignored, the key included, whereas the real services
        // turn away requests without a valid key.
        val q = { name: String -> url.queryParameter(name) ?: "" }
        val post by lazy { JSONObject(q("postStr")) }
        val body: Any = when (url.encodedPath.trimEnd('/')) {
            "/amap/v3/geocode/regeo" -> {
                val p = lngLat(q("location")).let { CoordinateConverter.gcj02ToWgs84(it.first, it.second) }
                mapOf("status" to "1", "info" to "OK", "regeocode" to mapOf("formatted_address" to nearest(p).address))
            }
            "/amap/v3/place/text" -> mapOf("status" to "1", "info" to "OK", "pois" to matching(q("keywords")).map {
                mapOf("name" to it.name, "address" to it.address, "location" to gcj(it.at).text(),
                    "cityname" to it.json["city"], "pname" to it.json["province"])
            })
            "/amap/v3/direction/driving", "/amap/v3/direction/bicycling" -> {
                // Driving and bicycling get the same straight-line route, unlike the real AMap
                // service, which plans each mode on its own roads.
                val (a, b) = listOf(q("origin"), q("destination")).map { lngLat(it).let { p -> CoordinateConverter.gcj02ToWgs84(p.first, p.second) } }
                val pts = path(a, b)
                val steps = pts.zipWithNext { s, e -> meters(s, e).toLong().let { d ->
                    mapOf("instruction" to "直行${d}米", "distance" to "$d", "duration" to "${(d / SPEED).toLong()}",
                        "polyline" to "${gcj(s).text()};${gcj(e).text()}")
                } }
                val d = meters(a, b).toLong()
                mapOf("status" to "1", "info" to "OK", "route" to mapOf("paths" to listOf(
                    mapOf("distance" to "$d", "duration" to "${(d / SPEED).toLong()}", "steps" to steps))))
            }
            "/tianditu/geocoder" -> mapOf("status" to "0", "msg" to "ok",
                "result" to mapOf("formatted_address" to nearest(Pair(post.getDouble("lat"), post.getDouble("lon"))).address))
            "/tianditu/v2/search" -> mapOf("resultType" to 1, "pois" to matching(post.getString("keyWord")).map {
                mapOf("name" to it.name, "address" to it.address, "lonlat" to it.at.text(),
                    "city" to it.json["city"], "province" to it.json["province"])
            }, "status" to mapOf("infocode" to 1000, "cndesc" to "服务正常"))
            "/tianditu/drive" -> {
                val a = lngLat(post.getString("orig"))
                val b = lngLat(post.getString("dest"))
                val d = meters(a, b)
                return MockResponse().setHeader("Content-Type", "text/xml; charset=utf-8").setBody(
                    "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result orig=\"${a.text()}\" dest=\"${b.text()}\">" +
                    "<distance>${String.format(Locale.ROOT, "%.3f", d / 1000)}</distance><duration>${(d / SPEED).toLong()}</duration>" +
                    "<routelatlon>${path(a, b).joinToString("") { it.text() + ";" }}</routelatlon></result>")
            }
            "/baidu/reverse_geocoding/v3" -> {
                val p = latLng(q("location")).let { CoordinateConverter.bd09ToWgs84(it.first, it.second) }
                mapOf("status" to 0, "result" to mapOf("formatted_address" to nearest(p).address))
            }
            "/baidu/place/v2/search" -> mapOf("status" to 0, "message" to "ok", "results" to matching(q("query")).map {
                mapOf("name" to it.name, "address" to it.address, "location" to bd(it.at).let { p -> mapOf("lat" to p.first, "lng" to p.second) },
                    "city" to it.json["city"], "province" to it.json["province"])
            })
            "/baidu/directionlite/v1/driving", "/baidu/directionlite/v1/riding" -> {
                // Driving and riding get the same route here too, unlike Baidu's real service.
                val (a, b) = listOf(q("origin"), q("destination")).map { latLng(it).let { p -> CoordinateConverter.bd09ToWgs84(p.first, p.second) } }
                val steps = path(a, b).zipWithNext { s, e -> meters(s, e).toLong().let { d ->
                    mapOf("instruction" to "直行<b>${d}</b>米", "distance" to d, "duration" to (d / SPEED).toLong(),
                        "start_location" to bd(s).let { mapOf("lat" to it.first, "lng" to it.second) },
                        "end_location" to bd(e).let { mapOf("lat" to it.first, "lng" to it.second) })
                } }
                val d = meters(a, b).toLong()
                mapOf("status" to 0, "message" to "ok", "result" to mapOf("routes" to listOf(
                    mapOf("distance" to d, "duration" to (d / SPEED).toLong(), "steps" to steps))))
            }
            else -> return null
        }
        return MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
            .setBody(JSONObject(body as Map<*, *>).toString())
    }
}
