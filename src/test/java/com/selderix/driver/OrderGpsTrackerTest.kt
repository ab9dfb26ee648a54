package com.selderix.driver

import android.content.Context
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.PassengerClient

@RunWith(RobolectricTestRunner::class)
class OrderGpsTrackerTest {
    private val events = mutableListOf<String>()
    private val listener = object : OrderGpsTracker.GpsTrackerListener {
        override fun onProximityToStartReached() { events += "start" }
        override fun onProximityToEndReached() { events += "end" }
        override fun onDriverLocationUpdate(lat: Double, lng: Double) {}
        override fun onAutoCompleteTrip(feeJson: String) { events += JSONObject(feeJson).getString("status") }
    }

    @After
    fun tearDown() = OrderGpsTracker.removeListener(listener)

    /**
     * Tracks an order from 天安门 (39.9075, 116.3913) to 北京西站 (39.8950, 116.3157) in this status,
     * the driver last seen 1 km north of the start (the tracker keeps the last test's position).
     */
    private fun track(orderId: String, status: String) {
        enableGps()
        moveTo(39.9165, 116.3913)
        OrderGpsTracker.addListener(listener)
        OrderGpsTracker.startTracking(orderId, "passenger", status, 39.9075, 116.3913, 39.8950, 116.3157, "p1", 8576f)
    }

    @Test
    fun inServicePositionsAreReportedAndTheTripCompletesNearTheEnd() {
        freshState()
        val id = signInDriver()
        val pushes = connectDriver(id)
        val p = PassengerClient()
        val order = p.createOrder("天安门", 39.9075, 116.3913, "北京西站", 39.8950, 116.3157)
        tripInProgress(id, p, order)
        ActiveOrderStore.addOrUpdateOrder(JSONObject().put("order_id", order))
        track(order, "in_progress")
        OrderGpsTracker.setServiceStatus(false, id)
        moveTo(40.1, 116.39) // 21 km off the route, out of service: not reported
        OrderGpsTracker.setServiceStatus(true)
        moveTo(39.95, 116.36) // 5 km off: the stand-in warns
        assertEquals("geo|$order|2|已偏离行程路线5188米", pushes.await("geo"))
        moveTo(39.8980, 116.3157) // 330 m before the end
        assertEquals(listOf("end"), events)
        moveTo(39.8955, 116.3157) // 55 m
        idleUntil { events.size == 2 }
        assertEquals("completed", events[1])
        assertEquals("completed", call { ApiClient.getOrderById(order, callback = it) }.getJSONObject("order").getString("status"))
        assertEquals(null, ActiveOrderStore.getOrderById(order))
        WebSocketClient.removeListener(pushes)
    }

    @Test
    fun noticesOnceWithin100mOfTheStartAnd500mOfTheEnd() {
        freshState()
        track("7", "driver_en_route")
        moveTo(39.9087, 116.3913) // 134 m from the start
        moveTo(39.9083, 116.3913) // 89 m
        moveTo(39.9080, 116.3913)
        assertEquals(listOf("start"), events)
        OrderGpsTracker.updateStatus("pickup_confirmed")
        moveTo(39.9000, 116.3157) // 557 m from the end
        moveTo(39.8990, 116.3157) // 445 m
        moveTo(39.8955, 116.3157) // 56 m: no auto-complete before the trip has started
        assertEquals(listOf("start", "end"), events)
    }

    @Test
    fun aRestartRestoresTheTrackedTripFromPrefs() {
        freshState()
        track("7", "driver_en_route")
        moveTo(39.9080, 116.3913)
        val app = RuntimeEnvironment.getApplication()
        val prefs = app.getSharedPreferences("order_gps_tracker", Context.MODE_PRIVATE)
        val saved = prefs.all
        OrderGpsTracker.stopTracking() // all that a restart loses, and the file too; the file comes back
        prefs.edit().apply {
            saved.forEach { (k, v) -> when (v) { is Boolean -> putBoolean(k, v); is Float -> putFloat(k, v); else -> putString(k, v as String) } }
        }.commit()
        OrderGpsTracker.init(app)
        assertEquals("7", OrderGpsTracker.getCurrentTrackedOrderId())
        events.clear()
        OrderGpsTracker.addListener(listener) // a listener added late hears the start notice again
        OrderGpsTracker.updateStatus("pickup_confirmed")
        moveTo(39.8990, 116.3157)
        assertEquals(listOf("start", "end"), events)
    }

    @Test
    fun roadRemainingScalesTheStraightDistanceLeft() {
        val left = OrderGpsTracker::class.java.getDeclaredField("distanceToEndMeters").apply { isAccessible = true }
        fun estimate(meters: Double, road: Double = 13000.0, straight: Double = 10000.0): Double {
            left.setDouble(OrderGpsTracker, meters)
            return OrderGpsTracker.estimateRoadRemainingMeters(road, straight)
        }
        assertEquals(0.0, estimate(0.0), 1e-6)
        assertEquals(3000.0, estimate(3000.0, road = 9000.0), 1e-6) // the road no longer than the line: as is
        assertEquals(15600.0, estimate(12000.0), 1e-6) // farther than the whole line: full ratio 1.3
        assertEquals(12350.0, estimate(9500.0), 1e-6) // in the first 1000 m
        assertEquals(1040.0, estimate(800.0), 1e-6) // in the last 1000 m
        assertEquals(1300.0, estimate(1000.0, 2600.0, 2000.0), 1e-6) // no stretch between
        assertEquals(7800.0, estimate(6000.0), 1e-6) // first half of the stretch
        assertEquals(3450.0, estimate(3000.0), 1e-6) // fading: ratio 1.15
    }
}
