package com.selderix.driver

import android.os.Looper
import com.selderix.driver.map.MapFactory
import com.selderix.driver.map.MapHelper
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.PassengerClient
import stubs.RideServer

/** Runs the main looper until the condition holds; fails after timeoutMs. */
fun idleUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        if (System.currentTimeMillis() > end) throw AssertionError("condition not met within $timeoutMs ms")
        Thread.sleep(10)
    }
}

/** Makes one ApiClient call and waits for its answer (a failure reads as success false). */
fun call(request: (ApiClient.ApiCallback) -> Unit): JSONObject {
    val answer = LinkedBlockingQueue<JSONObject>()
    request(object : ApiClient.ApiCallback {
        override fun onSuccess(response: String) { answer.put(JSONObject(response)) }
        override fun onFailure(error: String) { answer.put(JSONObject().put("success", false).put("message", error)) }
    })
    return answer.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no answer")
}

fun latestToast(): String? = ShadowToast.getTextOfLatestToast()

/**
 * A fresh stand-in and app state: the stores, the socket and the tracker that outlive a test, and
 * MapFactory's singleton, which would keep the first test's Application.
 */
fun freshState(): RideServer {
    WebSocketClient.disconnect()
    OrderGpsTracker.setServiceStatus(false)
    OrderGpsTracker.stopTracking()
    ActiveOrderStore.clear()
    OrderHallStore.clearRejected()
    OrderHallStore.clear()
    MapFactory::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    MapHelper.initialize(RuntimeEnvironment.getApplication())
    return RideServer.shared.also { it.reset() }
}

/** Registers a driver at the stand-in and saves its login as LoginActivity does; returns its id. */
fun signInDriver(phone: String = "13800000001", password: String = "pass123", name: String = "王师傅"): String {
    call { ApiClient.registerWithPassword(phone, name, password, "driver", "11010519491231002X", it) }
    val json = call { ApiClient.loginWithPassword(phone, password, "driver", it) }
    DriverDataManager.saveLoginData(
        json.getString("user_id"), json.optString("user_name"), phone, json.optString("dispatch_mode", "manual"),
        json.optDouble("rating", 5.0), json.optDouble("total_income", 0.0), json.optInt("selected_vehicle_id", 0),
        json.optString("current_vehicle_plate"), json.optString("current_vehicle_type"), json.optString("acceptance", "0"),
        password, json.optString("driver_license"), json.optInt("degree", 0), json.optString("valid_datetime", "0")
    )
    return json.getString("user_id")
}

/** Plays one real-time trip at the stand-in from the passenger's order to endTrip; returns endTrip's answer. */
fun completedTrip(driverId: String, passenger: PassengerClient, vehicleType: String = ""): JSONObject {
    val id = passenger.createOrder("天安门", 39.9087, 116.3975, "王府井", 39.9149, 116.4103, vehicleType = vehicleType)
    call { ApiClient.requestOrder(driverId, id, "passenger", passenger.id, "王师傅", it) }
    passenger.accept(id)
    call { ApiClient.driverEnRoute(id, "passenger", driverId, passenger.id, 1200.0, it) }
    call { ApiClient.driverArrived(id, "passenger", driverId, passenger.id, it) }
    call { ApiClient.startTrip(id, "passenger", driverId, passenger.id, it) }
    return call { ApiClient.endTrip(id, "passenger", passenger.id, driverId, 1500f, 1200f, "", it) }
}
