/*
 * Runs MainActivity and its WebSocketService against RideServer.shared, with a PassengerClient
 * acting as the passenger. Orders are created, requested, accepted, rejected and chatted on
 * through that client and ApiClient. The tests watch the pager pages, home banners, order hall
 * list and toasts react. Robolectric only records service starts, so launch() builds the service
 * from the intent MainActivity started and waits until the server sees the driver connected. Every
 * test starts from freshState, and close() destroys the activity and disconnects the client
 * afterwards.
 */
package com.selderix.driver

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import stubs.PassengerClient
import stubs.RideServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * JUnit builds a new instance for each test, so passenger is a new client in every test.
     */
    private val server = RideServer.shared
    private val app: Application = RuntimeEnvironment.getApplication()
    private val passenger = PassengerClient()
    /**
     * Both controllers are set by launch(); main stays null in a test that never calls it, which
     * close() allows for with ?.
     */
    private var main: ActivityController<MainActivity>? = null
    private var service: ServiceController<WebSocketService>? = null

    @Before
    fun reset() {
        freshState()
    }

    @After
    fun close() {
        main?.destroy()
        // WebSocketClient is used as a single object across tests, so it is disconnected
        // explicitly here.
        WebSocketClient.disconnect()
    }

    @Test
    fun fivePagesFollowTheBottomBarAndTheServiceConnects() {
        val id = signInDriver()
        val a = launch()
        val pager = a.findViewById<ViewPager2>(R.id.viewPager)
        val nav = a.findViewById<BottomNavigationView>(R.id.bottomNavigation)
        // There are five pages. nav_history maps to page 4 and nav_order_hall to page 1, and the
        // sync is checked in both directions: selecting a menu item moves the pager, and moving
        // the pager without animation selects the item after one idle.
        assertEquals(5, pager.adapter!!.itemCount)
        nav.selectedItemId = R.id.nav_history
        assertEquals(4, pager.currentItem)
        pager.setCurrentItem(1, false)
        idle()
        assertEquals(R.id.nav_order_hall, nav.selectedItemId)
        // stopping the service disconnects
        service!!.destroy()
        idleUntil { !server.connected("driver", id) }
    }

    @Test
    fun startServiceTurnsAcceptanceOnAndReportsThePosition() {
        passenger.createOrder("天安门", 39.9087, 116.3975, "西单", 39.9066, 116.3742)
        signInDriver()
        val a = launch()
        // Location is allowed and the GPS provider enabled before the first click.
        // simulateLocation later feeds a fix through the shadow LocationManager.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val button = a.findViewById<Button>(R.id.startServiceButton)
        button.performClick()
        idleUntil { button.text == "收车" }
        // acceptance is stored as the string "1" while in service and "0" when out of it.
        assertEquals("1", DriverDataManager.acceptance)
        // Shanghai: the Beijing order is out of reach once the position has been reported
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 31.23; longitude = 121.47 })
        idle()
        button.performClick()
        idleUntil { button.text == "出车" }
        assertEquals("0", DriverDataManager.acceptance)
        button.performClick()
        // The toast and the 收车 label are awaited together: service is on again, but no order is
        // offered at the Shanghai position.
        idleUntil { ShadowToast.getTextOfLatestToast() == "暂无可接的行程单" && button.text == "收车" }
    }

    @Test
    fun startServiceFailureShowsTheMessageAndChangesNothing() {
        // saveLoginData is called directly with driver id 404 instead of signInDriver. The server
        // answers this id with 账号不存在, so the button keeps 出车 and acceptance stays "0".
        DriverDataManager.saveLoginData("404", "王师傅", "13800000000", "manual", 5.0, 0.0, 0, "", "", "0", "123456")
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val a = launch()
        val button = a.findViewById<Button>(R.id.startServiceButton)
        button.performClick()
        idleUntil { ShadowToast.getTextOfLatestToast() == "账号不存在" }
        assertEquals("出车", button.text)
        assertEquals("0", DriverDataManager.acceptance)
    }

    @Test
    fun newOrderArrivesNewAndTheRejectionMarksIt() {
        val id = signInDriver()
        val a = launch()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val button = a.findViewById<Button>(R.id.startServiceButton)
        button.performClick()
        idleUntil { button.text == "收车" }
        // The order is created only after the driver is in service, so the hall shows it with the
        // new-order stamp.
        val orderId = passenger.createOrder("天安门", 39.9087, 116.3975, "西单", 39.9066, 116.3742)
        a.findViewById<ViewPager2>(R.id.viewPager).setCurrentItem(1, false)
        idle()
        val hall = a.findViewById<RecyclerView>(R.id.orderRecyclerView)
        idleUntil { hall.childCount == 1 }
        assertEquals(View.VISIBLE, hall.getChildAt(0).findViewById<View>(R.id.newOrderStamp).visibility)
        // The driver requests the order and the passenger rejects it. The open hall row's status
        // text then has to change to 已拒绝 without the list being reopened.
        call { ApiClient.requestOrder(id, orderId, "passenger", passenger.id, "王师傅", it) }
        passenger.reject(orderId)
        idleUntil { hall.getChildAt(0).findViewById<TextView>(R.id.orderStatus).text == "已拒绝" }
    }

    @Test
    fun acceptedOrderShowsOnHomeAndChatFloats() {
        val id = signInDriver()
        val orderId = passenger.createOrder("天安门", 39.9087, 116.3975, "西单", 39.9066, 116.3742)
        val a = launch()
        // Waiting for the empty state first ensures the home page has finished loading. The banner
        // that appears afterwards therefore comes from the acceptance update, not from the first
        // load.
        idleUntil { a.findViewById<View>(R.id.emptyStateTextView).visibility == View.VISIBLE }
        call { ApiClient.requestOrder(id, orderId, "passenger", passenger.id, "王师傅", it) }
        passenger.accept(orderId)
        val home = a.findViewById<RecyclerView>(R.id.orderBannerRecyclerView)
        idleUntil { home.childCount == 1 }
        val banner = home.getChildAt(0)
        assertEquals("已确认行程", banner.findViewById<TextView>(R.id.bannerStatusText).text)
        val icon = banner.findViewById<ImageView>(R.id.bannerStatusIcon)
        // createdFromResId on the drawable's shadow tells which resource the icon was set from.
        assertEquals(R.drawable.driver_ic_status_confirmed, shadowOf(icon.drawable).createdFromResId)

        passenger.sendMessage(orderId, "我在路口等你")
        // The floating text joins the sender's name and the message with ": ". The ?. covers the
        // view not being inflated yet.
        idleUntil { a.findViewById<TextView>(R.id.floatingMessageText)?.text == "张乘客: 我在路口等你" }
        // a server error comes as a toast
        WebSocketClient.sendMessage("{\"type\":\"ping\"}")
        idleUntil { ShadowToast.getTextOfLatestToast()?.startsWith("无法识别的消息") == true }
    }

    @Test
    fun homeShowsDistanceLeftForTheTrackedOrderAndOpensIt() {
        val id = signInDriver()
        val orderId = passenger.createOrder("天安门", 39.9087, 116.3975, "西单", 39.9066, 116.3742)
        call { ApiClient.requestOrder(id, orderId, "passenger", passenger.id, "王师傅", it) }
        passenger.accept(orderId)
        // The order is brought to driver_en_route on the server, and tracking is started with the
        // same status before launch. The home banner therefore shows the tracked order from its
        // first load.
        call { ApiClient.driverEnRoute(orderId, "passenger", id, passenger.id, 0.0, it) }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        OrderGpsTracker.startTracking(orderId, "passenger", "driver_en_route", 39.9087, 116.3975, 39.9066, 116.3742, passenger.id)
        val a = launch()
        val home = a.findViewById<RecyclerView>(R.id.orderBannerRecyclerView)
        idleUntil { home.childCount == 1 }
        // about 1 km north of the start
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 39.9177; longitude = 116.3975 })
        // 39.9177 − 39.9087 = 0.009 degrees of latitude, which is about 1.0 km at roughly 111 km
        // per degree. The banner gives the distance to the start with one decimal.
        idleUntil { home.getChildAt(0).findViewById<TextView>(R.id.bannerRemainingText).text == "距起点1.0公里" }
        val banner = home.getChildAt(0)
        assertEquals(View.VISIBLE, banner.findViewById<View>(R.id.bannerDistanceProgressContainer).visibility)
        banner.performClick()
        // nextStartedActivity on the application shows that the banner click started OrderActivity
        // with the order id under the orderId extra.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(OrderActivity::class.java.name, opened.component!!.className)
        assertEquals(orderId, opened.getStringExtra("orderId"))
    }

    @Test
    fun dispatchModeAndCurrentVehicleReachTheHeaderAndProfile() {
        val id = signInDriver()
        val vehicleId = call { ApiClient.addDriverVehicle(id, "京A12345", "轿车5座", "大众", "朗逸", "白", it) }.getInt("vehicle_id")
        call { ApiClient.setCurrentVehicle(id, vehicleId, it) }
        val a = launch()
        val pager = a.findViewById<ViewPager2>(R.id.viewPager)
        pager.setCurrentItem(2, false)
        idle()
        // The dispatch radios and currentVehicleTextView are on page 2. The test waits for
        // currentVehiclePlate only after page 3 is shown, then goes back to page 2, where the text
        // reads "plate (type)".
        a.findViewById<View>(R.id.autoOrderRadio).performClick()
        idleUntil { a.findViewById<TextView>(R.id.modeIndicator).text == "派单模式：系统派单" }
        assertEquals("auto", DriverDataManager.dispatchMode)
        pager.setCurrentItem(3, false)
        idleUntil { DriverDataManager.currentVehiclePlate == "京A12345" }
        pager.setCurrentItem(2, false)
        idle()
        assertEquals("京A12345 (轿车5座)", a.findViewById<TextView>(R.id.currentVehicleTextView).text)
    }

    @Test
    fun secondConnectionSendsThisOneToLoginWithTheMessage() {
        val id = signInDriver()
        launch()
        val url = System.getProperty("driver.ws.url")!!
        // A second socket to the address in the driver.ws.url system property sends a connect
        // frame for this driver's id and type.
        val other = OkHttpClient().newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {})
        other.send(JSONObject().put("type", "connect").put("user_id", id).put("user_type", "driver").toString())
        // The test then expects three things: LoginActivity is started with the forced-logout
        // message, WebSocketService is stopped, and MainActivity is finishing.
        val login = waitFor { shadowOf(app).nextStartedActivity }
        other.close(1000, null)
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertEquals("当前用户已经在别处登录", login.getStringExtra("force_logout_message"))
        assertEquals(WebSocketService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertTrue(main!!.get().isFinishing)
    }

    /** Starts MainActivity and runs the service it starts, as the system would. */
    private fun launch(): MainActivity {
        // setup() makes MainActivity start WebSocketService. The intent is taken from the shadow
        // application, which removes it, and the service is created and given startId 1. The wait
        // uses DriverDataManager.driverId, so a driver must be signed in or saved before launch.
        main = Robolectric.buildActivity(MainActivity::class.java).setup()
        service = Robolectric.buildService(WebSocketService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        idleUntil { server.connected("driver", DriverDataManager.driverId) }
        return main!!.get()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Keeps the last non-null value seen while idleUntil polls and returns it, without calling
     * value again after the wait. This matters for calls such as nextStartedActivity that remove
     * what they return.
     */
    private fun <T> waitFor(value: () -> T?): T {
        var result: T? = null
        idleUntil { value().also { result = it } != null }
        return result!!
    }
}
