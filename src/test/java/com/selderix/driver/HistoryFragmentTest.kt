/*
 * Checks the driver's order history page under Robolectric. Each test resets state and signs in,
 * then hosts HistoryFragment in a bare AppCompatActivity. It waits for RecyclerView rows to bind,
 * or for the detail fragment that a row click adds. The first test builds a completed passenger
 * trip and a driver-cancelled cargo order with a current vehicle set. The second covers an empty
 * history and a server that cannot be reached.
 */
package com.selderix.driver

import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.PassengerClient

@RunWith(RobolectricTestRunner::class)
class HistoryFragmentTest {

    /** Hosts the page and shows it as the main pager does when it becomes the current page. */
    private fun open(): AppCompatActivity {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val page = HistoryFragment.newInstance()
        // commitNow attaches the page synchronously, so its view exists before the page is marked
        // visible.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, page).commitNow()
        page.setMenuVisibility(true)
        return host
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun AppCompatActivity.row(position: Int): View {
        val list = findViewById<RecyclerView>(R.id.orderHistoryRecyclerView)
        // Rows bind only after the history loads, so the test waits until the holder at this
        // position exists.
        idleUntil { list.findViewHolderForAdapterPosition(position) != null }
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Opens the detail of a row and returns its view. */
    private fun AppCompatActivity.detail(position: Int): View {
        row(position).performClick()
        // The detail is added to the same fragment manager, so once it is open it is the last
        // fragment.
        idleUntil { supportFragmentManager.fragments.last() is OrderHistoryDetailFragment }
        return supportFragmentManager.fragments.last().requireView()
    }

    @Test
    fun listAndDetailOfACompletedAndACancelledOrder() {
        freshState()
        val driverId = signInDriver()
        // The vehicle is added and made current, which is why both rows show "实驾: SUV5座" after the
        // type each order asked for.
        val vehicleId = call { ApiClient.addDriverVehicle(driverId, "京A12345", "SUV5座", "", "", "", it) }.getInt("vehicle_id")
        call { ApiClient.setCurrentVehicle(driverId, vehicleId, it) }
        val passenger = PassengerClient()
        val trip = completedTrip(driverId, passenger, "轿车5座")
        val cargo = passenger.createOrder("天安门", 39.9087, 116.3975, "王府井", 39.9149, 116.4103, orderType = "cargo",
            vehicleType = "卡车载货", cargoLong = 120.0, cargoWidth = 80.0, cargoHeight = 60.0, cargoWeight = 50.0)
        // The driver takes the cargo order and then cancels it as the driver, giving the
        // "已取消(驾驶员)" status and a 0.0 fare checked below.
        call { ApiClient.requestOrder(driverId, cargo, "cargo", passenger.id, "王师傅", it) }
        call { ApiClient.cancelOrder(cargo, passenger.id, "driver", "cargo", driverId, it) }

        val host = open()
        // The completed trip is expected at position 0 and the cancelled cargo order at position
        // 1.
        val done = host.row(0)
        assertEquals(trip.getString("order_id"), done.text(R.id.orderId))
        assertEquals("已完成", done.text(R.id.statusTextView))
        // The list shows fares as "%.1f 元", while the detail uses "¥%.1f".
        assertEquals("%.1f 元".format(trip.getDouble("total_fare")), done.text(R.id.fareTextView))
        assertEquals("轿车5座 | 实驾: SUV5座", done.text(R.id.vehicleTypeText))
        val cancelled = host.row(1)
        assertEquals("已取消(驾驶员)", cancelled.text(R.id.statusTextView))
        assertEquals("0.0 元", cancelled.text(R.id.fareTextView))
        assertEquals("卡车载货 | 实驾: SUV5座", cancelled.text(R.id.vehicleTypeText))

        var detail = host.detail(0)
        assertEquals("行程单号: ${trip.getString("order_id")}", detail.text(R.id.orderIdText))
        assertEquals("已完成", detail.text(R.id.orderStatusText))
        assertEquals("行程模式: 载客", detail.text(R.id.orderTypeText))
        assertEquals("驾驶员: 王师傅", detail.text(R.id.driverNameText))
        assertEquals("车牌号: 京A12345", detail.text(R.id.vehiclePlateText))
        assertEquals("乘客: 张乘客", detail.text(R.id.passengerNameText))
        // A passenger order keeps the cargo card hidden; the cargo order below does the reverse
        // with the passenger card.
        assertEquals(View.GONE, detail.findViewById<View>(R.id.cargoInfoCard).visibility)
        assertEquals("¥%.1f".format(trip.getDouble("total_fare")), detail.text(R.id.fareText))
        assertEquals("¥%.1f".format(trip.getDouble("fee_base_fare")), detail.text(R.id.feeBaseFareText))
        assertEquals("%.1f公里".format(trip.getDouble("fee_trip_fee_mileage")), detail.text(R.id.feeTripFeeMileageText))
        detail.findViewById<View>(R.id.backButton).performClick()
        // Back removes the detail, leaving only the history page before the second row is opened.
        idleUntil { host.supportFragmentManager.fragments.size == 1 }

        detail = host.detail(1)
        assertEquals("行程模式: 载货", detail.text(R.id.orderTypeText))
        assertEquals(View.GONE, detail.findViewById<View>(R.id.passengerInfoCard).visibility)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.cargoInfoCard).visibility)
        // Dimensions given as 120.0 appear without decimals, as "120cm".
        assertEquals("长: 120cm x 宽: 80cm x 高: 60cm", detail.text(R.id.cargoDimText))
        assertEquals("重量: 50kg", detail.text(R.id.cargoWeightText))
    }

    @Test
    fun emptyStateAndALoadFailure() {
        // The returned server is kept so the app can be pointed back at it after the failure
        // check.
        val server = freshState()
        signInDriver()
        val host = open()
        // With no orders, the empty-state text shows and the list is hidden.
        idleUntil { host.findViewById<View>(R.id.emptyStateTextView).visibility == View.VISIBLE }
        assertEquals(View.GONE, host.findViewById<View>(R.id.orderHistoryRecyclerView).visibility)

        // Nothing listens on port 1 of the loopback address, so the second page's load fails to
        // connect.
        System.setProperty("driver.api.url", "http://127.0.0.1:1")
        open()
        idleUntil { latestToast() == "加载行程单历史失败: 连接服务器失败" }
        // Until this runs, every request goes to the dead address.
        server.pointAppHere()
    }
}
