/*
 * Drives OrderHallFragment inside a bare activity against the RideServer from stubs. A
 * PassengerClient creates the orders, and the test signs a driver in, grants GPS and feeds
 * location fixes. It then checks the rows, toasts, store changes and intents that result. listed()
 * is the shared setup and fills nowId and laterId, so any test reading those fields must call it
 * first. The hall list fills only after refreshOrders is followed by a fix, so each wait polls the
 * adapter's item count through idleUntil.
 */
package com.selderix.driver

import android.Manifest
import android.content.pm.PackageManager
import android.location.LocationManager
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.PassengerClient

@RunWith(RobolectricTestRunner::class)
class OrderHallFragmentTest {
    private val p = PassengerClient()
    /**
     * Order ids handed out by the server; both stay empty until listed() runs.
     */
    private var nowId = ""
    private var laterId = ""

    private fun list(hall: OrderHallFragment) = hall.requireView().findViewById<RecyclerView>(R.id.orderRecyclerView)

    /** A driver in service at 39.9087,116.3975 refreshes the hall: a real-time order near by, a scheduled cargo one 5 km off. */
    private fun listed(): Pair<AppCompatActivity, OrderHallFragment> {
        freshState()
        signInDriver()
        // Without this line refreshOrders is refused, as refreshIsRefusedOffline shows.
        DriverDataManager.acceptance = "1"
        nowId = p.createOrder("天安门", 39.9075, 116.3913, "北京西站", 39.8950, 116.3157, fare = 25.0)
        laterId = p.createOrder("北京南站", 39.8636, 116.3727, "南站停车场", 39.8650, 116.3750, orderType = "cargo",
            realOrder = false, startTime = "2030-01-01 10:00:00", fare = 18.0)
        // Permission and provider must be on before the refresh. Otherwise the fragment asks for
        // the permission first, the path refreshAsksForTheLocationPermissionAndListsOnceGranted
        // walks.
        enableGps()
        val host = hostFragment(OrderHallFragment())
        host.second.refreshOrders()
        // Nothing is listed until a fix arrives, and each row's distance to its start is measured
        // from this point.
        moveTo(39.9087, 116.3975)
        idleUntil { list(host.second).adapter!!.itemCount == 2 }
        return host
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, which the !!
     * turns into a test failure.
     */
    private fun button(rows: RecyclerView, row: Int, id: Int) =
        rows.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(id)

    @Test
    fun refreshListsNearbyOrdersAsTheAdapterFormatsThem() {
        val rows = list(listed().second)
        val ids = listOf(R.id.orderId, R.id.orderTypeText, R.id.orderFare, R.id.orderStatus, R.id.orderModeStamp, R.id.orderDistance, R.id.orderTime)
        // Row 0 skips the last id, the time view. A driver-to-start distance under 1 km is shown
        // in metres (545), and a larger one in kilometres to one decimal (5.4 for the order about
        // 5 km off).
        assertEquals(listOf("行程单 #$nowId", "载客", "¥25.0", "待请求", "实时", "8.6km 距起点545米"), ids.dropLast(1).map { rows.rowText(0, it) })
        assertEquals(listOf("行程单 #$laterId", "载货", "¥18.0", "待请求", "预约", "326m 距起点5.4公里", "2030-01-01 10:00:00"),
            ids.map { rows.rowText(1, it) })
    }

    @Test
    fun refreshAsksForTheLocationPermissionAndListsOnceGranted() {
        freshState()
        signInDriver()
        DriverDataManager.acceptance = "1"
        p.createOrder("天安门", 39.9075, 116.3913, "北京西站", 39.8950, 116.3157)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val (activity, hall) = hostFragment(OrderHallFragment())
        hall.refreshOrders()
        // Robolectric records the request but delivers no answer. The test therefore grants the
        // permission itself and passes the recorded request code back to the activity.
        val asked = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        moveTo(39.9087, 116.3975)
        idleUntil { list(hall).adapter!!.itemCount == 1 }
    }

    @Test
    fun refreshIsRefusedOffline() {
        freshState()
        signInDriver()
        p.createOrder("天安门", 39.9075, 116.3913, "北京西站", 39.8950, 116.3157)
        val (_, hall) = hostFragment(OrderHallFragment())
        hall.refreshOrders()
        assertEquals("请先出车", latestToast())
        // One looper pass lets any queued work land before the count is checked.
        idleUntil { true }
        assertEquals(0, list(hall).adapter!!.itemCount)
    }

    @Test
    fun acceptInManualModeUnlessAnActiveOrderForbidsIt() {
        val rows = list(listed().second)
        // An active order from 09:40 lasting 30 min: no real-time order, no scheduled one before 10:20.
        ActiveOrderStore.addOrUpdateOrder(JSONObject().put("order_id", "9").put("start_time", "2030-01-01 09:40:00").put("duration", 1800))
        // Both refusals are local toasts, read right after the click without waiting on the
        // looper.
        button(rows, 0, R.id.acceptButton).performClick()
        assertEquals("您已有进行中的行程单，无法接实时行程", latestToast())
        button(rows, 1, R.id.acceptButton).performClick()
        assertEquals("预约行程开始时间与进行中行程冲突", latestToast())

        ActiveOrderStore.clear()
        button(rows, 0, R.id.acceptButton).performClick()
        idleUntil { latestToast() == "请求行程成功，请等待乘客确认" }
        // Reads the order back from the server, so the request is shown to have reached it and not
        // only to have raised a toast.
        assertEquals("requested", call { ApiClient.getOrderById(nowId, callback = it) }.getJSONObject("order").getString("status"))
        // The row still shows pending, so the refusal below can only come from the server's
        // answer, whose status ends up in the toast.
        p.cancel(laterId)
        button(rows, 1, R.id.acceptButton).performClick()
        idleUntil { latestToast() == "行程单当前状态为cancelled_by_passenger，不能执行此操作" }
    }

    @Test
    fun openingAnOrderPassesItsData() {
        val (activity, hall) = listed()
        // Row 1 is the scheduled cargo order, so the extras must carry its fields, not those of
        // the real-time order.
        button(list(hall), 1, R.id.detailButton).performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(OrderActivity::class.java.name, intent.component!!.className)
        assertEquals(listOf(laterId, "cargo", "南站停车场", "pending", "2030-01-01 10:00:00"),
            listOf("orderId", "orderType", "endLocation", "status", "startTime").map { intent.getStringExtra(it) })
        assertEquals(39.8636, intent.getDoubleExtra("start_lat", 0.0), 1e-9)
        assertEquals(false, intent.getBooleanExtra("real_order", true))
        // isManualMode follows the driver's dispatch mode, which signInDriver leaves at manual
        // unless the server says otherwise.
        assertEquals(true, intent.getBooleanExtra("isManualMode", false))
    }

    @Test
    fun aRejectedOrderStaysRejectedFor180Seconds() {
        val (_, hall) = listed()
        val rows = list(hall)
        var updates = 0
        val counter = object : OrderHallStore.OrderHallListener {
            override fun onOrderHallChanged(orders: List<OrderHallFragment.OrderItem>) { updates++ }
        }
        // OrderHallStore outlives the test, and freshState clears its orders but not its
        // listeners, so this one is removed at the end.
        OrderHallStore.addListener(counter)
        hall.rejectOrder(nowId)
        moveTo(39.9087, 116.3975)
        idleUntil { updates == 2 } // marked, then refreshed from the stand-in, where it is pending
        assertEquals("已拒绝", rows.rowText(0, R.id.orderStatus))
        assertEquals(View.GONE, button(rows, 0, R.id.acceptButton).visibility)
        // The revert is a delayed main-looper task. After 179 s the row is still rejected, and one
        // more second turns it back to pending with its accept button shown.
        ShadowLooper.idleMainLooper(179, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals("已拒绝", rows.rowText(0, R.id.orderStatus))
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
        assertEquals("待请求", rows.rowText(0, R.id.orderStatus))
        assertEquals(View.VISIBLE, button(rows, 0, R.id.acceptButton).visibility)
        OrderHallStore.removeListener(counter)
    }
}
