/*
 * Hosts ProfileFragment in a fresh AppCompatActivity after signing a driver in at the RideServer.
 * It checks the shown text and radio state, the dispatch-mode switch as the server records it, and
 * logout and account deletion, which both end at LoginActivity. To show new values the test
 * changes DriverDataManager and then calls open() again. Server-side results are read back through
 * ApiClient calls such as serverMode(). For the failure test, the System property driver.api.url
 * redirects the app's requests.
 */
package com.selderix.driver

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class ProfileFragmentTest {

    private fun open(): AppCompatActivity {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, ProfileFragment.newInstance()).commitNow()
        return host
    }

    private fun AppCompatActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun AppCompatActivity.checked(id: Int) = findViewById<RadioButton>(id).isChecked

    private fun AppCompatActivity.awaitLogin() {
        var next: Intent? = null
        // The login screen is started after asynchronous work, so the next started activity is
        // polled rather than read once.
        idleUntil { next = shadowOf(this).nextStartedActivity; next != null }
        assertEquals(LoginActivity::class.java.name, next!!.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, next!!.flags)
        assertTrue(DriverDataManager.isLoggedOut)
    }

    /**
     * Logs in again only to read dispatch_mode as the server now stores it.
     */
    private fun serverMode() = call { ApiClient.loginWithPassword("13800000001", "pass123", "driver", it) }.optString("dispatch_mode")

    @Test
    fun showsTheDriversData() {
        freshState()
        signInDriver()
        DriverDataManager.saveCurrentVehicle("京A12345", "轿车5座")
        var host = open()
        assertEquals("王师傅", host.text(R.id.nameTextView))
        assertEquals("13800000001", host.text(R.id.phoneTextView))
        assertEquals("5.0", host.text(R.id.ratingTextView))
        // With the sign-in defaults, degree 0 and valid_datetime "0" map to fixed labels. Below,
        // degree 1 and a real datetime show the other label and the datetime as given.
        assertEquals("免费用户", host.text(R.id.degreeTextView))
        assertEquals("永久有效", host.text(R.id.validDatetimeTextView))
        assertEquals("0.0 元", host.text(R.id.totalIncomeTextView))
        assertEquals("京A12345 (轿车5座)", host.text(R.id.currentVehicleTextView))
        assertTrue(host.checked(R.id.manualOrderRadio))

        DriverDataManager.degree = 1
        DriverDataManager.validDatetime = "2030-01-01 00:00:00"
        // An empty plate and type make the vehicle line show its no-vehicle label instead of plate
        // and type.
        DriverDataManager.saveCurrentVehicle("", "")
        host = open()
        assertEquals("月卡用户", host.text(R.id.degreeTextView))
        assertEquals("2030-01-01 00:00:00", host.text(R.id.validDatetimeTextView))
        assertEquals("未选择车辆", host.text(R.id.currentVehicleTextView))
    }

    @Test
    fun switchingDispatchModeReachesTheServer() {
        freshState()
        signInDriver()
        val host = open()
        host.findViewById<View>(R.id.autoOrderRadio).performClick()
        // Auto is checked as soon as it is clicked, and the second click while the request is
        // pending leaves it checked.
        host.findViewById<View>(R.id.manualOrderRadio).performClick() // refused while the switch is pending
        assertTrue(host.checked(R.id.autoOrderRadio))
        idleUntil { latestToast() == "已切换为系统派单" }
        assertEquals("auto", serverMode())
        host.findViewById<View>(R.id.manualOrderRadio).performClick()
        idleUntil { latestToast() == "已切换为手动接单" }
        assertEquals("manual", serverMode())
    }

    @Test
    fun aFailedSwitchIsRolledBack() {
        val server = freshState()
        signInDriver()
        val host = open()
        // Port 1 on localhost refuses connections, so the call fails before any answer and the
        // toast carries the connect failure.
        System.setProperty("driver.api.url", "http://127.0.0.1:1")
        host.findViewById<View>(R.id.autoOrderRadio).performClick()
        idleUntil { latestToast() == "切换失败: 连接服务器失败" }
        assertTrue(host.checked(R.id.manualOrderRadio))
        // A server that answers 404: the same rollback, and the answer's connection is not held.
        val pool = (ApiClient::class.java.getDeclaredField("client").apply { isAccessible = true }.get(null) as OkHttpClient).connectionPool
        val held = pool.connectionCount() - pool.idleConnectionCount()
        System.setProperty("driver.api.url", server.baseUrl + "/gone")
        host.findViewById<View>(R.id.autoOrderRadio).performClick()
        idleUntil { latestToast() == "切换失败: 更新派单模式失败" }
        assertTrue(host.checked(R.id.manualOrderRadio))
        // Connections in use must not grow, which shows the 404 answer's connection went back to
        // the pool.
        assertTrue(pool.connectionCount() - pool.idleConnectionCount() <= held)
        // Points the app back at the server, since the property set above is JVM-wide and later
        // tests would inherit it.
        server.pointAppHere()
    }

    @Test
    fun logoutReturnsToLogin() {
        freshState()
        signInDriver()
        val host = open()
        host.findViewById<View>(R.id.logoutButton).performClick()
        // The button is disabled right after the click, before logout finishes.
        assertFalse(host.findViewById<View>(R.id.logoutButton).isEnabled)
        host.awaitLogin()
        // The host activity is finishing once the login screen has started.
        assertTrue(host.isFinishing)
    }

    @Test
    fun deleteAccountAfterTheDialog() {
        freshState()
        signInDriver()
        val host = open()
        host.findViewById<View>(R.id.deleteAccountButton).performClick()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // A result dialog replaces the confirmation once the server answers. Waiting on object
        // identity avoids reading the first dialog again.
        idleUntil { ShadowDialog.getLatestDialog() !== ask }
        val done = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("账号不存在或已注销", call { ApiClient.loginWithPassword("13800000001", "pass123", "driver", it) }.getString("message"))
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        host.awaitLogin()
    }
}
