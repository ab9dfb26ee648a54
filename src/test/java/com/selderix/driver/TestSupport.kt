package com.selderix.driver

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.selderix.driver.map.MapFactory
import com.selderix.driver.map.MapHelper
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.robolectric.Robolectric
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

/** Starts a plain AppCompatActivity and adds [fragment] to it once it is resumed. */
fun <T : Fragment> hostFragment(fragment: T): Pair<AppCompatActivity, T> {
    val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
    return activity to fragment
}

/** Grants the location permission and turns the GPS provider on. */
fun enableGps() {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
}

private var lastFixTime = 0L

/**
 * Delivers a GPS fix at lat/lng to the location listeners on the main looper; each fix is timed at
 * least 5 s after the last, so listeners asking for 5-second updates get every one.
 */
fun moveTo(lat: Double, lng: Double) {
    val lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
    lastFixTime = maxOf(SystemClock.elapsedRealtimeNanos(), lastFixTime + 5_000_000_000)
    shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
        latitude = lat; longitude = lng; time = System.currentTimeMillis(); elapsedRealtimeNanos = lastFixTime
    })
    shadowOf(Looper.getMainLooper()).idle()
}

/** The text of view [id] in the list's row [row] as laid out now. */
fun RecyclerView.rowText(row: Int, id: Int): String =
    findViewHolderForAdapterPosition(row)!!.itemView.findViewById<TextView>(id).text.toString()

/** Records, on OkHttp's thread, what WebSocketClient hands its listeners, as "kind|arg|arg". */
class Pushes : WebSocketClient.WebSocketListener {
    private val seen = LinkedBlockingQueue<String>()
    override fun onOrderStatusUpdate(orderId: String, status: String, message: String) = seen.put("status|$orderId|$status|$message")
    override fun onNewOrder(orderId: String) = seen.put("new|$orderId")
    override fun onNoOrder() = seen.put("none")
    override fun onChatMessage(orderId: String, senderId: String, senderName: String, content: String, senderType: String) =
        seen.put("chat|$orderId|$senderId|$senderName|$content|$senderType")
    override fun onForceLogout(message: String) = seen.put("logout|$message")
    override fun onPassengerLocationUpdate(orderId: String, lat: Double, lng: Double) = seen.put("passenger|$orderId|$lat|$lng")
    override fun onPeerDisconnected(userId: String, orderId: String) = seen.put("peer|$userId|$orderId")
    override fun onConnected() = seen.put("connected")
    override fun onDisconnected() = seen.put("disconnected")
    override fun onError(error: String) = seen.put("error|$error")
    override fun onGeoAlert(orderId: String, alertLevel: Int, distanceMeters: Double, message: String) = seen.put("geo|$orderId|$alertLevel|$message")
    override fun onOrderFinalFee(orderId: String, feeJson: JSONObject) = seen.put("fee|$orderId|${feeJson.getDouble("total_fare")}")

    /** The next event of this kind; earlier ones of other kinds are dropped. */
    fun await(kind: String): String {
        while (true) {
            val event = seen.poll(10, TimeUnit.SECONDS) ?: throw AssertionError("no $kind event")
            if (event.substringBefore('|') == kind) return event
        }
    }
}

/** Connects WebSocketClient as this driver and waits until the stand-in has taken the connect message. */
fun connectDriver(driverId: String): Pushes {
    val pushes = Pushes()
    WebSocketClient.addListener(pushes)
    WebSocketClient.connect(driverId, "driver")
    idleUntil { RideServer.shared.connected("driver", driverId) }
    return pushes
}

/** Takes the passenger's pending order through request, acceptance, arrival and start to in_progress. */
fun tripInProgress(driverId: String, p: PassengerClient, orderId: String) {
    call { ApiClient.requestOrder(driverId, orderId, "passenger", p.id, "王师傅", it) }
    p.accept(orderId)
    call { ApiClient.driverEnRoute(orderId, "passenger", driverId, p.id, 500.0, it) }
    call { ApiClient.driverArrived(orderId, "passenger", driverId, p.id, it) }
    check(call { ApiClient.startTrip(orderId, "passenger", driverId, p.id, it) }.getString("status") == "in_progress")
}

/** Plays one real-time trip at the stand-in from the passenger's order to endTrip; returns endTrip's answer. */
fun completedTrip(driverId: String, passenger: PassengerClient, vehicleType: String = ""): JSONObject {
    val id = passenger.createOrder("天安门", 39.9087, 116.3975, "王府井", 39.9149, 116.4103, vehicleType = vehicleType)
    tripInProgress(driverId, passenger, id)
    return call { ApiClient.endTrip(id, "passenger", passenger.id, driverId, 1500f, 1200f, "", it) }
}
