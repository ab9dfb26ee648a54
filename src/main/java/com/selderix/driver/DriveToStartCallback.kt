/*
 * Handles the server's reply to the driver's request to start driving to the pickup point. Every
 * branch runs on the UI thread. On success it updates the activity's status and the active order
 * store, then starts GPS tracking with the activity's trip and pickup data and refreshes the
 * screen. On a rejected reply, an unreadable reply or a network failure it shows a toast and
 * enables driveToStartButton, so the driver can send the request again.
 */
package com.selderix.driver

import android.widget.Toast
import org.json.JSONObject

/**
 * 前往起点按钮回调
 */
class DriveToStartCallback(private val activity: OrderActivity) : ApiClient.ApiCallback {
    override fun onSuccess(response: String) {
        activity.runOnUiThread {
            try {
                val result = JSONObject(response)
                // The flag is compared as the string "true". A reply without a "success" key
                // throws here and is handled by the catch below.
                if (result.getString("success") == "true") {
                    Toast.makeText(activity, "已开始前往起点", Toast.LENGTH_SHORT).show()
                    // The local status changes only after the server confirms it, and tracking
                    // starts with the same status.
                    activity.currentStatus = OrderStatus.STATUS_DRIVER_EN_ROUTE
                    // The store is first told the order exists with the en-route status, then its
                    // status is set, both keyed by activity.orderId.
                    ActiveOrderStore.ensureOrderExists(activity.orderId, OrderStatus.STATUS_DRIVER_EN_ROUTE)
                    ActiveOrderStore.updateOrderStatus(activity.orderId, OrderStatus.STATUS_DRIVER_EN_ROUTE)
                    // The trip and pickup distances are converted to Float for the tracker.
                    OrderGpsTracker.startTracking(
                        orderId = activity.orderId,
                        orderType = activity.orderType,
                        status = OrderStatus.STATUS_DRIVER_EN_ROUTE,
                        startLat = activity.startLat,
                        startLng = activity.startLng,
                        endLat = activity.endLat,
                        endLng = activity.endLng,
                        passengerId = activity.passengerId,
                        tripDistance = activity.distance.toFloat(),
                        pickupDistance = activity.pickupDistance.toFloat(),
                        needVehicleType = activity.needVehicleType
                    )
                    activity.updateUI()
                } else {
                    // If the server sends no "message" field, the generic failure text is shown.
                    val message = result.optString("message", "更新失败")
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                    activity.driveToStartButton.isEnabled = true
                }
            } catch (e: Exception) {
                // The catch wraps the whole success branch. An exception from the store, the
                // tracker or updateUI also lands here, after currentStatus may already have been
                // changed.
                Toast.makeText(activity, "解析响应失败", Toast.LENGTH_SHORT).show()
                activity.driveToStartButton.isEnabled = true
            }
        }
    }

    override fun onFailure(error: String) {
        activity.runOnUiThread {
            Toast.makeText(activity, "更新失败: $error", Toast.LENGTH_SHORT).show()
            activity.driveToStartButton.isEnabled = true
        }
    }
}
