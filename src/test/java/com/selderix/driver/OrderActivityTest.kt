/*
 * Drives OrderActivity through each step of an order's life, with a PassengerClient posting to the
 * server as the passenger. orderAt() replays the server calls that bring a new order to a given
 * status, and open() starts the screen from the server's copy of that order. Each test clicks one
 * button, then checks the status line, which buttons are visible, the server's status and
 * ActiveOrderStore. Completion, whether by button or by a GPS fix at the end point, must lead to
 * DriverRatingActivity showing the fare the server computed.
 */
package com.selderix.driver

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.PassengerClient
import stubs.RideServer

@RunWith(RobolectricTestRunner::class)
class OrderActivityTest {

    private lateinit var passenger: PassengerClient
    private var driverId = ""

    @Before
    fun login() {
        freshState()
        // Created after freshState(), so every test gets a new client for the state that was just
        // reset.
        passenger = PassengerClient()
        driverId = signInDriver()
    }

    @After
    fun logout() {
        WebSocketClient.disconnect()
        passenger.disconnect()
    }

    @Test
    fun showsTheOrderFromTheHallExtras() {
        val id = passenger.createOrder("火车站", 39.90, 116.40, "机场", 39.95, 116.45, orderType = "cargo",
            remark = "小心轻放", fare = 88.0, cargoLong = 120.0, cargoWidth = 80.0, cargoHeight = 60.0, cargoWeight = 50.0)
        // A cargo order with a fare, measurements and a remark. At 待请求 only the accept button is
        // offered, and chat is hidden.
        val a = open(id)
        assertEquals("行程单号: $id", text(a, R.id.orderIdText))
        assertEquals("状态: 待请求", text(a, R.id.orderStatusText))
        assertEquals("行程模式: 载货", text(a, R.id.orderTypeText))
        assertTrue(text(a, R.id.startLocationText).contains("火车站"))
        assertTrue(text(a, R.id.endLocationText).contains("机场"))
        assertEquals("¥88.0", text(a, R.id.fareText))
        assertEquals("备注: 小心轻放", text(a, R.id.remarkText))
        assertEquals("重量: 50.0kg", text(a, R.id.cargoWeightText))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.cargoInfoCard).visibility)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.acceptOrderButton).visibility)
        assertEquals(View.GONE, a.driveToStartButton.visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.messageSection).visibility)
    }

    @Test
    fun acceptRequestsTheOrderAndThePassengersConfirmArrivesByPush() {
        val id = orderAt("pending")
        // Unlike the step tests below, this one connects the driver, because the passenger's
        // confirmation has to reach the open screen over the driver's socket.
        connectDriver()
        val a = open(id)
        click(a, R.id.acceptOrderButton)
        idleUntil { text(a, R.id.orderStatusText) == "状态: 已发起请求" }
        assertEquals("requested", serverStatus(id))
        passenger.accept(id)
        idleUntil { text(a, R.id.orderStatusText) == "状态: 已确认行程" }
        assertEquals(View.VISIBLE, a.driveToStartButton.visibility)
        // ActiveOrderStore also holds the order with status confirmed after the confirmation
        // arrives.
        assertEquals("confirmed", ActiveOrderStore.getOrderById(id)?.optString("status"))
    }

    @Test
    fun driveToStartStartsTracking() {
        val id = orderAt("confirmed")
        val a = open(id)
        // Each step test starts one status before its button. The click changes the server status
        // and the status line, and shows the next step's button.
        click(a, R.id.driveToStartButton)
        idleUntil { text(a, R.id.orderStatusText) == "状态: 去往起点" }
        assertEquals("driver_en_route", serverStatus(id))
        assertEquals(id, OrderGpsTracker.getCurrentTrackedOrderId())
        assertEquals("driver_en_route", ActiveOrderStore.getOrderById(id)?.optString("status"))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.arrivedAtStartButton).visibility)
    }

    @Test
    fun arrivedMarksTheOrder() {
        val id = orderAt("driver_en_route")
        val a = open(id)
        click(a, R.id.arrivedAtStartButton)
        idleUntil { text(a, R.id.orderStatusText) == "状态: 到达起点" }
        assertEquals("driver_arrived", serverStatus(id))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.startTripButton).visibility)
    }

    @Test
    fun startTripStarts() {
        val id = orderAt("driver_arrived")
        val a = open(id)
        click(a, R.id.startTripButton)
        idleUntil { text(a, R.id.orderStatusText) == "状态: 行程中" }
        assertEquals("in_progress", serverStatus(id))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.completeTripButton).visibility)
        // Once the trip is in progress, the cancel button is hidden.
        assertEquals(View.GONE, a.findViewById<View>(R.id.cancelOrderButton).visibility)
    }

    @Test
    fun completeOpensRatingWithTheServersFee() {
        val id = orderAt("in_progress")
        val a = open(id)
        click(a, R.id.completeTripButton)
        // Completing finishes the order screen, starts the rating screen and removes the order
        // from ActiveOrderStore.
        idleUntil { a.isFinishing }
        assertRatingShowsServerFee(a, id)
        assertEquals(null, ActiveOrderStore.getOrderById(id))
    }

    @Test
    fun autoCompleteNearTheEndOpensRating() {
        val id = orderAt("in_progress")
        val a = open(id)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val lm = a.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // OrderGpsTracker is put in service and tracks this order with the screen's own
        // coordinates and passenger id. A fix exactly at the end point with the current time then
        // completes the trip and finishes the screen.
        OrderGpsTracker.setServiceStatus(true, driverId)
        OrderGpsTracker.startTracking(id, "passenger", "in_progress", a.startLat, a.startLng, a.endLat, a.endLng, a.passengerId)
        shadowOf(lm).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = a.endLat; longitude = a.endLng; time = System.currentTimeMillis()
        })
        idleUntil { a.isFinishing }
        assertRatingShowsServerFee(a, id)
        assertFalse(OrderGpsTracker.isCurrentlyActive())
        // OrderGpsTracker keeps its state between tests, so service is turned off again here.
        OrderGpsTracker.setServiceStatus(false)
    }

    @Test
    fun cancelAfterConfirmCancelsOnTheServer() {
        val id = orderAt("confirmed")
        val a = open(id)
        click(a, R.id.cancelOrderButton)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { a.isFinishing }
        assertEquals("cancelled_by_driver", serverStatus(id))
    }

    @Test
    fun passengersCancelEndsTheTripWithItsMessage() {
        val id = orderAt("confirmed")
        connectDriver()
        val a = open(id)
        // The passenger cancels over its own connection. The status, the map line "行程单<id>:
        // 乘客已取消行程", and the hidden cancel and chat sections are all checked.
        passenger.cancel(id)
        idleUntil { text(a, R.id.orderStatusText) == "状态: 乘客取消" }
        assertEquals("行程单$id: 乘客已取消行程", text(a, R.id.mapStatusText))
        assertEquals(View.GONE, a.findViewById<View>(R.id.cancelOrderButton).visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.messageSection).visibility)
    }

    @Test
    fun chatTravelsBothWays() {
        val id = orderAt("confirmed")
        passenger.connect()
        // The passenger sends before the driver connects, yet the message is expected in the list
        // once the screen opens.
        passenger.sendMessage(id, "我在南门")
        connectDriver()
        val a = open(id)
        val list = a.findViewById<ListView>(R.id.messageListView)
        idleUntil { list.adapter.count == 1 }
        assertEquals("我在南门", a.messages[0].content)

        // Sending with an empty input shows a toast instead of a message.
        click(a, R.id.sendMessageButton)
        assertEquals("请输入消息内容", ShadowToast.getTextOfLatestToast())
        a.findViewById<EditText>(R.id.messageInput).setText("马上到")
        click(a, R.id.sendMessageButton)
        idleUntil { a.messages.size == 2 }
        // awaitMessage on the passenger side returns the chat_message frame the driver sent.
        assertEquals("马上到", passenger.awaitMessage("chat_message")?.getString("content"))

        passenger.sendMessage(id, "好的")
        idleUntil { a.messages.size == 3 }
        assertEquals("张乘客: 好的", a.messages[2].let { it.sender + ": " + it.content })
        // Passenger messages carry the sender's name and are flagged isFromPassenger.
        assertTrue(a.messages[2].isFromPassenger)
    }

    /**
     * total_fare is read from the server's order and must be positive. The rating screen, built
     * from the intent the order screen started, shows it with one decimal: a fare of 23.46 appears
     * as ¥23.5.
     */
    private fun assertRatingShowsServerFee(a: Activity, id: String) {
        val next = shadowOf(a).nextStartedActivity
        assertEquals(DriverRatingActivity::class.java.name, next.component?.className)
        val fare = passenger.post("getOrderById", JSONObject().put("order_id", id)).getJSONObject("order").getDouble("total_fare")
        assertTrue(fare > 0)
        val rating = Robolectric.buildActivity(DriverRatingActivity::class.java, next).setup().get()
        assertEquals("¥" + String.format("%.1f", fare), text(rating, R.id.feeTotalFareText))
        assertEquals("completed", serverStatus(id))
    }

    /**
     * The server calls in the order they are made to move an order from pending to in_progress;
     * pending itself is not a step.
     */
    private val steps = listOf("requested", "confirmed", "driver_en_route", "driver_arrived", "pickup_confirmed", "in_progress")

    /** Creates an order and moves it on the stand-in to [status] as this driver and the passenger would. */
    private fun orderAt(status: String): String {
        val id = passenger.createOrder("火车站", 39.90, 116.40, "机场", 39.95, 116.45)
        val d = JSONObject().put("order_id", id).put("driver_id", driverId)
        // take(indexOf(status) + 1) replays every step up to and including status. For
        // driver_en_route, at index 2, the first three steps run. For pending, or any status not
        // listed, indexOf is −1, take(0) runs nothing and the order stays as created.
        for (s in steps.take(steps.indexOf(status) + 1)) {
            when (s) {
                "requested" -> passenger.post("requestOrder", JSONObject(d.toString()).put("driver_name", "王师傅"))
                "confirmed" -> passenger.accept(id)
                "driver_en_route" -> passenger.post("driverEnRoute", d)
                "driver_arrived" -> passenger.post("driverArrived", d)
                "pickup_confirmed" -> passenger.confirmPickup(id)
                "in_progress" -> passenger.post("startTrip", d)
            }
        }
        return id
    }

    /** Opens the order screen with the extras OrderHallFragment.navigateToOrderDetail sends. */
    private fun open(id: String): OrderActivity {
        // getDouble, getString and getInt throw JSONException when a key is missing, so the
        // server's order must carry every key read here.
        val o = passenger.post("getOrderById", JSONObject().put("order_id", id)).getJSONObject("order")
        val intent = Intent(RuntimeEnvironment.getApplication(), OrderActivity::class.java)
        for (k in listOf("start_lat", "start_lng", "end_lat", "end_lng", "cargo_long", "cargo_width", "cargo_height", "cargo_weight")) {
            intent.putExtra(k, o.getDouble(k))
        }
        intent.putExtra("orderId", id).putExtra("orderType", o.getString("order_type"))
            .putExtra("startLocation", o.getString("start_location")).putExtra("endLocation", o.getString("end_location"))
            .putExtra("fare", o.getString("fare")).putExtra("distance", o.getString("distance"))
            .putExtra("status", o.getString("status")).putExtra("startTime", o.getString("start_time"))
            .putExtra("isManualMode", DriverDataManager.dispatchMode == "manual")
            .putExtra("passenger_count", o.getInt("passenger_count")).putExtra("pickup_distance", 0.0)
            .putExtra("passenger_id", o.getString("passenger_id")).putExtra("remark", o.getString("remark"))
        return Robolectric.buildActivity(OrderActivity::class.java, intent).setup().get()
    }

    private fun connectDriver() {
        WebSocketClient.connect(driverId, "driver")
        // Waits until the server has registered the connection, so pushes sent after this reach
        // the driver.
        idleUntil { RideServer.shared.connected("driver", driverId) }
    }

    private fun serverStatus(id: String) =
        passenger.post("getOrderById", JSONObject().put("order_id", id)).getJSONObject("order").getString("status")

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun click(a: Activity, id: Int) {
        a.findViewById<Button>(id).performClick()
        // Idling runs the work the click posted before any assertion. Server answers still need
        // idleUntil.
        shadowOf(Looper.getMainLooper()).idle()
    }
}
