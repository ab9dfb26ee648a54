/*
 * Keeps one OkHttp WebSocket to the server, sends the user's identity on each open and a JSON
 * heartbeat every 30 s, and reconnects on its own until disconnect is called. connect saves the
 * user and calls doConnect; the socket callbacks then drive the connect message, the heartbeat
 * chain, message dispatch and scheduleReconnect. Incoming JSON is routed by its type field to
 * every registered WebSocketListener, and some types also raise notifications. Heartbeat and retry
 * timers run on the main-thread Handler while socket callbacks run on OkHttp's threads, so the
 * socket field is compared by identity before it is cleared.
 */
package com.selderix.driver

import android.os.Handler
import android.os.Looper
import android.util.Log

import java.net.NetworkInterface
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket

object WebSocketClient {

    private const val TAG = "WebSocketDriverClient"
    /**
     * Read on every doConnect, so a changed system property takes effect on the next reconnect;
     * without the property the default URL is used.
     */
    private val WS_URL: String get() = System.getProperty("driver.ws.url", "wss://ws.ridehail.example/ws")

    /**
     * One client serves every socket; its ping interval makes OkHttp send protocol pings and fail
     * the socket when no pong returns, separately from the JSON heartbeat below.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(15, TimeUnit.SECONDS)
        .pingInterval(30, TimeUnit.SECONDS)
        .build()

    // Written by the socket's callbacks on OkHttp's threads and read on the main thread.
    @Volatile private var webSocket: WebSocket? = null
    /**
     * True between connect and disconnect; scheduleReconnect and its queued runnables do nothing
     * while it is false.
     */
    @Volatile private var reconnectEnabled = false
    @Volatile private var reconnectAttempts = 0
    /**
     * Wait before a short retry; connect and onOpen set it to 1000 ms and nothing in this object
     * changes it otherwise.
     */
    @Volatile private var reconnectDelay = 1000L
    /**
     * Held so a newer schedule or disconnect can remove the pending retry from the handler.
     */
    private var reconnectRunnable: Runnable? = null
    private var heartbeatRunnable: Runnable? = null
    // Screens add and remove listeners on the main thread while socket callbacks iterate them.
    private val listeners = CopyOnWriteArraySet<WebSocketListener>()
    private val handler = Handler(Looper.getMainLooper())

    // 心跳间隔 30 秒
    private const val HEARTBEAT_INTERVAL_MS = 30000L
    // 重连失败后等 180 秒再试
    private const val RECONNECT_COOLDOWN_MS = 180000L
    private const val MAX_RECONNECT_ATTEMPTS = 3

    // 缓存的公网 IP
    private var cachedPublicIp: String? = null

    /**
     * Both stay empty until connect; with an empty user id the heartbeat stops and disconnect
     * sends no disconnect message.
     */
    private var savedUserId: String = ""
    private var savedUserType: String = ""

    /**
     * Message callbacks arrive on OkHttp's reader thread, not the main thread, so a listener that
     * touches views has to switch threads itself. Methods with bodies are optional; the rest must
     * be implemented.
     */
    interface WebSocketListener {
        fun onOrderStatusUpdate(orderId: String, status: String, message: String)
        fun onNewOrder(orderId: String) {}
        fun onNoOrder()
        fun onChatMessage(orderId: String, senderId: String, senderName: String, content: String, senderType: String)
        fun onForceLogout(message: String) {}
        fun onPassengerLocationUpdate(orderId: String, lat: Double, lng: Double) {}
        fun onPeerDisconnected(userId: String, orderId: String) {}
        fun onConnected()
        fun onDisconnected()
        fun onError(error: String)
        fun onGeoAlert(orderId: String, alertLevel: Int, distanceMeters: Double, message: String) {}
        fun onOrderFinalFee(orderId: String, feeJson: org.json.JSONObject) {}
    }

    /**
     * The set ignores a listener already registered, so adding it twice still gives one callback
     * per event.
     */
    fun addListener(listener: WebSocketListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: WebSocketListener) {
        listeners.remove(listener)
    }

    /**
     * Returns, in order of preference, the cached public address, a fresh one from the HTTP
     * lookup, the first non-loopback site-local interface address, or "unknown". The lookup blocks
     * for up to about 3 s to connect plus 3 s to read.
     */
    private fun getLocalIpAddress(): String {
        // 优先通过 HTTP 获取公网 IP
        cachedPublicIp?.let { return it }
        try {
            val url = java.net.URL(System.getProperty("driver.ip.url", "https://api.ipify.org"))
            val conn = url.openConnection() as java.net.HttpURLConnection
            conn.connectTimeout = 3000
            conn.readTimeout = 3000
            val publicIp = conn.inputStream.bufferedReader().use { it.readText() }.trim()
            // Only a non-blank public address is cached; a blank body or the local fallback is
            // not, so later opens try the lookup again.
            if (publicIp.isNotEmpty()) {
                cachedPublicIp = publicIp
                return publicIp
            }
        } catch (e: Exception) {
            // ignore, fallback to local
        }
        // fallback: 获取本地 IP
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                val addresses = networkInterface.inetAddresses
                while (addresses.hasMoreElements()) {
                    val address = addresses.nextElement()
                    // Site-local limits this to private ranges such as 10.x, 172.16–31.x and
                    // 192.168.x; public and link-local addresses are skipped.
                    if (!address.isLoopbackAddress && address.isSiteLocalAddress) {
                        return address.hostAddress ?: "unknown"
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get local IP", e)
        }
        return "unknown"
    }

    /**
     * Re-arms reconnecting and resets its counters even when a socket already exists; then the new
     * user id reaches only later heartbeats and the connect message of the next open.
     */
    fun connect(userId: String, userType: String) {
        // 保存用户信息，重连时复用
        savedUserId = userId
        savedUserType = userType
        reconnectEnabled = true
        reconnectDelay = 1000L
        reconnectAttempts = 0

        if (webSocket != null) {
            Log.d(TAG, "WebSocket already connected")
            return
        }
        doConnect()
    }

    /**
     * Stores the new socket at once, before it opens, so isConnected and connect's guard see it
     * while it is still connecting.
     */
    private fun doConnect() {
        val request = Request.Builder()
            .url(WS_URL)
            .build()

        webSocket = client.newWebSocket(
            request,
            object : okhttp3.WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    Log.d(TAG, "WebSocket connected")
                    reconnectDelay = 1000L
                    reconnectAttempts = 0

                    // Runs on OkHttp's thread and may block there on the IP lookup; the connect
                    // message and onConnected wait for it.
                    val clientIp = getLocalIpAddress()

                    val connectMsg = org.json.JSONObject().apply {
                        put("type", "connect")
                        put("user_id", savedUserId)
                        put("user_type", savedUserType)
                        put("ipaddr", clientIp)
                    }
                    // Sent on every open, including each reconnect, using the values saved by
                    // connect.
                    webSocket.send(connectMsg.toString())

                    for (listener in listeners) {
                        listener.onConnected()
                    }

                    // The first beat goes out 30 s after open; startHeartbeat cancels any earlier
                    // chain first.
                    startHeartbeat()
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    Log.d(TAG, "WebSocket message received: $text")
                    handleMessage(text)
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    Log.d(TAG, "WebSocket closing: $code $reason")
                    // Answering the server's close with a normal close completes the handshake,
                    // after which OkHttp calls onClosed.
                    webSocket.close(1000, null)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    Log.d(TAG, "WebSocket closed: $code $reason")
                    // A late close of a socket that disconnect and connect have already replaced
                    // leaves the newer socket and its heartbeat alone.
                    if (this@WebSocketClient.webSocket === webSocket) {
                        stopHeartbeat()
                        this@WebSocketClient.webSocket = null
                    }
                    // Listeners hear of every close, even of a replaced socket; after disconnect,
                    // scheduleReconnect returns at once because reconnecting is off.
                    for (listener in listeners) {
                        listener.onDisconnected()
                    }
                    scheduleReconnect()
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    Log.e(TAG, "WebSocket failure: ${t.message}", t)
                    stopHeartbeat()
                    // A refused connect can fail before doConnect has stored the socket, so the
                    // field is cleared on the main thread, after that store.
                    handler.post { if (this@WebSocketClient.webSocket === webSocket) this@WebSocketClient.webSocket = null }
                    for (listener in listeners) {
                        // A throwable with no message is reported as its class name and toString,
                        // for example "EOFException: java.io.EOFException".
                        listener.onError(t.message ?: t.javaClass.simpleName + ": " + t.toString())
                    }
                    scheduleReconnect()
                }
            }
        )
    }

    /**
     * Each of the first three failures or closes waits reconnectDelay (1000 ms) and raises the
     * count to 1, 2, then 3; the fourth finds 3 >= 3, resets the count to 0 and waits 180 s, then
     * the cycle repeats. A successful open resets the count, and each call first removes the
     * pending retry so at most one is queued.
     */
    private fun scheduleReconnect() {
        if (!reconnectEnabled) return
        reconnectRunnable?.let { handler.removeCallbacks(it) }

        if (reconnectAttempts >= MAX_RECONNECT_ATTEMPTS) {
            // 连续失败 3 次，等 180 秒再重连
            reconnectAttempts = 0
            Log.d(TAG, "Reconnect failed $MAX_RECONNECT_ATTEMPTS times, waiting ${RECONNECT_COOLDOWN_MS / 1000}s before next attempt")
            reconnectRunnable = Runnable {
                // Skips the attempt if disconnect ran or a socket was created meanwhile, so a
                // second socket is not opened.
                if (reconnectEnabled && webSocket == null) {
                    Log.d(TAG, "Cooldown ended, reconnecting...")
                    doConnect()
                }
            }
            handler.postDelayed(reconnectRunnable!!, RECONNECT_COOLDOWN_MS)
        } else {
            reconnectAttempts++
            Log.d(TAG, "Reconnecting... (attempt $reconnectAttempts/$MAX_RECONNECT_ATTEMPTS)")
            reconnectRunnable = Runnable {
                if (reconnectEnabled && webSocket == null) {
                    Log.d(TAG, "Reconnecting...")
                    doConnect()
                }
            }
            handler.postDelayed(reconnectRunnable!!, reconnectDelay)
        }
    }

    private fun startHeartbeat() {
        stopHeartbeat()
        heartbeatRunnable = Runnable {
            // When the socket is gone or no user is set, the beat neither sends nor reposts, which
            // ends the chain.
            if (webSocket != null && savedUserId.isNotEmpty()) {
                val hb = org.json.JSONObject().apply {
                    put("type", "heartbeat")
                    put("user_id", savedUserId)
                }
                webSocket?.send(hb.toString())
                // Reposting through the field lets stopHeartbeat's removeCallbacks cancel the next
                // beat too.
                heartbeatRunnable?.let { handler.postDelayed(it, HEARTBEAT_INTERVAL_MS) }
            }
        }
        handler.postDelayed(heartbeatRunnable!!, HEARTBEAT_INTERVAL_MS)
    }

    private fun stopHeartbeat() {
        heartbeatRunnable?.let { handler.removeCallbacks(it) }
        heartbeatRunnable = null
    }

    /**
     * Reconnecting is turned off before the close so the callbacks that follow schedule no retry;
     * the disconnect message goes out while the socket is still open.
     */
    fun disconnect() {
        stopHeartbeat()
        reconnectEnabled = false
        reconnectRunnable?.let { handler.removeCallbacks(it) }
        reconnectRunnable = null

        if (webSocket != null && savedUserId.isNotEmpty()) {
            val disconnectMsg = org.json.JSONObject().apply {
                put("type", "disconnect")
                put("user_id", savedUserId)
            }
            webSocket?.send(disconnectMsg.toString())
        }

        webSocket?.close(1000, "User disconnected")
        // Clearing here makes this socket's later onClosed fail its identity check, so a newer
        // socket and its heartbeat are left alone.
        webSocket = null
    }

    /**
     * Drops the message when there is no socket; the result of send is not checked.
     */
    fun sendMessage(message: String) {
        webSocket?.send(message)
    }

    /**
     * Runs on OkHttp's reader thread. Missing string fields come back as empty strings, unknown
     * types are ignored, and text that is not a JSON object is logged and dropped.
     */
    private fun handleMessage(text: String) {
        try {
            val json = org.json.JSONObject(text)
            when (json.optString("type")) {
                "order_status_update" -> {
                    val orderId = json.optString("order_id")
                    val status = json.optString("status")
                    val message = json.optString("message")
                    for (listener in listeners) {
                        listener.onOrderStatusUpdate(orderId, status, message)
                    }
                    // 显示订单通知
                    if (message.isNotEmpty()) {
                        // Only messages with text raise a notification; listeners are called
                        // either way.
                        NotificationHelper.showOrderNotification(orderId, status, message)
                    }
                }
                "order_final_fee" -> {
                    val orderId = json.optString("order_id")
                    for (listener in listeners) {
                        // Listeners get the whole message object so they can read whatever fee
                        // fields it carries.
                        listener.onOrderFinalFee(orderId, json)
                    }
                }
                "new_order" -> {
                    val orderId = json.optString("order_id")
                    // A new_order without an order id reaches no listener.
                    if (orderId.isNotEmpty()) {
                        for (listener in listeners) {
                            listener.onNewOrder(orderId)
                        }
                    }
                }
                "no_order" -> {
                    for (listener in listeners) {
                        listener.onNoOrder()
                    }
                }
                "chat_message" -> {
                    val orderId = json.optString("order_id")
                    val senderId = json.optString("sender_id")
                    val senderName = json.optString("sender_name")
                    val content = json.optString("content")
                    val senderType = json.optString("sender_type")
                    // 空消息不显示
                    if (content.isBlank()) {
                        Log.d(TAG, "Skipping empty chat message")
                        // Returns from handleMessage, so neither listeners nor the chat
                        // notification see a blank message.
                        return
                    }
                    for (listener in listeners) {
                        listener.onChatMessage(orderId, senderId, senderName, content, senderType)
                    }
                    // 显示聊天通知
                    NotificationHelper.showChatNotification(orderId, senderName, content)
                }
                "force_logout" -> {
                    // 其他地方登录，被踢下线
                    val message = json.optString("message", "当前用户已经在别处登录")
                    for (listener in listeners) {
                        listener.onForceLogout(message)
                    }
                }
                "passenger_location_update" -> {
                    // 乘客位置上报
                    val orderId = json.optString("order_id")
                    // A missing coordinate arrives as 0.0 rather than being rejected.
                    val lat = json.optDouble("lat", 0.0)
                    val lng = json.optDouble("lng", 0.0)
                    for (listener in listeners) {
                        listener.onPassengerLocationUpdate(orderId, lat, lng)
                    }
                }
                "peer_disconnected" -> {
                    val userId = json.optString("user_id")
                    val orderId = json.optString("order_id")
                    for (listener in listeners) {
                        listener.onPeerDisconnected(userId, orderId)
                    }
                }
                "connected" -> {
                    // 服务端确认连接成功
                    Log.d(TAG, "Server acknowledged connection")
                }
                "error" -> {
                    val message = json.optString("message", "Unknown error")
                    for (listener in listeners) {
                        listener.onError(message)
                    }
                }
                "geo_alert" -> {
                    val orderId = json.optString("order_id")
                    val alertLevel = json.optInt("alert_level", 0)
                    val distanceMeters = json.optDouble("distance_meters", 0.0)
                    val message = json.optString("message", "")
                    for (listener in listeners) {
                        listener.onGeoAlert(orderId, alertLevel, distanceMeters, message)
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to parse WebSocket message: ${e.message}")
        }
    }

    /**
     * True from the moment doConnect stores a socket, so it also reports one still opening; it
     * turns false after disconnect, a matching close, or a failure once the main thread clears the
     * field.
     */
    fun isConnected(): Boolean {
        return webSocket != null
    }
}
