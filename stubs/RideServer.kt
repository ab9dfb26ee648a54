/*
 * Stand-in for the servers the driver app talks to and that can't be had here: the ride-hailing
 * backend (ApiClient's HTTP calls and WebSocketClient's /ws), the passenger app's side of an order
 * (createOrder, respondToDriverRequest, confirmPickup, updatePassengerLocation; see PassengerClient),
 * the public-IP lookup, and, through MapServices, the AMap, Tianditu and Baidu web services. It serves
 * on 127.0.0.1 with okhttp's MockWebServer and keeps its state in memory for the run. Vehicle types
 * and the tariff come from stubs/vehicle_types.json.
 */
package stubs

import java.io.File
import java.net.InetAddress
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject

class RideServer {

    companion object {
        private val instance by lazy { RideServer().start() }

        /**
         * One server per JVM (per Robolectric sandbox, which loads its own copy of this class),
         * started on first use; each use points the app's settings at it.
         */
        val shared: RideServer get() = instance.pointAppHere()

        private const val ROAD_FACTOR = 1.3
        private const val SPEED_MPS = 40 / 3.6
        private val ACTIVE = listOf("requested", "confirmed", "driver_en_route", "driver_arrived", "pickup_confirmed", "in_progress")
        private val FROM = mapOf(
            "requested" to "pending", "confirmed" to "requested", "rejected_by_passenger" to "requested",
            "driver_en_route" to "confirmed", "driver_arrived" to "driver_en_route", "pickup_confirmed" to "driver_arrived",
            "in_progress" to "pickup_confirmed", "completed" to "in_progress"
        )
        private val TEXT = mapOf(
            "requested" to "司机已请求接单", "confirmed" to "乘客已确认行程", "rejected_by_passenger" to "乘客拒绝了接单请求",
            "driver_en_route" to "司机正在前往起点", "driver_arrived" to "司机已到达起点", "pickup_confirmed" to "乘客已上车",
            "in_progress" to "行程已开始", "completed" to "行程已完成",
            "cancelled_by_driver" to "司机已取消行程", "cancelled_by_passenger" to "乘客已取消行程"
        )
        private val ORDER_FIELDS = mapOf(
            "passenger_id" to "", "passenger_name" to "", "passenger_phone" to "", "order_type" to "passenger",
            "start_location" to "", "end_location" to "", "real_order" to true, "start_time" to "",
            "selected_vehicle_type" to "", "cargo_long" to 0.0, "cargo_width" to 0.0, "cargo_height" to 0.0,
            "cargo_weight" to 0.0, "passenger_count" to 1, "remark" to ""
        )
        private val DRIVER_KEYS = listOf("driver_id", "driver_name", "driver_phone", "driver_license", "driver_vehicle_type", "vehicle_plate_number")

        private fun format() = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        private fun now() = format().format(Date())
        private fun r2(x: Double) = Math.round(x * 100) / 100.0

        /** Great-circle distance in metres. */
        private fun metres(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            val a = sin(Math.toRadians(lat2 - lat1) / 2).let { it * it } +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(Math.toRadians(lng2 - lng1) / 2).let { it * it }
            return 2 * 6371000.0 * asin(sqrt(a))
        }
    }

    private class Account(val id: String, val type: String, val phone: String, val name: String, val password: String, val license: String) {
        var deleted = false
        var dispatchMode = "manual"
        var acceptance = false
        var income = 0.0
        var lat: Double? = null
        var lng = 0.0
        val vehicles = mutableListOf<JSONObject>()
        var current: JSONObject? = null
    }

    private class Order(val o: JSONObject) {
        var updated = System.currentTimeMillis()
        var arrivedAt = 0L
        var pickedAt = 0L
        var startedAt = 0L
        val id: String get() = o.getString("order_id")
        var status: String
            get() = o.getString("status")
            set(v) { o.put("status", v); updated = System.currentTimeMillis() }
        fun s(k: String): String = o.optString(k)
        fun d(k: String) = o.optDouble(k, 0.0)
    }

    private val server = MockWebServer()
    private val lock = Any()
    private val accounts = LinkedHashMap<String, Account>()
    private val orders = LinkedHashMap<String, Order>()
    private val messages = mutableListOf<JSONObject>()
    private val codes = HashMap<String, String>()
    private val sockets = HashMap<String, WebSocket>()
    private val heartbeats = HashMap<String, Int>()
    private var nextId = 1
    private val data by lazy { JSONObject(File("stubs/vehicle_types.json").readText()) }

    val baseUrl: String get() = "http://127.0.0.1:${server.port}"

    fun start(): RideServer {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = handle(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return this
    }

    /** Points the app's address settings at this server. */
    fun pointAppHere(): RideServer {
        System.setProperty("driver.api.url", baseUrl)
        System.setProperty("driver.ws.url", "ws://127.0.0.1:${server.port}/ws")
        System.setProperty("driver.ip.url", "$baseUrl/ip")
        System.setProperty("driver.amap.url", "$baseUrl/amap/v3")
        System.setProperty("driver.tianditu.url", "$baseUrl/tianditu")
        System.setProperty("driver.baidu.url", "$baseUrl/baidu")
        return this
    }

    fun shutdown() = server.shutdown()

    /** Forgets all accounts, codes, orders, messages and heartbeat counts and closes every WebSocket. */
    fun reset() = synchronized(lock) {
        accounts.clear(); orders.clear(); messages.clear(); codes.clear(); heartbeats.clear()
        val open = sockets.values.toList()
        sockets.clear()
        open.forEach { it.close(1001, "reset") }
    }

    /** The last verification code issued for this phone number or email address. */
    fun lastCode(phoneOrEmail: String): String? = synchronized(lock) { codes[phoneOrEmail] }

    /** Whether a /ws connection has said "connect" as this user and is still open. */
    fun connected(userType: String, userId: String): Boolean = synchronized(lock) { sockets.containsKey("$userType:$userId") }

    /** How many heartbeats have come over the /ws connections of this user. */
    fun heartbeats(userType: String, userId: String): Int = synchronized(lock) { heartbeats["$userType:$userId"] ?: 0 }

    private fun handle(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath ?: ""
        val body = request.body.clone().readUtf8()
        return when {
            path == "/ip" -> MockResponse().setBody(request.requestUrl?.host ?: "")
            path == "/ws" -> MockResponse().withWebSocketUpgrade(socketListener)
            else -> MapServices.dispatch(request) ?: answer(path.removePrefix("/"), body)
        }
    }

    private fun answer(name: String, body: String): MockResponse = try {
        synchronized(lock) { api(name, if (body.isBlank()) JSONObject() else JSONObject(body)) }
            ?.let { MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(it.toString()) }
            ?: MockResponse().setResponseCode(404).setBody(fail("没有这个接口: $name").toString())
    } catch (e: Exception) {
        MockResponse().setResponseCode(400).setBody(fail(e.toString()).toString())
    }

    private fun ok(vararg kv: Pair<String, Any?>) = JSONObject().put("success", true).also { j -> kv.forEach { j.put(it.first, it.second ?: JSONObject.NULL) } }

    private fun fail(message: String) = JSONObject().put("success", false).put("message", message)

    private inline fun driver(r: JSONObject, key: String = "driver_id", f: (Account) -> JSONObject): JSONObject =
        accounts[r.optString(key)]?.takeIf { !it.deleted }?.let(f) ?: fail("账号不存在")

    private fun api(name: String, r: JSONObject): JSONObject? = when (name) {
        "getVerificationCode" -> issueCode(r.getString("phone"))
        "getEmailVerificationCode" -> issueCode(r.getString("email"), r.getString("phone"))
        "registerWithPassword" -> register(r, r.getString("password"))
        "registerWithVerificationCode" ->
            if (codes[r.getString("phone")] == r.getString("verification_code")) register(r, "") else fail("验证码错误")
        "registerWithEmailCode" ->
            if (codes[r.getString("email")] == r.getString("verification_code")) register(r, "") else fail("验证码错误")
        // The app saves a code it logged in with as the password, so the last code issued for the phone counts as one too.
        "loginWithPassword" -> login(r, "密码错误") { a ->
            r.getString("password").let { (a.password.isNotEmpty() && a.password == it) || codes[a.phone] == it }
        }
        "loginWithVerificationCode" -> login(r, "验证码错误") { codes[it.phone] == r.getString("verification_code") }
        "logout" -> driver(r) { it.acceptance = false; ok("message" to "已退出登录") }
        "deleteAccount" -> driver(r, "user_id") { it.deleted = true; it.acceptance = false; ok("message" to "账号已注销") }
        "updateDriverDispatchMode" -> driver(r) {
            it.dispatchMode = r.getString("dispatch_mode"); ok("message" to "派单模式已更新", "dispatch_mode" to it.dispatchMode)
        }
        "updateDriverAcceptance" -> driver(r) { acceptance(it, r.getBoolean("acceptance")) }
        "updateDriverLocation" -> driver(r) { location(it, r.getDouble("lat"), r.getDouble("lng")) }
        "getVehicleTypes" -> ok("vehicle_types" to data.getJSONArray("vehicle_types"))
        "getDriverCarsInfo" -> driver(r) { ok("vehicles" to JSONArray(it.vehicles), "current_vehicle_id" to it.current?.getInt("id")) }
        "addDriverVehicle" -> driver(r) { addVehicle(it, r) }
        "deleteDriverVehicle" -> driver(r) { a ->
            val v = a.vehicles.firstOrNull { it.getInt("id") == r.getInt("vehicle_id") }
            when {
                v == null -> fail("车辆不存在")
                v === a.current -> fail("当前车辆不能删除，请先切换当前车辆")
                else -> { a.vehicles.remove(v); ok("message" to "车辆已删除") }
            }
        }
        "setCurrentVehicle" -> driver(r) { a ->
            a.vehicles.firstOrNull { it.getInt("id") == r.getInt("vehicle_id") }
                ?.let { a.current = it; ok("message" to "已设为当前车辆") } ?: fail("车辆不存在")
        }
        "getOrdersNearby" -> nearby(r.getDouble("lat"), r.getDouble("lng"), r.optDouble("radius", 5.0))
        "getOrderById" -> orders[r.getString("order_id")]?.let { ok("order" to it.o) } ?: fail("行程单不存在")
        "requestOrder" -> driver(r) { a -> move(r, "requested", true) { o -> assign(o, a, r.optString("driver_name")) } }
        "driverEnRoute" -> move(r, "driver_en_route", true) { it.o.put("pickup_distance", r.optDouble("pickup_distance", 0.0)) }
        "driverArrived" -> move(r, "driver_arrived", true) { it.arrivedAt = System.currentTimeMillis() }
        "startTrip" -> move(r, "in_progress", true, listOf("driver_arrived", "pickup_confirmed")) {
            it.startedAt = System.currentTimeMillis()
            if (it.pickedAt == 0L) it.pickedAt = it.startedAt
        }
        "endTrip" -> endTrip(r)
        "cancelOrder" -> (r.optString("user_type") == "driver").let { byDriver ->
            move(r, if (byDriver) "cancelled_by_driver" else "cancelled_by_passenger", byDriver, listOf("pending") + ACTIVE)
        }
        "getDriverOrders" -> ok("orders" to ordersOf(r.getString("driver_id"), "driver") { it in ACTIVE && it != "requested" })
        "getDriverHistoryOrders" ->
            ok("orders" to ordersOf(r.getString("driver_id"), "driver") { it == "completed" || it.startsWith("cancelled") })
        "getOrderStatusUpdates" -> {
            val since = runCatching { format().parse(r.optString("last_update_time"))!!.time }.getOrElse { 0L }
            ok("orders" to ordersOf(r.getString("user_id"), r.optString("user_type", "driver"), since) { true }, "last_update_time" to now())
        }
        "submitDriverRating" -> rate(r)
        "sendMessage" -> sendMessage(r)
        "getMessages" -> r.getString("user_id").let { uid ->
            ok("messages" to JSONArray(messages.filter {
                it.getString("order_id") == r.getString("order_id") && (it.getString("sender_id") == uid || it.getString("receiver_id") == uid)
            }))
        }
        "createOrder" -> createOrder(r)
        "respondToDriverRequest" -> respond(r)
        "confirmPickup" -> move(r, "pickup_confirmed", false) { it.pickedAt = System.currentTimeMillis() }
        "updatePassengerLocation" -> {
            val o = orders[r.getString("order_id")]
            if (o == null || o.s("passenger_id") != r.optString("passenger_id")) fail("行程单不存在") else {
                send("driver:" + o.s("driver_id"), JSONObject().put("type", "passenger_location_update")
                    .put("order_id", o.id).put("lat", r.getDouble("lat")).put("lng", r.getDouble("lng")))
                ok("message" to "位置已上报")
            }
        }
        else -> null
    }

    // ---- accounts ----

    private fun issueCode(vararg keys: String): JSONObject {
        val code = "%06d".format((0 until 1_000_000).random())
        keys.forEach { codes[it] = code }
        println("[RideServer] 验证码 ${keys.joinToString(" / ")}: $code")
        return ok("message" to "验证码已发送")
    }

    private fun register(r: JSONObject, password: String): JSONObject {
        val phone = r.getString("phone")
        val type = r.optString("type", "driver")
        if (accounts.values.any { it.phone == phone && it.type == type && !it.deleted }) return fail("该手机号已注册")
        val a = Account((nextId++).toString(), type, phone, r.getString("name"), password, r.optString("driver_license"))
        accounts[a.id] = a
        return ok("message" to "注册成功", "user_id" to a.id)
    }

    private fun login(r: JSONObject, wrong: String, check: (Account) -> Boolean): JSONObject {
        val a = accounts.values.firstOrNull { it.phone == r.getString("phone") && it.type == r.optString("type", "driver") && !it.deleted }
            ?: return fail("账号不存在或已注销")
        if (!check(a)) return fail(wrong)
        return ok(
            "user_id" to a.id, "user_name" to a.name, "dispatch_mode" to a.dispatchMode, "rating" to 5.0,
            "total_income" to r2(a.income), "selected_vehicle_id" to (a.current?.getInt("id") ?: 0),
            "current_vehicle_plate" to (a.current?.getString("plate_number") ?: ""),
            "current_vehicle_type" to (a.current?.getString("vehicle_type") ?: ""),
            "acceptance" to if (a.acceptance) "1" else "0", "driver_license" to a.license, "degree" to 0, "valid_datetime" to "0"
        )
    }

    private fun acceptance(a: Account, on: Boolean): JSONObject {
        a.acceptance = on
        val lat = a.lat
        if (on && orders.values.none { it.status == "pending" && (lat == null || metres(lat, a.lng, it.d("start_lat"), it.d("start_lng")) <= 30000) }) {
            send("driver:" + a.id, JSONObject().put("type", "no_order"))
        }
        return ok("message" to if (on) "已出车" else "已收车", "acceptance" to if (on) "1" else "0")
    }

    /** Keeps the position; warns the driver of each trip whose straight start-end line lies more than 1 km away. */
    private fun location(a: Account, lat: Double, lng: Double): JSONObject {
        a.lat = lat
        a.lng = lng
        for (o in orders.values) {
            if (o.s("driver_id") != a.id || o.status != "in_progress") continue
            val k = 111320.0 * cos(Math.toRadians(o.d("start_lat")))
            val ex = (o.d("end_lng") - o.d("start_lng")) * k
            val ey = (o.d("end_lat") - o.d("start_lat")) * 111320.0
            val px = (lng - o.d("start_lng")) * k
            val py = (lat - o.d("start_lat")) * 111320.0
            val len2 = ex * ex + ey * ey
            val t = if (len2 == 0.0) 0.0 else ((px * ex + py * ey) / len2).coerceIn(0.0, 1.0)
            val off = hypot(px - t * ex, py - t * ey)
            if (off > 1000) {
                send("driver:" + a.id, JSONObject().put("type", "geo_alert").put("order_id", o.id)
                    .put("alert_level", if (off > 3000) 2 else 1).put("distance_meters", off.roundToInt())
                    .put("message", "已偏离行程路线${off.roundToInt()}米"))
            }
        }
        return ok("message" to "位置已更新")
    }

    private fun addVehicle(a: Account, r: JSONObject): JSONObject {
        if (a.vehicles.size >= 4) return fail("最多只能添加4辆车")
        val v = JSONObject().put("id", nextId++).put("plate_number", r.getString("plate")).put("vehicle_type", r.getString("vehicle_type"))
        // A brand, model or colour left empty is stored as null, as in a database column.
        listOf("brand", "model", "color").forEach { v.put(it, r.optString(it).ifEmpty { JSONObject.NULL }) }
        a.vehicles.add(v)
        return ok("message" to "车辆添加成功", "vehicle_id" to v.getInt("id"))
    }

    // ---- orders ----

    private fun vehicleType(name: String): JSONObject {
        val types = data.getJSONArray("vehicle_types")
        return (0 until types.length()).map { types.getJSONObject(it) }.firstOrNull { it.getString("type_name") == name } ?: types.getJSONObject(0)
    }

    private fun createOrder(r: JSONObject): JSONObject {
        val id = (nextId++).toString()
        val o = JSONObject()
        ORDER_FIELDS.forEach { (k, default) -> o.put(k, r.opt(k) ?: default) }
        for (k in listOf("start_lat", "start_lng", "end_lat", "end_lng")) o.put(k, r.getDouble(k))
        val dist = metres(o.getDouble("start_lat"), o.getDouble("start_lng"), o.getDouble("end_lat"), o.getDouble("end_lng")) * ROAD_FACTOR
        val v = vehicleType(o.getString("selected_vehicle_type"))
        o.put("order_id", id).put("distance", dist.roundToInt()).put("duration", (dist / SPEED_MPS).roundToInt())
            .put("fare", if (r.has("fare")) r.getDouble("fare") else r2(v.getDouble("base_fare") + dist / 1000 * v.getDouble("per_km")))
            .put("status", "pending").put("created_at", now()).put("completed_at", "").put("payed", false)
        if (o.getBoolean("real_order") && o.getString("start_time").isEmpty()) o.put("start_time", now())
        DRIVER_KEYS.forEach { o.put(it, "") }
        orders[id] = Order(o)
        for (a in accounts.values) {
            if (a.acceptance && !a.deleted) send("driver:" + a.id, JSONObject().put("type", "new_order").put("order_id", id))
        }
        return ok("order_id" to id, "order" to o)
    }

    private fun nearby(lat: Double, lng: Double, radiusKm: Double): JSONObject {
        val found = orders.values.filter { it.status == "pending" }
            .map { it to metres(lat, lng, it.d("start_lat"), it.d("start_lng")) }
            .filter { it.second <= radiusKm * 1000 }.sortedBy { it.second }
        return ok("orders" to JSONArray(found.map { (o, d) -> JSONObject(o.o.toString()).put("pickup_distance", d.roundToInt()) }))
    }

    private fun ordersOf(userId: String, userType: String, since: Long = 0, status: (String) -> Boolean) =
        JSONArray(orders.values.filter { it.s(userType + "_id") == userId && it.updated > since && status(it.status) }.map { it.o })

    private fun assign(o: Order, a: Account, name: String) {
        o.o.put("driver_id", a.id).put("driver_name", name.ifEmpty { a.name }).put("driver_phone", a.phone)
            .put("driver_license", a.license).put("driver_vehicle_type", a.current?.getString("vehicle_type") ?: "")
            .put("vehicle_plate_number", a.current?.getString("plate_number") ?: "")
    }

    /**
     * Moves an order to [to] on behalf of its driver or passenger (the one named in the request) and
     * tells the other party over /ws.
     */
    private fun move(r: JSONObject, to: String, byDriver: Boolean, from: List<String> = listOf(FROM.getValue(to)), before: (Order) -> Unit = {}): JSONObject {
        val o = orders[r.optString("order_id")] ?: return fail("行程单不存在")
        val party = if (byDriver) "driver_id" else "passenger_id"
        if (to != "requested" && o.s(party) != r.optString(party)) return fail("无权操作该行程单")
        if (o.status !in from) return fail("行程单当前状态为${o.status}，不能执行此操作")
        before(o)
        o.status = to
        val message = "行程单${o.id}: ${TEXT[to]}"
        send(if (byDriver) "passenger:" + o.s("passenger_id") else "driver:" + o.s("driver_id"),
            JSONObject().put("type", "order_status_update").put("order_id", o.id).put("status", to).put("message", message))
        return ok("message" to message, "status" to to)
    }

    /** Accept confirms the order; a rejection is told to the driver and the order goes back to the hall. */
    private fun respond(r: JSONObject): JSONObject {
        val accept = r.getBoolean("accept")
        val res = move(r, if (accept) "confirmed" else "rejected_by_passenger", false)
        if (!accept && res.getBoolean("success")) {
            orders.getValue(r.getString("order_id")).let { o -> o.status = "pending"; DRIVER_KEYS.forEach { o.o.put(it, "") } }
        }
        return res
    }

    private fun endTrip(r: JSONObject): JSONObject {
        val fee = JSONObject()
        val res = move(r, "completed", true) { o ->
            val t = data.getJSONObject("tariff")
            val a = accounts[o.s("driver_id")]
            val v = vehicleType(r.optString("vehicle_type").ifEmpty { a?.current?.getString("vehicle_type") ?: o.s("selected_vehicle_type") })
            val tripKm = (r.optDouble("distance", 0.0).takeIf { it > 0 } ?: o.d("distance")) / 1000
            val pickupKm = max(0.0, r.optDouble("pickup_distance", o.d("pickup_distance")) / 1000 - t.getDouble("pickup_free_km"))
            val waitMin = max(0.0, (o.pickedAt - o.arrivedAt) / 60000.0 - t.getDouble("free_wait_min"))
            val idleMin = max(0.0, (System.currentTimeMillis() - o.startedAt) / 60000.0 - o.d("duration") / 60)
            val idle = t.getDouble("idle_per_min")
            val fares = listOf(
                "fee_base_fare" to v.getDouble("base_fare"),
                "fee_pickup_base_fare" to if (pickupKm > 0) t.getDouble("pickup_base_fare") else 0.0,
                "fee_pickup_distance_fare" to r2(pickupKm * t.getDouble("pickup_per_km")),
                "fee_pickup_idle_fare" to r2(waitMin * idle),
                "fee_trip_idle_fare" to r2(idleMin * idle),
                "fee_trip_mileage_fare" to r2(tripKm * v.getDouble("per_km"))
            )
            fares.forEach { fee.put(it.first, it.second) }
            fee.put("fee_pickup_fee_distance", r2(pickupKm)).put("fee_pickup_idle_times", r2(waitMin))
                .put("fee_trip_fee_mileage", r2(tripKm)).put("fee_trip_idle_times", r2(idleMin))
                .put("total_fare", r2(fares.sumOf { it.second }))
            for (k in fee.keys()) o.o.put(k, fee.get(k))
            o.o.put("completed_at", now())
            a?.let { it.income += fee.getDouble("total_fare") }
        }
        if (!res.getBoolean("success")) return res
        fee.put("order_id", r.getString("order_id")).put("created_at", now())
        for (k in fee.keys()) res.put(k, fee.get(k))
        val push = JSONObject(fee.toString()).put("type", "order_final_fee")
        val o = orders.getValue(r.getString("order_id"))
        send("driver:" + o.s("driver_id"), push)
        send("passenger:" + o.s("passenger_id"), push)
        return res
    }

    private fun rate(r: JSONObject): JSONObject {
        val o = orders[r.optString("order_id")] ?: return fail("行程单不存在")
        if (o.s("driver_id") != r.optString("driver_id") || o.status != "completed") return fail("只能评价已完成的行程单")
        if (o.o.has("driver_rating")) return fail("该行程单已评价")
        if (r.getInt("rating") !in 1..5) return fail("评分应为1到5星")
        o.o.put("driver_rating", r.getInt("rating")).put("driver_comment", r.optString("comment"))
        return ok("message" to "评价成功")
    }

    // ---- messages and the WebSocket ----

    private fun sendMessage(r: JSONObject): JSONObject {
        val o = orders[r.optString("order_id")] ?: return fail("行程单不存在")
        val senderType = r.getString("sender_type")
        val name = r.optString("sender_name").ifEmpty {
            if (senderType == "driver") accounts[r.getString("sender_id")]?.name ?: "" else o.s("passenger_name")
        }
        val m = JSONObject().put("message_id", (nextId++).toString()).put("order_id", o.id)
            .put("sender_id", r.getString("sender_id")).put("sender_type", senderType).put("sender_name", name)
            .put("receiver_id", r.getString("receiver_id")).put("receiver_type", r.getString("receiver_type"))
            .put("content", r.getString("content")).put("created_at", now())
        messages.add(m)
        send(m.getString("receiver_type") + ":" + m.getString("receiver_id"), JSONObject(m.toString()).put("type", "chat_message"))
        return ok("message_id" to m.getString("message_id"), "created_at" to m.getString("created_at"))
    }

    /** Sends to the connection of "userType:userId", if any. */
    private fun send(key: String, message: JSONObject) {
        sockets[key]?.send(message.toString())
    }

    /** Forgets a connection; a passenger's going tells the drivers of its open orders. */
    private fun drop(ws: WebSocket) {
        val key = sockets.entries.firstOrNull { it.value === ws }?.key ?: return
        sockets.remove(key)
        if (!key.startsWith("passenger:")) return
        val pid = key.substringAfter(':')
        for (o in orders.values) {
            if (o.s("passenger_id") == pid && o.status in ACTIVE) {
                send("driver:" + o.s("driver_id"), JSONObject().put("type", "peer_disconnected").put("user_id", pid).put("order_id", o.id))
            }
        }
    }

    private val socketListener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            synchronized(lock) { onSocketMessage(webSocket, text) }
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(1000, null)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            synchronized(lock) { drop(webSocket) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            synchronized(lock) { drop(webSocket) }
        }
    }

    private fun onSocketMessage(webSocket: WebSocket, text: String) {
        val m = runCatching { JSONObject(text) }.getOrElse { JSONObject() }
        when (m.optString("type")) {
            "connect" -> {
                val key = m.optString("user_type") + ":" + m.optString("user_id")
                sockets.put(key, webSocket)?.takeIf { it !== webSocket }
                    ?.send(JSONObject().put("type", "force_logout").put("message", "当前用户已经在别处登录").toString())
                webSocket.send(JSONObject().put("type", "connected").put("user_id", m.optString("user_id")).toString())
            }
            "heartbeat" -> sockets.entries.firstOrNull { it.value === webSocket }?.let { heartbeats[it.key] = (heartbeats[it.key] ?: 0) + 1 }
            "disconnect" -> drop(webSocket)
            else -> webSocket.send(JSONObject().put("type", "error").put("message", "无法识别的消息: $text").toString())
        }
    }
}
