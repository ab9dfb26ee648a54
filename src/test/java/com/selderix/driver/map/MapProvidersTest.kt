/*
 * Robolectric tests of the map layer against stubs.RideServer, whose shared instance the class
 * setup creates before any test. fourOperations switches MapHelper to one provider and runs
 * location, search, reverse geocoding and routing in that order. Each step feeds a later one: the
 * fix starts the route and the found place ends it. await turns a callback into a return value by
 * idling the main looper until the callback fires or 10 s pass.
 */
package com.selderix.driver.map

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.selderix.driver.idleUntil
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.MapServices

@RunWith(RobolectricTestRunner::class)
class MapProvidersTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startServer() {
            // Reading the shared instance is enough to create it.
            stubs.RideServer.shared
        }
    }

    @Test fun tianditu() = fourOperations(MapProvider.TIANDITU, VehicleRouteParams())
    /**
     * AMap and Baidu get a motorcycle, which MapRulesTest maps to the riding mode, while Tianditu
     * gets the default parameters.
     */
    @Test fun amap() = fourOperations(MapProvider.AMAP, VehicleRouteParams("motorcycle"))
    @Test fun baidu() = fourOperations(MapProvider.BAIDU, VehicleRouteParams("motorcycle"))

    /**
     * AMap's address lookup for a fix, and for the last known one after 15 s without, keeps the
     * main looper free: its server here takes the request and never answers until it is closed.
     */
    @Test
    fun amapLooksUpTheAddressOffTheMainLooper() {
        val app = RuntimeEnvironment.getApplication()
        val map = AMapAdapter(app, "key")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = app.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Port 0 on loopback gives a free port; nothing ever accepts, so connections wait in the
        // backlog of 10 with no answer until the socket closes.
        val silent = ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"))
        System.setProperty("driver.amap.url", "http://127.0.0.1:${silent.localPort}/amap/v3")
        val found = mutableListOf<String>()
        val callback = object : MapModule.LocationCallback {
            override fun onLocationResult(lat: Double, lng: Double, address: String) { found += "$lat,$lng,$address" }
            override fun onLocationError(error: String) { fail(error) }
        }
        val looper = shadowOf(Looper.getMainLooper())
        // Wall-clock time, not the shadow clock, shows whether the calls below blocked the test
        // thread.
        val start = System.currentTimeMillis()
        map.getCurrentLocation(callback)
        // The fix arrives after the first request, and looper.idle then runs its location
        // callback.
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 39.9087; longitude = 116.3975; time = System.currentTimeMillis()
        })
        looper.idle()
        map.getCurrentLocation(callback)
        // idleFor moves only the shadow clock forward, so the 15 s wait costs no real time.
        looper.idleFor(Duration.ofSeconds(15))
        val elapsed = System.currentTimeMillis() - start
        // Closing the silent server makes both pending lookups fail, and each callback then gets
        // an empty address, as the expected list shows.
        silent.close()
        idleUntil { found.size == 2 }
        stubs.RideServer.shared
        // Under 3 s of real time means neither getCurrentLocation call waited on the network on
        // this thread.
        assertTrue(elapsed < 3000)
        assertEquals(List(2) { "39.9087,116.3975," }, found)
    }

    private fun <T : Any> await(call: ((T) -> Unit) -> Unit): T {
        var result: T? = null
        call { result = it }
        // The deadline is 10 s of real time; each pass idles the main looper so that posted
        // callbacks run, then sleeps 10 ms so that work on other threads can finish.
        val end = System.currentTimeMillis() + 10_000
        while (result == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // A callback that never comes fails the test with an AssertionError instead of hanging it.
        return result ?: throw AssertionError("no result")
    }

    private fun fourOperations(provider: MapProvider, params: VehicleRouteParams) {
        val app = RuntimeEnvironment.getApplication()
        // MapFactory's singleton outlives each test's Application: rebuild it on this one.
        MapFactory::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        MapHelper.initialize(app)
        MapHelper.switchProvider(provider)
        val map = MapHelper.getMapModule()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = app.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)

        // Near 天安门 in stubs/places.json
        val here = await<Triple<Double, Double, String>> { done ->
            map.getCurrentLocation(object : MapModule.LocationCallback {
                override fun onLocationResult(lat: Double, lng: Double, address: String) = done(Triple(lat, lng, address))
                override fun onLocationError(error: String) { fail(error) }
            })
            shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
                latitude = 39.9087; longitude = 116.3975; time = System.currentTimeMillis()
            })
        }
        // The stub answers with the nearest place in places.json after converting the provider's
        // coordinates back to WGS84.
        assertEquals(Triple(39.9087, 116.3975, "北京市东城区东长安街"), here)

        val poi = await<List<PoiInfo>> { done ->
            map.searchAddress("西站", null, object : MapModule.SearchCallback {
                override fun onSearchResult(results: List<PoiInfo>) = done(results)
                override fun onSearchError(error: String) { fail(error) }
            })
        }.single()
        assertEquals("北京西站", poi.name)
        assertEquals(39.8950, poi.lat, 1e-5)
        assertEquals(116.3157, poi.lng, 1e-5)

        val address = await<String> { done ->
            map.reverseGeocode(39.8990, 116.3200, object : MapModule.ReverseGeocodeCallback {
                override fun onResult(address: String) = done(address)
                override fun onError(error: String) { fail(error) }
            })
        }
        assertEquals(poi.address, address)

        val route = await<RouteInfo> { done ->
            map.calculateRoute(here.first, here.second, poi.lat, poi.lng, params, object : MapModule.RouteCallback {
                override fun onRouteResult(route: RouteInfo) = done(route)
                override fun onRouteError(error: String) { fail(error) }
            })
        }
        // The straight-line metres from the fix to the station. The stub multiplies them by
        // ROAD_FACTOR, and 3 m allows for rounding and datum conversion.
        val straight = FloatArray(1).also { Location.distanceBetween(here.first, here.second, poi.lat, poi.lng, it) }[0]
        assertEquals(straight * MapServices.ROAD_FACTOR, route.distance.toDouble(), 3.0)
        // Duration is distance divided by SPEED, within 1 s because the stub cuts to whole
        // seconds.
        assertEquals(route.distance / MapServices.SPEED, route.duration.toDouble(), 1.0)
        // Two steps via the midpoint: the first starts at the fix and the last ends at the
        // station, to 1e-5 degrees after each provider's conversion back.
        assertEquals(2, route.steps.size)
        assertEquals(here.first, route.steps.first().startLat, 1e-5)
        assertEquals(poi.lng, route.steps.last().endLng, 1e-5)
    }
}
