package com.selderix.driver

/**
 * 订单状态图标管理类
 * 根据订单状态返回对应的图标资源
 */
object OrderStatusIcon {
    
    /**
     * 获取订单状态对应的图标资源ID
     * @param status 订单状态字符串
     * @return 图标资源ID
     */
    fun getIconRes(status: String): Int {
        // Matching is exact and case-sensitive. All four cancel or reject statuses share one icon,
        // and any other string, including an empty one or a status added later, gets the pending
        // icon instead of failing.
        return when (status) {
            OrderStatus.STATUS_REQUESTED -> R.drawable.driver_ic_status_requested  // 已下单
            OrderStatus.STATUS_PENDING -> R.drawable.driver_ic_status_pending  // 等待接单
            OrderStatus.STATUS_CONFIRMED -> R.drawable.driver_ic_status_confirmed  // 已接单
            OrderStatus.STATUS_PICKUP_CONFIRMED -> R.drawable.driver_ic_status_pickup  // 已装货
            OrderStatus.STATUS_DRIVER_EN_ROUTE -> R.drawable.driver_ic_status_en_route  // 前往客户
            OrderStatus.STATUS_DRIVER_ARRIVED -> R.drawable.driver_ic_status_arrived  // 已到客户
            OrderStatus.STATUS_IN_PROGRESS -> R.drawable.driver_ic_status_in_progress  // 服务中
            OrderStatus.STATUS_COMPLETED -> R.drawable.driver_ic_check  // 订单完成
            OrderStatus.STATUS_CANCELLED_BY_PASSENGER -> R.drawable.driver_ic_status_cancelled  // 乘客取消
            OrderStatus.STATUS_CANCELLED_BY_DRIVER -> R.drawable.driver_ic_status_cancelled  // 司机取消
            OrderStatus.STATUS_REJECTED_BY_PASSENGER -> R.drawable.driver_ic_status_cancelled  // 乘客拒绝（已取消）
            OrderStatus.STATUS_CANCELLED_TIMEOUT -> R.drawable.driver_ic_status_cancelled  // 超时取消（统一显示已取消）
            else -> R.drawable.driver_ic_status_pending  // 默认使用等待图标
        }
    }
    
    /**
     * 设置订单状态图标
     * @param iconView ImageView视图
     * @param status 订单状态字符串
     */
    fun setIcon(iconView: android.widget.ImageView, status: String) {
        // Any status, known or not, yields a valid drawable, so this never leaves the view without
        // an image.
        val iconRes = getIconRes(status)
        iconView.setImageResource(iconRes)
    }
    
    /**
     * 获取订单类型对应的图标资源ID
     * @param orderType 订单类型：passenger, cargo, mixed
     * @return 图标资源ID
     */
    fun getOrderTypeIconRes(orderType: String): Int {
        // Matching is exact. Unrecognised types, including an empty string, get the passenger
        // icon, so "mixed" must be spelled exactly to get its own icon.
        return when (orderType) {
            "passenger" -> R.drawable.driver_ic_type_passenger  // 人运
            "cargo" -> R.drawable.driver_ic_type_cargo  // 货运
            "mixed" -> R.drawable.driver_ic_type_mixed  // 物运+人运
            else -> R.drawable.driver_ic_type_passenger  // 默认使用人运图标
        }
    }
    
    /**
     * 设置订单类型图标
     * @param iconView ImageView视图
     * @param orderType 订单类型字符串
     */
    fun setOrderTypeIcon(iconView: android.widget.ImageView, orderType: String) {
        val iconRes = getOrderTypeIconRes(orderType)
        iconView.setImageResource(iconRes)
    }
}
