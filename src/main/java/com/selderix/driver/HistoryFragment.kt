/*
 * Shows the signed-in driver's past trips as a scrolling list. onViewCreated binds the list and
 * empty-state views and reads the driver id from DriverDataManager. Each time the fragment's menu
 * becomes visible and that id is set, loadOrderHistory asks ApiClient for the history. The JSON
 * "orders" array is turned into OrderItem records on the UI thread, and the screen switches
 * between the list and the empty-state text. OrderHistoryAdapter draws one row per record and, on
 * a tap, opens OrderHistoryDetailFragment on top of the activity's content.
 */
package com.selderix.driver

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

class HistoryFragment : Fragment() {

    /**
     * Stays empty until onViewCreated runs, and the setMenuVisibility check relies on that. An
     * empty id means the views may not be bound yet, so no load may start.
     */
    private var driverId: String = ""
    /**
     * Assigned in onViewCreated. Reading it earlier throws UninitializedPropertyAccessException,
     * which the driverId guard prevents.
     */
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyStateTextView: TextView

    companion object {
        /**
         * Takes no arguments and sets no Bundle, because the driver id is read from
         * DriverDataManager when the view is created.
         */
        fun newInstance(): HistoryFragment {
            return HistoryFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.driver_fragment_history, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        recyclerView = view.findViewById(R.id.orderHistoryRecyclerView)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        emptyStateTextView = view.findViewById(R.id.emptyStateTextView)
        // Set last, after both views are bound, so a non-empty id also means the views exist. The
        // value is copied once per view creation and later changes in DriverDataManager are not
        // seen until the view is rebuilt.
        driverId = DriverDataManager.driverId
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Acts as the load trigger: every switch to visible with a known driver sends a fresh request,
     * and that request replaces the list shown before.
     */
    override fun setMenuVisibility(menuVisible: Boolean) {
        super.setMenuVisibility(menuVisible)
        if (menuVisible && driverId.isNotEmpty()) {
            loadOrderHistory()
        }
    }

    /**
     * 获取行程单历史
     */
    private fun loadOrderHistory() {
        // Guards every caller, so no request is ever sent with an empty driver id.
        if (driverId.isEmpty()) return

        // The callback may arrive off the main thread, so both branches post their work through
        // the activity. If the fragment has no activity by then, activity?. drops the result with
        // no message.
        ApiClient.getDriverHistoryOrders(driverId, object : ApiClient.ApiCallback {
            override fun onSuccess(response: String) {
                activity?.runOnUiThread {
                    try {
                        val json = JSONObject(response)
                        // Throws JSONException when "orders" is missing or is not an array. The
                        // catch below turns that into a toast, and the current list is left
                        // unchanged.
                        val ordersArray = json.getJSONArray("orders")

                        val orders = mutableListOf<OrderItem>()
                        for (i in 0 until ordersArray.length()) {
                            val item = ordersArray.getJSONObject(i)
                            // Missing keys fall back to "" or "0", and optString also returns
                            // numbers as text, so a fare of 12.5 is stored as "12.5". realOrder
                            // defaults to true, and payed stays the string "false" rather than a
                            // Boolean. Status is converted to its display label before it is
                            // stored.
                            orders.add(OrderItem(
                                orderId = item.optString("order_id", ""),
                                passengerId = item.optString("passenger_id", ""),
                                driverId = item.optString("driver_id", ""),
                                orderType = item.optString("order_type", "passenger"),
                                realOrder = item.optBoolean("real_order", true),
                                startLocation = item.optString("start_location", ""),
                                startLat = item.optString("start_lat", "0"),
                                startLng = item.optString("start_lng", "0"),
                                startTime = item.optString("start_time", ""),
                                endLocation = item.optString("end_location", ""),
                                endLat = item.optString("end_lat", "0"),
                                endLng = item.optString("end_lng", "0"),
                                distance = item.optString("distance", ""),
                                fare = item.optString("fare", "0"),
                                vehicleType = item.optString("selected_vehicle_type", ""),
                                passengerCount = item.optString("passenger_count", "0"),
                                cargoLong = item.optString("cargo_long", "0"),
                                cargoWidth = item.optString("cargo_width", "0"),
                                cargoHeight = item.optString("cargo_height", "0"),
                                cargoWeight = item.optString("cargo_weight", "0"),
                                status = getStatusText(item.optString("status", "")),
                                createdAt = item.optString("created_at", ""),
                                completedAt = item.optString("completed_at", ""),
                                driverName = item.optString("driver_name", ""),
                                driverPhone = item.optString("driver_phone", ""),
                                driverVehicleType = item.optString("driver_vehicle_type", ""),
                                vehiclePlateNumber = item.optString("vehicle_plate_number", ""),
                                driverLicense = item.optString("driver_license", ""),
                                passengerName = item.optString("passenger_name", ""),
                                passengerPhone = item.optString("passenger_phone", ""),
                                feeBaseFare = item.optString("fee_base_fare", "0"),
                                feePickupBaseFare = item.optString("fee_pickup_base_fare", "0"),
                                feePickupDistanceFare = item.optString("fee_pickup_distance_fare", "0"),
                                feePickupIdleFare = item.optString("fee_pickup_idle_fare", "0"),
                                feeTripIdleFare = item.optString("fee_trip_idle_fare", "0"),
                                feeTripMileageFare = item.optString("fee_trip_mileage_fare", "0"),
                                feePickupFeeDistance = item.optString("fee_pickup_fee_distance", "0"),
                                feePickupIdleTimes = item.optString("fee_pickup_idle_times", "0"),
                                feeTripFeeMileage = item.optString("fee_trip_fee_mileage", "0"),
                                feeTripIdleTimes = item.optString("fee_trip_idle_times", "0"),
                                remark = item.optString("remark", ""),
                                totalFare = item.optString("total_fare", "0"),
                                payed = item.optString("payed", "false")
                            ))
                        }

                        // An empty array hides the list and shows the empty-state text. Any
                        // adapter left from an earlier load stays attached but is hidden.
                        if (orders.isEmpty()) {
                            recyclerView.visibility = View.GONE
                            emptyStateTextView.visibility = View.VISIBLE
                        } else {
                            recyclerView.visibility = View.VISIBLE
                            emptyStateTextView.visibility = View.GONE
                            // A new adapter is built for each load instead of updating the old
                            // one, so the row count always matches this response.
                            recyclerView.adapter = OrderHistoryAdapter(orders)
                        }
                    } catch (e: Exception) {
                        // Any parse error inside the loop ends the whole load, so no partial list
                        // is shown. The exception message is shown to the user.
                        Toast.makeText(requireContext(), "解析行程单数据失败: ${e.message}", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            override fun onFailure(error: String) {
                activity?.runOnUiThread {
                    Toast.makeText(requireContext(), "加载行程单历史失败: $error", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * Maps the four OrderStatus codes to Chinese labels. Any other value, including an empty one,
     * passes through unchanged, so an unknown code "7" is shown as "7".
     */
    private fun getStatusText(status: String): String {
        return when (status) {
            OrderStatus.STATUS_COMPLETED -> "已完成"
            OrderStatus.STATUS_CANCELLED_BY_DRIVER -> "已取消(驾驶员)"
            OrderStatus.STATUS_CANCELLED_BY_PASSENGER -> "已取消(乘客)"
            OrderStatus.STATUS_CANCELLED_TIMEOUT -> "行程单超时系统取消"
            else -> status
        }
    }

    /**
     * Every numeric and time field is kept as the raw string, and parsing happens only where a
     * value is displayed. The last seven parameters have defaults. loadOrderHistory passes every
     * field by name, so the parameter order here need not match the JSON order.
     */
    data class OrderItem(
        val orderId: String,
        val passengerId: String,
        val driverId: String,
        val orderType: String,
        val realOrder: Boolean,
        val startLocation: String,
        val startLat: String,
        val startLng: String,
        val startTime: String,
        val endLocation: String,
        val endLat: String,
        val endLng: String,
        val distance: String,
        val fare: String,
        val totalFare: String,
        val vehicleType: String,
        val passengerCount: String,
        val cargoLong: String,
        val cargoWidth: String,
        val cargoHeight: String,
        val cargoWeight: String,
        val status: String,
        val createdAt: String,
        val completedAt: String,
        val driverName: String,
        val driverPhone: String,
        val driverVehicleType: String,
        val vehiclePlateNumber: String,
        val driverLicense: String,
        val passengerName: String,
        val passengerPhone: String,
        val feeBaseFare: String,
        val feePickupBaseFare: String,
        val feePickupDistanceFare: String,
        val feePickupIdleFare: String,
        val feeTripIdleFare: String,
        val feeTripMileageFare: String,
        val feePickupFeeDistance: String = "0",
        val feePickupIdleTimes: String = "0",
        val feeTripFeeMileage: String = "0",
        val feeTripIdleTimes: String = "0",
        val remark: String = "",
        val payed: String = "false"
    )

    /**
     * Declared inner so the row click can reach the enclosing fragment's requireActivity.
     */
    inner class OrderHistoryAdapter(
        private val orders: List<OrderItem>
    ) : RecyclerView.Adapter<OrderHistoryAdapter.ViewHolder>() {

        // Each findViewById runs once per holder, not on every bind, and recycled holders reuse
        // these references.
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val orderIdTextView: TextView = itemView.findViewById(R.id.orderIdTextView)
            val orderId: TextView = itemView.findViewById(R.id.orderId)
            val startLocation: TextView = itemView.findViewById(R.id.startLocation)
            val endLocation: TextView = itemView.findViewById(R.id.endLocation)
            val fareTextView: TextView = itemView.findViewById(R.id.fareTextView)
            val vehicleTypeText: TextView = itemView.findViewById(R.id.vehicleTypeText)
            val statusTextView: TextView = itemView.findViewById(R.id.statusTextView)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.driver_item_order_history, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val order = orders[position]
            // 订单号
            holder.orderId.text = order.orderId
            // 起点位置
            holder.startLocation.text = order.startLocation
            // 终点位置
            holder.endLocation.text = order.endLocation
            // 车费（总费用）
            val total = order.totalFare.toDoubleOrNull() ?: 0.0
            // A non-numeric or empty totalFare becomes 0.0. The value is rounded to one decimal
            // place, so "23.456" shows as "23.5 元".
            holder.fareTextView.text = String.format("%.1f 元", total)
            // 车辆类型（预订车型，附实驾车型）
            val vehicleDisplay = buildString {
                // An empty booked type shows "---". The driver's actual vehicle type is added only
                // when present, so "" with "SUV" gives "--- | 实驾: SUV".
                append(order.vehicleType.ifEmpty { "---" })
                if (order.driverVehicleType.isNotEmpty()) {
                    append(" | 实驾: ${order.driverVehicleType}")
                }
            }
            holder.vehicleTypeText.text = vehicleDisplay
            // 行程单状态
            holder.statusTextView.text = order.status

            // 点击跳转到详情页
            holder.itemView.setOnClickListener {
                // The detail screen is added over android.R.id.content instead of replacing
                // anything, so the history list stays underneath. The back-stack entry lets Back
                // remove the detail screen.
                val detailFragment = OrderHistoryDetailFragment.newInstance(order)
                requireActivity().supportFragmentManager.beginTransaction()
                    .add(android.R.id.content, detailFragment)
                    .addToBackStack(null)
                    .commit()
            }
        }

        // The list is fixed when the adapter is built, so the count never changes while this
        // adapter is attached.
        override fun getItemCount(): Int = orders.size
    }
}
