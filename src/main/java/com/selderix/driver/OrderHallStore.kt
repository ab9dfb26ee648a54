/*
 * Holds the driver's order hall list in memory and tells listeners after every change. Each
 * listener receives a copied snapshot. When a passenger rejects an order, the order is marked and
 * a 180-second timer is posted on the main looper. When the timer fires, it returns the order to
 * pending if it is still marked rejected. The collections are plain, unsynchronized ones, and the
 * timers change them on the main thread.
 */
package com.selderix.driver

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArraySet

/**
 * 司机端全局订单大厅数据中心 - 单例状态仓库
 */
object OrderHallStore {

    private val _orders = mutableListOf<OrderHallFragment.OrderItem>()
    /**
     * This is a read-only view of the live list, not a copy, so it reflects later changes.
     */
    val orders: List<OrderHallFragment.OrderItem> get() = _orders

    // 乘客拒绝的订单 ID（保留 180 秒）
    private val rejectedOrderIds = mutableSetOf<String>()
    /**
     * Holds one pending Runnable per order id, so a repeated rejection can cancel the earlier one.
     */
    private val rejectedTimers = mutableMapOf<String, Runnable>()
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Returns the live set, not a copy.
     */
    fun getRejectedOrderIds(): Set<String> = rejectedOrderIds

    interface OrderHallListener {
        fun onOrderHallChanged(orders: List<OrderHallFragment.OrderItem>)
    }

    // Iterated over a copy, so a listener may unregister itself or register another in its callback.
    private val listeners = CopyOnWriteArraySet<OrderHallListener>()

    fun addListener(listener: OrderHallListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: OrderHallListener) {
        listeners.remove(listener)
    }

    fun setOrders(orders: List<OrderHallFragment.OrderItem>) {
        _orders.clear()
        _orders.addAll(orders)
        notifyListeners()
    }

    fun rejectOrder(orderId: String) {
        rejectedOrderIds.add(orderId)
        // 标记订单状态为乘客拒绝
        val idx = _orders.indexOfFirst { it.orderId == orderId }
        if (idx >= 0) {
            _orders[idx] = _orders[idx].copy(status = OrderStatus.STATUS_REJECTED_BY_PASSENGER)
            notifyListeners()
        }
        // Cancelling the old timer makes a repeated rejection restart the full 180 seconds.
        rejectedTimers[orderId]?.let { mainHandler.removeCallbacks(it) }
        val timer = Runnable {
            rejectedOrderIds.remove(orderId)
            rejectedTimers.remove(orderId)
            // 180 秒后恢复为 pending
            val i = _orders.indexOfFirst { it.orderId == orderId }
            // The order reverts only if it is still marked rejected. If setOrders or addOrder has
            // replaced its status in the meantime, the order is left alone.
            if (i >= 0 && _orders[i].status == OrderStatus.STATUS_REJECTED_BY_PASSENGER) {
                _orders[i] = _orders[i].copy(status = OrderStatus.STATUS_PENDING)
                notifyListeners()
            }
        }
        rejectedTimers[orderId] = timer
        mainHandler.postDelayed(timer, 180000L)
    }

    /**
     * Orders already marked rejected keep that status, because their timers are cancelled and
     * nothing reverts them.
     */
    fun clearRejected() {
        rejectedOrderIds.clear()
        rejectedTimers.values.forEach { mainHandler.removeCallbacks(it) }
        rejectedTimers.clear()
    }

    /**
     * This acts as an upsert by orderId: a match is replaced in place, otherwise the item is
     * appended.
     */
    fun addOrder(item: OrderHallFragment.OrderItem) {
        val idx = _orders.indexOfFirst { it.orderId == item.orderId }
        if (idx >= 0) {
            _orders[idx] = item
        } else {
            _orders.add(item)
        }
        notifyListeners()
    }

    fun clear() {
        _orders.clear()
        notifyListeners()
    }

    private fun notifyListeners() {
        // The snapshot keeps later changes to the store out of lists that listeners already hold.
        val snapshot = _orders.toList()
        listeners.forEach { it.onOrderHallChanged(snapshot) }
    }
}
