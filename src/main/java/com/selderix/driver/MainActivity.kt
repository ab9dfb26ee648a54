/*
 * Hosts the driver's main screen: bottom navigation kept in sync with a ViewPager2, the
 * dispatch-mode label and the 出车/收车 service button. It also holds the app-wide WebSocket listener,
 * which hops to the UI thread and sends each event on. Status updates go to ActiveOrderStore,
 * OrderHallStore and the tracker. New-order pushes are fetched and added to the hall, chat is
 * shown as a floating banner, and a forced logout returns to login. Switching service on first
 * needs location permission, then server confirmation. Only after that are DriverDataManager, the
 * tracker and the order hall page updated.
 */
package com.selderix.driver

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.json.JSONObject

/**
 * ProfileFragment and VehicleFragment report their changes through these two interfaces.
 */
class MainActivity : AppCompatActivity(),
    ProfileFragment.DispatchModeChangeListener,
    VehicleFragment.OnCurrentVehicleChangedListener {

    private lateinit var modeIndicator: TextView
    private lateinit var startServiceButton: Button
    private lateinit var viewPager: ViewPager2
    private lateinit var bottomNavigation: BottomNavigationView
    private lateinit var pagerAdapter: MainPagerAdapter

    /**
     * Copied once in onCreate, and used by the acceptance and tracker calls that follow.
     */
    private var driverId: String = ""
    private var isServiceStarted = false
    private var floatingMessageView: View? = null
    /**
     * Runs on the main looper, which is where the delayed floating-message removals run. onDestroy
     * clears it.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Links requestPermissions in toggleService to the check in onRequestPermissionsResult.
     */
    private val LOCATION_PERMISSION_REQUEST_CODE = 1001

    // 底部导航项，顺序与 MainPagerAdapter 的页面一致
    private val navItemIds = listOf(
        R.id.nav_home, R.id.nav_order_hall, R.id.nav_profile, R.id.nav_vehicle, R.id.nav_history
    )

    /**
     * WebSocketClient calls back on its own threads, so every callback moves to the UI thread.
     */
    private val webSocketListener = object : WebSocketClient.WebSocketListener {
        override fun onOrderStatusUpdate(orderId: String, status: String, message: String) {
            runOnUiThread { handleOrderStatusUpdate(orderId, status) }
        }

        override fun onNewOrder(orderId: String) {
            // No thread switch here, because fetchNewOrder only starts a request and handles its
            // answer on the UI thread.
            fetchNewOrder(orderId)
        }

        override fun onNoOrder() {
            runOnUiThread {
                Toast.makeText(this@MainActivity, "暂无可接的行程单", Toast.LENGTH_SHORT).show()
            }
        }

        override fun onChatMessage(orderId: String, senderId: String, senderName: String, content: String, senderType: String) {
            runOnUiThread {
                // 行程单页面打开时会盖住主页面，此时由行程单页面显示消息
                if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    showFloatingMessage("$senderName: $content")
                }
            }
        }

        override fun onForceLogout(message: String) {
            // Disconnects the socket and stops its service before leaving. The cleared task keeps
            // Back from returning to this screen, and LoginActivity gets the server's message.
            runOnUiThread {
                WebSocketClient.disconnect()
                WebSocketService.stop(this@MainActivity)
                val intent = Intent(this@MainActivity, LoginActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                intent.putExtra("force_logout_message", message)
                startActivity(intent)
                finish()
            }
        }

        // Connection changes need no handling on this screen.
        override fun onConnected() {}

        override fun onDisconnected() {}

        override fun onError(error: String) {
            runOnUiThread {
                Toast.makeText(this@MainActivity, error, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.driver_activity_main)

        modeIndicator = findViewById(R.id.modeIndicator)
        startServiceButton = findViewById(R.id.startServiceButton)
        viewPager = findViewById(R.id.viewPager)
        bottomNavigation = findViewById(R.id.bottomNavigation)

        driverId = DriverDataManager.driverId

        // The pages come from MainPagerAdapter, whose order must match navItemIds.
        pagerAdapter = MainPagerAdapter(this)
        viewPager.adapter = pagerAdapter

        // 底部导航与页面双向同步
        bottomNavigation.setOnNavigationItemSelectedListener { item ->
            viewPager.setCurrentItem(navItemIds.indexOf(item.itemId), false)
            // Returning true marks the tapped item as selected.
            true
        }
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // Uses the page position as the menu index, so the menu's item order must match
                // the page order.
                bottomNavigation.menu.getItem(position).isChecked = true
            }
        })

        // The state shown at start is the one saved at login; the tracker follows it.
        isServiceStarted = DriverDataManager.acceptance == "1"
        // The tracker is only started here. When the saved state is "0", nothing is sent to it.
        if (isServiceStarted) {
            OrderGpsTracker.setServiceStatus(true, driverId)
        }
        updateServiceButton()
        updateModeIndicator()

        startServiceButton.setOnClickListener {
            toggleService()
        }

        WebSocketClient.addListener(webSocketListener)
        // The listener is added before the WebSocket service is started.
        WebSocketService.start(this)
    }

    override fun onDestroy() {
        WebSocketClient.removeListener(webSocketListener)
        // Drops pending floating-message removals so none of them run after the activity is gone.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    private fun updateServiceButton() {
        // The label shows the action the button will take: "收车" while serving, "出车" while not.
        startServiceButton.text = if (isServiceStarted) "收车" else "出车"
    }

    private fun updateModeIndicator() {
        // Any mode other than "auto" shows as manual.
        val modeText = if (DriverDataManager.dispatchMode == "auto") "系统派单" else "手动接单"
        modeIndicator.text = "派单模式：$modeText"
    }

    private fun toggleService() {
        // Only starting service needs location permission. Stopping goes straight to the server.
        val start = !isServiceStarted
        // 出车需要位置权限，用于上报位置
        if (start && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                LOCATION_PERMISSION_REQUEST_CODE
            )
            // Starting goes on in onRequestPermissionsResult, which calls updateAcceptance(true)
            // if permission is granted.
            return
        }
        updateAcceptance(start)
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // An empty result, such as an interrupted request, counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                updateAcceptance(true)
            } else {
                Toast.makeText(this, "需要位置权限才能出车", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * The local state changes only after the server confirms; a failure leaves it as it was.
     */
    private fun updateAcceptance(start: Boolean) {
        ApiClient.updateDriverAcceptance(driverId, start, object : ApiClient.ApiCallback {
            override fun onSuccess(response: String) {
                runOnUiThread {
                    try {
                        val json = JSONObject(response)
                        if (json.getString("success") == "true") {
                            // Updated in this order: local flag, saved acceptance, tracker, order
                            // hall page, then the button label.
                            isServiceStarted = start
                            DriverDataManager.acceptance = if (start) "1" else "0"
                            OrderGpsTracker.setServiceStatus(start, driverId)
                            pagerAdapter.setOrderHallServiceStatus(start)
                            updateServiceButton()
                        } else {
                            Toast.makeText(this@MainActivity, json.optString("message", "更新出车状态失败"), Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        Toast.makeText(this@MainActivity, "解析响应失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            override fun onFailure(error: String) {
                runOnUiThread {
                    Toast.makeText(this@MainActivity, "更新出车状态失败: $error", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    override fun onDispatchModeChanged(newMode: String) {
        // Other screens read DriverDataManager.dispatchMode when they need it, for example
        // HomeFragment when it opens an order.
        DriverDataManager.dispatchMode = newMode
        updateModeIndicator()
    }

    override fun onCurrentVehicleChanged(plateNumber: String, vehicleType: String) {
        // Saves the vehicle, then pushes it to the profile page as a Bundle.
        DriverDataManager.saveCurrentVehicle(plateNumber, vehicleType)
        pagerAdapter.updateProfileData(Bundle().apply {
            putString("current_vehicle_plate", plateNumber)
            putString("current_vehicle_type", vehicleType)
        })
    }

    /**
     * Passenger rejection removes the order from the hall. Completion and the three cancel
     * statuses remove it from ActiveOrderStore. Any other status updates the stored order, and if
     * the store does not have it (updateOrderStatus returns false), the full list is reloaded from
     * the server.
     */
    private fun handleOrderStatusUpdate(orderId: String, status: String) {
        when (status) {
            OrderStatus.STATUS_REJECTED_BY_PASSENGER -> OrderHallStore.rejectOrder(orderId)
            OrderStatus.STATUS_COMPLETED,
            OrderStatus.STATUS_CANCELLED_BY_DRIVER,
            OrderStatus.STATUS_CANCELLED_BY_PASSENGER,
            OrderStatus.STATUS_CANCELLED_TIMEOUT -> ActiveOrderStore.removeOrder(orderId)
            else -> {
                // 本地没有该行程单（如乘客刚确认），重新获取进行中的行程单
                if (!ActiveOrderStore.updateOrderStatus(orderId, status)) {
                    HomeFragment.loadDriverOrders(this)
                }
            }
        }
        // The tracker hears every status of the order it follows, including completed and
        // cancelled ones.
        if (orderId == OrderGpsTracker.getCurrentTrackedOrderId()) {
            OrderGpsTracker.updateStatus(status)
        }
    }

    /**
     * 新行程单推送：获取详情后加入行程大厅，并标记为新单
     */
    private fun fetchNewOrder(orderId: String) {
        ApiClient.getOrderById(orderId, callback = object : ApiClient.ApiCallback {
            override fun onSuccess(response: String) {
                runOnUiThread {
                    try {
                        val json = JSONObject(response)
                        if (json.getString("success") == "true") {
                            val order = json.getJSONObject("order")
                            // The pushed id is used when the answer has no order_id. Cargo sizes
                            // stay strings here, and isNewOrder marks the item as new. An answer
                            // whose success is not "true" adds nothing and shows nothing.
                            OrderHallStore.addOrder(OrderHallFragment.OrderItem(
                                orderId = order.optString("order_id", orderId),
                                passengerId = order.optString("passenger_id", ""),
                                orderType = order.optString("order_type", "passenger"),
                                startLocation = order.optString("start_location", ""),
                                endLocation = order.optString("end_location", ""),
                                fare = order.optString("fare", ""),
                                distance = order.optString("distance", ""),
                                status = order.optString("status", ""),
                                realOrder = order.optBoolean("real_order", true),
                                startTime = order.optString("start_time", ""),
                                startLat = order.optDouble("start_lat", 0.0),
                                startLng = order.optDouble("start_lng", 0.0),
                                endLat = order.optDouble("end_lat", 0.0),
                                endLng = order.optDouble("end_lng", 0.0),
                                needVehicleType = order.optString("selected_vehicle_type", ""),
                                cargoLong = order.optString("cargo_long", "0"),
                                cargoWidth = order.optString("cargo_width", "0"),
                                cargoHeight = order.optString("cargo_height", "0"),
                                cargoWeight = order.optString("cargo_weight", "0"),
                                isNewOrder = true,
                                passengerCount = order.optInt("passenger_count", 0),
                                remark = order.optString("remark", "")
                            ))
                        }
                    } catch (e: Exception) {
                        Toast.makeText(this@MainActivity, "解析新行程单失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }

            override fun onFailure(error: String) {
                runOnUiThread {
                    Toast.makeText(this@MainActivity, "获取新行程单失败: $error", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * 在页面顶部显示聊天消息，5 秒后消失；新消息替换旧消息
     */
    private fun showFloatingMessage(text: String) {
        // Uses the activity's content root so the banner sits above whichever page is showing.
        val content = findViewById<ViewGroup>(android.R.id.content)
        // Removes any earlier banner first, so only one message shows at a time.
        floatingMessageView?.let { content.removeView(it) }
        val view = layoutInflater.inflate(R.layout.driver_floating_message, content, false) as TextView
        view.text = text
        content.addView(view)
        floatingMessageView = view
        // Each timer removes its own view, so an older timer never removes a newer message.
        handler.postDelayed({ content.removeView(view) }, 5000L)
    }
}
