/*
 * Robolectric tests of the WebSocketClient object against the test server: connectDriver opens the
 * driver's socket and gives a Pushes listener, whose await returns the next event of a kind as
 * text. The client's timers run on the main looper, so nextDelay reads the delay of the next
 * scheduled task and ShadowLooper moves the clock forward to fire it. WebSocketClient is a Kotlin
 * object that lives longer than any one test, so each test's listener is kept in pushes and
 * removed in tearDown.
 */
package com.selderix.driver

import android.app.NotificationManager
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.PassengerClient

@RunWith(RobolectricTestRunner::class)
class WebSocketClientTest {
    /**
     * Null if a test fails before it connects, in which case tearDown removes nothing.
     */
    private var pushes: Pushes? = null

    @After
    fun tearDown() { pushes?.let { WebSocketClient.removeListener(it) } }

    /** Waits until the client has put a task on the main looper and returns how far ahead it is due. */
    private fun nextDelay(): Long {
        val looper = shadowOf(Looper.getMainLooper())
        // Waits for a task due strictly after the current uptime, so a task due right now is not
        // taken for the next timer; the difference is in milliseconds.
        idleUntil { looper.nextScheduledTaskTime.toMillis() > SystemClock.uptimeMillis() }
        return looper.nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()
    }

    @Test
    fun connectSaysWhoItIsAndSendsAHeartbeatEvery30Seconds() {
        val server = freshState()
        val id = signInDriver()
        // One that leaves on its first event, registered first: the next one still gets that event.
        WebSocketClient.addListener(object : WebSocketClient.WebSocketListener by Pushes() {
            override fun onConnected() = WebSocketClient.removeListener(this)
        })
        pushes = connectDriver(id)
        pushes!!.await("connected")
        repeat(2) {
            // In each round the next timer is 30 s ahead, and moving the clock 30 s fires it, so
            // the server's heartbeat count for this driver reaches 1 and then 2.
            assertEquals(30_000L, nextDelay())
            ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS)
            idleUntil { server.heartbeats("driver", id) == it + 1 }
        }
    }

    @Test
    fun reconnectsAfterADropAndWaits180SecondsAfterThreeFailures() {
        val server = freshState()
        val id = signInDriver()
        val pushes = connectDriver(id).also { pushes = it }
        // From here on every reconnect attempt fails, which gives the error events awaited below.
        System.setProperty("driver.ws.url", "ws://127.0.0.1:1/ws") // nothing listens there
        // The reset is expected to end the live connection, which starts the reconnect cycle.
        server.reset()
        pushes.await("disconnected")
        // The first delay follows the drop and the second to fourth each follow a failed attempt.
        // The first three, 1000 ms each, are run; after three failures the fourth is 180000 ms and
        // is left pending.
        val delays = (1..4).map { n ->
            if (n > 1) pushes.await("error")
            nextDelay().also { if (n < 4) ShadowLooper.idleMainLooper(it, TimeUnit.MILLISECONDS) }
        }
        assertEquals(listOf(1000L, 1000L, 1000L, 180_000L), delays)
        server.pointAppHere()
        // Moving the clock 180 s fires the pending attempt.
        ShadowLooper.idleMainLooper(180, TimeUnit.SECONDS)
        idleUntil { server.connected("driver", id) }
    }

    @Test
    fun theOldSocketsLateCloseLeavesANewConnectionAlone() {
        freshState()
        val id = signInDriver()
        val pushes = connectDriver(id).also { pushes = it }
        // Reconnecting at once lets the old socket's close event arrive after the new socket is in
        // place; that late "disconnected" must leave isConnected true.
        WebSocketClient.disconnect()
        WebSocketClient.connect(id, "driver")
        pushes.await("disconnected")
        assertTrue(WebSocketClient.isConnected())
    }

    @Test
    fun eachMessageTypeReachesListenersAndNotifications() {
        val server = freshState()
        val id = signInDriver()
        val pushes = connectDriver(id).also { pushes = it }
        val p = PassengerClient().apply { connect() }
        // Turning acceptance on gives a "none" push while no order exists.
        call { ApiClient.updateDriverAcceptance(id, true, it) }
        assertEquals("none", pushes.await("none"))
        val order = p.createOrder("天安门", 39.9075, 116.3913, "北京西站", 39.8950, 116.3157)
        assertEquals("new|$order", pushes.await("new"))
        tripInProgress(id, p, order)
        assertEquals("status|$order|confirmed|行程单$order: 乘客已确认行程", pushes.await("status"))
        p.sendMessage(order, "我在门口")
        assertEquals("chat|$order|p1|张乘客|我在门口|passenger", pushes.await("chat"))
        p.reportLocation(order, 39.9, 116.39)
        assertEquals("passenger|$order|39.9|116.39", pushes.await("passenger"))
        // This position lies off the route between the two stations, and only the prefix of the
        // geo push is checked.
        call { ApiClient.updateLocation(id, 39.95, 116.36, it) }
        assertTrue(pushes.await("geo").startsWith("geo|$order|2|已偏离行程路线"))
        p.disconnect()
        assertEquals("peer|p1|$order", pushes.await("peer"))
        val fee = call { ApiClient.endTrip(order, "passenger", p.id, id, 8576f, 500f, "", it) }
        assertEquals("fee|$order|${fee.getDouble("total_fare")}", pushes.await("fee"))
        // A type the server does not recognise comes back as an error that quotes the raw message.
        WebSocketClient.sendMessage(JSONObject().put("type", "ping").toString())
        assertEquals("error|无法识别的消息: {\"type\":\"ping\"}", pushes.await("error"))
        // A second socket that connects as the same driver makes the server log out the first,
        // which the listener sees as logout.
        OkHttpClient().newWebSocket(Request.Builder().url(System.getProperty("driver.ws.url")).build(), object : okhttp3.WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                webSocket.send(JSONObject().put("type", "connect").put("user_id", id).put("user_type", "driver").toString())
            }
        })
        assertEquals("logout|当前用户已经在别处登录", pushes.await("logout"))

        val nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // Each notification is compared as title|text, and as a set, so order and repeats do not
        // matter.
        val shown = shadowOf(nm).allNotifications.map { shadowOf(it).contentTitle.toString() + "|" + shadowOf(it).contentText }
        assertEquals(setOf("行程状态更新|行程单$order: 乘客已确认行程", "来自 张乘客 的消息|我在门口"), shown.toSet())
        // The passenger disconnected earlier, so the server no longer lists p1.
        assertFalse(server.connected("passenger", "p1"))
    }
}
