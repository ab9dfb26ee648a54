/*
 * Fills RegisterActivity's fields and clicks through its three modes against the RideServer:
 * password, SMS code and email code. Each success must return to LoginActivity, and the new
 * account must log in as expected. Codes are read from the server with lastCode once it has sent
 * them. checksRefuseBadInputAndTheServersRefusalIsShown walks the local checks in the order the
 * activity applies them, each step adding one field to what earlier steps typed. It ends with a
 * refusal that only the server can give.
 */
package com.selderix.driver

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RegisterActivityTest {

    /**
     * An 18-character license ending in X, a form the activity's check accepts. The same value
     * serves every registration here.
     */
    private val license = "11010519491231002X"

    private fun open() = Robolectric.buildActivity(RegisterActivity::class.java).setup().get()

    /**
     * Sets text only for the given fields; the others keep what was typed before, which the
     * refusal walk relies on.
     */
    private fun RegisterActivity.type(vararg fields: Pair<Int, String>) = fields.forEach { findViewById<EditText>(it.first).setText(it.second) }

    private fun RegisterActivity.click(id: Int) = findViewById<View>(id).performClick()

    /** Clicks register and waits until the screen has gone back to login. */
    private fun RegisterActivity.registerAndAwaitLogin() {
        click(R.id.registerButton)
        idleUntil { latestToast() == "注册成功" }
        assertEquals(LoginActivity::class.java.name, shadowOf(this).nextStartedActivity.component!!.className)
        assertTrue(isFinishing)
    }

    private fun loginWorks(phone: String, password: String) =
        call { ApiClient.loginWithPassword(phone, password, "driver", it) }.getBoolean("success")

    @Test
    fun registrationByPasswordGoesBackToLogin() {
        freshState()
        val activity = open()
        activity.type(R.id.userNameEditText to "王师傅", R.id.driverLicenseEditText to license, R.id.phoneEditText to "13800000001",
            R.id.passwordEditText to "pass123", R.id.confirmPasswordEditText to "pass123")
        activity.registerAndAwaitLogin()
        assertTrue(loginWorks("13800000001", "pass123"))
    }

    @Test
    fun registrationBySmsAndByEmailCode() {
        val server = freshState()
        val sms = open()
        sms.click(R.id.smsRadioButton)
        assertEquals(View.VISIBLE, sms.findViewById<View>(R.id.smsFieldsLayout).visibility)
        sms.type(R.id.userNameEditText to "王师傅", R.id.driverLicenseEditText to license, R.id.smsPhoneEditText to "13800000001")
        sms.click(R.id.getVerificationCodeButton)
        // One main-looper pass lets the countdown show its first value, 60, with the button
        // disabled while it runs.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("重新获取(60)", sms.countdownTextView.text.toString())
        assertFalse(sms.getVerificationCodeButton.isEnabled)
        // The code is sent asynchronously, so the test waits until the server has recorded one for
        // this phone.
        idleUntil { server.lastCode("13800000001") != null }
        sms.type(R.id.verificationCodeEditText to server.lastCode("13800000001")!!)
        sms.registerAndAwaitLogin()

        val email = open()
        email.click(R.id.emailRadioButton)
        email.type(R.id.userNameEditText to "李师傅", R.id.driverLicenseEditText to license,
            R.id.emailPhoneEditText to "13800000002", R.id.emailEditText to "li@example.com")
        email.click(R.id.getEmailVerificationCodeButton)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("重新获取(60)", email.emailCountdownTextView.text.toString())
        idleUntil { server.lastCode("li@example.com") != null }
        email.type(R.id.emailVerificationCodeEditText to server.lastCode("li@example.com")!!)
        email.registerAndAwaitLogin()
        // Code accounts have no password.
        assertFalse(loginWorks("13800000002", ""))
        // This message means the account exists and only the password was refused.
        assertEquals("密码错误", call { ApiClient.loginWithPassword("13800000002", "x", "driver", it) }.getString("message"))
    }

    @Test
    fun checksRefuseBadInputAndTheServersRefusalIsShown() {
        freshState()
        val activity = open()
        // Each step types its fields, clicks register and reads the toast at once, so every check
        // here must be local and synchronous.
        fun refuses(message: String, vararg fields: Pair<Int, String>) {
            activity.type(*fields)
            activity.click(R.id.registerButton)
            assertEquals(message, latestToast())
        }
        refuses("请输入用户名")
        refuses("请输入驾驶证号", R.id.userNameEditText to "王师傅")
        val licenseMessage = "请输入正确的驾驶证号（18位身份证格式，最后一位可为数字或X）"
        // Both bad licenses get the same message: one with a wrong last character and one only 17
        // characters long.
        refuses(licenseMessage, R.id.driverLicenseEditText to "110105194912310021") // wrong check digit
        refuses(licenseMessage, R.id.driverLicenseEditText to "11010519491231002")
        // A lowercase x at the end passes the license check, so the walk moves on to the empty
        // phone.
        refuses("请输入手机号", R.id.driverLicenseEditText to "11010519491231002x")
        // A number starting with 12 fails the phone format and also shows the inline error view.
        refuses("请输入正确的手机号码", R.id.phoneEditText to "12800000001")
        assertEquals(View.VISIBLE, activity.findViewById<TextView>(R.id.passwordPhoneErrorTextView).visibility)
        refuses("请输入密码", R.id.phoneEditText to "13800000001")
        refuses("请确认密码", R.id.passwordEditText to "pass123")
        refuses("两次输入的密码不一致", R.id.confirmPasswordEditText to "pass124")
        // The inline mismatch text differs from the toast text.
        assertEquals("两次密码输入不一致", activity.findViewById<TextView>(R.id.passwordMatchErrorTextView).text.toString())

        activity.click(R.id.emailRadioButton)
        refuses("邮箱格式不正确", R.id.emailPhoneEditText to "13800000001", R.id.emailEditText to "li@example")
        // The get-code button applies the same email check before any request is made.
        activity.click(R.id.getEmailVerificationCodeButton)
        assertEquals("邮箱格式不正确", latestToast())

        activity.click(R.id.passwordRadioButton)
        // Registers the same phone directly, so the form's otherwise valid input can be refused
        // only by the server.
        call { ApiClient.registerWithPassword("13800000001", "王师傅", "x", "driver", license, it) }
        // Sets confirm back to match the password left from the earlier step.
        activity.type(R.id.confirmPasswordEditText to "pass123")
        activity.click(R.id.registerButton)
        idleUntil { latestToast() == "该手机号已注册" }
        // Register is enabled again after the server's refusal, so the form can be sent again.
        assertTrue(activity.findViewById<View>(R.id.registerButton).isEnabled)
    }

    @Test
    fun backButtonReturnsToLogin() {
        freshState()
        val activity = open()
        activity.click(R.id.backButton)
        assertTrue(activity.isFinishing)
    }
}
