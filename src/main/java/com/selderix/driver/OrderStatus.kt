/*
 * Defines the order status strings used across the driver app and maps each one to the Chinese
 * label shown to the driver.
 */
package com.selderix.driver

/**
 * 订单状态常量
 */
object OrderStatus {

    // 通用状态
    const val STATUS_PENDING = "pending"
    const val STATUS_REQUESTED = "requested"
    const val STATUS_CONFIRMED = "confirmed"
    /**
     * DriveToStartCallback sets this status once the server accepts the drive-to-start request,
     * and passes it to the GPS tracker.
     */
    const val STATUS_DRIVER_EN_ROUTE = "driver_en_route"
    const val STATUS_DRIVER_ARRIVED = "driver_arrived"
    const val STATUS_PICKUP_CONFIRMED = "pickup_confirmed"
    const val STATUS_IN_PROGRESS = "in_progress"
    const val STATUS_COMPLETED = "completed"
    const val STATUS_CANCELLED_BY_DRIVER = "cancelled_by_driver"
    const val STATUS_CANCELLED_BY_PASSENGER = "cancelled_by_passenger"

    // 专属状态
    const val STATUS_REJECTED_BY_PASSENGER = "rejected_by_passenger"  // 乘客拒绝
    const val STATUS_CANCELLED_TIMEOUT = "cancelled_timeout"  // 超时系统取消

    /**
     * 获取状态显示文本
     */
    fun getDisplayText(status: String): String {
        // Any unknown status is shown as its raw string.
        return when (status) {
            // 通用状态
            STATUS_PENDING -> "待请求"
            // The when matches exact strings, so a value that differs only in case, such as
            // "Requested", is displayed unchanged.
            STATUS_REQUESTED -> "已发起请求"
            STATUS_CONFIRMED -> "已确认行程"
            STATUS_DRIVER_EN_ROUTE -> "去往起点"
            STATUS_DRIVER_ARRIVED -> "到达起点"
            STATUS_PICKUP_CONFIRMED -> "已上车"
            STATUS_IN_PROGRESS -> "行程中"
            STATUS_COMPLETED -> "已完成"
            STATUS_CANCELLED_BY_DRIVER -> "驾驶员取消"
            STATUS_CANCELLED_BY_PASSENGER -> "乘客取消"
            // 专属状态
            STATUS_REJECTED_BY_PASSENGER -> "已拒绝"
            STATUS_CANCELLED_TIMEOUT -> "超时系统取消"
            else -> status
        }
    }
}
