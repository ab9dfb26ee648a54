/*
 * Shows a driver the nearby orders they can take, and lets them ask for one or open its details. A
 * pull to refresh, or a call to refreshOrders, checks that the driver is on duty, gets location
 * permission, reads the current position and queries ApiClient. The JSON reply is parsed into
 * OrderItem values and stored in OrderHallStore. The store's listener then copies them into
 * orderList, which OrderAdapter renders, so the screen updates only through the store. Accepting
 * an order records its id in pendingAcceptOrderIds until the request returns, and the adapter
 * disables that order's button meanwhile.
 */
package com.selderix.driver

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.selderix.driver.map.MapHelper
import com.selderix.driver.map.MapModule
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class OrderHallFragment : Fragment() {
    
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var orderRecyclerView: RecyclerView
    private lateinit var orderAdapter: OrderAdapter
    /**
     * Ids of orders whose accept request is still in flight; onBindViewHolder disables the accept
     * button for each of them, and both ApiClient callbacks remove the id again.
     */
    private val pendingAcceptOrderIds = mutableSetOf<String>()
    /**
     * The adapter holds this same list instance, so every update clears and refills it in place;
     * assigning a new list would leave the adapter showing stale rows.
     */
    private val orderList = mutableListOf<OrderItem>()
    private var driverId: String = ""
    private var driverName: String = ""
    /**
     * Both stay 0.0 until a location fix arrives, so a failed or denied lookup sends 0.0, 0.0 to
     * the server. The adapter treats 0.0 as "no position" and skips its own pickup-distance
     * calculation.
     */
    private var currentLat: Double = 0.0
    private var currentLng: Double = 0.0
    /**
     * Gates every fetch. It is read from DriverDataManager on view creation and later changed only
     * through setServiceStatus.
     */
    private var isServiceStarted = false
    
    /**
     * Must match the code checked in onRequestPermissionsResult, or the permission answer is
     * ignored.
     */
    private val LOCATION_PERMISSION_REQUEST_CODE = 1002
    
    /**
     * Replaces the visible rows with the store's list. It touches orderAdapter, so it may only be
     * registered after the adapter is created in onViewCreated.
     */
    private val orderHallListener = object : OrderHallStore.OrderHallListener {
        override fun onOrderHallChanged(orders: List<OrderHallFragment.OrderItem>) {
            orderList.clear()
            orderList.addAll(orders)
            orderAdapter.notifyDataSetChanged()
        }
    }
    
    companion object {
        fun newInstance(): OrderHallFragment {
            return OrderHallFragment()
        }
    }
    
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_order_hall, container, false)
        return view
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Stops setup when the fragment is no longer attached; the calls below need
        // requireContext().
        if (!isAdded) return

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout)
        orderRecyclerView = view.findViewById(R.id.orderRecyclerView)

        driverId = DriverDataManager.driverId
        driverName = DriverDataManager.userName
        // An acceptance value of "1" counts as on duty; any other value, including empty, counts
        // as off duty.
        isServiceStarted = DriverDataManager.acceptance == "1"
        
        swipeRefreshLayout.setColorSchemeResources(
            android.R.color.holo_blue_bright,
            android.R.color.holo_green_light,
            android.R.color.holo_orange_light,
            android.R.color.holo_red_light
        )
        
        // When off duty no fetch runs, so the spinner that the swipe started must be stopped here;
        // otherwise only getNearbyOrders' callbacks would clear it.
        swipeRefreshLayout.setOnRefreshListener {
            if (isServiceStarted) {
                requestLocationAndGetOrders()
            } else {
                Toast.makeText(requireContext(), "请先出车", Toast.LENGTH_SHORT).show()
                swipeRefreshLayout.isRefreshing = false
            }
        }
        
        orderAdapter = OrderAdapter(orderList)
        orderRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        orderRecyclerView.adapter = orderAdapter
        
        // The registration happens after the adapter exists because the listener notifies it. It
        // is removed in onDestroy.
        OrderHallStore.addListener(orderHallListener)
        // If the driver is off duty at creation, this empties the shared store and shows the
        // offline toast straight away.
        updateOrderHallForServiceStatus()
    }
    
    /**
     * Fetching only continues through getCurrentLocation once permission is granted. Otherwise the
     * flow resumes in onRequestPermissionsResult.
     */
    private fun requestLocationAndGetOrders() {
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Asked through the fragment, so the answer reaches onRequestPermissionsResult below.
            requestPermissions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                LOCATION_PERMISSION_REQUEST_CODE
            )
        } else {
            getCurrentLocation()
        }
    }
    
    private fun getCurrentLocation() {
        val mapModule = MapHelper.getMapModule()
        // Both outcomes end in getNearbyOrders. The error path keeps whatever coordinates are
        // already stored, which are 0.0, 0.0 before the first fix.
        mapModule.getCurrentLocation(object : MapModule.LocationCallback {
            override fun onLocationResult(latitude: Double, longitude: Double, address: String) {
                this@OrderHallFragment.currentLat = latitude
                this@OrderHallFragment.currentLng = longitude
                getNearbyOrders()
            }
            
            override fun onLocationError(error: String) {
                activity?.runOnUiThread {
                    Toast.makeText(requireContext(), "获取位置失败: $error，使用默认位置", Toast.LENGTH_SHORT).show()
                    getNearbyOrders()
                }
            }
        })
    }
    
    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getCurrentLocation()
            } else {
                Toast.makeText(requireContext(), "位置权限被拒绝，使用默认位置", Toast.LENGTH_SHORT).show()
                getNearbyOrders()
            }
        }
    }
    
    /**
     * This is the same gate as the swipe listener, without spinner handling. rejectOrder and a
     * successful accept request call it to reload the list.
     */
    fun refreshOrders() {
        if (isServiceStarted) {
            requestLocationAndGetOrders()
        } else {
            Toast.makeText(requireContext(), "请先出车", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Turning the service off clears the store through updateOrderHallForServiceStatus. Turning it
     * on only sets the flag, so orders load on the next refresh.
     */
    fun setServiceStatus(isStarted: Boolean) {
        isServiceStarted = isStarted
        updateOrderHallForServiceStatus()
    }
    
    private fun updateOrderHallForServiceStatus() {
        if (!isServiceStarted) {
            OrderHallStore.clear()
            Toast.makeText(requireContext(), "已下线，停止接单", Toast.LENGTH_SHORT).show()
        }
    }
    
    /**
     * Starts the spinner, and both callbacks stop it after posting back to the UI thread. The 30.0
     * is sent to ApiClient as a fixed search radius.
     */
    private fun getNearbyOrders() {
        if (!isAdded) return
        
        swipeRefreshLayout.isRefreshing = true
        
        ApiClient.getNearbyOrders(driverId, currentLat, currentLng, 30.0, object : ApiClient.ApiCallback {
            override fun onSuccess(response: String) {
                activity?.runOnUiThread {
                    try {
                        println("[DEBUG] Response received: $response")
                        val responseJson = JSONObject(response)
                        println("[DEBUG] Parsed success: ${responseJson.optString("success")}")
                        // org.json's getString turns the value into text, so both a JSON boolean
                        // true and the string "true" pass. A missing key throws and ends in the
                        // generic parse-failure toast.
                        if (responseJson.getString("success") == "true") {
                            // If "orders" is present but not an array, for example a single
                            // object, getJSONArray throws and the raw text is handed to
                            // extractOrdersArray instead.
                            val orders = try {
                                responseJson.getJSONArray("orders")
                            } catch (e: JSONException) {
                                println("[DEBUG] Standard parse failed, using fallback: ${e.message}")
                                extractOrdersArray(response)
                            }
                            parseOrders(orders)
                        } else {
                            val errorMsg = responseJson.optString("message", "获取订单失败")
                            Toast.makeText(requireContext(), errorMsg, Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        println("[DEBUG] Parse error: ${e.message}")
                        e.printStackTrace()
                        Toast.makeText(requireContext(), "解析订单数据失败", Toast.LENGTH_SHORT).show()
                    }
                    swipeRefreshLayout.isRefreshing = false
                }
            }
            
            override fun onFailure(error: String) {
                activity?.runOnUiThread {
                    Toast.makeText(requireContext(), "获取附近订单失败: $error", Toast.LENGTH_SHORT).show()
                    swipeRefreshLayout.isRefreshing = false
                }
            }
        })
    }
    
    /**
     * Pulls the "orders" value out of the raw text when it is not a normal array. The key must
     * appear exactly as "orders": with no space before the colon. Example: for
     * {"success":"true","orders": {"order_id":"7"}}, i lands on '{', depth returns to 0 at the
     * closing '}', and the result is [{"order_id":"7"}].
     */
    private fun extractOrdersArray(jsonStr: String): JSONArray {
        val ordersKey = "\"orders\":"
        val startIndex = jsonStr.indexOf(ordersKey) + ordersKey.length

        var i = startIndex
        while (i < jsonStr.length && jsonStr[i] in " \n\r\t") {
            i++
        }

        // An "orders" key at the very end of the text, with nothing after it, yields an empty
        // array.
        if (i >= jsonStr.length) return JSONArray()

        // A real array is read with the normal parser. The text is parsed as a whole, and any
        // parse error propagates to the catch in getNearbyOrders.
        if (jsonStr[i] == '[') {
            val jsonObj = JSONObject(jsonStr)
            return jsonObj.getJSONArray("orders")
        }

        // Counts braces from the first non-blank character after the key. The object ends at the
        // '}' that brings depth back to 0, and end then holds the index just past it.
        var depth = 0
        var end = -1
        // Braces inside string values are counted too. If the value is not an object, such as
        // null, the first '}' found drives depth to -1 rather than 0, end stays -1, and an empty
        // array is returned.
        for (j in i until jsonStr.length) {
            when (jsonStr[j]) {
                '{' -> depth++
                '}' -> {
                    depth--
                    if (depth == 0) {
                        end = j + 1
                        break
                    }
                }
            }
        }

        if (end == -1) return JSONArray()

        val singleOrderJson = jsonStr.substring(i, end)
        return JSONArray("[$singleOrderJson]")
    }
    
    /**
     * Every field is read with an opt getter, so missing keys become the listed defaults rather
     * than errors. Each element must still be a JSON object, though; getJSONObject throws
     * otherwise, and getNearbyOrders reports a parse failure.
     */
    private fun parseOrders(ordersArray: JSONArray) {
        val newOrders = mutableListOf<OrderItem>()
        
        for (i in 0 until ordersArray.length()) {
            val orderJson = ordersArray.getJSONObject(i)
            val orderId = orderJson.optString("order_id", "")
            val startLocation = orderJson.optString("start_location", "")
            val endLocation = orderJson.optString("end_location", "")
            val fare = orderJson.optString("fare", "")
            val orderType = orderJson.optString("order_type", "passenger")
            val realOrder = orderJson.optBoolean("real_order", true)
            val startTime = orderJson.optString("start_time", "")
            val status = orderJson.optString("status", "")
            val distance = orderJson.optString("distance", "")
            val startLat = orderJson.optDouble("start_lat", 0.0)
            val startLng = orderJson.optDouble("start_lng", 0.0)
            val endLat = orderJson.optDouble("end_lat", 0.0)
            val endLng = orderJson.optDouble("end_lng", 0.0)
            val needVehicleType = orderJson.optString("selected_vehicle_type", "")
            val cargoLong = orderJson.optString("cargo_long", "0")
            val cargoWidth = orderJson.optString("cargo_width", "0")
            val cargoHeight = orderJson.optString("cargo_height", "0")
            val cargoWeight = orderJson.optString("cargo_weight", "0")
            val pickupDistance = orderJson.optDouble("pickup_distance", 0.0)
            val passengerCount = orderJson.optInt("passenger_count", 0)
            val passengerId = orderJson.optString("passenger_id", "")
            val remark = orderJson.optString("remark", "")
            
            // Orders the driver rejected earlier, as recorded in the store, are shown with the
            // rejected-by-passenger status whatever the server sent. This is why rejectOrder
            // triggers a reload.
            val finalStatus = if (OrderHallStore.getRejectedOrderIds().contains(orderId)) OrderStatus.STATUS_REJECTED_BY_PASSENGER else status

            newOrders.add(
                OrderItem(
                orderId,
                passengerId,
                orderType,
                startLocation,
                endLocation,
                fare,
                distance,
                finalStatus,
                realOrder,
                startTime,
                startLat,
                startLng,
                endLat,
                endLng,
                needVehicleType,
                cargoLong,
                cargoWidth,
                cargoHeight,
                cargoWeight,
                isNewOrder = false,
                pickupDistance = pickupDistance,
                passengerCount = passengerCount,
                remark = remark
            ))
        }

        // The whole list is handed over in one call, and the store's listener then updates
        // orderList and the adapter.
        OrderHallStore.setOrders(newOrders)
    }
    
    /**
     * The id is recorded before the refresh so that parseOrders can apply the rejected status to
     * the reloaded list.
     */
    fun rejectOrder(orderId: String) {
        OrderHallStore.rejectOrder(orderId)
        refreshOrders()
    }

    fun clearRejectedOrders() {
        OrderHallStore.clearRejected()
    }
    
    override fun onDestroy() {
        super.onDestroy()
        OrderHallStore.removeListener(orderHallListener)
    }
    
    /**
     * Checks for schedule conflicts before asking the server for the order. A real-time order is
     * refused while any active order exists. A scheduled order conflicts when it starts no later
     * than 10 minutes after an active order ends.
     */
    private fun requestOrder(order: OrderItem) {
        if (!isAdded) return
        
        val activeOrders = ActiveOrderStore.orders
        if (activeOrders.isNotEmpty()) {
            if (order.realOrder) {
                Toast.makeText(requireContext(), "您已有进行中的行程单，无法接实时行程", Toast.LENGTH_SHORT).show()
                return
            } else {
  
                if (order.startTime.isNotEmpty()) {
                    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                    // Times use the device's default time zone. For a scheduled order with an
                    // empty start time, the conflict loop is skipped and the request goes through.
                    val newOrderStartTime = sdf.parse(order.startTime)?.time ?: 0L

                    for (activeOrder in activeOrders) {
                    val activeStartTimeStr = activeOrder.optString("start_time", "")
                    // Active orders without a start_time are ignored by the conflict check.
                    if (activeStartTimeStr.isNotEmpty()) {
                        val activeStartTime = sdf.parse(activeStartTimeStr)?.time ?: 0L
                        val activeDuration = activeOrder.optDouble("duration", 0.0)
                        // Duration is taken as seconds. Example: an active order starting at
                        // 10:00:00 with duration 1800 ends at 10:30:00, so with the threshold a
                        // new order at 10:40:00 conflicts and one at 10:40:01 does not.
                        val activeEndTime = activeStartTime + (activeDuration * 1000).toLong()

                        val conflictThreshold = 10 * 60 * 1000 // 10分钟
                        if (newOrderStartTime <= activeEndTime + conflictThreshold) {
                            Toast.makeText(requireContext(), "预约行程开始时间与进行中行程冲突", Toast.LENGTH_SHORT).show()
                            return
                        }
                    }
                    }
                }
            }
        }

        // The id is marked pending before the call so the button is disabled at once. Each
        // callback removes it again whether the request succeeds or fails.
        pendingAcceptOrderIds.add(order.orderId)
        orderAdapter.notifyDataSetChanged()

        ApiClient.requestOrder(driverId, order.orderId, order.orderType, order.passengerId, driverName, object : ApiClient.ApiCallback {
            override fun onSuccess(response: String) {
                activity?.runOnUiThread {
                    pendingAcceptOrderIds.remove(order.orderId)
                    orderAdapter.notifyDataSetChanged()
                    try {
                        val responseJson = JSONObject(response)
                        if (responseJson.getString("success") == "true") {
                            Toast.makeText(requireContext(), "请求行程成功，请等待乘客确认", Toast.LENGTH_SHORT).show()
                            refreshOrders()
                        } else {
                            val errorMsg = responseJson.optString("message", "请求行程失败")
                            Toast.makeText(requireContext(), errorMsg, Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        Toast.makeText(requireContext(), "解析响应失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            
            override fun onFailure(error: String) {
                activity?.runOnUiThread {
                    pendingAcceptOrderIds.remove(order.orderId)
                    orderAdapter.notifyDataSetChanged()
                    Toast.makeText(requireContext(), "请求行程失败: $error", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }
    
    /**
     * Returns silently once the fragment is detached. Extras are looked up by these key strings,
     * so renaming one changes what the detail screen receives.
     */
    private fun navigateToOrderDetail(order: OrderItem) {
        val context = context ?: return
        val intent = Intent(context, OrderActivity::class.java).apply {
            putExtra("orderId", order.orderId)
            putExtra("orderType", order.orderType)
            putExtra("startLocation", order.startLocation)
            putExtra("endLocation", order.endLocation)
            putExtra("fare", order.fare)
            putExtra("distance", order.distance)
            // Duration and payment state are not taken from the order; they are always sent as "0"
            // and "false".
            putExtra("duration", "0")
            putExtra("status", order.status)
            putExtra("startTime", order.startTime)
            putExtra("start_lat", order.startLat)
            putExtra("start_lng", order.startLng)
            putExtra("end_lat", order.endLat)
            putExtra("end_lng", order.endLng)
            putExtra("isManualMode", DriverDataManager.dispatchMode == "manual")
            putExtra("selected_vehicle_type", order.needVehicleType)
            // Cargo sizes are stored as text; any value that does not parse as a number is sent as
            // 0.0.
            putExtra("cargo_long", order.cargoLong.toDoubleOrNull() ?: 0.0)
            putExtra("cargo_width", order.cargoWidth.toDoubleOrNull() ?: 0.0)
            putExtra("cargo_height", order.cargoHeight.toDoubleOrNull() ?: 0.0)
            putExtra("cargo_weight", order.cargoWeight.toDoubleOrNull() ?: 0.0)
            putExtra("passenger_count", order.passengerCount)
            putExtra("real_order", order.realOrder)
            putExtra("pickup_distance", order.pickupDistance)
            putExtra("passenger_id", order.passengerId)
            putExtra("remark", order.remark)
            putExtra("payed", "false")
        }

        startActivity(intent)
    }

    /**
     * Reloads the rows from the store's current snapshot each time the screen returns to the
     * foreground.
     */
    override fun onResume() {
        super.onResume()

        orderList.clear()
        orderList.addAll(OrderHallStore.orders)
        orderAdapter.notifyDataSetChanged()
    }
    
    /**
     * One row of the hall. Fare, distance and cargo sizes stay as the text the server sent and are
     * converted only where they are shown or passed on. distance and pickupDistance are treated as
     * metres by the adapter.
     */
    data class OrderItem(
        val orderId: String,
        val passengerId: String,
        val orderType: String,
        val startLocation: String,
        val endLocation: String,
        val fare: String,
        val distance: String,
        val status: String,
        val realOrder: Boolean,
        val startTime: String,
        val startLat: Double,
        val startLng: Double,
        val endLat: Double,
        val endLng: Double,
        val needVehicleType: String,
        val cargoLong: String,
        val cargoWidth: String,
        val cargoHeight: String,
        val cargoWeight: String,
        val isNewOrder: Boolean = false,
        val pickupDistance: Double = 0.0,
        val passengerCount: Int = 0,
        val remark: String = ""
    )
    
    /**
     * Great-circle distance in kilometres by the haversine formula, on an Earth radius of 6371 km.
     * Example: points 0.01 degrees of latitude apart give about 1.11 km.
     */
    private fun calculateDistance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val earthRadius = 6371.0
        
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                Math.sin(dLng / 2) * Math.sin(dLng / 2)
        
        val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
        
        return earthRadius * c
    }
    
    /**
     * Renders the fragment's shared orderList. As an inner class it reads the fragment's position,
     * pending ids and click handlers directly.
     */
    inner class OrderAdapter(private val orders: List<OrderItem>) : RecyclerView.Adapter<OrderAdapter.OrderViewHolder>() {
        
        inner class OrderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val orderTypeIcon: ImageView = itemView.findViewById(R.id.orderTypeIcon)
            val orderId: TextView = itemView.findViewById(R.id.orderId)
            val orderFare: TextView = itemView.findViewById(R.id.orderFare)
            val orderStatus: TextView = itemView.findViewById(R.id.orderStatus)
            val orderTypeText: TextView = itemView.findViewById(R.id.orderTypeText)
            val startLocation: TextView = itemView.findViewById(R.id.startLocation)
            val endLocation: TextView = itemView.findViewById(R.id.endLocation)
            val orderDistance: TextView = itemView.findViewById(R.id.orderDistance)
            val orderTime: TextView = itemView.findViewById(R.id.orderTime)
            val acceptButton: Button = itemView.findViewById(R.id.acceptButton)
            val detailButton: Button = itemView.findViewById(R.id.detailButton)
            val orderModeStamp: TextView = itemView.findViewById(R.id.orderModeStamp)
            val newOrderStamp: TextView = itemView.findViewById(R.id.newOrderStamp)
        }
        
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OrderViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_order_hall, parent, false)
            return OrderViewHolder(view)
        }
        
        override fun onBindViewHolder(holder: OrderViewHolder, position: Int) {
            val item = orders[position]
            
            // Any type other than "cargo" or "mixed", including the parser's default "passenger",
            // is shown as a passenger order.
            when (item.orderType) {
                "cargo" -> {
                    holder.orderTypeIcon.setImageResource(android.R.drawable.ic_dialog_map)
                    holder.orderTypeText.text = "载货"
                }
                "mixed" -> {
                    holder.orderTypeIcon.setImageResource(android.R.drawable.ic_menu_directions)
                    holder.orderTypeText.text = "混载"
                }
                else -> {
                    holder.orderTypeIcon.setImageResource(android.R.drawable.ic_menu_directions)
                    holder.orderTypeText.text = "载客"
                }
            }
            
            holder.orderId.text = "行程单 #" + item.orderId

            holder.startLocation.text = item.startLocation
            holder.endLocation.text = item.endLocation
            
            // A numeric fare is shown with one decimal, so "25" becomes ¥25.0. Text that does not
            // parse is shown as received.
            val fareValue = item.fare.toDoubleOrNull()
            holder.orderFare.text = if (fareValue != null) {
                "¥" + String.format("%.1f", fareValue)
            } else {
                "¥" + item.fare
            }
            
            if (item.distance.isNotEmpty()) {
                // Distances of 1000 m or more are shown in kilometres with one decimal, so 2340
                // becomes 2.3km. Smaller or non-numeric values are shown as the original text plus
                // "m".
                val distanceMeters = item.distance.toDoubleOrNull() ?: 0.0
                val distanceText = if (distanceMeters >= 1000) {
                    String.format("%.1f", distanceMeters / 1000) + "km"
                } else {
                    item.distance + "m"
                }
                
                var pickupMeters = 0.0
                // A server-supplied pickup distance in metres takes priority. Otherwise it is
                // computed from the driver's position, but only when neither point is 0.0, since
                // 0.0 means no position is known.
                if (item.pickupDistance > 0) {
                    pickupMeters = item.pickupDistance
                } else if (currentLat != 0.0 && currentLng != 0.0 && item.startLat != 0.0 && item.startLng != 0.0) {
                        val calculatedKm = calculateDistance(
                            currentLat, currentLng,
                            item.startLat, item.startLng
                        )
                        pickupMeters = calculatedKm * 1000
                    }
                
                val distanceParts = mutableListOf<String>()
                
                if (pickupMeters > 0) {
                    // Pickup distances of 1000 m or more use a kilometre label with one decimal;
                    // shorter ones are rounded to whole metres.
                    val pickupText = if (pickupMeters >= 1000) {
                        "距起点" + String.format("%.1f", pickupMeters / 1000) + "公里"
                    } else {
                        "距起点" + String.format("%.0f", pickupMeters) + "米"
                    }
                    distanceParts.add(pickupText)
                }
                
                holder.orderDistance.text = if (distanceParts.isNotEmpty()) {
                    distanceText + " " + distanceParts.joinToString(" ")
                } else {
                    distanceText
                }
                holder.orderDistance.visibility = View.VISIBLE
            } else {
                holder.orderDistance.visibility = View.GONE
            }
            
            if (item.startTime.isNotEmpty()) {
                holder.orderTime.text = item.startTime
                holder.orderTime.visibility = View.VISIBLE
            } else {
                holder.orderTime.visibility = View.GONE
            }
            
            holder.orderStatus.text = OrderStatus.getDisplayText(item.status)
            holder.orderStatus.visibility = View.VISIBLE
            
            holder.orderModeStamp.text = if (item.realOrder) "实时" else "预约"
            holder.orderModeStamp.setBackgroundColor(
                if (item.realOrder) Color.parseColor("#FF4444") else Color.parseColor("#4CAF50")
            )
            
            if (item.isNewOrder) {
                holder.newOrderStamp.visibility = View.VISIBLE
            } else {
                holder.newOrderStamp.visibility = View.GONE
            }
            
            // Accepting is offered only in manual dispatch mode and only for pending orders. The
            // button is disabled while this order's request is in flight.
            if (DriverDataManager.dispatchMode == "manual" && item.status == OrderStatus.STATUS_PENDING) {
                holder.acceptButton.visibility = View.VISIBLE
                holder.acceptButton.isEnabled = !pendingAcceptOrderIds.contains(item.orderId)
                holder.acceptButton.setOnClickListener {
                    requestOrder(item)
                }
            } else {
                holder.acceptButton.visibility = View.GONE
            }
            
            holder.detailButton.setOnClickListener {
                navigateToOrderDetail(item)
            }
            
            holder.itemView.setOnClickListener {
                navigateToOrderDetail(item)
            }
        }
        
        override fun getItemCount(): Int = orders.size
    }
}
