package com.selderix.driver

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test
    fun loginShows() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("登录", a.findViewById<Button>(R.id.loginButton).text.toString())
    }
}
