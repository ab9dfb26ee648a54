/*
 * Exercises the shared stores and lookups without a screen. It covers ActiveOrderStore's list and
 * listener notices, and OrderHallStore's upserts and timed rejections, driven by the main looper's
 * clock. It also covers DriverDataManager's defaults and saveLoginData, and the status and type
 * lookups in OrderStatus and OrderStatusIcon. The store tests start from freshState, because the
 * stores are singletons that keep their content between tests.
 */
package com.selderix.driver

import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    /**
     * Builds a hall order where only id and status vary; every other argument is the same in each
     * item.
     */
    private fun item(id: String, status: String = "pending") = OrderHallFragment.OrderItem(
        id, "p1", "passenger", "A", "B", "10", "1000", status, true, "", 0.0, 0.0, 0.0, 0.0, "", "0", "0", "0", "0")

    /**
     * Lists the hall as "id:status" strings in store order, for one-line comparisons.
     */
    private fun hall() = OrderHallStore.orders.map { it.orderId + ":" + it.status }

    @Test
    fun activeOrdersKeepTheirPlaceAndListenersGetEachChange() {
        freshState()
        val seen = mutableListOf<List<String>>()
        val listener = object : ActiveOrderStore.ActiveOrderListener {
            override fun onActiveOrdersChanged(orders: List<JSONObject>) { seen += orders.map { it.optString("order_id") + ":" + it.optString("status") } }
        }
        fun o(id: String, status: String) = JSONObject().put("order_id", id).put("status", status)
        // One that leaves during its own notice, registered first: the next one still gets that notice.
        ActiveOrderStore.addListener(object : ActiveOrderStore.ActiveOrderListener {
            override fun onActiveOrdersChanged(orders: List<JSONObject>) = ActiveOrderStore.removeListener(this)
        })
        ActiveOrderStore.addListener(listener)
        // Each call that changes the list sends one notice to seen, five in all by the end.
        ActiveOrderStore.setOrders(listOf(o("1", "confirmed"), o("2", "confirmed")))
        // Order 1 is dropped, and order 2 keeps its place ahead of the new order 3 while taking
        // its new status.
        ActiveOrderStore.setOrders(listOf(o("3", "confirmed"), o("2", "in_progress")))
        assertEquals(listOf("2:in_progress", "3:confirmed"), seen.last())
        ActiveOrderStore.ensureOrderExists("2", "pending") // there already: no change, no notice
        ActiveOrderStore.ensureOrderExists("4", "driver_arrived")
        assertEquals(listOf("2:in_progress", "3:confirmed", "4:driver_arrived"), seen.last())
        // An unknown id returns false and sends no notice, which the final count of five confirms.
        assertEquals(false, ActiveOrderStore.updateOrderStatus("9", "completed"))
        assertTrue(ActiveOrderStore.updateOrderStatus("3", "completed"))
        ActiveOrderStore.removeOrder("2")
        assertEquals(listOf("3:completed", "4:driver_arrived"), seen.last())
        assertEquals(5, seen.size)
        ActiveOrderStore.removeListener(listener)
    }

    @Test
    fun hallOrdersAreUpsertedAndARejectionRevertsOnlyIfStillRejected() {
        freshState()
        OrderHallStore.setOrders(listOf(item("1"), item("2")))
        OrderHallStore.addOrder(item("2", "requested"))
        OrderHallStore.addOrder(item("3"))
        // Timeline: orders 1 and 3 are rejected at 0 s. At 100 s order 1 is rejected again and
        // order 3 set to requested. The hall is checked at 180 s and again at 280 s.
        OrderHallStore.rejectOrder("1")
        OrderHallStore.rejectOrder("3")
        ShadowLooper.idleMainLooper(100, TimeUnit.SECONDS)
        OrderHallStore.rejectOrder("1") // starts its 180 s again
        OrderHallStore.addOrder(item("3", "requested")) // a status set meanwhile is kept
        ShadowLooper.idleMainLooper(80, TimeUnit.SECONDS)
        // At 180 s order 1 is still rejected because its timer restarted at 100 s. Order 3's
        // expiry left its later status alone, and order 2 was replaced in place, keeping the
        // sequence 1, 2, 3.
        assertEquals(listOf("1:rejected_by_passenger", "2:requested", "3:requested"), hall())
        // Only order 1 still counts as rejected.
        assertEquals(setOf("1"), OrderHallStore.getRejectedOrderIds())
        ShadowLooper.idleMainLooper(100, TimeUnit.SECONDS)
        // At 280 s, 180 s after its second rejection, order 1 reverts to pending.
        assertEquals("1:pending", hall()[0])
    }

    @Test
    fun loginDataSavesInOneGoAndClearsTheLogoutMark() {
        freshState()
        // clear() leaves these defaults and a rating of 5.0.
        DriverDataManager.clear()
        assertEquals(listOf("manual", "0", "0"), listOf(DriverDataManager.dispatchMode, DriverDataManager.acceptance, DriverDataManager.validDatetime))
        assertEquals(5.0, DriverDataManager.rating, 0.0)
        DriverDataManager.saveVehicleInfo("丰田", "卡罗拉", "白", "L1")
        DriverDataManager.isLoggedOut = true
        // Called without the license, degree and valid-datetime arguments that signInDriver
        // passes. The license comes back empty, while the brand saved earlier by saveVehicleInfo
        // survives.
        DriverDataManager.saveLoginData("7", "王师傅", "13800000001", "auto", 4.5, 100.0, 3, "京A12345", "SUV5座", "1", "pw")
        assertEquals(listOf("7", "auto", "京A12345", "1", "", "丰田"), listOf(DriverDataManager.driverId, DriverDataManager.dispatchMode,
            DriverDataManager.currentVehiclePlate, DriverDataManager.acceptance, DriverDataManager.driverLicense, DriverDataManager.vehicleBrand))
        assertEquals(false, DriverDataManager.isLoggedOut)
        // lastLoginTime is stamped during the save, so it lies within a second of now.
        assertTrue(System.currentTimeMillis() - DriverDataManager.lastLoginTime < 1000)
    }

    @Test
    fun statusTextsAndIcons() {
        val statuses = listOf("pending", "requested", "confirmed", "driver_en_route", "driver_arrived", "pickup_confirmed",
            "in_progress", "completed", "cancelled_by_driver", "cancelled_by_passenger", "rejected_by_passenger", "cancelled_timeout", "paused")
        // An unknown status such as paused is shown as its raw text.
        assertEquals(listOf("待请求", "已发起请求", "已确认行程", "去往起点", "到达起点", "已上车", "行程中", "已完成", "驾驶员取消", "乘客取消", "已拒绝", "超时系统取消", "paused"),
            statuses.map(OrderStatus::getDisplayText))
        val cancelled = R.drawable.driver_ic_status_cancelled
        // All four cancellation statuses share one icon; the unknown paused falls back to the
        // pending icon.
        assertEquals(listOf(cancelled, cancelled, cancelled, cancelled, R.drawable.driver_ic_status_pending, R.drawable.driver_ic_check),
            listOf("cancelled_by_driver", "cancelled_by_passenger", "rejected_by_passenger", "cancelled_timeout", "paused", "completed").map(OrderStatusIcon::getIconRes))
        // Type matching is case-sensitive: "Mixed" with a capital falls back to the passenger
        // icon.
        assertEquals(listOf(R.drawable.driver_ic_type_cargo, R.drawable.driver_ic_type_mixed, R.drawable.driver_ic_type_passenger),
            listOf("cargo", "mixed", "Mixed").map(OrderStatusIcon::getOrderTypeIconRes))
    }
}
