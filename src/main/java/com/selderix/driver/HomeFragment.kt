/*
 * Shows the driver's in-progress orders as a list of banners. loadDriverOrders fetches them from
 * the server and writes them into ActiveOrderStore, and the store's listener calls showOrders,
 * which copies them into orderList for the adapter. Each driver location update from
 * OrderGpsTracker redraws the list, so the banner of the order the tracker follows can show its
 * remaining distance and a progress bar. Both listeners are registered in onViewCreated and
 * removed in onDestroyView, because their callbacks touch this fragment's views.
 */
package com.selderix.driver

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject

/**
 * 首页：进行中的行程单
 */
class HomeFragment : Fragment() {

    private lateinit var orderBannerRecyclerView: RecyclerView
    private lateinit var emptyStateTextView: TextView
    private lateinit var bannerAdapter: OrderBannerAdapter
    /**
     * The adapter keeps a reference to this list, so showOrders changes it in place instead of
     * replacing it.
     */
    private val orderList = mutableListOf<JSONObject>()
    // 去往起点时见过的最大距离，作为进度条的起点
    private val pickupTotals = mutableMapOf<String, Double>()

    /**
     * Each change in the store rebinds the whole list through showOrders.
     */
    private val activeOrderListener = object : ActiveOrderStore.ActiveOrderListener {
        override fun onActiveOrdersChanged(orders: List<JSONObject>) {
            showOrders(orders)
        }
    }

    /**
     * Only location updates matter here; the proximity and auto-complete callbacks are left empty.
     */
    private val gpsListener = object : OrderGpsTracker.GpsTrackerListener {
        override fun onProximityToStartReached() {}
        override fun onProximityToEndReached() {}
        override fun onDriverLocationUpdate(lat: Double, lng: Double) {
            // The tracker computes the distances after notifying listeners, so redraw afterwards.
            orderBannerRecyclerView.post { bannerAdapter.notifyDataSetChanged() }
        }
        override fun onAutoCompleteTrip(feeJson: String) {}
    }

    companion object {
        fun newInstance() = HomeFragment()

        /**
         * 获取司机进行中的行程单并写入 ActiveOrderStore
         */
        fun loadDriverOrders(activity: Activity) {
            // Lives in the companion so MainActivity can also call it. The result goes into
            // ActiveOrderStore rather than to a fragment, so every store listener sees the new
            // list.
            ApiClient.getDriverOrders(DriverDataManager.driverId, object : ApiClient.ApiCallback {
                override fun onSuccess(response: String) {
                    activity.runOnUiThread {
                        try {
                            val json = JSONObject(response)
                            // getString throws when "success" is missing, and that ends in the
                            // catch below like any other parse error.
                            if (json.getString("success") == "true") {
                                val ordersArray = json.getJSONArray("orders")
                                // Builds a List from the array indices. An empty array stores an
                                // empty list, which brings up the empty-state text.
                                ActiveOrderStore.setOrders((0 until ordersArray.length()).map { ordersArray.getJSONObject(it) })
                            } else {
                                Toast.makeText(activity, json.optString("message", "获取进行中行程单失败"), Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            // Catches malformed JSON and a missing "orders" array alike.
                            Toast.makeText(activity, "解析行程单数据失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                }

                override fun onFailure(error: String) {
                    activity.runOnUiThread {
                        Toast.makeText(activity, "获取进行中行程单失败: $error", Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.driver_fragment_home, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        orderBannerRecyclerView = view.findViewById(R.id.orderBannerRecyclerView)
        emptyStateTextView = view.findViewById(R.id.emptyStateTextView)

        // A new adapter is made each time the view is created, but it always wraps the same
        // orderList.
        bannerAdapter = OrderBannerAdapter(orderList)
        orderBannerRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        orderBannerRecyclerView.adapter = bannerAdapter

        // Shows what the store already holds before the network load that onResume starts. Then it
        // subscribes to later changes.
        showOrders(ActiveOrderStore.orders)
        ActiveOrderStore.addListener(activeOrderListener)
        OrderGpsTracker.addListener(gpsListener)
    }

    /**
     * Loads on every resume, so the list is current when the page is shown or the order screen
     * closes.
     */
    override fun onResume() {
        super.onResume()
        loadDriverOrders(requireActivity())
    }

    override fun onDestroyView() {
        // Unsubscribing here keeps the store and the tracker from calling into views that are
        // being destroyed.
        ActiveOrderStore.removeListener(activeOrderListener)
        OrderGpsTracker.removeListener(gpsListener)
        super.onDestroyView()
    }

    /**
     * Copies the given list instead of keeping the caller's reference. An empty list hides the
     * RecyclerView and shows the empty-state text; any other list does the opposite.
     */
    private fun showOrders(orders: List<JSONObject>) {
        orderList.clear()
        orderList.addAll(orders)
        bannerAdapter.notifyDataSetChanged()
        if (orderList.isEmpty()) {
            orderBannerRecyclerView.visibility = View.GONE
            emptyStateTextView.visibility = View.VISIBLE
        } else {
            orderBannerRecyclerView.visibility = View.VISIBLE
            emptyStateTextView.visibility = View.GONE
        }
    }

    /**
     * Switches to kilometres from 1000 m, for example 1234 gives "1.2公里" and 850 gives "850米".
     * Because %.0f rounds, 999.6 shows as "1000米".
     */
    private fun formatMeters(meters: Double): String {
        return if (meters >= 1000) String.format("%.1f公里", meters / 1000) else String.format("%.0f米", meters)
    }

    /**
     * 打开行程单详情，附加参数与行程大厅相同
     */
    private fun navigateToOrderDetail(order: JSONObject) {
        // Returns early when the fragment is no longer attached, for example if a click arrives
        // after a detach.
        val context = context ?: return
        val intent = Intent(context, OrderActivity::class.java).apply {
            // These keys must match the ones OrderActivity reads. distance is passed as a string
            // and parsed there, and the cargo and coordinate values are passed as doubles.
            putExtra("orderId", order.optString("order_id", ""))
            putExtra("orderType", order.optString("order_type", "passenger"))
            putExtra("startLocation", order.optString("start_location", ""))
            putExtra("endLocation", order.optString("end_location", ""))
            putExtra("fare", order.optString("fare", ""))
            putExtra("distance", order.optString("distance", ""))
            putExtra("duration", order.optString("duration", "0"))
            putExtra("status", order.optString("status", ""))
            putExtra("startTime", order.optString("start_time", ""))
            putExtra("start_lat", order.optDouble("start_lat", 0.0))
            putExtra("start_lng", order.optDouble("start_lng", 0.0))
            putExtra("end_lat", order.optDouble("end_lat", 0.0))
            putExtra("end_lng", order.optDouble("end_lng", 0.0))
            // Taken from the driver's dispatch mode at the time of the click, not from the order.
            putExtra("isManualMode", DriverDataManager.dispatchMode == "manual")
            putExtra("selected_vehicle_type", order.optString("selected_vehicle_type", ""))
            putExtra("cargo_long", order.optDouble("cargo_long", 0.0))
            putExtra("cargo_width", order.optDouble("cargo_width", 0.0))
            putExtra("cargo_height", order.optDouble("cargo_height", 0.0))
            putExtra("cargo_weight", order.optDouble("cargo_weight", 0.0))
            putExtra("passenger_count", order.optInt("passenger_count", 0))
            putExtra("real_order", order.optBoolean("real_order", true))
            putExtra("pickup_distance", order.optDouble("pickup_distance", 0.0))
            putExtra("passenger_id", order.optString("passenger_id", ""))
            putExtra("remark", order.optString("remark", ""))
            putExtra("payed", order.optString("payed", "false"))
        }
        startActivity(intent)
    }

    /**
     * An inner class so that binding can use the fragment's pickupTotals, formatMeters and
     * navigateToOrderDetail.
     */
    inner class OrderBannerAdapter(private val orders: List<JSONObject>) : RecyclerView.Adapter<OrderBannerAdapter.BannerViewHolder>() {

        inner class BannerViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val orderTypeIcon: ImageView = itemView.findViewById(R.id.orderTypeIcon)
            val orderTitle: TextView = itemView.findViewById(R.id.bannerOrderTitle)
            val orderModeStamp: TextView = itemView.findViewById(R.id.bannerOrderModeStamp)
            val statusIcon: ImageView = itemView.findViewById(R.id.bannerStatusIcon)
            val statusText: TextView = itemView.findViewById(R.id.bannerStatusText)
            val fareText: TextView = itemView.findViewById(R.id.bannerFareText)
            val startText: TextView = itemView.findViewById(R.id.bannerStartText)
            val endText: TextView = itemView.findViewById(R.id.bannerEndText)
            val progressContainer: LinearLayout = itemView.findViewById(R.id.bannerDistanceProgressContainer)
            val remainingText: TextView = itemView.findViewById(R.id.bannerRemainingText)
            val progressBar: ProgressBar = itemView.findViewById(R.id.bannerDistanceProgressBar)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.driver_item_order_banner, parent, false)
            return BannerViewHolder(view)
        }

        /**
         * Fills static text from the order's JSON and then decides whether to show a distance row.
         * That row appears only for the order OrderGpsTracker tracks, and only while it is heading
         * to the start or on the trip.
         */
        override fun onBindViewHolder(holder: BannerViewHolder, position: Int) {
            val order = orders[position]
            val orderId = order.optString("order_id", "")
            val status = order.optString("status", "")
            val realOrder = order.optBoolean("real_order", true)

            OrderStatusIcon.setOrderTypeIcon(holder.orderTypeIcon, order.optString("order_type", "passenger"))
            holder.orderTitle.text = "行程单 #$orderId"
            // Red means a real-time order and green a reservation. A missing real_order counts as
            // real-time.
            holder.orderModeStamp.text = if (realOrder) "实时" else "预约"
            holder.orderModeStamp.setBackgroundColor(
                if (realOrder) Color.parseColor("#FF4444") else Color.parseColor("#4CAF50")
            )
            OrderStatusIcon.setIcon(holder.statusIcon, status)
            holder.statusText.text = OrderStatus.getDisplayText(status)
            // A missing fare shows as "¥0.0".
            holder.fareText.text = "¥" + String.format("%.1f", order.optDouble("fare", 0.0))
            holder.startText.text = "起点：" + order.optString("start_location", "")
            holder.endText.text = "终点：" + order.optString("end_location", "")

            // 仅对 GPS 正在跟踪的行程单显示剩余距离
            var remaining = 0.0
            var total = 0.0
            // Requiring a non-empty id keeps an order without an id from matching an empty tracked
            // id.
            if (orderId.isNotEmpty() && orderId == OrderGpsTracker.getCurrentTrackedOrderId()) {
                when (status) {
                    // The total is the largest pickup distance seen so far. For example, first
                    // 2000 m and now 500 m gives a total of 2000 and progress 75. If the driver
                    // drifts out to 2500 m, the total becomes 2500 and progress drops to 0.
                    OrderStatus.STATUS_DRIVER_EN_ROUTE -> {
                        remaining = OrderGpsTracker.distanceToStartMeters
                        total = maxOf(pickupTotals[orderId] ?: 0.0, remaining)
                        pickupTotals[orderId] = total
                    }
                    // The total here is the order's distance field. The straight-line start-to-end
                    // distance goes with it to the tracker's road-distance estimate.
                    OrderStatus.STATUS_PICKUP_CONFIRMED, OrderStatus.STATUS_IN_PROGRESS -> {
                        val straight = FloatArray(1)
                        Location.distanceBetween(
                            order.optDouble("start_lat", 0.0), order.optDouble("start_lng", 0.0),
                            order.optDouble("end_lat", 0.0), order.optDouble("end_lng", 0.0), straight
                        )
                        total = order.optDouble("distance", 0.0)
                        remaining = OrderGpsTracker.estimateRoadRemainingMeters(total, straight[0].toDouble())
                    }
                }
            }
            // Any other status leaves both at 0, and a remaining distance of 0 also hides the row.
            if (remaining > 0 && total > 0) {
                val label = if (status == OrderStatus.STATUS_DRIVER_EN_ROUTE) "距起点" else "距终点"
                holder.remainingText.text = label + formatMeters(remaining)
                // For example, 300 m remaining of 1200 m gives 75. coerceIn turns a remaining
                // distance larger than the total, which gives a negative ratio, into 0.
                holder.progressBar.progress = ((1 - remaining / total) * 100).toInt().coerceIn(0, 100)
                holder.progressContainer.visibility = View.VISIBLE
            } else {
                holder.progressContainer.visibility = View.GONE
            }

            holder.itemView.setOnClickListener {
                // Opens the detail screen with the JSON object bound to this row.
                navigateToOrderDetail(order)
            }
        }

        override fun getItemCount(): Int = orders.size
    }
}
