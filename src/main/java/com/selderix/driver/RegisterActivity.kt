/*
 * Runs the driver sign-up screen, which offers three ways to register: phone and password, phone
 * and SMS code, or phone, email and email code. Choosing a radio button shows one field group and
 * hides the others. Text watchers keep error labels up to date as the user types, and register()
 * reads those labels' visibility as its validity flags, so the watchers and the submit checks must
 * stay in step. Each path checks its fields locally, then calls ApiClient with the role "driver"
 * and handles the JSON reply on the UI thread. Requesting a code starts a 60-second countdown on a
 * main-looper Handler, which onDestroy cancels.
 */
package com.selderix.driver

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import org.json.JSONObject

class RegisterActivity : AppCompatActivity() {
    /**
     * Changing the checked item only switches which field group is visible; register() reads the
     * three radio buttons' isChecked state directly to choose the path.
     */
    private lateinit var registerMethodRadioGroup: RadioGroup
    private lateinit var passwordRadioButton: RadioButton
    private lateinit var smsRadioButton: RadioButton
    private lateinit var emailRadioButton: RadioButton
    private lateinit var userNameEditText: EditText
    /**
     * Disabled from the moment a registration request is sent and re-enabled on every path except
     * success, which leaves the screen, so only one request is in flight at a time.
     */
    private lateinit var registerButton: Button
    private lateinit var backButton: Button
    private lateinit var driverLicenseEditText: EditText
    
    // 注册方式相关控件
    private lateinit var passwordFieldsLayout: LinearLayout
    private lateinit var phoneEditText: EditText
    /**
     * When visible, this label marks the phone as invalid; register() uses its visibility as the
     * check instead of re-running the regex.
     */
    private lateinit var passwordPhoneErrorTextView: TextView
    private lateinit var passwordEditText: EditText
    private lateinit var confirmPasswordEditText: EditText
    /**
     * When visible, this label marks the two passwords as different; it is only updated by the
     * shared watcher attached in setupValidation.
     */
    private lateinit var passwordMatchErrorTextView: TextView
    
    private lateinit var smsFieldsLayout: LinearLayout
    private lateinit var smsPhoneEditText: EditText
    private lateinit var smsPhoneErrorTextView: TextView
    private lateinit var verificationCodeEditText: EditText
    /**
     * Disabled for the length of the SMS countdown and re-enabled when the countdown reaches zero.
     */
    internal lateinit var getVerificationCodeButton: Button
    internal lateinit var countdownTextView: TextView
    
    private lateinit var emailFieldsLayout: LinearLayout
    private lateinit var emailPhoneEditText: EditText
    private lateinit var emailPhoneErrorTextView: TextView
    private lateinit var emailEditText: EditText
    private lateinit var registerEmailErrorTextView: TextView
    private lateinit var emailVerificationCodeEditText: EditText
    internal lateinit var getEmailVerificationCodeButton: Button
    internal lateinit var emailCountdownTextView: TextView
    
    // 验证码发送倒计时定时器
    internal var smsCountdownHandler: android.os.Handler? = null
    internal var smsCountdownRunnable: Runnable? = null
    /**
     * Guards startSmsCountdown so a second call while the timer runs does nothing instead of
     * posting a second runnable.
     */
    internal var smsIsCountdownRunning = false
    
    /**
     * Works like the SMS countdown fields above, but for the email code button and its label.
     */
    internal var emailCountdownHandler: android.os.Handler? = null
    internal var emailCountdownRunnable: Runnable? = null
    internal var emailIsCountdownRunning = false

    /**
     * The order matters: initViews must fill every lateinit view before the listener, masking and
     * validation setup touch them.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.driver_activity_register)

        // 检测当前是否为夜间模式
        val isDarkMode = (resources.configuration.uiMode and 
                android.content.res.Configuration.UI_MODE_NIGHT_MASK) == 
                android.content.res.Configuration.UI_MODE_NIGHT_YES

        // 显式设置状态栏
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightStatusBars = !isDarkMode

        // 初始化控件
        initViews()
        // 设置事件监听
        setupListeners()
        
        // 默认显示密码注册方式
        passwordFieldsLayout.visibility = View.VISIBLE
        smsFieldsLayout.visibility = View.GONE
        emailFieldsLayout.visibility = View.GONE
        
        // 初始化掩码设置
        setupMasking()
        
        // 初始化验证逻辑
        setupValidation()
    }

    private fun initViews() {
        registerMethodRadioGroup = findViewById(R.id.registerMethodRadioGroup)
        passwordRadioButton = findViewById(R.id.passwordRadioButton)
        smsRadioButton = findViewById(R.id.smsRadioButton)
        emailRadioButton = findViewById(R.id.emailRadioButton)
        userNameEditText = findViewById(R.id.userNameEditText)
        registerButton = findViewById(R.id.registerButton)
        backButton = findViewById(R.id.backButton)
        driverLicenseEditText = findViewById(R.id.driverLicenseEditText)
        
        // 密码注册相关控件
        passwordFieldsLayout = findViewById(R.id.passwordFieldsLayout)
        phoneEditText = findViewById(R.id.phoneEditText)
        passwordPhoneErrorTextView = findViewById(R.id.passwordPhoneErrorTextView)
        passwordEditText = findViewById(R.id.passwordEditText)
        confirmPasswordEditText = findViewById(R.id.confirmPasswordEditText)
        passwordMatchErrorTextView = findViewById(R.id.passwordMatchErrorTextView)
        
        // 验证码注册相关控件
        smsFieldsLayout = findViewById(R.id.smsFieldsLayout)
        smsPhoneEditText = findViewById(R.id.smsPhoneEditText)
        smsPhoneErrorTextView = findViewById(R.id.smsPhoneErrorTextView)
        verificationCodeEditText = findViewById(R.id.verificationCodeEditText)
        getVerificationCodeButton = findViewById(R.id.getVerificationCodeButton)
        countdownTextView = findViewById(R.id.countdownTextView)
        
        // 邮箱验证码注册相关控件
        emailFieldsLayout = findViewById(R.id.emailFieldsLayout)
        emailPhoneEditText = findViewById(R.id.emailPhoneEditText)
        emailPhoneErrorTextView = findViewById(R.id.emailPhoneErrorTextView)
        emailEditText = findViewById(R.id.emailEditText)
        registerEmailErrorTextView = findViewById(R.id.registerEmailErrorTextView)
        emailVerificationCodeEditText = findViewById(R.id.emailVerificationCodeEditText)
        getEmailVerificationCodeButton = findViewById(R.id.getEmailVerificationCodeButton)
        emailCountdownTextView = findViewById(R.id.emailCountdownTextView)
    }

    private fun setupListeners() {
        // 注册方式切换
        registerMethodRadioGroup.setOnCheckedChangeListener { _, checkedId ->
            // 首先隐藏所有布局
            passwordFieldsLayout.visibility = View.GONE
            smsFieldsLayout.visibility = View.GONE
            emailFieldsLayout.visibility = View.GONE
            
            // 然后根据选择显示对应的布局
            if (checkedId == R.id.passwordRadioButton) {
                passwordFieldsLayout.visibility = View.VISIBLE
            } else if (checkedId == R.id.smsRadioButton) {
                smsFieldsLayout.visibility = View.VISIBLE
            } else if (checkedId == R.id.emailRadioButton) {
                emailFieldsLayout.visibility = View.VISIBLE
            }
        }

        // 注册按钮点击事件
        registerButton.setOnClickListener {
            register()
        }

        // 获取验证码按钮点击事件
        getVerificationCodeButton.setOnClickListener {
            getSmsVerificationCode()
        }

        getEmailVerificationCodeButton.setOnClickListener {
            getEmailVerificationCode()
        }

        // 返回按钮点击事件
        backButton.setOnClickListener {
            finish()
        }
    }

    /**
     * The password fields switch between visible-password and password text types, and the code
     * fields between plain number and number-password.
     */
    private fun setupMasking() {
        // 密码框掩码设置
        setupMaskOnFocus(passwordEditText, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        setupMaskOnFocus(confirmPasswordEditText, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        
        // 验证码框掩码设置
        setupMaskOnFocus(verificationCodeEditText, InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD)
        setupMaskOnFocus(emailVerificationCodeEditText, InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD)
    }
    
    /**
     * Masks the field's content while it does not have focus and shows it while it does. It sets
     * both inputType and transformationMethod, since the transformation is what hides or shows the
     * characters on screen.
     */
    private fun setupMaskOnFocus(editText: EditText, showInputType: Int, maskInputType: Int) {
        // 设置初始状态为掩码
        editText.inputType = maskInputType
        editText.transformationMethod = PasswordTransformationMethod.getInstance()
        
        // 监听焦点变化，获取焦点时显示，失去焦点时掩码
        editText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // 获取焦点时显示内容
                editText.inputType = showInputType
                editText.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                // 失去焦点时掩码
                editText.inputType = maskInputType
                editText.transformationMethod = PasswordTransformationMethod.getInstance()
            }
            // 光标移到末尾
            val currentText = editText.text.toString()
            editText.setText(currentText)
            editText.setSelection(currentText.length)
        }
    }

    /**
     * Three separate phone watchers are needed because each one writes to its own error label. One
     * password watcher serves both password fields, since editing either field must compare them
     * again.
     */
    private fun setupValidation() {
        // 手机号验证
        phoneEditText.addTextChangedListener(phoneTextWatcher(passwordPhoneErrorTextView))
        smsPhoneEditText.addTextChangedListener(phoneTextWatcher(smsPhoneErrorTextView))
        emailPhoneEditText.addTextChangedListener(phoneTextWatcher(emailPhoneErrorTextView))
        
        // 邮箱验证
        emailEditText.addTextChangedListener(emailTextWatcher())
        
        // 密码一致性验证
        val passwordMatchTextWatcher = passwordMatchTextWatcher()
        passwordEditText.addTextChangedListener(passwordMatchTextWatcher)
        confirmPasswordEditText.addTextChangedListener(passwordMatchTextWatcher)
    }

    /**
     * An empty field hides the error, so register() and the code methods can show their own
     * "please enter" message for empty input instead of the format error.
     */
    private fun phoneTextWatcher(errorTextView: TextView): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val phone = s?.toString() ?: ""
                // For example, "1380000" is non-empty and fails the 11-digit pattern, so the label
                // appears; clearing the field hides it again.
                if (phone.isNotEmpty() && !isValidPhoneNumber(phone)) {
                    errorTextView.text = "请输入正确的手机号码"
                    errorTextView.visibility = View.VISIBLE
                } else {
                    errorTextView.visibility = View.GONE
                }
            }
        }
    }

    private fun emailTextWatcher(): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val email = s?.toString() ?: ""
                if (email.isNotEmpty() && !isValidEmail(email)) {
                    registerEmailErrorTextView.text = "邮箱格式不正确"
                    registerEmailErrorTextView.visibility = View.VISIBLE
                } else {
                    registerEmailErrorTextView.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Ignores the edited text s and reads both fields each time, so the result does not depend on
     * which field changed.
     */
    private fun passwordMatchTextWatcher(): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val password = passwordEditText.text.toString()
                val confirmPassword = confirmPasswordEditText.text.toString()
                // The error appears only once the confirmation is non-empty. For example, password
                // "abc" with confirmation "ab" shows it, while an empty confirmation hides it.
                if (confirmPassword.isNotEmpty() && password != confirmPassword) {
                    passwordMatchErrorTextView.text = "两次密码输入不一致"
                    passwordMatchErrorTextView.visibility = View.VISIBLE
                } else {
                    passwordMatchErrorTextView.visibility = View.GONE
                }
            }
        }
    }

    /**
     * Uses Android's built-in email pattern; an empty string does not match, but the watcher never
     * calls this on empty input.
     */
    private fun isValidEmail(email: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    /**
     * Checks the shared fields first (username, then licence presence and format), then checks the
     * fields of whichever method is checked. After that it disables the button and calls the
     * matching ApiClient method. If no radio is checked, nothing happens after the shared checks.
     */
    private fun register() {
        val userName = userNameEditText.text.toString()
        val driverLicense = driverLicenseEditText.text.toString()

        // 验证用户名
        if (userName.isEmpty()) {
            Toast.makeText(this, "请输入用户名", Toast.LENGTH_SHORT).show()
            return
        }

        // 验证驾驶证号
        if (driverLicense.isEmpty()) {
            Toast.makeText(this, "请输入驾驶证号", Toast.LENGTH_SHORT).show()
            return
        }

        // 验证驾驶证号格式
        if (!isValidDriverLicense(driverLicense)) {
            Toast.makeText(this, "请输入正确的驾驶证号（18位身份证格式，最后一位可为数字或X）", Toast.LENGTH_SHORT).show()
            return
        }

        if (passwordRadioButton.isChecked) {
            // 密码注册验证
            val phone = phoneEditText.text.toString()
            val password = passwordEditText.text.toString()
            val confirmPassword = confirmPasswordEditText.text.toString()
            
            if (phone.isEmpty()) {
                Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show()
                return
            }
            // Relies on the watcher having run: a phone typed in and never changed since is still
            // judged by the label's last state.
            if (passwordPhoneErrorTextView.visibility == View.VISIBLE) {
                Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show()
                return
            }
            if (password.isEmpty()) {
                Toast.makeText(this, "请输入密码", Toast.LENGTH_SHORT).show()
                return
            }
            if (confirmPassword.isEmpty()) {
                Toast.makeText(this, "请确认密码", Toast.LENGTH_SHORT).show()
                return
            }
            // Password presence is checked above; this check only reads the mismatch label, which
            // the watcher sets.
            if (passwordMatchErrorTextView.visibility == View.VISIBLE) {
                Toast.makeText(this, "两次输入的密码不一致", Toast.LENGTH_SHORT).show()
                return
            }

            Toast.makeText(this, "正在注册...", Toast.LENGTH_SHORT).show()
            
            // 禁用按钮防止重复点击
            registerButton.isEnabled = false
            
            // 调用密码注册接口
            ApiClient.registerWithPassword(phone, userName, password, "driver", driverLicense, object : ApiClient.ApiCallback {
                override fun onSuccess(response: String) {
                    // The callback's thread is not assumed. runOnUiThread runs the block at once
                    // on the main thread or posts it there, so the Toast and button changes are
                    // always made on the UI thread.
                    runOnUiThread {
                        try {
                            val jsonResponse = JSONObject(response)
                            // getString throws when "success" is missing, which sends control to
                            // the catch below. Only a value whose string form is exactly "true"
                            // counts as success.
                            val success = jsonResponse.getString("success").equals("true")
                            if (success) {
                                Toast.makeText(this@RegisterActivity, "注册成功", Toast.LENGTH_SHORT).show()
                                // 跳转到登录页面
                                startActivity(Intent(this@RegisterActivity, LoginActivity::class.java))
                                finish()
                            } else {
                                // Shows the server's "message" when it is present, otherwise a
                                // generic failure text.
                                val message = jsonResponse.optString("message", "注册失败")
                                Toast.makeText(this@RegisterActivity, message, Toast.LENGTH_SHORT).show()
                                registerButton.isEnabled = true
                            }
                        } catch (e: Exception) {
                            Toast.makeText(this@RegisterActivity, "解析响应失败", Toast.LENGTH_SHORT).show()
                            registerButton.isEnabled = true
                        }
                    }
                }
                
                override fun onFailure(error: String) {
                    runOnUiThread {
                        Toast.makeText(this@RegisterActivity, "注册失败: $error", Toast.LENGTH_SHORT).show()
                        registerButton.isEnabled = true
                    }
                }
            })
        } else if (smsRadioButton.isChecked) {
            // 验证码注册验证
            val phone = smsPhoneEditText.text.toString()
            val verificationCode = verificationCodeEditText.text.toString()
            
            if (phone.isEmpty()) {
                Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show()
                return
            }
            if (smsPhoneErrorTextView.visibility == View.VISIBLE) {
                Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show()
                return
            }
            // The code is only checked for being non-empty; its length and digits are left to the
            // server.
            if (verificationCode.isEmpty()) {
                Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show()
                return
            }

            Toast.makeText(this, "正在注册...", Toast.LENGTH_SHORT).show()
            
            // 禁用按钮防止重复点击
            registerButton.isEnabled = false
            
            // 调用验证码注册接口
            ApiClient.registerWithVerificationCode(phone, userName, verificationCode, "driver", driverLicense, object : ApiClient.ApiCallback {
                override fun onSuccess(response: String) {
                    runOnUiThread {
                        try {
                            val jsonResponse = JSONObject(response)
                            val success = jsonResponse.getString("success").equals("true")
                            if (success) {
                                Toast.makeText(this@RegisterActivity, "注册成功", Toast.LENGTH_SHORT).show()
                                // 跳转到登录页面
                                startActivity(Intent(this@RegisterActivity, LoginActivity::class.java))
                                finish()
                            } else {
                                val message = jsonResponse.optString("message", "注册失败")
                                Toast.makeText(this@RegisterActivity, message, Toast.LENGTH_SHORT).show()
                                registerButton.isEnabled = true
                            }
                        } catch (e: Exception) {
                            Toast.makeText(this@RegisterActivity, "解析响应失败", Toast.LENGTH_SHORT).show()
                            registerButton.isEnabled = true
                        }
                    }
                }
                
                override fun onFailure(error: String) {
                    runOnUiThread {
                        Toast.makeText(this@RegisterActivity, "注册失败: $error", Toast.LENGTH_SHORT).show()
                        registerButton.isEnabled = true
                    }
                }
            })
        } else if (emailRadioButton.isChecked) {
            // 邮箱注册验证
            val phone = emailPhoneEditText.text.toString()
            val email = emailEditText.text.toString()
            val emailVerificationCode = emailVerificationCodeEditText.text.toString()
            
            if (phone.isEmpty()) {
                Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show()
                return
            }
            if (emailPhoneErrorTextView.visibility == View.VISIBLE) {
                Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show()
                return
            }
            if (email.isEmpty()) {
                Toast.makeText(this, "请输入邮箱", Toast.LENGTH_SHORT).show()
                return
            }
            if (registerEmailErrorTextView.visibility == View.VISIBLE) {
                Toast.makeText(this, "邮箱格式不正确", Toast.LENGTH_SHORT).show()
                return
            }
            if (emailVerificationCode.isEmpty()) {
                Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show()
                return
            }

            Toast.makeText(this, "正在注册...", Toast.LENGTH_SHORT).show()
            
            // 禁用按钮防止重复点击
            registerButton.isEnabled = false
            
            // 调用邮箱验证码注册接口
            ApiClient.registerWithEmailCode(phone, email, userName, emailVerificationCode, "driver", driverLicense, object : ApiClient.ApiCallback {
                override fun onSuccess(response: String) {
                    runOnUiThread {
                        try {
                            val jsonResponse = JSONObject(response)
                            val success = jsonResponse.getString("success").equals("true")
                            if (success) {
                                Toast.makeText(this@RegisterActivity, "注册成功", Toast.LENGTH_SHORT).show()
                                // 跳转到登录页面
                                startActivity(Intent(this@RegisterActivity, LoginActivity::class.java))
                                finish()
                            } else {
                                val message = jsonResponse.optString("message", "注册失败")
                                Toast.makeText(this@RegisterActivity, message, Toast.LENGTH_SHORT).show()
                                registerButton.isEnabled = true
                            }
                        } catch (e: Exception) {
                            Toast.makeText(this@RegisterActivity, "解析响应失败", Toast.LENGTH_SHORT).show()
                            registerButton.isEnabled = true
                        }
                    }
                }
                
                override fun onFailure(error: String) {
                    runOnUiThread {
                        Toast.makeText(this@RegisterActivity, "注册失败: $error", Toast.LENGTH_SHORT).show()
                        registerButton.isEnabled = true
                    }
                }
            })
        }
    }

    /**
     * Checks the phone with the regex directly instead of reading the error label, so it does not
     * depend on the watcher having run.
     */
    private fun getSmsVerificationCode() {
        val phone = smsPhoneEditText.text.toString()
        
        if (phone.isEmpty()) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show()
            return
        }
        if (!isValidPhoneNumber(phone)) {
            Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show()
            return
        }

        // 先启动60秒倒计时，防止用户重复点击
        startSmsCountdown()

        Toast.makeText(this, "正在发送验证码...", Toast.LENGTH_SHORT).show()

        // 调用验证码接口
        ApiClient.getVerificationCode(phone, object : ApiClient.ApiCallback {
            override fun onSuccess(response: String) {
                runOnUiThread {
                    try {
                        val jsonResponse = JSONObject(response)
                        val success = jsonResponse.getString("success").equals("true")
                        if (success) {
                            // Uses LENGTH_LONG so the longer sent message stays on screen longer
                            // than the other Toasts.
                            Toast.makeText(this@RegisterActivity, "验证码已发送（提示：测试阶段使用任意6位数字作为验证码）", Toast.LENGTH_LONG).show()
                        } else {
                            val message = jsonResponse.optString("message", "获取验证码失败")
                            Toast.makeText(this@RegisterActivity, message, Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        Toast.makeText(this@RegisterActivity, "解析响应失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            
            override fun onFailure(error: String) {
                runOnUiThread {
                    Toast.makeText(this@RegisterActivity, "获取验证码失败: $error", Toast.LENGTH_SHORT).show()
                }
            }
        })

    }

    /**
     * Checks the phone with the regex but checks the email through the watcher's error label. An
     * email typed in and never changed since is therefore judged by the label's last state.
     */
    private fun getEmailVerificationCode() {
        val phone = emailPhoneEditText.text.toString()
        val email = emailEditText.text.toString()
        
        if (phone.isEmpty()) {
            Toast.makeText(this, "请输入手机号", Toast.LENGTH_SHORT).show()
            return
        }
        if (!isValidPhoneNumber(phone)) {
            Toast.makeText(this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show()
            return
        }

        if (email.isEmpty()) {
            Toast.makeText(this, "请输入邮箱", Toast.LENGTH_SHORT).show()
            return
        }
        
        if (registerEmailErrorTextView.visibility == View.VISIBLE) {
            Toast.makeText(this, "邮箱格式不正确", Toast.LENGTH_SHORT).show()
            return
        }

        // 先启动60秒倒计时，防止用户重复点击
        startEmailCountdown()

        Toast.makeText(this, "正在发送验证码...", Toast.LENGTH_SHORT).show()
        // Passes phone, email and the "driver" role. The reply only controls which Toast appears;
        // the countdown already started is left running.
        ApiClient.getEmailVerificationCode(phone, email, "driver", object : ApiClient.ApiCallback {
            override fun onSuccess(response: String) {
                runOnUiThread {
                    try {
                        val jsonResponse = JSONObject(response)
                        val success = jsonResponse.getString("success").equals("true")
                        if (success) {
                            Toast.makeText(this@RegisterActivity, "验证码已发送", Toast.LENGTH_SHORT).show()
                        } else {
                            val message = jsonResponse.optString("message", "获取验证码失败")
                            Toast.makeText(this@RegisterActivity, message, Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        Toast.makeText(this@RegisterActivity, "解析响应失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            
            override fun onFailure(error: String) {
                runOnUiThread {
                    Toast.makeText(this@RegisterActivity, "获取验证码失败: $error", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    private fun isValidPhoneNumber(phone: String): Boolean {
        // The number must be exactly 11 digits, starting with 1 and then a digit from 3 to 9. For
        // example, "13912345678" matches, while "12912345678" and a 10-digit number do not.
        return phone.matches(Regex("^1[3-9]\\d{9}$"))
    }

    /**
     * Accepts only 18 characters that pass both the pattern and a weighted mod-11 check digit.
     */
    private fun isValidDriverLicense(driverLicense: String): Boolean {
        if (driverLicense.length != 18) {
            return false
        }
        // 支持18位身份证格式，最后一位可以是数字或X
        val regex = Regex("^\\d{17}[\\dXx]$")
        if (!regex.matches(driverLicense)) {
            return false
        }
        
        // 验证校验位
        val weights = intArrayOf(7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2)
        val validateChars = charArrayOf('1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2')
        
        var sum = 0
        // Adds each digit times its weight; for example, a first digit of 4 adds 4 × 7 = 28.
        for (i in 0 until 17) {
            sum += driverLicense[i].digitToInt() * weights[i]
        }
        
        // The remainder picks the expected last character. For example, a sum of 200 gives 200 %
        // 11 = 2, so the expected character is 'X'.
        val validateChar = validateChars[sum % 11]
        // Upper-casing lets a final 'x' match the expected 'X'.
        val lastChar = driverLicense[17].uppercaseChar()
        
        return lastChar == validateChar
    }

    /**
     * Disables the SMS button, shows the label, and runs a ticking runnable on the main looper
     * until the counter reaches zero.
     */
    private fun startSmsCountdown() {
        if (smsIsCountdownRunning) {
            return
        }
        
        getVerificationCodeButton.isEnabled = false
        getVerificationCodeButton.setTextColor(android.graphics.Color.LTGRAY)
        countdownTextView.visibility = View.VISIBLE
        
        // A local captured by the runnable, so each countdown starts again from 60 and keeps no
        // count outside the closure.
        var time = 60
        smsIsCountdownRunning = true
        
        // A Handler on the main looper runs the runnable on the UI thread, which is required
        // because it updates views.
        smsCountdownHandler = android.os.Handler(android.os.Looper.getMainLooper())
        smsCountdownRunnable = object : Runnable {
            override fun run() {
                // The first run shows 60 straight away, and then one tick runs every second. The
                // run that shows 1 leaves time at 0, so the button comes back about 60 seconds
                // after the start.
                if (time > 0) {
                    countdownTextView.text = "重新获取($time)"
                    time--
                    smsCountdownHandler?.postDelayed(this, 1000)
                } else {
                    // 倒计时结束
                    getVerificationCodeButton.isEnabled = true
                    getVerificationCodeButton.setTextColor(0xFFFF9800.toInt()) // 橙色
                    countdownTextView.visibility = View.GONE
                    smsIsCountdownRunning = false
                    // Clears the fields and the running flag so that the next button press can
                    // start a fresh countdown.
                    smsCountdownHandler?.removeCallbacks(this)
                    smsCountdownHandler = null
                    smsCountdownRunnable = null
                }
            }
        }
        
        // post rather than postDelayed makes the first label update happen at once instead of
        // after a second.
        smsCountdownHandler?.post(smsCountdownRunnable!!)
    }

    /**
     * Works like startSmsCountdown, but uses the email button, the email label and the email
     * handler fields.
     */
    private fun startEmailCountdown() {
        if (emailIsCountdownRunning) {
            return
        }
        
        getEmailVerificationCodeButton.isEnabled = false
        getEmailVerificationCodeButton.setTextColor(android.graphics.Color.LTGRAY)
        emailCountdownTextView.visibility = View.VISIBLE
        
        var time = 60
        emailIsCountdownRunning = true
        
        emailCountdownHandler = android.os.Handler(android.os.Looper.getMainLooper())
        emailCountdownRunnable = object : Runnable {
            override fun run() {
                if (time > 0) {
                    emailCountdownTextView.text = "重新获取($time)"
                    time--
                    emailCountdownHandler?.postDelayed(this, 1000)
                } else {
                    // 倒计时结束
                    getEmailVerificationCodeButton.isEnabled = true
                    getEmailVerificationCodeButton.setTextColor(0xFFFF9800.toInt()) // 橙色
                    emailCountdownTextView.visibility = View.GONE
                    emailIsCountdownRunning = false
                    emailCountdownHandler?.removeCallbacks(this)
                    emailCountdownHandler = null
                    emailCountdownRunnable = null
                }
            }
        }
        
        emailCountdownHandler?.post(emailCountdownRunnable!!)
    }

    /**
     * Removes any pending tick so that no runnable touches this activity's views after it is
     * destroyed, and resets the flags to match.
     */
    override fun onDestroy() {
        super.onDestroy()
        smsCountdownRunnable?.let { smsCountdownHandler?.removeCallbacks(it) }
        smsCountdownHandler = null
        smsCountdownRunnable = null
        smsIsCountdownRunning = false
        
        emailCountdownRunnable?.let { emailCountdownHandler?.removeCallbacks(it) }
        emailCountdownHandler = null
        emailCountdownRunnable = null
        emailIsCountdownRunning = false
    }
}
