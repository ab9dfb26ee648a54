/*
 * Drives LoginActivity through its real views under Robolectric. Each test types into fields and
 * clicks, then waits for either the hand-off to MainActivity or a toast, and checks what
 * DriverDataManager holds afterwards. The tests cover password, SMS and email code logins, input
 * checks, the resend countdown, the 30-day auto-login window and forced logout. Server answers are
 * awaited with idleUntil polling rather than a single looper idle.
 */
package com.selderix.driver

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * setup() takes the activity through create, start, resume and visible before it is returned,
     * so anything it does on opening has already run.
     */
    private fun open(intent: Intent? = null) = Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()

    private fun LoginActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun LoginActivity.click(id: Int) = findViewById<View>(id).performClick()

    /** Waits until the activity has gone on to MainActivity. */
    private fun LoginActivity.awaitMain() {
        // nextStartedActivity removes the intent it returns, so it is kept in next for the class
        // check. isFinishing confirms that the login screen closed itself rather than staying
        // under MainActivity.
        var next: Intent? = null
        idleUntil { next = shadowOf(this).nextStartedActivity; next != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        assertTrue(isFinishing)
    }

    /** Gives a pending (wrongly started) login time to answer, then checks that nothing was started. */
    private fun LoginActivity.assertStays() {
        // A login that was started wrongly is answered in real time, not looper time, so the test
        // sleeps before draining the looper. Any start posted by then would make
        // nextStartedActivity non-null.
        Thread.sleep(500)
        looper.idle()
        assertNull(shadowOf(this).nextStartedActivity)
    }

    /**
     * Registers through ApiClient and returns the new user_id. The name, password and licence
     * number are the values the password-login test expects to find in DriverDataManager.
     */
    private fun register(phone: String = "13800000001") =
        call { ApiClient.registerWithPassword(phone, "王师傅", "pass123", "driver", "11010519491231002X", it) }.getString("user_id")

    @Test
    fun passwordLoginSavesTheServersDataAndOpensMain() {
        freshState()
        val id = register()
        val activity = open()
        activity.type(R.id.phoneEditText, "13800000001")
        activity.type(R.id.passwordEditText, "pass123")
        activity.click(R.id.loginButton)
        activity.awaitMain()
        assertEquals(id, DriverDataManager.driverId)
        assertEquals("王师傅", DriverDataManager.userName)
        assertEquals("13800000001", DriverDataManager.phone)
        // After a password login, verificationCode holds the password.
        assertEquals("pass123", DriverDataManager.verificationCode)
        assertEquals("11010519491231002X", DriverDataManager.driverLicense)
        assertFalse(DriverDataManager.isLoggedOut)
    }

    @Test
    fun loginRefusesMissingOrBadInputAndShowsTheServersRefusal() {
        freshState()
        register()
        val activity = open()
        // Each click stops at the first failing check, in this order: empty phone, bad format,
        // empty password. A ten-digit number starting with 2 shows the inline error as soon as it
        // is typed. Only the last click reaches the server.
        activity.click(R.id.loginButton)
        assertEquals("请输入手机号", latestToast())
        activity.type(R.id.phoneEditText, "2380000000")
        assertEquals(View.VISIBLE, activity.findViewById<TextView>(R.id.phoneErrorTextView).visibility)
        activity.click(R.id.loginButton)
        assertEquals("请输入正确的手机号码", latestToast())
        activity.type(R.id.phoneEditText, "13800000001")
        activity.click(R.id.loginButton)
        assertEquals("请输入密码", latestToast())
        activity.type(R.id.passwordEditText, "wrong")
        activity.click(R.id.loginButton)
        // The refusal comes from the server, so it is awaited. Afterwards the button is enabled
        // again and no driver id has been stored.
        idleUntil { latestToast() == "密码错误" }
        assertTrue(activity.findViewById<Button>(R.id.loginButton).isEnabled)
        assertEquals("", DriverDataManager.driverId)
    }

    @Test
    fun smsAndEmailCodeLoginAfterGetCodeWithItsCountdown() {
        val server = freshState()
        register()
        // The same flow runs once per mode. SMS codes are looked up in server.lastCode by phone
        // and email codes by address. Both fields are filled on every pass, so the chosen radio is
        // the only thing that differs.
        for ((radio, key) in listOf(R.id.smsRadioButton to "13800000001", R.id.emailRadioButton to "wang@example.com")) {
            // Clears saved login data so that this pass starts on a logged-out login screen.
            DriverDataManager.clear()
            val activity = open()
            activity.click(radio)
            activity.type(R.id.phoneEditText, "13800000001")
            activity.type(R.id.emailEditText, "wang@example.com")
            activity.click(R.id.getVerificationCodeButton)
            val button = activity.findViewById<Button>(R.id.getVerificationCodeButton)
            val countdown = activity.findViewById<TextView>(R.id.countdownTextView)
            // After one idle the text shows 60. At 58 seconds the button is still disabled, and
            // after 63 seconds in all it is enabled with the countdown hidden. The countdown
            // therefore ends between 58 and 63 seconds of looper time.
            looper.idle()
            assertEquals("重新获取(60)", countdown.text.toString())
            assertFalse(button.isEnabled)
            looper.idleFor(Duration.ofSeconds(58))
            assertFalse(button.isEnabled)
            looper.idleFor(Duration.ofSeconds(5))
            assertTrue(button.isEnabled)
            assertEquals(View.GONE, countdown.visibility)
            // The code is polled for rather than read once, because the click does not wait for
            // the server.
            idleUntil { server.lastCode(key) != null }
            activity.type(R.id.verificationCodeEditText, server.lastCode(key)!!)
            activity.click(R.id.loginButton)
            activity.awaitMain()
            assertEquals(server.lastCode(key), DriverDataManager.verificationCode)
            // A new LoginActivity now goes straight to MainActivity, so a code login also counts
            // for auto-login.
            open().awaitMain()
        }
    }

    @Test
    fun autoLoginOnlyWithin30DaysAndUntilLogout() {
        freshState()
        signInDriver()
        // 31 days ago is outside the 30-day window, while 29 days ago is inside it. signInDriver
        // is called again before each case to undo what the previous case changed.
        DriverDataManager.lastLoginTime = System.currentTimeMillis() - Duration.ofDays(31).toMillis()
        open().assertStays()
        signInDriver()
        DriverDataManager.isLoggedOut = true
        open().assertStays()
        signInDriver()
        DriverDataManager.lastLoginTime = System.currentTimeMillis() - Duration.ofDays(29).toMillis()
        open().awaitMain()
        // Auto-login resets lastLoginTime to now; the one-minute limit leaves room for the test's
        // own run time.
        assertTrue(System.currentTimeMillis() - DriverDataManager.lastLoginTime < 60_000)
    }

    @Test
    fun forcedLogoutMessageIsShownAndStopsAutoLogin() {
        freshState()
        signInDriver()
        // This is the same extra key that MainActivityTest expects on the forced-logout intent.
        // Opening with it shows the message and sets isLoggedOut even though signInDriver has just
        // logged in, and auto-login is then blocked.
        val intent = Intent(RuntimeEnvironment.getApplication(), LoginActivity::class.java)
            .putExtra("force_logout_message", "当前用户已经在别处登录")
        val activity = open(intent)
        assertEquals("当前用户已经在别处登录", latestToast())
        assertTrue(DriverDataManager.isLoggedOut)
        activity.assertStays()
    }
}
