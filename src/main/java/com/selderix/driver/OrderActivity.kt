/*
 * Shows one order and lets the driver move it from acceptance to completion, cancel it, and chat
 * with the passenger. The fields come from intent extras set by the screen that opens it. Each
 * step button disables itself, calls ApiClient, and on success calls applyStatus through
 * stepCallback. applyStatus is also where pushed and auto-complete statuses arrive: it updates
 * currentStatus, the tracker and ActiveOrderStore, and updateUI then picks the buttons and chat to
 * show. WebSocket and GPS callbacks ignore other orders. Chat loads once, when the status first
 * becomes active, and is saved to SharedPreferences after each change. Completion, manual or
 * automatic, opens the rating screen and closes this one.
 */
package com.selderix.driver

import android.content.Intent
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 行程单详情：行程操作（接单到完成）、取消、与乘客聊天
 */
class OrderActivity : AppCompatActivity() {

    /**
     * isFromPassenger is true for incoming messages and false for the driver's own, as set in
     * loadMessages.
     */
    data class MessageItem(val sender: String, val content: String, val time: String, val isFromPassenger: Boolean)

    /**
     * These members are not private, and the activity itself is passed to DriveToStartCallback and
     * SendMessageCallback.
     */
    val messages = mutableListOf<MessageItem>()
    lateinit var messageAdapter: MessageListAdapter
    lateinit var driveToStartButton: Button
    var currentStatus = ""
    var orderId = ""
    var orderType = ""
    var startLat = 0.0
    var startLng = 0.0
    var endLat = 0.0
    var endLng = 0.0
    var passengerId = ""
    var distance = 0.0
    /**
     * Read as metres: showOrderDetails divides it by 1000 to show kilometres, and only shows it
     * when it is positive.
     */
    var pickupDistance = 0.0
    var needVehicleType = ""

    private lateinit var orderStatusText: TextView
    private lateinit var mapStatusText: TextView
    private lateinit var acceptOrderButton: Button
    private lateinit var arrivedAtStartButton: Button
    private lateinit var startTripButton: Button
    private lateinit var completeTripButton: Button
    private lateinit var cancelOrderButton: Button
    private lateinit var messageSection: View
    private lateinit var messageListView: ListView
    private lateinit var messageInput: EditText
    private lateinit var sendMessageButton: Button

    private var driverId = ""
    private var isManualMode = false
    /**
     * Makes loadMessages run at most once for this activity, however often updateUI runs.
     */
    private var messagesLoaded = false
    /**
     * 0.0 means no GPS fix has arrived yet; the passenger-distance update is skipped until one
     * does.
     */
    private var driverLat = 0.0
    private var driverLng = 0.0

    // Statuses in which the order is the driver's: chat is open and ActiveOrderStore holds it.
    private val activeStatuses = listOf(OrderStatus.STATUS_CONFIRMED, OrderStatus.STATUS_DRIVER_EN_ROUTE, OrderStatus.STATUS_DRIVER_ARRIVED, OrderStatus.STATUS_PICKUP_CONFIRMED, OrderStatus.STATUS_IN_PROGRESS)

    private val webSocketListener = object : WebSocketClient.WebSocketListener {
        override fun onOrderStatusUpdate(orderId: String, status: String, message: String) {
            runOnUiThread {
                // Pushes for other orders are ignored. The status is applied before any message is
                // shown.
                if (orderId != this@OrderActivity.orderId) return@runOnUiThread
                applyStatus(status)
                if (status == OrderStatus.STATUS_CANCELLED_BY_PASSENGER) {
                    mapStatusText.text = message.ifEmpty { "乘客已取消行程" }
                }
                if (message.isNotEmpty()) {
                    Toast.makeText(this@OrderActivity, message, Toast.LENGTH_SHORT).show()
                }
            }
        }

        override fun onNoOrder() {}

        override fun onChatMessage(orderId: String, senderId: String, senderName: String, content: String, senderType: String) {
            runOnUiThread {
                if (orderId != this@OrderActivity.orderId) return@runOnUiThread
                // The push carries no time, so the phone's clock at arrival is used.
                val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
                // Every pushed chat message is treated as coming from the passenger. An empty name
                // falls back to "乘客".
                messages.add(MessageItem(senderName.ifEmpty { "乘客" }, content, time, true))
                messageAdapter.notifyDataSetChanged()
                // Scrolls to the newest message.
                messageListView.setSelection(messages.size - 1)
                saveMessagesToLocal()
            }
        }

        override fun onPassengerLocationUpdate(orderId: String, lat: Double, lng: Double) {
            runOnUiThread {
                if (orderId != this@OrderActivity.orderId || driverLat == 0.0 || driverLng == 0.0) return@runOnUiThread
                val result = FloatArray(1)
                // Straight-line distance in metres, rounded to whole metres, for example 123.6
                // shows as "124米".
                Location.distanceBetween(driverLat, driverLng, lat, lng, result)
                mapStatusText.text = "乘客距您: ${String.format("%.0f", result[0])}米"
            }
        }

        override fun onPeerDisconnected(userId: String, orderId: String) {
            runOnUiThread {
                if (orderId == this@OrderActivity.orderId) mapStatusText.text = "乘客已断开连接"
            }
        }

        override fun onGeoAlert(orderId: String, alertLevel: Int, distanceMeters: Double, message: String) {
            runOnUiThread {
                if (orderId == this@OrderActivity.orderId) mapStatusText.text = message
            }
        }

        override fun onOrderFinalFee(orderId: String, feeJson: JSONObject) {
            runOnUiThread {
                if (orderId == this@OrderActivity.orderId) {
                    // Shows total_fare from the push with one decimal, or 0.0 when it is missing.
                    mapStatusText.text = "最终费用: ¥${String.format("%.1f", feeJson.optDouble("total_fare", 0.0))}"
                }
            }
        }

        override fun onConnected() {}
        override fun onDisconnected() {}
        override fun onError(error: String) {}
    }

    // The tracker calls these on the main thread.
    private val gpsListener = object : OrderGpsTracker.GpsTrackerListener {
        override fun onProximityToStartReached() {
            Toast.makeText(this@OrderActivity, "已到达起点附近（100米内）", Toast.LENGTH_SHORT).show()
        }

        override fun onProximityToEndReached() {
            Toast.makeText(this@OrderActivity, "即将到达终点（500米内）", Toast.LENGTH_SHORT).show()
        }

        override fun onDriverLocationUpdate(lat: Double, lng: Double) {
            driverLat = lat
            driverLng = lng
        }

        override fun onAutoCompleteTrip(feeJson: String) {
            // The tracker still tracks the finished order here; other orders are left alone.
            if (OrderGpsTracker.getCurrentTrackedOrderId() != orderId) return
            Toast.makeText(this@OrderActivity, "已到达终点，行程自动完成", Toast.LENGTH_SHORT).show()
            // The status is applied first, so the store and buttons reflect completion before
            // openRating closes the screen.
            applyStatus(OrderStatus.STATUS_COMPLETED)
            openRating(feeJson)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order)

        driverId = DriverDataManager.driverId
        // Missing extras fall back to empty strings, zeros, a "passenger" type and non-manual
        // mode.
        orderId = intent.getStringExtra("orderId") ?: ""
        orderType = intent.getStringExtra("orderType") ?: "passenger"
        currentStatus = intent.getStringExtra("status") ?: ""
        startLat = intent.getDoubleExtra("start_lat", 0.0)
        startLng = intent.getDoubleExtra("start_lng", 0.0)
        endLat = intent.getDoubleExtra("end_lat", 0.0)
        endLng = intent.getDoubleExtra("end_lng", 0.0)
        passengerId = intent.getStringExtra("passenger_id") ?: ""
        // distance arrives as a string of metres.
        distance = intent.getStringExtra("distance")?.toDoubleOrNull() ?: 0.0
        pickupDistance = intent.getDoubleExtra("pickup_distance", 0.0)
        needVehicleType = intent.getStringExtra("selected_vehicle_type") ?: ""
        isManualMode = intent.getBooleanExtra("isManualMode", false)

        orderStatusText = findViewById(R.id.orderStatusText)
        mapStatusText = findViewById(R.id.mapStatusText)
        acceptOrderButton = findViewById(R.id.acceptOrderButton)
        driveToStartButton = findViewById(R.id.driveToStartButton)
        arrivedAtStartButton = findViewById(R.id.arrivedAtStartButton)
        startTripButton = findViewById(R.id.startTripButton)
        completeTripButton = findViewById(R.id.completeTripButton)
        cancelOrderButton = findViewById(R.id.cancelOrderButton)
        messageSection = findViewById(R.id.messageSection)
        messageListView = findViewById(R.id.messageListView)
        messageInput = findViewById(R.id.messageInput)
        sendMessageButton = findViewById(R.id.sendMessageButton)

        // updateUI may call loadMessages, which uses messageAdapter, so the adapter must exist
        // before updateUI runs.
        messageAdapter = MessageListAdapter(this, R.layout.driver_item_message, emptyList())
        messageListView.adapter = messageAdapter

        // Details first, then click handlers, then updateUI for the starting status.
        showOrderDetails()
        setupButtons()
        updateUI()

        WebSocketClient.addListener(webSocketListener)
        OrderGpsTracker.addListener(gpsListener)
    }

    override fun onDestroy() {
        super.onDestroy()
        WebSocketClient.removeListener(webSocketListener)
        OrderGpsTracker.removeListener(gpsListener)
    }

    private fun showOrderDetails() {
        findViewById<TextView>(R.id.orderIdText).text = "行程单号: $orderId"
        // Any type other than "cargo" or "mixed" is labelled as passenger.
        val typeLabel = when (orderType) {
            "cargo" -> "载货"
            "mixed" -> "混载"
            else -> "载客"
        }
        findViewById<TextView>(R.id.orderTypeText).text = "行程模式: $typeLabel"
        findViewById<TextView>(R.id.startLocationText).text = "🟢起点: ${intent.getStringExtra("startLocation") ?: "---"}"
        findViewById<TextView>(R.id.endLocationText).text = "🔴终点: ${intent.getStringExtra("endLocation") ?: "---"}"
        val fare = intent.getStringExtra("fare") ?: ""
        val fareValue = fare.toDoubleOrNull()
        // A numeric fare shows with one decimal, for example "35" becomes "¥35.0". Anything else
        // shows as it is.
        findViewById<TextView>(R.id.fareText).text = if (fareValue != null) "¥" + String.format("%.1f", fareValue) else "¥$fare"
        // For example, 12345 m shows as "12.3公里".
        var distanceLabel = "📏行程: ${String.format("%.1f", distance / 1000)}公里"
        if (pickupDistance > 0) distanceLabel += "  距起点: ${String.format("%.1f", pickupDistance / 1000)}公里"
        findViewById<TextView>(R.id.distanceText).text = distanceLabel
        findViewById<TextView>(R.id.createTimeText).text = "开始时间: ${intent.getStringExtra("startTime") ?: ""}"
        findViewById<TextView>(R.id.passengerCountText).text = "人数: ${intent.getIntExtra("passenger_count", 0)}"
        val remark = intent.getStringExtra("remark") ?: ""
        findViewById<TextView>(R.id.remarkText).text = if (remark.isNotEmpty()) "备注: $remark" else "备注: 无"

        // Cargo and mixed orders carry cargo.
        if (orderType != "passenger") {
            findViewById<View>(R.id.cargoInfoCard).visibility = View.VISIBLE
            val length = intent.getDoubleExtra("cargo_long", 0.0)
            val width = intent.getDoubleExtra("cargo_width", 0.0)
            val height = intent.getDoubleExtra("cargo_height", 0.0)
            // Sizes print as plain doubles, for example 120.0.
            findViewById<TextView>(R.id.cargoDimText).text = "长: ${length}cm x 宽: ${width}cm x 高: ${height}cm"
            findViewById<TextView>(R.id.cargoWeightText).text = "重量: ${intent.getDoubleExtra("cargo_weight", 0.0)}kg"
        }
    }

    private fun setupButtons() {
        acceptOrderButton.setOnClickListener {
            // The button stays disabled until stepCallback either applies the new status or
            // re-enables it on failure.
            acceptOrderButton.isEnabled = false
            // REQUESTED is not an active status, so on success applyStatus removes the order from
            // ActiveOrderStore. updateUI then shows no action button until a pushed status
            // arrives.
            ApiClient.requestOrder(driverId, orderId, orderType, passengerId, DriverDataManager.userName,
                stepCallback(acceptOrderButton, OrderStatus.STATUS_REQUESTED, "请求行程成功，请等待乘客确认"))
        }
        driveToStartButton.setOnClickListener {
            driveToStartButton.isEnabled = false
            // Uses DriveToStartCallback, not stepCallback, so moving to the en-route status
            // depends on that class.
            ApiClient.driverEnRoute(orderId, orderType, driverId, passengerId, pickupDistance, DriveToStartCallback(this))
        }
        arrivedAtStartButton.setOnClickListener {
            arrivedAtStartButton.isEnabled = false
            ApiClient.driverArrived(orderId, orderType, driverId, passengerId,
                stepCallback(arrivedAtStartButton, OrderStatus.STATUS_DRIVER_ARRIVED, "已到达起点"))
        }
        startTripButton.setOnClickListener {
            startTripButton.isEnabled = false
            ApiClient.startTrip(orderId, orderType, driverId, passengerId,
                stepCallback(startTripButton, OrderStatus.STATUS_IN_PROGRESS, "行程已开始"))
        }
        completeTripButton.setOnClickListener {
            completeTripButton.isEnabled = false
            // passengerId comes before driverId here, unlike the other step calls. On success, the
            // raw answer goes to openRating, which reads the fee keys from it.
            ApiClient.endTrip(orderId, orderType, passengerId, driverId, distance.toFloat(), pickupDistance.toFloat(), needVehicleType,
                stepCallback(completeTripButton, OrderStatus.STATUS_COMPLETED, "行程已完成") { openRating(it) })
        }
        cancelOrderButton.setOnClickListener {
            // Asks for confirmation first. On success the order becomes CANCELLED_BY_DRIVER, so
            // applyStatus removes it from the store before finish.
            AlertDialog.Builder(this)
                .setTitle("取消行程单")
                .setMessage("确定要取消该行程单吗？")
                .setPositiveButton("确定") { _, _ ->
                    cancelOrderButton.isEnabled = false
                    ApiClient.cancelOrder(orderId, passengerId, "driver", orderType, driverId,
                        stepCallback(cancelOrderButton, OrderStatus.STATUS_CANCELLED_BY_DRIVER, "行程单已取消") { finish() })
                }
                .setNegativeButton("返回") { _, _ -> }
                .show()
        }
        sendMessageButton.setOnClickListener {
            val content = messageInput.text.toString().trim()
            // A message that is only whitespace is rejected before any request is sent.
            if (content.isEmpty()) {
                Toast.makeText(this, "请输入消息内容", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            sendMessageButton.isEnabled = false
            ApiClient.sendMessage(orderId, driverId, passengerId, content, "driver", "passenger", DriverDataManager.userName,
                SendMessageCallback(this, messageInput, content, sendMessageButton))
        }
    }

    /**
     * On success the new status is applied and onDone gets the raw answer. Every failure shows the
     * message and enables the button again.
     */
    private fun stepCallback(button: Button, newStatus: String, doneText: String, onDone: (String) -> Unit = {}) =
        object : ApiClient.ApiCallback {
            override fun onSuccess(response: String) {
                runOnUiThread {
                    try {
                        val result = JSONObject(response)
                        // Only the string "true" counts as success. A missing key throws and lands
                        // in the catch, which re-enables the button.
                        if (result.getString("success") == "true") {
                            Toast.makeText(this@OrderActivity, doneText, Toast.LENGTH_SHORT).show()
                            applyStatus(newStatus)
                            // Runs after applyStatus, so the status is already set when the rating
                            // screen opens or the screen finishes.
                            onDone(response)
                        } else {
                            Toast.makeText(this@OrderActivity, result.optString("message", "操作失败"), Toast.LENGTH_SHORT).show()
                            button.isEnabled = true
                        }
                    } catch (e: Exception) {
                        Toast.makeText(this@OrderActivity, "解析响应失败", Toast.LENGTH_SHORT).show()
                        button.isEnabled = true
                    }
                }
            }

            override fun onFailure(error: String) {
                runOnUiThread {
                    Toast.makeText(this@OrderActivity, "操作失败: $error", Toast.LENGTH_SHORT).show()
                    button.isEnabled = true
                }
            }
        }

    /**
     * Sets the status here, in the tracker (only for the order it tracks; completed and cancelled
     * stop it) and in ActiveOrderStore, then redraws the buttons.
     */
    private fun applyStatus(status: String) {
        currentStatus = status
        // Leaves the tracker alone when it follows a different order or none.
        if (OrderGpsTracker.getCurrentTrackedOrderId() == orderId) {
            OrderGpsTracker.updateStatus(status)
        }
        // Every active status runs both store calls. Any other status, including PENDING and
        // REQUESTED, removes the order from the store.
        if (status in activeStatuses) {
            ActiveOrderStore.ensureOrderExists(orderId, status)
            ActiveOrderStore.updateOrderStatus(orderId, status)
        } else {
            ActiveOrderStore.removeOrder(orderId)
        }
        updateUI()
    }

    /**
     * Opens the rating screen with the fees of the endTrip answer (top-level keys) and closes this
     * screen.
     */
    private fun openRating(response: String) {
        // On the stepCallback path this runs inside its try, so a malformed answer ends in that
        // catch.
        val result = JSONObject(response)
        val intent = Intent(this, DriverRatingActivity::class.java).apply {
            putExtra("order_id", orderId)
            putExtra("order_type", orderType)
            putExtra("driver_id", driverId)
            putExtra("passenger_id", passengerId)
            for (key in listOf(
                "fee_base_fare", "fee_pickup_base_fare", "fee_pickup_distance_fare", "fee_pickup_idle_fare",
                "fee_trip_idle_fare", "fee_trip_mileage_fare", "fee_pickup_fee_distance", "fee_pickup_idle_times",
                "fee_trip_fee_mileage", "fee_trip_idle_times", "total_fare"
            )) {
                // A missing key is passed on as an empty string.
                putExtra(key, result.optString(key))
            }
            // The answer's created_at is passed to the rating screen as fee_created_at.
            putExtra("fee_created_at", result.optString("created_at"))
        }
        startActivity(intent)
        // Finishing means Back does not return to the completed order.
        finish()
    }

    fun updateUI() {
        orderStatusText.text = "状态: ${OrderStatus.getDisplayText(currentStatus)}"
        // The status picks the visible buttons. PENDING shows accept only in manual mode.
        // CONFIRMED shows drive-to-start and cancel, EN_ROUTE shows arrived and cancel, ARRIVED or
        // PICKUP_CONFIRMED shows start and cancel, and IN_PROGRESS shows only complete.
        acceptOrderButton.visibility = if (currentStatus == OrderStatus.STATUS_PENDING && isManualMode) View.VISIBLE else View.GONE
        driveToStartButton.visibility = if (currentStatus == OrderStatus.STATUS_CONFIRMED) View.VISIBLE else View.GONE
        arrivedAtStartButton.visibility = if (currentStatus == OrderStatus.STATUS_DRIVER_EN_ROUTE) View.VISIBLE else View.GONE
        startTripButton.visibility = if (currentStatus == OrderStatus.STATUS_DRIVER_ARRIVED || currentStatus == OrderStatus.STATUS_PICKUP_CONFIRMED) View.VISIBLE else View.GONE
        completeTripButton.visibility = if (currentStatus == OrderStatus.STATUS_IN_PROGRESS) View.VISIBLE else View.GONE
        cancelOrderButton.visibility = if (currentStatus in activeStatuses && currentStatus != OrderStatus.STATUS_IN_PROGRESS) View.VISIBLE else View.GONE

        // Chat shows only while the order is active. The first time it is shown, messages are
        // loaded.
        if (currentStatus in activeStatuses) {
            messageSection.visibility = View.VISIBLE
            if (!messagesLoaded) loadMessages()
        } else {
            messageSection.visibility = View.GONE
        }
    }

    /**
     * Shows the locally saved messages at once, then replaces them with the server's list.
     */
    private fun loadMessages() {
        // Set before loading, so a later updateUI in the same status does not load again.
        messagesLoaded = true
        // Messages are stored under the order id; an order with no entry starts from an empty
        // array.
        val saved = JSONArray(getSharedPreferences("order_messages", MODE_PRIVATE).getString(orderId, "[]") ?: "[]")
        for (i in 0 until saved.length()) {
            val m = saved.getJSONObject(i)
            messages.add(MessageItem(m.optString("sender"), m.optString("content"), m.optString("time"), m.optBoolean("from_passenger")))
        }
        messageAdapter.notifyDataSetChanged()

        ApiClient.getMessages(driverId, orderId, object : ApiClient.ApiCallback {
            override fun onSuccess(response: String) {
                runOnUiThread {
                    try {
                        val result = JSONObject(response)
                        if (result.getString("success") == "true") {
                            val list = result.getJSONArray("messages")
                            // The server list replaces everything, including chat pushed while the
                            // request was running. An answer whose success is not "true" leaves
                            // the local list as it is.
                            messages.clear()
                            for (i in 0 until list.length()) {
                                val m = list.getJSONObject(i)
                                // Any sender_type other than "driver" counts as the passenger,
                                // whose empty name shows as "乘客". The driver's own messages show
                                // as "我".
                                val fromPassenger = m.optString("sender_type") != "driver"
                                val sender = if (fromPassenger) m.optString("sender_name").ifEmpty { "乘客" } else "我"
                                // created_at is "yyyy-MM-dd HH:mm:ss"; the list shows the time only.
                                messages.add(MessageItem(sender, m.optString("content"), m.optString("created_at").substringAfter(" "), fromPassenger))
                            }
                            messageAdapter.notifyDataSetChanged()
                            // Refreshes the local copy, so the next visit first shows the server's
                            // list.
                            saveMessagesToLocal()
                        }
                    } catch (e: Exception) {
                        Toast.makeText(this@OrderActivity, "获取消息失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            override fun onFailure(error: String) {
                runOnUiThread {
                    Toast.makeText(this@OrderActivity, "获取消息失败: $error", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /** Keeps the chat of this order in SharedPreferences as a JSON array under its order id. */
    fun saveMessagesToLocal() {
        val array = JSONArray()
        for (m in messages) {
            // Uses the same keys that loadMessages reads back: sender, content, time and
            // from_passenger.
            array.put(JSONObject().apply {
                put("sender", m.sender)
                put("content", m.content)
                put("time", m.time)
                put("from_passenger", m.isFromPassenger)
            })
        }
        // Overwrites the whole saved array for this order on each call.
        getSharedPreferences("order_messages", MODE_PRIVATE).edit().putString(orderId, array.toString()).apply()
    }
}
