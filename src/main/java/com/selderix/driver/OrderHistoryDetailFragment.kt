/*
 * Shows one past trip's details on a single screen. The companion factory flattens a
 * HistoryFragment.OrderItem into a JSON string and stores it in the fragment arguments under
 * "order_item". onViewCreated binds every label and card, then loadOrderData parses that string
 * back and fills the views. It hides rows and whole cards whose data is empty or does not fit the
 * order type. The JSON key names are the only link between the writer and the reader, so both
 * sides must change together.
 */
package com.selderix.driver

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.json.JSONObject

class OrderHistoryDetailFragment : Fragment() {

    /**
     * Header labels for the order summary. Like every lateinit view field here, each is assigned
     * in onViewCreated and read only by loadOrderData, so that method must not run before binding.
     */
    private lateinit var orderIdText: TextView
    private lateinit var orderStatusText: TextView
    private lateinit var orderTypeText: TextView
    private lateinit var createTimeText: TextView
    private lateinit var orderModeText: TextView
    private lateinit var vehicleTypeText: TextView
    private lateinit var passengerCountText: TextView
    private lateinit var remarkText: TextView
    private lateinit var payedText: TextView

    private lateinit var startLocationText: TextView
    private lateinit var endLocationText: TextView
    private lateinit var distanceText: TextView
    private lateinit var completedAtText: TextView

    /**
     * Cards are plain Views so a whole section, labels included, can be hidden with one visibility
     * change.
     */
    private lateinit var driverInfoCard: View
    private lateinit var driverNameText: TextView
    private lateinit var vehiclePlateText: TextView
    private lateinit var driverVehicleTypeText: TextView
    private lateinit var driverLicenseText: TextView

    private lateinit var passengerInfoCard: View
    private lateinit var passengerNameText: TextView

    private lateinit var cargoInfoCard: View
    private lateinit var cargoDimText: TextView
    private lateinit var cargoWeightText: TextView

    /**
     * fareText shows the total. The fee fields below each hold one formatted component, filled
     * through fmtFee, fmtKm or fmtMin.
     */
    private lateinit var fareText: TextView
    private lateinit var feeBaseFareText: TextView
    private lateinit var feePickupBaseFareText: TextView
    private lateinit var feePickupDistanceFareText: TextView
    private lateinit var feePickupIdleFareText: TextView
    private lateinit var feeTripIdleFareText: TextView
    private lateinit var feeTripMileageFareText: TextView
    private lateinit var feePickupFeeDistanceText: TextView
    private lateinit var feePickupIdleTimesText: TextView
    private lateinit var feeTripFeeMileageText: TextView
    private lateinit var feeTripIdleTimesText: TextView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.driver_fragment_order_history_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        orderIdText = view.findViewById(R.id.orderIdText)
        orderStatusText = view.findViewById(R.id.orderStatusText)
        orderTypeText = view.findViewById(R.id.orderTypeText)
        createTimeText = view.findViewById(R.id.createTimeText)
        orderModeText = view.findViewById(R.id.orderModeText)
        vehicleTypeText = view.findViewById(R.id.vehicleTypeText)
        passengerCountText = view.findViewById(R.id.passengerCountText)
        remarkText = view.findViewById(R.id.remarkText)
        payedText = view.findViewById(R.id.payedText)
        startLocationText = view.findViewById(R.id.startLocationText)
        endLocationText = view.findViewById(R.id.endLocationText)
        distanceText = view.findViewById(R.id.distanceText)
        completedAtText = view.findViewById(R.id.completedAtText)
        driverInfoCard = view.findViewById(R.id.driverInfoCard)
        driverNameText = view.findViewById(R.id.driverNameText)
        vehiclePlateText = view.findViewById(R.id.vehiclePlateText)
        driverVehicleTypeText = view.findViewById(R.id.driverVehicleTypeText)
        driverLicenseText = view.findViewById(R.id.driverLicenseText)
        passengerInfoCard = view.findViewById(R.id.passengerInfoCard)
        passengerNameText = view.findViewById(R.id.passengerNameText)
        cargoInfoCard = view.findViewById(R.id.cargoInfoCard)
        cargoDimText = view.findViewById(R.id.cargoDimText)
        cargoWeightText = view.findViewById(R.id.cargoWeightText)
        fareText = view.findViewById(R.id.fareText)
        feeBaseFareText = view.findViewById(R.id.feeBaseFareText)
        feePickupBaseFareText = view.findViewById(R.id.feePickupBaseFareText)
        feePickupDistanceFareText = view.findViewById(R.id.feePickupDistanceFareText)
        feePickupIdleFareText = view.findViewById(R.id.feePickupIdleFareText)
        feeTripIdleFareText = view.findViewById(R.id.feeTripIdleFareText)
        feeTripMileageFareText = view.findViewById(R.id.feeTripMileageFareText)
        feePickupFeeDistanceText = view.findViewById(R.id.feePickupFeeDistanceText)
        feePickupIdleTimesText = view.findViewById(R.id.feePickupIdleTimesText)
        feeTripFeeMileageText = view.findViewById(R.id.feeTripFeeMileageText)
        feeTripIdleTimesText = view.findViewById(R.id.feeTripIdleTimesText)

        // backButton is looked up inline because nothing else uses it. Popping the parent
        // manager's back stack leaves this screen.
        view.findViewById<TextView>(R.id.backButton).setOnClickListener {
            parentFragmentManager.popBackStack()
        }

        // Runs last, after every field is bound, since each write in loadOrderData goes through
        // those fields.
        loadOrderData()
    }

    private fun loadOrderData() {
        val orderItemJson = arguments?.getString("order_item")
        // Without arguments, such as when the fragment was not built through newInstance, nothing
        // is filled and the layout's own texts stay.
        if (orderItemJson == null) return

        try {
            // A malformed string makes this constructor throw JSONException, which the catch at
            // the end only logs. A failure part-way leaves the labels set so far filled and the
            // rest at their layout defaults.
            val order = JSONObject(orderItemJson)

            orderIdText.text = "行程单号: ${order.optString("order_id")}"
            orderStatusText.text = order.optString("status", "---")

            // Order type
            val type = order.optString("order_type")
            // Known type codes map to labels. Any other value is shown as it is, e.g. "van" gives
            // "行程模式: van", and a missing key gives an empty label.
            val typeLabel = when (type) {
                "passenger" -> "载客"
                "cargo" -> "载货"
                "mixed" -> "混载"
                else -> type
            }
            orderTypeText.text = "行程模式: $typeLabel"

            // Time
            val startTime = order.optString("start_time")
            // optString without a fallback yields "" for a missing key, so an absent start time
            // hides the row instead of showing a bare prefix.
            if (startTime.isNotEmpty()) {
                createTimeText.text = "开始时间: $startTime"
                createTimeText.visibility = View.VISIBLE
            } else {
                createTimeText.visibility = View.GONE
            }

            // Real or scheduled
            val isRealOrder = order.optBoolean("real_order", true)
            orderModeText.text = if (isRealOrder) "行程类型: 实时" else "行程类型: 预约"

            // Selected vehicle type
            val selectedVehicleType = order.optString("selected_vehicle_type", "")
            if (selectedVehicleType.isNotEmpty()) {
                vehicleTypeText.text = "需求车型: $selectedVehicleType"
                vehicleTypeText.visibility = View.VISIBLE
            } else {
                vehicleTypeText.visibility = View.GONE
            }

            // Passenger count
            passengerCountText.text = "人数: ${order.optString("passenger_count", "0")}"

            // Remark
            val remark = order.optString("remark", "")
            remarkText.text = if (remark.isNotEmpty()) "备注: $remark" else "备注: 无"
            // Unlike the time and vehicle rows, the remark row is never hidden; an empty or
            // missing remark reads as "无".
            remarkText.visibility = View.VISIBLE

            // Payment status
            val payed = order.optString("payed", "false")
            // optString turns a boolean true into "true" and an integer 1 into "1", so both forms
            // count as paid. "false", 0, any other text or a missing key show unpaid.
            payedText.text = if (payed == "true" || payed == "1") "支付状态: 已支付" else "支付状态: 未支付"

            // Locations
            startLocationText.text = "🟢起点: ${order.optString("start_location", "---")}"
            endLocationText.text = "🔴终点: ${order.optString("end_location", "---")}"

            // Distance
            val distanceStr = order.optString("distance", "0")
            // Distance is taken as metres: "12345" gives 12.345 km, printed "12.3公里". Non-numeric
            // text becomes 0.0 and, like zero or a negative value, hides the row.
            val distanceM = distanceStr.toDoubleOrNull() ?: 0.0
            if (distanceM > 0) {
                // String.format uses the default locale, so some locales print a decimal comma
                // here.
                val km = String.format("%.1f", distanceM / 1000.0)
                distanceText.text = "📏行程: ${km}公里"
                distanceText.visibility = View.VISIBLE
            } else {
                distanceText.visibility = View.GONE
            }

            // Completed at
            val completedAt = order.optString("completed_at")
            // Same rule as the start time: an absent or empty completion time hides the row.
            if (completedAt.isNotEmpty()) {
                completedAtText.text = "🧭完成时间: $completedAt"
                completedAtText.visibility = View.VISIBLE
            } else {
                completedAtText.visibility = View.GONE
            }

            // Driver info
            val hasDriver = order.optString("driver_name").isNotEmpty() ||
                    order.optString("vehicle_plate_number").isNotEmpty() ||
                    order.optString("driver_license").isNotEmpty() ||
                    order.optString("driver_vehicle_type", "").isNotEmpty()

            // The card appears when at least one of the four driver fields has text. A missing
            // name, plate or license then shows "---", while an empty driver vehicle type hides
            // only its own row.
            if (hasDriver) {
                driverInfoCard.visibility = View.VISIBLE
                val driverName = order.optString("driver_name")
                driverNameText.text = "驾驶员: ${driverName.ifEmpty { "---" }}"
                vehiclePlateText.text = "车牌号: ${order.optString("vehicle_plate_number").ifEmpty { "---" }}"
                val driverVehicleType = order.optString("driver_vehicle_type", "")
                if (driverVehicleType.isNotEmpty()) {
                    driverVehicleTypeText.text = "驾驶车型: $driverVehicleType"
                    driverVehicleTypeText.visibility = View.VISIBLE
                } else {
                    driverVehicleTypeText.visibility = View.GONE
                }
                driverLicenseText.text = "驾驶证号: ${order.optString("driver_license").ifEmpty { "---" }}"
            } else {
                driverInfoCard.visibility = View.GONE
            }

            // Passenger info
            val passengerName = order.optString("passenger_name")
            // A cargo-only order never shows the passenger card, even with a name present. For
            // passenger, mixed or any other type it appears only when the name is non-empty.
            if (type != "cargo" && passengerName.isNotEmpty()) {
                passengerInfoCard.visibility = View.VISIBLE
                passengerNameText.text = "乘客: $passengerName"
            } else {
                passengerInfoCard.visibility = View.GONE
            }

            // Cargo info
            if (type != "passenger") {
                // Every type except exactly "passenger" shows the cargo card, so "mixed", unknown
                // and empty types all get it. Absent dimensions or weight print as "0".
                cargoInfoCard.visibility = View.VISIBLE
                cargoDimText.text = "长: ${order.optString("cargo_long", "0")}cm x 宽: ${order.optString("cargo_width", "0")}cm x 高: ${order.optString("cargo_height", "0")}cm"
                cargoWeightText.text = "重量: ${order.optString("cargo_weight", "0")}kg"
            } else {
                cargoInfoCard.visibility = View.GONE
            }

            // Fare
            val totalFare = order.optDouble("total_fare", 0.0)
            // optDouble falls back to 0.0 when the key is missing or its value is not numeric. A
            // value of 23.46 is rounded to "¥23.5".
            fareText.text = "¥%.1f".format(totalFare)

            // Fee detail
            feeBaseFareText.text = fmtFee(order, "fee_base_fare")
            // Money fields go through fmtFee, distances through fmtKm and durations through
            // fmtMin. Each prints zero for a missing or non-numeric value, so these rows are never
            // hidden.
            feePickupBaseFareText.text = fmtFee(order, "fee_pickup_base_fare")
            feePickupDistanceFareText.text = fmtFee(order, "fee_pickup_distance_fare")
            feePickupIdleFareText.text = fmtFee(order, "fee_pickup_idle_fare")
            feeTripIdleFareText.text = fmtFee(order, "fee_trip_idle_fare")
            feeTripMileageFareText.text = fmtFee(order, "fee_trip_mileage_fare")
            feePickupFeeDistanceText.text = fmtKm(order, "fee_pickup_fee_distance")
            feePickupIdleTimesText.text = fmtMin(order, "fee_pickup_idle_times")
            feeTripFeeMileageText.text = fmtKm(order, "fee_trip_fee_mileage")
            feeTripIdleTimesText.text = fmtMin(order, "fee_trip_idle_times")

        } catch (e: Exception) {
            // Catching Exception keeps a bad payload from crashing the screen; the tag, message
            // and stack trace go to logcat.
            Log.e("OrderHistoryDetail", "解析行程单数据失败", e)
        }
    }

    /**
     * Rounds to one decimal place, e.g. 7.26 prints "¥7.3" and a missing key prints "¥0.0".
     */
    private fun fmtFee(order: JSONObject, key: String): String =
        "¥%.1f".format(order.optDouble(key, 0.0))

    /**
     * The value is printed as already in kilometres with no conversion, so 2.5 prints "2.5公里".
     * This differs from the main distance row, which divides metres by 1000.
     */
    private fun fmtKm(order: JSONObject, key: String): String =
        "%.1f公里".format(order.optDouble(key, 0.0))

    /**
     * optInt cuts a fractional number down to its whole part, so 3.7 prints "3分钟". A missing or
     * non-numeric value gives "0分钟".
     */
    private fun fmtMin(order: JSONObject, key: String): String =
        "${order.optInt(key, 0)}分钟"

    companion object {
        /**
         * Each key written here must match a key read in loadOrderData, or the reader quietly
         * shows its fallback. For instance, vehicleType is stored as "selected_vehicle_type" and
         * totalFare as "total_fare". Fragment arguments are kept when the system recreates the
         * fragment, so the screen can refill itself from them.
         */
        fun newInstance(orderItem: HistoryFragment.OrderItem): OrderHistoryDetailFragment {
            return OrderHistoryDetailFragment().apply {
                arguments = Bundle().apply {
                    // The whole item travels as one JSON string rather than separate bundle
                    // entries, so loadOrderData can read every field through the opt accessors
                    // with fallbacks.
                    putString("order_item", JSONObject().apply {
                        put("order_id", orderItem.orderId)
                        put("passenger_id", orderItem.passengerId)
                        put("driver_id", orderItem.driverId)
                        put("order_type", orderItem.orderType)
                        put("real_order", orderItem.realOrder)
                        put("start_location", orderItem.startLocation)
                        put("start_lat", orderItem.startLat)
                        put("start_lng", orderItem.startLng)
                        put("start_time", orderItem.startTime)
                        put("end_location", orderItem.endLocation)
                        put("end_lat", orderItem.endLat)
                        put("end_lng", orderItem.endLng)
                        put("distance", orderItem.distance)
                        put("fare", orderItem.fare)
                        put("selected_vehicle_type", orderItem.vehicleType)
                        put("passenger_count", orderItem.passengerCount)
                        put("cargo_long", orderItem.cargoLong)
                        put("cargo_width", orderItem.cargoWidth)
                        put("cargo_height", orderItem.cargoHeight)
                        put("cargo_weight", orderItem.cargoWeight)
                        put("status", orderItem.status)
                        put("created_at", orderItem.createdAt)
                        put("completed_at", orderItem.completedAt)
                        put("driver_name", orderItem.driverName)
                        put("driver_phone", orderItem.driverPhone)
                        put("driver_vehicle_type", orderItem.driverVehicleType)
                        put("vehicle_plate_number", orderItem.vehiclePlateNumber)
                        put("driver_license", orderItem.driverLicense)
                        put("passenger_name", orderItem.passengerName)
                        put("passenger_phone", orderItem.passengerPhone)
                        put("fee_base_fare", orderItem.feeBaseFare)
                        put("fee_pickup_base_fare", orderItem.feePickupBaseFare)
                        put("fee_pickup_distance_fare", orderItem.feePickupDistanceFare)
                        put("fee_pickup_idle_fare", orderItem.feePickupIdleFare)
                        put("fee_trip_idle_fare", orderItem.feeTripIdleFare)
                        put("fee_trip_mileage_fare", orderItem.feeTripMileageFare)
                        put("fee_pickup_fee_distance", orderItem.feePickupFeeDistance)
                        put("fee_pickup_idle_times", orderItem.feePickupIdleTimes)
                        put("fee_trip_fee_mileage", orderItem.feeTripFeeMileage)
                        put("fee_trip_idle_times", orderItem.feeTripIdleTimes)
                        put("total_fare", orderItem.totalFare)
                        put("remark", orderItem.remark)
                        put("payed", orderItem.payed)
                    }.toString())
                }
            }
        }
    }
}
