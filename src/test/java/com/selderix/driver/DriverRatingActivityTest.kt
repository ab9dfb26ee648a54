/*
 * Drives DriverRatingActivity under Robolectric against freshly reset server state. open completes
 * a trip for a newly signed-in driver, passes the order's fee fields as extras and builds the
 * activity. The tests click stars, a quick option, submit or back, wait for the resulting toast,
 * and then read the order back to check what was stored.
 */
package com.selderix.driver

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.PassengerClient

@RunWith(RobolectricTestRunner::class)
class DriverRatingActivityTest {

    /**
     * Set only by open, so each test must call open before touching orderId or rated.
     */
    private lateinit var trip: JSONObject
    private val orderId get() = trip.getString("order_id")

    /** Ends a trip at the stand-in and opens the rating screen with its fees as the order screen passes them. */
    private fun open(): DriverRatingActivity {
        // The reset comes first; sign-in must precede the trip because the trip needs the driver
        // id.
        freshState()
        val driverId = signInDriver()
        trip = completedTrip(driverId, PassengerClient())
        val intent = Intent(RuntimeEnvironment.getApplication(), DriverRatingActivity::class.java)
            .putExtra("order_id", orderId).putExtra("order_type", "passenger")
            .putExtra("driver_id", driverId).putExtra("passenger_id", "p1")
            .putExtra("fee_created_at", trip.getString("created_at"))
        // Every fee_ key and total_fare go in as strings whatever their JSON type; a number 12.5
        // becomes "12.5".
        trip.keys().forEach { if (it.startsWith("fee_") || it == "total_fare") intent.putExtra(it, trip.get(it).toString()) }
        // setup runs the activity through create, start and resume, so its views are filled before
        // the checks.
        return Robolectric.buildActivity(DriverRatingActivity::class.java, intent).setup().get()
    }

    private fun DriverRatingActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Each call asks the server again, so values read after the toast reflect what was stored.
     */
    private fun rated() = call { ApiClient.getOrderById(orderId, callback = it) }.getJSONObject("order")

    @Test
    fun feesStarsQuickOptionAndSubmit() {
        val activity = open()
        assertEquals("行程单号: $orderId", activity.text(R.id.feeOrderIdText))
        // Fees show one decimal, so 12.34 becomes "¥12.3".
        assertEquals("¥%.1f".format(trip.getDouble("fee_base_fare")), activity.text(R.id.feeBaseFareText))
        assertEquals("¥%.1f".format(trip.getDouble("fee_trip_mileage_fare")), activity.text(R.id.feeTripMileageFareText))
        assertEquals("¥%.1f".format(trip.getDouble("total_fare")), activity.text(R.id.feeTotalFareText))
        assertEquals("%.1f公里".format(trip.getDouble("fee_trip_fee_mileage")), activity.text(R.id.feeTripFeeMileageText))
        assertEquals("计费时间: ${trip.getString("created_at")}", activity.text(R.id.feeCreatedAtText))
        // This is the hint before any star is clicked.
        assertEquals("非常满意", activity.text(R.id.ratingHintText))

        // Clicking the third star fills stars one to three and empties four and five.
        activity.findViewById<View>(R.id.star3).performClick()
        val stars = listOf(R.id.star1, R.id.star2, R.id.star3, R.id.star4, R.id.star5).joinToString("") { activity.text(it) }
        assertEquals("★★★☆☆", stars)
        assertEquals("一般", activity.text(R.id.ratingHintText))
        val options = activity.findViewById<LinearLayout>(R.id.ratingOptionsContainer)
        assertEquals(5, options.childCount)
        // The second quick option copies its text into the comment input.
        options.getChildAt(1).performClick()
        assertEquals("准时到达", activity.text(R.id.customRatingInput))

        activity.findViewById<View>(R.id.btnSubmitRating).performClick()
        // Submission is asynchronous; the order is checked only after the success toast.
        idleUntil { latestToast() == "评价成功" }
        assertTrue(activity.isFinishing)
        assertEquals(3, rated().getInt("driver_rating"))
        assertEquals("准时到达", rated().getString("driver_comment"))
    }

    @Test
    fun anEmptyCommentIsRefusedAndTheServersRefusalIsShown() {
        val activity = open()
        val submit = activity.findViewById<Button>(R.id.btnSubmitRating)
        // A whitespace-only comment counts as empty, so it is refused before any request and no
        // rating is stored.
        activity.findViewById<EditText>(R.id.customRatingInput).setText("  ")
        submit.performClick()
        assertEquals("请选择或输入评价内容", latestToast())
        assertFalse(rated().has("driver_rating"))

        // Rating the order directly first makes the activity's next submission hit an already
        // rated order.
        call { ApiClient.submitDriverRating(orderId, "p1", DriverDataManager.driverId, 4, "好", "passenger", it) }
        activity.findViewById<EditText>(R.id.customRatingInput).setText("行程顺利")
        submit.performClick()
        idleUntil { latestToast() == "该行程单已评价" }
        // After the server refuses, the button is enabled again with its original label.
        assertTrue(submit.isEnabled)
        assertEquals("提交评价", submit.text.toString())
    }

    @Suppress("DEPRECATION")
    @Test
    fun backSendsTheDefaultRating() {
        val activity = open()
        // Back submits five stars with "好评" and closes the screen.
        activity.onBackPressed()
        idleUntil { latestToast() == "已默认好评" }
        assertTrue(activity.isFinishing)
        assertEquals(5, rated().getInt("driver_rating"))
        assertEquals("好评", rated().getString("driver_comment"))
    }
}
