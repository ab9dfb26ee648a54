package com.selderix.driver

import java.util.concurrent.CopyOnWriteArraySet
import org.json.JSONException
import org.json.JSONObject

/**
 * Что это: хранилище активных заказов.
 * - Хранит список заказов и уведомляет слушателей об изменениях.
 */
object ActiveOrderStore {
    /**
     * Listeners get a copy of the list. Store changes made during the callback do not alter it,
     * but the order objects are shared.
     */
    interface ActiveOrderListener { fun onActiveOrdersChanged(orders: List<JSONObject>) }

    private val _orders = mutableListOf<JSONObject>()
    /**
     * This returns the backing list itself, not a copy, so it changes with later updates.
     */
    val orders: List<JSONObject> get() = _orders

    // Iterated over a copy, so a listener may unregister itself or register another in its callback.
    private val listeners = CopyOnWriteArraySet<ActiveOrderListener>()

    fun addListener(listener: ActiveOrderListener) {
        listeners.add(listener)
    }
    fun removeListener(listener: ActiveOrderListener) {
        listeners.remove(listener)
    }

    /**
     * Orders still present keep their position and get the new object, and new ids go to the end.
     * Orders without order_id all share one key, and a repeated id keeps only the last object.
     */
    fun setOrders(orders: List<JSONObject>) {
        // Новый набор заказов — синхронизируем текущий список
        val incomingIds = orders.map { it.optString("order_id") }.toSet()
        // Удаляем только те заказы, которых больше нет в новом списке
        _orders.removeAll { order ->
            !incomingIds.contains(order.optString("order_id"))
        }
        // Добавляем/обновляем заказы из нового списка
        for (newOrder in orders) {
            val orderId = newOrder.optString("order_id")
            val existingIdx = _orders.indexOfFirst { it.optString("order_id") == orderId }
            if (existingIdx >= 0) {
                _orders[existingIdx] = newOrder
            } else {
                _orders.add(newOrder)
            }
        }
        notifyListeners()
    }

    fun addOrUpdateOrder(order: JSONObject) {
        val orderId = order.optString("order_id")
        val existingIdx = _orders.indexOfFirst { it.optString("order_id") == orderId }
        if (existingIdx >= 0) {
            _orders[existingIdx] = order
        } else {
            _orders.add(order)
        }
        notifyListeners()
    }

    fun removeOrder(orderId: String) {
        _orders.removeAll { it.optString("order_id") == orderId }
        // Listeners are notified even when no order matched.
        notifyListeners()
    }

    /**
     * Гарантирует, что заказ с данным order_id существует в списке.
     * Если не существует — создаёт минимальный JSONObject с order_id и статусом.
     */
    @Throws(JSONException::class)
    fun ensureOrderExists(orderId: String, status: String) {
        val exists = _orders.any { it.optString("order_id") == orderId }
        if (!exists) {
            val minimalOrder = JSONObject().apply {
                put("order_id", orderId)
                put("status", status)
            }
            _orders.add(minimalOrder)
            notifyListeners()
        }
    }

    fun updateOrderStatus(orderId: String, newStatus: String): Boolean {
        val idx = _orders.indexOfFirst { it.optString("order_id") == orderId }
        return if (idx >= 0) {
            // This changes the stored object in place, so snapshots already sent hold the same
            // object and see the change.
            _orders[idx].put("status", newStatus)
            notifyListeners()
            true
        } else false
    }

    fun getOrderById(orderId: String): JSONObject? {
        return _orders.firstOrNull { it.optString("order_id") == orderId }
    }

    fun clear() {
        _orders.clear()
        notifyListeners()
    }

    /** Принудительно уведомить всех слушателей о текущем состоянии orders. */
    fun notifyOrdersChanged() {
        notifyListeners()
    }

    private fun notifyListeners() {
        val snapshot = _orders.toList()
        listeners.forEach { it.onActiveOrdersChanged(snapshot) }
    }
}
