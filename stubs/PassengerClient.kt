/*
 * Stand-in for the passenger's app: through the stand-in server (RideServer) it creates orders,
 * accepts or rejects a driver's request, confirms pickup, reports its location, chats and cancels,
 * and listens on /ws as user type "passenger". Tests use it to play the passenger.
 */
package stubs

import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject

class PassengerClient(
    val id: String = "p1",
    val name: String = "张乘客",
    val phone: String = "13900000001",
    private val server: RideServer = RideServer.shared
) {
    private val http = OkHttpClient()
    private var socket: WebSocket? = null

    /** Every message received on /ws, oldest first. */
    val received = CopyOnWriteArrayList<JSONObject>()

    /** Posts [body] to the server's [name] endpoint and returns its JSON answer. */
    fun post(name: String, body: JSONObject): JSONObject {
        val request = Request.Builder().url("${server.baseUrl}/$name")
            .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build()
        return http.newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }

    /** Creates an order and returns its id; a scheduled order (realOrder false) needs startTime. */
    fun createOrder(
        start: String, startLat: Double, startLng: Double, end: String, endLat: Double, endLng: Double,
        orderType: String = "passenger", passengerCount: Int = 1, vehicleType: String = "",
        realOrder: Boolean = true, startTime: String = "", remark: String = "", fare: Double? = null,
        cargoLong: Double = 0.0, cargoWidth: Double = 0.0, cargoHeight: Double = 0.0, cargoWeight: Double = 0.0
    ): String {
        val body = JSONObject().put("passenger_id", id).put("passenger_name", name).put("passenger_phone", phone)
            .put("order_type", orderType).put("start_location", start).put("start_lat", startLat).put("start_lng", startLng)
            .put("end_location", end).put("end_lat", endLat).put("end_lng", endLng).put("passenger_count", passengerCount)
            .put("selected_vehicle_type", vehicleType).put("real_order", realOrder).put("start_time", startTime)
            .put("remark", remark).put("cargo_long", cargoLong).put("cargo_width", cargoWidth)
            .put("cargo_height", cargoHeight).put("cargo_weight", cargoWeight)
        fare?.let { body.put("fare", it) }
        return post("createOrder", body).getString("order_id")
    }

    fun accept(orderId: String) = post("respondToDriverRequest", order(orderId).put("accept", true))

    fun reject(orderId: String) = post("respondToDriverRequest", order(orderId).put("accept", false))

    fun confirmPickup(orderId: String) = post("confirmPickup", order(orderId))

    fun reportLocation(orderId: String, lat: Double, lng: Double) =
        post("updatePassengerLocation", order(orderId).put("lat", lat).put("lng", lng))

    /** Sends a chat message to the order's driver through sendMessage. */
    fun sendMessage(orderId: String, content: String): JSONObject {
        val driverId = post("getOrderById", JSONObject().put("order_id", orderId)).getJSONObject("order").getString("driver_id")
        return post("sendMessage", JSONObject().put("order_id", orderId).put("sender_id", id).put("receiver_id", driverId)
            .put("content", content).put("sender_type", "passenger").put("receiver_type", "driver").put("sender_name", name))
    }

    fun cancel(orderId: String) =
        post("cancelOrder", order(orderId).put("order_type", "passenger").put("user_type", "passenger").put("driver_id", ""))

    /** Connects to /ws as a passenger and returns once the server has answered "connected". */
    fun connect() {
        val url = "ws" + server.baseUrl.removePrefix("http") + "/ws"
        socket = http.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send(JSONObject().put("type", "connect").put("user_id", id).put("user_type", "passenger").toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                received.add(JSONObject(text))
            }
        })
        checkNotNull(awaitMessage("connected")) { "no answer to connect" }
    }

    /** Says goodbye and closes the connection, as the passenger app does. */
    fun disconnect() {
        socket?.send(JSONObject().put("type", "disconnect").put("user_id", id).toString())
        socket?.close(1000, "User disconnected")
        socket = null
    }

    /** Waits for the first unread message of [type], removes it from [received] and returns it; null on timeout. */
    fun awaitMessage(type: String, timeoutMs: Long = 5000): JSONObject? {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            received.firstOrNull { it.optString("type") == type }?.let { received.remove(it); return it }
            Thread.sleep(20)
        }
        return null
    }

    private fun order(orderId: String) = JSONObject().put("order_id", orderId).put("passenger_id", id)
}
