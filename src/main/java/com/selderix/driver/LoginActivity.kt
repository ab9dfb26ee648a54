/*
 * Shows the driver login screen and signs the driver in by password, by an SMS code or by an
 * emailed code, then opens MainActivity. onCreate binds the views through initViews. It then
 * silently logs in again with the phone and secret stored in DriverDataManager, unless a
 * force_logout_message extra arrives or the last login is thirty days old or more. The radio group
 * decides which inputs are visible, and login() reads the checked button to choose doPasswordLogin
 * or doVerificationCodeLogin. Each ApiClient callback returns to the UI thread, parses the JSON
 * reply, saves the profile through DriverDataManager.saveLoginData and finishes this activity on
 * success. Requesting a code starts a 60-second countdown that locks the request button, and
 * onDestroy cancels it.
 */
package com.selderix.driver

import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.AnimatedVectorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat

import org.json.JSONObject

/**
 * Keeps no login state of its own beyond the countdown fields; anything that must outlive the
 * screen is written to DriverDataManager.
 */
class LoginActivity : AppCompatActivity() {
    
    /**
     * Every view reference below is assigned in initViews, which onCreate calls after
     * setContentView; reading one before that throws UninitializedPropertyAccessException.
     */
    private lateinit var phoneEditText: EditText
    private lateinit var phoneErrorTextView: TextView
    /**
     * The radio group listener first hides the password, email and code containers, then shows
     * only the ones the checked method needs.
     */
    private lateinit var passwordInputLayout: LinearLayout
    private lateinit var passwordEditText: EditText
    private lateinit var passwordErrorTextView: TextView
    private lateinit var emailInputLayout: LinearLayout
    private lateinit var emailEditText: EditText
    private lateinit var emailErrorTextView: TextView
    private lateinit var verificationCodeLayout: LinearLayout
    private lateinit var verificationCodeEditText: EditText
    /**
     * startCountdown drives this button and countdownTextView together: the button is disabled and
     * the label shown while the countdown runs.
     */
    private lateinit var getVerificationCodeButton: Button
    private lateinit var countdownTextView: TextView
    private lateinit var loginButton: Button
    private lateinit var registerButton: Button
    /**
     * login() and getVerificationCode() read isChecked on the individual buttons rather than the
     * group's checked id. Any state other than password checked therefore goes down the code path
     * in login().
     */
    private lateinit var loginMethodRadioGroup: android.widget.RadioGroup
    private lateinit var passwordRadioButton: android.widget.RadioButton
    private lateinit var smsRadioButton: android.widget.RadioButton
    private lateinit var emailRadioButton: android.widget.RadioButton
    
    /**
     * Countdown state shared by startCountdown and onDestroy. The handler and runnable are
     * non-null only while a tick is pending, and isCountdownRunning stops a second tap from
     * starting a parallel countdown.
     */
    private var countdownHandler: Handler? = null
    private var countdownRunnable: Runnable? = null
    private var isCountdownRunning = false
    
    companion object {
        /**
         * The L makes the product a Long: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000. That is above
         * Int.MAX_VALUE (2,147,483,647), so the same product in Int arithmetic would overflow.
         */
        private const val THIRTY_DAYS_IN_MILLIS = 30L * 24 * 60 * 60 * 1000 // 30天毫秒数
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.driver_activity_login)
        
        // 初始化车辆动画
        val carAnimationView = findViewById<ImageView>(R.id.carAnimationView)
        // The drawable only animates itself when the layout supplies an AnimatedVectorDrawable;
        // any other type stays static, while the view animation below still moves it.
        val animatedDrawable = carAnimationView.drawable
        if (animatedDrawable is AnimatedVectorDrawable) {
            animatedDrawable.start()
        }
        
        // 叠加视图动画
        val floatAnimation = AnimationUtils.loadAnimation(this, R.anim.driver_car_drive)
        carAnimationView.startAnimation(floatAnimation)
        
        // 根据深色模式设置状态栏图标颜色
        val currentNightMode = resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        // uiMode packs several flags, so the night bits are masked off first; only an exact
        // UI_MODE_NIGHT_YES counts as dark.
        val isDarkMode = currentNightMode == Configuration.UI_MODE_NIGHT_YES
        
        // Passing false lets the content extend behind the status and navigation bars.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        // Light-appearance status bars use dark icons. A light theme therefore gets dark icons,
        // and dark mode gets light ones.
        windowInsetsController.isAppearanceLightStatusBars = !isDarkMode
        
        // initViews runs before the auto-login check, so the phone and secret are already
        // prefilled if auto-login is skipped or fails.
        initViews()
        
        // 检查是否需要自动登录
        val savedPhone = DriverDataManager.phone
        // The secret used for auto-login is whatever DriverDataManager.verificationCode holds;
        // initViews prefills the same value into the password field.
        val savedPassword = DriverDataManager.verificationCode
        val lastLoginTime = DriverDataManager.lastLoginTime
        // Example: a lastLoginTime of 0 makes the difference roughly the whole epoch time, far
        // above 2,592,000,000 ms, so no auto-login happens; a login 29 days old passes this test.
        val currentTime = System.currentTimeMillis()
        val isLoggedOut = DriverDataManager.isLoggedOut
        
        // 检查是否有强制注销消息
        val forceLogoutMessage = intent.getStringExtra("force_logout_message")
        // A non-empty force_logout_message extra wins over every saved credential: the flag is
        // set, the message is shown and no request is made.
        if (!forceLogoutMessage.isNullOrEmpty()) {
            // 强制注销，设置退出状态
            DriverDataManager.isLoggedOut = true
            // Because the auto-login branch requires !isLoggedOut, this flag also blocks
            // auto-login on later launches for as long as DriverDataManager keeps it true.
            Toast.makeText(this, forceLogoutMessage, Toast.LENGTH_LONG).show()
            // 不进行自动登录
        } else if (savedPhone.isNotEmpty() && savedPassword.isNotEmpty() && 
                   (currentTime - lastLoginTime) < THIRTY_DAYS_IN_MILLIS && !isLoggedOut) {
            // 如果在30天内且未退出登录，使用保存的账号密码自动登录
            autoLogin(savedPhone, savedPassword)
        }
    }
    
    /**
     * Replays a password login with stored credentials and goes straight to MainActivity on
     * success. It shows neither the progress nor the success toast and never touches loginButton.
     * On any failure the user only sees a toast and stays on the prefilled form.
     */
    private fun autoLogin(phone: String, password: String) {
        ApiClient.loginWithPassword(phone, password, "driver", object : ApiClient.ApiCallback {
            override fun onSuccess(response: String) {
                // runOnUiThread moves the toasts and navigation onto the main thread, whatever
                // thread ApiClient invokes the callback on.
                runOnUiThread {
                    try {
                        val json = JSONObject(response)
                        // getString throws if success is absent, which lands in the catch below.
                        // Android's org.json coerces non-string values, so a JSON boolean true
                        // also reads as "true".
                        val success = json.getString("success")
                        
                        if (success == "true") {
                            // user_id is the only other required field; if it is missing the reply
                            // is reported as a parse failure, while every optX call below falls
                            // back to its default.
                            val userId = json.getString("user_id")
                            val userName = json.optString("user_name", "")
                            val dispatchMode = json.optString("dispatch_mode", "")
                            // A default applies when a key is missing or cannot be coerced; for
                            // example, a reply with no rating key stores 5.0.
                            val rating = json.optDouble("rating", 5.0)
                            val totalIncome = json.optDouble("total_income", 0.0)
                            val selectedVehicleId = json.optInt("selected_vehicle_id", 0)
                            val currentVehiclePlate = json.optString("current_vehicle_plate", "")
                            val currentVehicleType = json.optString("current_vehicle_type", "")
                            val acceptance = json.optString("acceptance", "0")
                            val driverLicense = json.optString("driver_license", "")
                            
                            // 保存登录信息，等级和有效期使用默认值
                            DriverDataManager.saveLoginData(
                                userId, userName, phone, dispatchMode,
                                rating, totalIncome, selectedVehicleId, currentVehiclePlate,
                                currentVehicleType, acceptance, password, driverLicense
                            )
                            
                            val intent = Intent(this@LoginActivity, MainActivity::class.java)
                            startActivity(intent)
                            // Finishing removes the login screen, so Back from MainActivity does
                            // not return here.
                            finish()
                        } else {
                            // Any success value other than the exact string "true", such as
                            // "false" or "1", is treated as a rejected login. The fallback text
                            // shows only when the reply has no message.
                            val message = json.optString("message", "密码已过期，请重新获取")
                            Toast.makeText(this@LoginActivity, message, Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        Toast.makeText(this@LoginActivity, "解析响应失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            
            override fun onFailure(error: String) {
                runOnUiThread {
                    // The form stays prefilled after a transport failure, so the user can still
                    // submit it by hand.
                    Toast.makeText(this@LoginActivity, "无法自动登录: $error", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }
    
    /**
     * Binds every view field, prefills saved credentials, installs masking and live validation,
     * and attaches the radio and click listeners. It must run after setContentView because
     * findViewById searches the inflated layout.
     */
    private fun initViews() {
        phoneEditText = findViewById(R.id.phoneEditText)
        phoneErrorTextView = findViewById(R.id.phoneErrorTextView)
        passwordInputLayout = findViewById(R.id.passwordInputLayout)
        passwordEditText = findViewById(R.id.passwordEditText)
        passwordErrorTextView = findViewById(R.id.passwordErrorTextView)
        emailInputLayout = findViewById(R.id.emailInputLayout)
        emailEditText = findViewById(R.id.emailEditText)
        emailErrorTextView = findViewById(R.id.emailErrorTextView)
        verificationCodeLayout = findViewById(R.id.verificationCodeLayout)
        verificationCodeEditText = findViewById(R.id.verificationCodeEditText)
        getVerificationCodeButton = findViewById(R.id.getVerificationCodeButton)
        countdownTextView = findViewById(R.id.countdownTextView)
        loginButton = findViewById(R.id.loginButton)
        registerButton = findViewById(R.id.registerButton)
        loginMethodRadioGroup = findViewById(R.id.loginMethodRadioGroup)
        passwordRadioButton = findViewById(R.id.passwordRadioButton)
        smsRadioButton = findViewById(R.id.smsRadioButton)
        emailRadioButton = findViewById(R.id.emailRadioButton)
        
        // 预填充手机号
        val savedPhone = DriverDataManager.phone
        // Prefilling happens only when something is saved, so an empty store leaves the field as
        // inflated.
        if (savedPhone.isNotEmpty()) {
            phoneEditText.setText(savedPhone)
        }
        
        // 预填充密码
        val savedPassword = DriverDataManager.verificationCode
        // This is the same stored value that onCreate passes to autoLogin as the password.
        if (savedPassword.isNotEmpty()) {
            passwordEditText.setText(savedPassword)
        }
        
        // 设置密码显示/隐藏 - 获得焦点时为明文，失去焦点时为秘文
        setupPasswordMask()
        
        // 验证码输入框样式设置
        // 设置验证码显示/隐藏 - 获得焦点时为数字明文显示，失去焦点时为圆点显示
        setupVerificationCodeMask()
        
        // 手机号输入验证
        setupPhoneValidation()
        
        // 邮箱输入验证
        setupEmailValidation()
        
        // 登录方式切换
        loginMethodRadioGroup.setOnCheckedChangeListener { _, checkedId ->
            // 隐藏所有输入框
            passwordInputLayout.visibility = android.view.View.GONE
            emailInputLayout.visibility = android.view.View.GONE
            verificationCodeLayout.visibility = android.view.View.GONE
            
            // 根据选择的登录方式显示对应的输入框
            when (checkedId) {
                // Password shows only the password box and SMS shows only the code box. Email
                // shows the email box and the code box, since getVerificationCode mails the code
                // there. A checked id matching none of these leaves all three hidden.
                R.id.passwordRadioButton -> {
                    passwordInputLayout.visibility = android.view.View.VISIBLE
                }
                R.id.smsRadioButton -> {
                    verificationCodeLayout.visibility = android.view.View.VISIBLE
                }
                R.id.emailRadioButton -> {
                    emailInputLayout.visibility = android.view.View.VISIBLE
                    verificationCodeLayout.visibility = android.view.View.VISIBLE
                }
            }
        }
        
        // Validation and the request both live in login(); the button is disabled there and
        // re-enabled only by the callbacks of the request it starts.
        loginButton.setOnClickListener {
            login()
        }
        
        registerButton.setOnClickListener {
            // RegisterActivity opens on top without finishing this screen, so returning from it
            // lands back here.
            val intent = Intent(this, RegisterActivity::class.java)
            startActivity(intent)
        }
        
        getVerificationCodeButton.setOnClickListener {
            getVerificationCode()
        }
    }
    
    /**
     * inputType and transformationMethod are switched together. The transformation decides how
     * typed characters are drawn, and the input type tells the keyboard which variant to offer.
     */
    private fun setupPasswordMask() {
        passwordEditText.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        passwordEditText.transformationMethod = android.text.method.PasswordTransformationMethod.getInstance()
        
        passwordEditText.onFocusChangeListener = android.view.View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // 获得焦点时显示明文
                passwordEditText.inputType = android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD or android.text.InputType.TYPE_CLASS_TEXT
                passwordEditText.transformationMethod = android.text.method.HideReturnsTransformationMethod.getInstance()
            } else {
                // 失去焦点时显示圆点
                passwordEditText.inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
                passwordEditText.transformationMethod = android.text.method.PasswordTransformationMethod.getInstance()
            }
            // 保持文本内容并将光标移到末尾
            val currentText = passwordEditText.text.toString()
            // Writing the text back through setText moves the caret, which is why setSelection
            // follows; for a six-character entry the caret ends at index 6.
            passwordEditText.setText(currentText)
            passwordEditText.setSelection(currentText.length)
        }
    }
    
    /**
     * Mirrors setupPasswordMask for the code field. TYPE_CLASS_NUMBER is kept in both states, so
     * the numeric keyboard stays while only the password variation is toggled.
     */
    private fun setupVerificationCodeMask() {
        verificationCodeEditText.inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
        verificationCodeEditText.transformationMethod = android.text.method.PasswordTransformationMethod.getInstance()
        
        verificationCodeEditText.onFocusChangeListener = android.view.View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // 获得焦点时显示明文数字
                verificationCodeEditText.inputType = android.text.InputType.TYPE_CLASS_NUMBER
                verificationCodeEditText.transformationMethod = android.text.method.HideReturnsTransformationMethod.getInstance()
            } else {
                // 失去焦点时显示圆点
                verificationCodeEditText.inputType = android.text.InputType.TYPE_CLASS_NUMBER or android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
                verificationCodeEditText.transformationMethod = android.text.method.PasswordTransformationMethod.getInstance()
            }
            // 保持文本内容并将光标移到末尾
            val currentText = verificationCodeEditText.text.toString()
            // Same caret restore as in setupPasswordMask.
            verificationCodeEditText.setText(currentText)
            verificationCodeEditText.setSelection(currentText.length)
        }
    }
    
    /**
     * Checks after each edit. Empty text always hides the error, so clearing the box never shows
     * it. For example, "1000000000" (ten digits) shows the error until an eleventh digit is typed.
     */
    private fun setupPhoneValidation() {
        phoneEditText.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                val phone = s?.toString() ?: ""
                if (phone.isNotEmpty() && !isValidPhoneNumber(phone)) {
                    phoneErrorTextView.text = "请输入正确的手机号码"
                    phoneErrorTextView.visibility = android.view.View.VISIBLE
                } else {
                    phoneErrorTextView.visibility = android.view.View.GONE
                }
            }
        })
    }
    
    /**
     * Works like setupPhoneValidation. getVerificationCode later reads emailErrorTextView's
     * visibility as the validity result, so this watcher is what keeps that flag in step with the
     * text.
     */
    private fun setupEmailValidation() {
        emailEditText.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: android.text.Editable?) {
                val email = s?.toString() ?: ""
                if (email.isNotEmpty() && !isValidEmail(email)) {
                    emailErrorTextView.text = "邮箱格式不正确"
                    emailErrorTextView.visibility = android.view.View.VISIBLE
                } else {
                    emailErrorTextView.visibility = android.view.View.GONE
                }
            }
        })
    }
    
    /**
     * Uses the platform EMAIL_ADDRESS pattern with matches(), so the whole string must match, not
     * just a substring of it.
     */
    private fun isValidEmail(email: String): Boolean {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }
    
    /**
     * Checks the phone first, then picks the secret by method. With password checked it sends the
     * password field; in any other state it sends the code field, including when the email radio
     * is checked, because email login also ends in a code.
     */
    private fun login() {
        val phone = phoneEditText.text.toString()
        
        if (phone.isEmpty()) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show()
            return
        }
        
        // The empty case is tested first so each of the two problems gets its own message.
        if (!isValidPhoneNumber(phone)) {
            Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show()
            return
        }
        
        // 根据选择的登录方式进行验证
        when {
            passwordRadioButton.isChecked -> {
                val password = passwordEditText.text.toString()
                if (password.isEmpty()) {
                    Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show()
                    return
                }
                doPasswordLogin(phone, password)
            }
            else -> {
                val verificationCode = verificationCodeEditText.text.toString()
                if (verificationCode.isEmpty()) {
                    Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show()
                    return
                }
                doVerificationCodeLogin(phone, verificationCode)
            }
        }
    }
    
    /**
     * Disables loginButton for the life of the request so repeated taps cannot send duplicates.
     * Every failure branch re-enables it, and success leaves it disabled because the activity
     * finishes.
     */
    private fun doPasswordLogin(phone: String, password: String) {
        Toast.makeText(this, "正在登录...", Toast.LENGTH_SHORT).show()
        loginButton.isEnabled = false
        
        ApiClient.loginWithPassword(phone, password, "driver", object : ApiClient.ApiCallback {
            override fun onSuccess(response: String) {
                runOnUiThread {
                    try {
                        val json = JSONObject(response)
                        val success = json.getString("success")
                        
                        if (success == "true") {
                            val userId = json.getString("user_id")
                            val userName = json.optString("user_name", "")
                            val dispatchMode = json.optString("dispatch_mode", "")
                            val rating = json.optDouble("rating", 5.0)
                            val totalIncome = json.optDouble("total_income", 0.0)
                            val selectedVehicleId = json.optInt("selected_vehicle_id", 0)
                            val currentVehiclePlate = json.optString("current_vehicle_plate", "")
                            val currentVehicleType = json.optString("current_vehicle_type", "")
                            val acceptance = json.optString("acceptance", "0")
                            val driverLicense = json.optString("driver_license", "")
                            // degree and valid_datetime are read only by the two manual login
                            // paths; autoLogin saves without them.
                            val degree = json.optInt("degree", 0)
                            val validDatetime = json.optString("valid_datetime", "0")
                            
                            // 保存所有信息，包括输入的密码
                            DriverDataManager.saveLoginData(
                                userId, userName, phone, dispatchMode,
                                rating, totalIncome, selectedVehicleId, currentVehiclePlate, 
                                currentVehicleType, acceptance, password, driverLicense, degree, validDatetime
                            )
                            
                            Toast.makeText(this@LoginActivity, "登录成功", Toast.LENGTH_SHORT).show()
                            
                            // 登录成功后跳转到主界面
                            val intent = Intent(this@LoginActivity, MainActivity::class.java)
                            startActivity(intent)
                            finish()
                        } else {
                            val message = json.optString("message", "登录失败")
                            Toast.makeText(this@LoginActivity, message, Toast.LENGTH_SHORT).show()
                            loginButton.isEnabled = true
                        }
                    } catch (e: Exception) {
                        Toast.makeText(this@LoginActivity, "解析响应失败", Toast.LENGTH_SHORT).show()
                        loginButton.isEnabled = true
                    }
                }
            }
            
            override fun onFailure(error: String) {
                runOnUiThread {
                    Toast.makeText(this@LoginActivity, "登录失败: $error", Toast.LENGTH_SHORT).show()
                    loginButton.isEnabled = true
                }
            }
        })
    }
    
    /**
     * Handles the response the same way as doPasswordLogin but calls loginWithVerificationCode.
     * The code is passed to saveLoginData in the slot where the password path passes the password.
     */
    private fun doVerificationCodeLogin(phone: String, verificationCode: String) {
        Toast.makeText(this, "正在登录...", Toast.LENGTH_SHORT).show()
        loginButton.isEnabled = false
        
        ApiClient.loginWithVerificationCode(phone, verificationCode, "driver", object : ApiClient.ApiCallback {
            override fun onSuccess(response: String) {
                runOnUiThread {
                    try {
                        val json = JSONObject(response)
                        val success = json.getString("success")
                        
                        if (success == "true") {
                            val userId = json.getString("user_id")
                            val userName = json.optString("user_name", "")
                            val dispatchMode = json.optString("dispatch_mode", "")
                            val rating = json.optDouble("rating", 5.0)
                            val totalIncome = json.optDouble("total_income", 0.0)
                            val selectedVehicleId = json.optInt("selected_vehicle_id", 0)
                            val currentVehiclePlate = json.optString("current_vehicle_plate", "")
                            val currentVehicleType = json.optString("current_vehicle_type", "")
                            val acceptance = json.optString("acceptance", "0")
                            val driverLicense = json.optString("driver_license", "")
                            val degree = json.optInt("degree", 0)
                            val validDatetime = json.optString("valid_datetime", "0")
                            
                            DriverDataManager.saveLoginData(
                                userId, userName, phone, dispatchMode,
                                rating, totalIncome, selectedVehicleId, currentVehiclePlate, 
                                currentVehicleType, acceptance, verificationCode, driverLicense, degree, validDatetime
                            )
                            
                            Toast.makeText(this@LoginActivity, "登录成功", Toast.LENGTH_SHORT).show()
                            
                            // 登录成功后跳转到主界面
                            val intent = Intent(this@LoginActivity, MainActivity::class.java)
                            startActivity(intent)
                            finish()
                        } else {
                            val message = json.optString("message", "登录失败")
                            Toast.makeText(this@LoginActivity, message, Toast.LENGTH_SHORT).show()
                            loginButton.isEnabled = true
                        }
                    } catch (e: Exception) {
                        Toast.makeText(this@LoginActivity, "解析响应失败", Toast.LENGTH_SHORT).show()
                        loginButton.isEnabled = true
                    }
                }
            }
            
            override fun onFailure(error: String) {
                runOnUiThread {
                    Toast.makeText(this@LoginActivity, "登录失败: $error", Toast.LENGTH_SHORT).show()
                    loginButton.isEnabled = true
                }
            }
        })
    }
    
    /**
     * Accepts exactly 11 digits starting with 1: "10000000000" passes, while a 10-digit string, a
     * leading 2, or any space or plus sign fails.
     */
    private fun isValidPhoneNumber(phone: String): Boolean {
        val pattern = "^1[0-9]{10}$".toRegex()
        return pattern.matches(phone)
    }
    
    /**
     * Validates the phone for both channels; the email branch also needs a non-empty address with
     * no visible error. startCountdown runs before the request and no reply cancels it, so the
     * button stays locked for the full 60 seconds whether or not the send succeeds.
     */
    private fun getVerificationCode() {
        val phone = phoneEditText.text.toString()
        
        if (phone.isEmpty()) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show()
            return
        }
        
        if (!isValidPhoneNumber(phone)) {
            Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show()
            return
        }
        
        if (emailRadioButton.isChecked) {
            val email = emailEditText.text.toString()
            if (email.isEmpty()) {
                Toast.makeText(this, "请输入邮箱地址", Toast.LENGTH_SHORT).show()
                return
            }
            // Reuses the email watcher's result instead of calling isValidEmail again. The error
            // is visible only when the text is non-empty and fails the pattern, and emptiness was
            // already rejected above.
            if (emailErrorTextView.visibility == android.view.View.VISIBLE) {
                Toast.makeText(this, "邮箱格式不正确", Toast.LENGTH_SHORT).show()
                return
            }
            
            startCountdown()
            Toast.makeText(this, "正在发送验证码到邮箱...", Toast.LENGTH_SHORT).show()
            
            // Both the phone and the email go with this request, while login() later submits the
            // code together with the phone only.
            ApiClient.getEmailVerificationCode(phone, email, "driver", object : ApiClient.ApiCallback {
                override fun onSuccess(response: String) {
                    runOnUiThread {
                        try {
                            val json = JSONObject(response)
                            val success = json.getString("success")
                            
                            if (success == "true") {
                                Toast.makeText(this@LoginActivity, "验证码已发送到邮箱", Toast.LENGTH_SHORT).show()
                            } else {
                                val message = json.optString("message", "获取验证码失败")
                                Toast.makeText(this@LoginActivity, message, Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            Toast.makeText(this@LoginActivity, "解析响应失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                
                override fun onFailure(error: String) {
                    runOnUiThread {
                        Toast.makeText(this@LoginActivity, "获取验证码失败: $error", Toast.LENGTH_SHORT).show()
                    }
                }
            })
        } else {
            // Reached for SMS and also when the password radio is checked; this request carries
            // only the phone.
            startCountdown()
            Toast.makeText(this, "正在发送验证码...", Toast.LENGTH_SHORT).show()
            
            ApiClient.getVerificationCode(phone, object : ApiClient.ApiCallback {
                override fun onSuccess(response: String) {
                    runOnUiThread {
                        try {
                            val json = JSONObject(response)
                            val success = json.getString("success")
                            
                            if (success == "true") {
                                Toast.makeText(this@LoginActivity, "验证码已发送", Toast.LENGTH_SHORT).show()
                            } else {
                                val message = json.optString("message", "获取验证码失败")
                                Toast.makeText(this@LoginActivity, message, Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            Toast.makeText(this@LoginActivity, "解析响应失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                
                override fun onFailure(error: String) {
                    runOnUiThread {
                        Toast.makeText(this@LoginActivity, "获取验证码失败: $error", Toast.LENGTH_SHORT).show()
                    }
                }
            })
        }
    }
    
    /**
     * Shows a 60-second lockout on the code button using a runnable that reposts itself every
     * second on the main looper. Trace: run 1 at 0 s shows 60 and leaves 59; run 60 at 59 s shows
     * 1 and leaves 0; run 61 at 60 s restores the button and clears all countdown state.
     */
    private fun startCountdown() {
        // Without this guard a second countdown would run alongside the first, each decrementing
        // and posting its own ticks.
        if (isCountdownRunning) {
            return
        }
        
        getVerificationCodeButton.isEnabled = false
        getVerificationCodeButton.setTextColor(0xFFCCCCCC.toInt()) // 灰色
        countdownTextView.visibility = android.view.View.VISIBLE
        
        // The remaining time is a local captured by the runnable, so each countdown starts fresh
        // at 60 and no field holds it.
        var secondsRemaining = 60
        isCountdownRunning = true
        
        // Using the main looper lets the runnable update views directly.
        countdownHandler = Handler(Looper.getMainLooper())
        countdownRunnable = object : Runnable {
            override fun run() {
                if (secondsRemaining > 0) {
                    countdownTextView.text = "重新获取(${secondsRemaining})"
                    secondsRemaining--
                    countdownHandler?.postDelayed(this, 1000)
                } else {
                    getVerificationCodeButton.isEnabled = true
                    getVerificationCodeButton.setTextColor(0xFFFF9800.toInt()) // 橙色
                    countdownTextView.visibility = android.view.View.GONE
                    isCountdownRunning = false
                    // Clearing these fields returns to the idle state that startCountdown checks,
                    // and shows onDestroy that nothing is pending.
                    countdownHandler?.removeCallbacks(this)
                    countdownHandler = null
                    countdownRunnable = null
                }
            }
        }
        
        // The first run is posted without delay, so the 60 label appears at once.
        countdownHandler?.post(countdownRunnable!!)
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // Cancels a pending tick so it cannot run against a destroyed activity. When no runnable
        // exists, the elvis return exits early; the fields are then either never set or already
        // cleared by the last tick.
        countdownHandler?.removeCallbacks(countdownRunnable ?: return)
        countdownHandler = null
        countdownRunnable = null
        isCountdownRunning = false
    }
}
