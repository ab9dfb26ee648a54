/*
 * Shows a finished trip's fee breakdown and lets the driver rate the passenger from 1 to 5 stars
 * with a text comment. onCreate reads the order and party ids from the Intent. initViews binds the
 * views, fills the fee fields from further Intent extras and wires the submit button. setupStars
 * and loadDefaultRatingOptions then wire the star taps and the preset phrases. Submission goes
 * through ApiClient.submitDriverRating, and selectedRating and hasSubmitted are shared between the
 * button path and onBackPressed. A back press before any submit sends a default five-star rating
 * before the screen finishes.
 */
package com.selderix.driver

import android.content.res.Configuration
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import org.json.JSONObject

class DriverRatingActivity : AppCompatActivity() {

    private lateinit var star1: TextView
    private lateinit var star2: TextView
    private lateinit var star3: TextView
    private lateinit var star4: TextView
    private lateinit var star5: TextView
    private lateinit var ratingHintText: TextView
    private lateinit var customRatingInput: EditText
    private lateinit var btnSubmitRating: Button
    private lateinit var ratingOptionsContainer: LinearLayout

    // 费用详情显示控件
    private lateinit var feeBaseFareText: TextView
    private lateinit var feePickupBaseFareText: TextView
    private lateinit var feePickupDistanceFareText: TextView
    private lateinit var feePickupIdleFareText: TextView
    private lateinit var feeTripIdleFareText: TextView
    private lateinit var feeTripMileageFareText: TextView
    private lateinit var feeTotalFareText: TextView
    private lateinit var feeOrderIdText: TextView
    // 费用计算依据
    private lateinit var feePickupFeeDistanceText: TextView
    private lateinit var feePickupIdleTimesText: TextView
    private lateinit var feeTripFeeMileageText: TextView
    private lateinit var feeTripIdleTimesText: TextView
    private lateinit var feeCreatedAtText: TextView

    /**
     * Starts at 5, so every star is filled on the first draw; star taps set it to a value from 1
     * to 5.
     */
    private var selectedRating = 5
    private var orderId = ""
    private var orderType = ""
    private var driverId = ""
    private var passengerId = ""
    /**
     * Set as soon as either the button or a back press starts a request, and no shown path clears
     * it. After a failed button submit, a back press therefore finishes without sending a second
     * request.
     */
    private var hasSubmitted = false

    /**
     * Rendered as tappable rows by loadDefaultRatingOptions; tapping a row copies its phrase into
     * customRatingInput.
     */
    private val defaultRatingOptions = listOf(
        "态度友好", "准时到达", "行程顺利", "好评", "值得推荐"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_driver_rating)

        // 根据系统主题设置状态栏文字颜色
        val isDarkMode = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        // Lets content draw edge to edge behind the system bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            isAppearanceLightStatusBars = !isDarkMode
        }

        orderId = intent.getStringExtra("order_id") ?: ""
        // Missing ids become empty strings, and a missing order type becomes "passenger"; all of
        // them are passed unchanged to the rating API.
        orderType = intent.getStringExtra("order_type") ?: "passenger"
        driverId = intent.getStringExtra("driver_id") ?: ""
        passengerId = intent.getStringExtra("passenger_id") ?: ""

        // initViews must run first because setupStars and loadDefaultRatingOptions touch lateinit
        // views; initViews also draws the initial stars.
        initViews()
        setupStars()
        loadDefaultRatingOptions()
    }

    private fun initViews() {
        star1 = findViewById(R.id.star1)
        star2 = findViewById(R.id.star2)
        star3 = findViewById(R.id.star3)
        star4 = findViewById(R.id.star4)
        star5 = findViewById(R.id.star5)
        ratingHintText = findViewById(R.id.ratingHintText)
        customRatingInput = findViewById(R.id.customRatingInput)
        btnSubmitRating = findViewById(R.id.btnSubmitRating)
        ratingOptionsContainer = findViewById(R.id.ratingOptionsContainer)

        // 费用详情
        feeBaseFareText = findViewById(R.id.feeBaseFareText)
        feePickupBaseFareText = findViewById(R.id.feePickupBaseFareText)
        feePickupDistanceFareText = findViewById(R.id.feePickupDistanceFareText)
        feePickupIdleFareText = findViewById(R.id.feePickupIdleFareText)
        feeTripIdleFareText = findViewById(R.id.feeTripIdleFareText)
        feeTripMileageFareText = findViewById(R.id.feeTripMileageFareText)
        feeTotalFareText = findViewById(R.id.feeTotalFareText)
        feeOrderIdText = findViewById(R.id.feeOrderIdText)
        // 计算依据
        feePickupFeeDistanceText = findViewById(R.id.feePickupFeeDistanceText)
        feePickupIdleTimesText = findViewById(R.id.feePickupIdleTimesText)
        feeTripFeeMileageText = findViewById(R.id.feeTripFeeMileageText)
        feeTripIdleTimesText = findViewById(R.id.feeTripIdleTimesText)
        feeCreatedAtText = findViewById(R.id.feeCreatedAtText)

        // 填充费用数据（从 Intent 获取）
        feeOrderIdText.text = "行程单号: ${intent.getStringExtra("order_id") ?: "---"}"
        // Each fee extra is a string; a missing or non-numeric value is shown as ¥0.0 by fmtFee.
        feeBaseFareText.text = fmtFee(intent.getStringExtra("fee_base_fare"))
        feePickupBaseFareText.text = fmtFee(intent.getStringExtra("fee_pickup_base_fare"))
        feePickupDistanceFareText.text = fmtFee(intent.getStringExtra("fee_pickup_distance_fare"))
        feePickupIdleFareText.text = fmtFee(intent.getStringExtra("fee_pickup_idle_fare"))
        feeTripIdleFareText.text = fmtFee(intent.getStringExtra("fee_trip_idle_fare"))
        feeTripMileageFareText.text = fmtFee(intent.getStringExtra("fee_trip_mileage_fare"))
        feeTotalFareText.text = fmtFee(intent.getStringExtra("total_fare"))

        // 填充计费依据
        feePickupFeeDistanceText.text = fmtKm(intent.getStringExtra("fee_pickup_fee_distance"))
        feePickupIdleTimesText.text = fmtMin(intent.getStringExtra("fee_pickup_idle_times"))
        feeTripFeeMileageText.text = fmtKm(intent.getStringExtra("fee_trip_fee_mileage"))
        feeTripIdleTimesText.text = fmtMin(intent.getStringExtra("fee_trip_idle_times"))
        val createdAt = intent.getStringExtra("fee_created_at") ?: ""
        // An empty timestamp leaves the label blank instead of showing the prefix alone.
        feeCreatedAtText.text = if (createdAt.isNotEmpty()) "计费时间: $createdAt" else ""

        btnSubmitRating.setOnClickListener { submitRating() }

        updateStars()
    }

    /**
     * Parses as a double and rounds to one decimal, for example "3.46" gives "3.5公里" and null
     * gives "0.0公里"; String.format uses the default locale for the decimal separator.
     */
    private fun fmtKm(s: String?): String {
        val v = s?.toDoubleOrNull() ?: 0.0
        return "${String.format("%.1f", v)}公里"
    }

    /**
     * Uses toIntOrNull, so "7" gives "7分钟", while "2.5", null or text all give "0分钟".
     */
    private fun fmtMin(s: String?): String {
        val v = s?.toIntOrNull() ?: 0
        return "${v}分钟"
    }

    /**
     * For example "12.34" gives "¥12.3"; null or unparsable input gives "¥0.0".
     */
    private fun fmtFee(value: String?): String {
        val v = value?.toDoubleOrNull() ?: 0.0
        return "¥${String.format("%.1f", v)}"
    }

    private fun setupStars() {
        val stars = listOf(star1, star2, star3, star4, star5)
        stars.forEachIndexed { index, star ->
            star.setOnClickListener {
                // index is zero-based, so tapping the third star (index 2) stores a rating of 3.
                selectedRating = index + 1
                updateStars()
            }
        }
    }

    /**
     * Fills stars whose index is below the rating, so a rating of 3 gives ★★★☆☆, and sets the
     * matching hint label.
     */
    private fun updateStars() {
        val stars = listOf(star1, star2, star3, star4, star5)
        stars.forEachIndexed { index, star ->
            star.text = if (index < selectedRating) "★" else "☆"
        }
        ratingHintText.text = when (selectedRating) {
            1 -> "非常不满意"
            2 -> "不满意"
            3 -> "一般"
            4 -> "满意"
            5 -> "非常满意"
            else -> "点击星星评分"
        }
    }

    private fun loadDefaultRatingOptions() {
        // Clearing first keeps a repeated call from adding duplicate rows.
        ratingOptionsContainer.removeAllViews()
        for (option in defaultRatingOptions) {
            val tv = TextView(this).apply {
                text = option
                textSize = 14f
                setTextColor(ContextCompat.getColor(context, R.color.driver_text_primary))
                // Padding and margins are raw pixels, not dp, so their size varies with screen
                // density.
                setPadding(32, 16, 32, 16)
                setBackgroundResource(R.drawable.driver_rating_option_bg)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(0, 8, 0, 8)
                }
                setOnClickListener {
                    customRatingInput.setText(text)
                    // Moves the cursor to the end of the copied phrase; text here is the tapped
                    // row's text, not the input's.
                    customRatingInput.setSelection(text.length)
                }
            }
            ratingOptionsContainer.addView(tv)
        }
    }

    private fun submitRating() {
        // Falls back to 5 if the rating is not positive.
        val rating = if (selectedRating > 0) selectedRating else 5
        val content = customRatingInput.text.toString().trim()

        // The content is trimmed first, so input made only of whitespace is rejected with a toast,
        // and hasSubmitted stays false.
        if (content.isEmpty()) {
            Toast.makeText(this, "请选择或输入评价内容", Toast.LENGTH_SHORT).show()
            return
        }

        hasSubmitted = true
        // Disabling the button blocks repeat taps while the request is pending; every failure
        // branch below re-enables it and restores its label.
        btnSubmitRating.isEnabled = false
        btnSubmitRating.text = "提交中..."

        ApiClient.submitDriverRating(orderId, passengerId, driverId, rating, content, orderType,
            object : ApiClient.ApiCallback {
                override fun onSuccess(response: String) {
                    // Posts to the UI thread because the Toast and the button updates must run
                    // there.
                    runOnUiThread {
                        try {
                            val result = JSONObject(response)
                            // A missing key or a body that is not JSON throws, and that case is
                            // handled by the generic failure branch in the catch.
                            if (result.getString("success") == "true") {
                                Toast.makeText(this@DriverRatingActivity, "评价成功", Toast.LENGTH_SHORT).show()
                                navigateBackToMain()
                            } else {
                                // Shows the server's message when present, otherwise a generic
                                // failure text.
                                Toast.makeText(this@DriverRatingActivity, result.optString("message", "评价失败"), Toast.LENGTH_SHORT).show()
                                btnSubmitRating.isEnabled = true
                                btnSubmitRating.text = "提交评价"
                            }
                        } catch (e: Exception) {
                            Toast.makeText(this@DriverRatingActivity, "评价失败", Toast.LENGTH_SHORT).show()
                            btnSubmitRating.isEnabled = true
                            btnSubmitRating.text = "提交评价"
                        }
                    }
                }

                override fun onFailure(error: String) {
                    runOnUiThread {
                        // Appends the error string passed to onFailure to the toast.
                        Toast.makeText(this@DriverRatingActivity, "评价失败: $error", Toast.LENGTH_SHORT).show()
                        btnSubmitRating.isEnabled = true
                        btnSubmitRating.text = "提交评价"
                    }
                }
            })
    }

    /**
     * With nothing submitted yet, sends a five-star rating with a fixed phrase and waits for the
     * callback, finishing on success or failure alike. Otherwise it finishes at once, even if a
     * button request is still pending.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // 未提交评价时返回：自动提交默认好评
        if (!hasSubmitted) {
            // 提交默认好评并退出
            hasSubmitted = true
            ApiClient.submitDriverRating(orderId, passengerId, driverId, 5, "好评", orderType,
                object : ApiClient.ApiCallback {
                    override fun onSuccess(response: String) {
                        runOnUiThread {
                            Toast.makeText(this@DriverRatingActivity, "已默认好评", Toast.LENGTH_SHORT).show()
                            navigateBackToMain()
                        }
                    }
                    override fun onFailure(error: String) {
                        runOnUiThread { navigateBackToMain() }
                    }
                })
        } else {
            navigateBackToMain()
        }
    }

    /**
     * Only closes this activity, returning to whatever screen lies beneath it on the back stack.
     */
    private fun navigateBackToMain() {
        finish()
    }
}
