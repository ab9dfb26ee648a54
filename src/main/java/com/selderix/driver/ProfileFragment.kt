/*
 * Shows the signed-in driver's profile, lets the driver switch between "manual" and "auto"
 * dispatch, log out, or request account deletion. onViewCreated binds the views, copies the
 * driver's fields from DriverDataManager into local fields and calls updateUI. updateDriverData
 * repeats that copy and redraw later. A radio change sets dispatchMode at once, sends it through
 * ApiClient, and puts the old value back if the call fails. Logout and deletion both end by
 * setting DriverDataManager.isLoggedOut and starting LoginActivity in a cleared task.
 */
package com.selderix.driver

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment

class ProfileFragment : Fragment() {
    
    private lateinit var nameTextView: TextView
    private lateinit var phoneTextView: TextView
    private lateinit var ratingTextView: TextView
    private lateinit var degreeTextView: TextView
    private lateinit var validDatetimeTextView: TextView
    private lateinit var totalIncomeTextView: TextView
    private lateinit var currentVehicleTextView: TextView
    private lateinit var dispatchModeRadioGroup: RadioGroup
    private lateinit var manualOrderRadio: RadioButton
    private lateinit var autoOrderRadio: RadioButton
    private lateinit var logoutButton: Button
    private lateinit var deleteAccountButton: Button
    
    /**
     * Local snapshot of DriverDataManager values, refreshed only in onViewCreated and
     * updateDriverData. updateUI and the network callbacks read these fields, not the manager.
     */
    private var driverId: String = ""
    private var userName: String = ""
    private var phone: String = ""
    private var rating: Double = 5.0
    private var degree: Int = 0
    private var validDatetime: String = "0"
    private var totalIncome: Double = 0.0
    /**
     * Holds "manual" or "auto". It is set before the server call and restored to the previous mode
     * when the call fails.
     */
    private var dispatchMode: String = "manual"
    private var currentVehiclePlate: String = ""
    private var currentVehicleType: String = ""
    /**
     * Comes either from the host activity in onViewCreated or from setDispatchModeChangeListener.
     * It is called only after the server accepts a mode change.
     */
    private var dispatchModeChangeListener: DispatchModeChangeListener? = null
    /**
     * True from the moment a dispatch-mode request is sent until one of its callbacks runs on the
     * UI thread. While true, radio taps are undone.
     */
    private var isUpdatingDispatchMode = false
    
    interface DispatchModeChangeListener {
        fun onDispatchModeChanged(newMode: String)
    }
    
    companion object {
        fun newInstance() = ProfileFragment()
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.driver_fragment_profile, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // Stops setup when the fragment is no longer attached to an activity.
        if (!isAdded) return
        
        // An activity that implements the interface replaces any listener set earlier through
        // setDispatchModeChangeListener.
        if (activity is DispatchModeChangeListener) {
            dispatchModeChangeListener = activity as DispatchModeChangeListener
        }
        
        nameTextView = view.findViewById(R.id.nameTextView)
        phoneTextView = view.findViewById(R.id.phoneTextView)
        ratingTextView = view.findViewById(R.id.ratingTextView)
        degreeTextView = view.findViewById(R.id.degreeTextView)
        validDatetimeTextView = view.findViewById(R.id.validDatetimeTextView)
        totalIncomeTextView = view.findViewById(R.id.totalIncomeTextView)
        currentVehicleTextView = view.findViewById(R.id.currentVehicleTextView)
        dispatchModeRadioGroup = view.findViewById(R.id.dispatchModeRadioGroup)
        manualOrderRadio = view.findViewById(R.id.manualOrderRadio)
        autoOrderRadio = view.findViewById(R.id.autoOrderRadio)
        logoutButton = view.findViewById(R.id.logoutButton)
        deleteAccountButton = view.findViewById(R.id.deleteAccountButton)
        
        driverId = DriverDataManager.driverId
        userName = DriverDataManager.userName
        phone = DriverDataManager.phone
        rating = DriverDataManager.rating
        totalIncome = DriverDataManager.totalIncome
        dispatchMode = DriverDataManager.dispatchMode
        currentVehiclePlate = DriverDataManager.currentVehiclePlate
        currentVehicleType = DriverDataManager.currentVehicleType
        degree = DriverDataManager.degree
        validDatetime = DriverDataManager.validDatetime
        
        // The first redraw runs before the radio listener is attached, so the radio checks made in
        // updateUI here send no request.
        updateUI()
        
        dispatchModeRadioGroup.setOnCheckedChangeListener(RadioGroup.OnCheckedChangeListener { group, checkedId ->
            if (isUpdatingDispatchMode) {
                // A tap while a change is pending is refused, so the radios go back to the mode
                // being sent (re-checking that radio lands here again and stops).
                (if (dispatchMode == "auto") autoOrderRadio else manualOrderRadio).isChecked = true
                return@OnCheckedChangeListener
            }
            
            // An unexpected checked id falls back to "manual".
            val newMode = when (checkedId) {
                R.id.manualOrderRadio -> "manual"
                R.id.autoOrderRadio -> "auto"
                else -> "manual"
            }
            // Only a real change sends a request. Example: dispatchMode is "manual" and the driver
            // taps auto, so newMode is "auto", previousMode keeps "manual", and the request goes
            // out. When updateUI or the failure revert checks the radio that already matches
            // dispatchMode, the modes are equal and nothing is sent.
            if (newMode != dispatchMode) {
                val previousMode = dispatchMode
                dispatchMode = newMode
                updateDispatchMode(newMode, previousMode)
            }
        })
        
        logoutButton.setOnClickListener {
            logout()
        }
        
        // deleteAccount runs only from the dialog's positive button. The negative button just
        // closes the dialog.
        deleteAccountButton.setOnClickListener {
            AlertDialog.Builder(requireContext())
                .setTitle("确认注销账号")
                .setMessage("注销后您的所有数据将被标记删除，30天后永久清除。确定要继续吗？")
                .setPositiveButton("确认注销") { _, _ ->
                    deleteAccount()
                }
                .setNegativeButton("取消") { _, _ -> }
                .show()
        }
    }
    
    /**
     * Rereads every field from DriverDataManager and redraws. It can be called before the view
     * exists, because updateUI then returns early.
     */
    fun updateDriverData(data: Bundle) {
        driverId = DriverDataManager.driverId
        userName = DriverDataManager.userName
        phone = DriverDataManager.phone
        rating = DriverDataManager.rating
        totalIncome = DriverDataManager.totalIncome
        dispatchMode = DriverDataManager.dispatchMode
        currentVehiclePlate = DriverDataManager.currentVehiclePlate
        currentVehicleType = DriverDataManager.currentVehicleType
        degree = DriverDataManager.degree
        validDatetime = DriverDataManager.validDatetime
        updateUI()
    }
    
    private fun updateUI() {
        // All the views are assigned together in onViewCreated, so checking this one view stands
        // for all of them.
        if (!::nameTextView.isInitialized) return
        
        nameTextView.text = userName
        phoneTextView.text = phone
        // Formats the rating with one decimal place in the default locale. For example, 4.96 is
        // shown as "5.0".
        ratingTextView.text = String.format("%.1f", rating)
        // A degree of 1 or more marks a monthly-card driver and shows validDatetime as the expiry.
        // Example: degree 0 shows the free label and the permanent-validity text.
        degreeTextView.text = if (degree >= 1) "月卡用户" else "免费用户"
        // 显示到期时间
        if (degree >= 1) {
            validDatetimeTextView.text = validDatetime
        } else {
            validDatetimeTextView.text = "永久有效"
        }
        totalIncomeTextView.text = String.format("%.1f 元", totalIncome)
        
        // A non-empty plate is shown as "plate (type)". An empty plate shows the no-vehicle text.
        if (currentVehiclePlate.isNotEmpty()) {
            currentVehicleTextView.text = "$currentVehiclePlate ($currentVehicleType)"
        } else {
            currentVehicleTextView.text = "未选择车辆"
        }
        
        if (::dispatchModeRadioGroup.isInitialized) {
            if (dispatchMode == "manual") {
                manualOrderRadio.isChecked = true
            } else if (dispatchMode == "auto") {
                autoOrderRadio.isChecked = true
            } else {
                // Any mode other than "manual" or "auto" checks the manual radio, but dispatchMode
                // itself keeps its value.
                manualOrderRadio.isChecked = true
            }
        }
    }
    
    private fun updateDispatchMode(mode: String, previousMode: String) {
        if (driverId.isNotEmpty()) {
            // Set before the request, so taps made while it is in flight are reverted by the
            // listener.
            isUpdatingDispatchMode = true
            
            ApiClient.updateDriverDispatchMode(driverId, mode, object : ApiClient.ApiCallback {
                override fun onSuccess(response: String) {
                    // The callback is moved to the UI thread through the activity. When the
                    // fragment has no activity, the block does not run.
                    activity?.runOnUiThread {
                        isUpdatingDispatchMode = false
                        val modeText = if (mode == "manual") "手动接单" else "系统派单"
                        Toast.makeText(requireContext(), "已切换为$modeText", Toast.LENGTH_SHORT).show()
                        // The listener hears only about modes the server has accepted.
                        dispatchModeChangeListener?.onDispatchModeChanged(mode)
                    }
                }
                
                override fun onFailure(error: String) {
                    activity?.runOnUiThread {
                        isUpdatingDispatchMode = false
                        Toast.makeText(requireContext(), "切换失败: $error", Toast.LENGTH_SHORT).show()
                        // 切换失败时恢复原来的派单模式
                        dispatchMode = previousMode
                        if (dispatchMode == "manual") {
                            manualOrderRadio.isChecked = true
                        } else if (dispatchMode == "auto") {
                            autoOrderRadio.isChecked = true
                        }
                    }
                }
            })
        }
    }
    
    private fun logout() {
        if (driverId.isNotEmpty()) {
            // The socket and the background service are stopped before the server replies,
            // whatever the result.
            WebSocketClient.disconnect()
            WebSocketService.stop(requireContext())
            // Disabled to block repeat taps. Both callbacks leave the screen, so the button is not
            // re-enabled.
            logoutButton.isEnabled = false
            
            // 先调用后端登出接口
            ApiClient.logout(driverId, "driver", object : ApiClient.ApiCallback {
                override fun onSuccess(response: String) {
                    // Skips navigation when the fragment has been detached.
                    if (activity == null) return
                    activity?.runOnUiThread {
                        DriverDataManager.isLoggedOut = true
                        val intent = Intent(requireContext(), LoginActivity::class.java)
                        // NEW_TASK together with CLEAR_TASK starts the login screen on a fresh
                        // task, so Back cannot return to the driver screens.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                        activity?.finish()
                    }
                }
                
                override fun onFailure(error: String) {
                    // A failed server logout still logs out locally and navigates the same way as
                    // a success.
                    if (activity == null) return
                    activity?.runOnUiThread {
                        // 后端登出失败时仍标记登出并跳转登录页
                        DriverDataManager.isLoggedOut = true
                        val intent = Intent(requireContext(), LoginActivity::class.java)
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                        startActivity(intent)
                        activity?.finish()
                    }
                }
            })
        } else {
            // Without a driverId there is nothing to tell the server, so the local logout happens
            // at once.
            DriverDataManager.isLoggedOut = true
            val intent = Intent(requireContext(), LoginActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            activity?.finish()
        }
    }
    
    private fun deleteAccount() {
        if (driverId.isEmpty()) return
        
        // Stays disabled until one of the callbacks re-enables it.
        deleteAccountButton.isEnabled = false
        ApiClient.deleteAccount(driverId, "driver", object : ApiClient.ApiCallback {
            override fun onSuccess(response: String) {
                if (activity == null) return
                activity?.runOnUiThread {
                    try {
                        val json = org.json.JSONObject(response)
                        // Android's org.json getString turns a boolean true into the string
                        // "true", so either a boolean or a string "true" passes. A missing key
                        // throws and is handled by the catch below.
                        if (json.getString("success") == "true") {
                            AlertDialog.Builder(requireContext())
                                .setTitle("注销成功")
                                .setMessage("您的账号已提交注销申请，数据记录将在30天后清除。")
                                .setPositiveButton("确定") { _, _ ->
                                    DriverDataManager.isLoggedOut = true
                                    // The driver is sent to login only after tapping the
                                    // confirmation dialog's button.
                                    val intent = Intent(requireContext(), LoginActivity::class.java)
                                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                                    startActivity(intent)
                                    activity?.finish()
                                }
                                .show()
                        } else {
                            // Shows the server's message, or a default failure text when there is
                            // none.
                            Toast.makeText(requireContext(), json.optString("message", "注销失败"), Toast.LENGTH_SHORT).show()
                        }
                    } catch (e: Exception) {
                        // Reached when the response is not valid JSON or has no "success" key.
                        Toast.makeText(requireContext(), "注销失败", Toast.LENGTH_SHORT).show()
                    }
                    // Re-enabled after every onSuccess outcome, including the branch that shows
                    // the success dialog.
                    deleteAccountButton.isEnabled = true
                }
            }
            
            override fun onFailure(error: String) {
                if (activity == null) return
                activity?.runOnUiThread {
                    Toast.makeText(requireContext(), "注销失败: $error", Toast.LENGTH_SHORT).show()
                    deleteAccountButton.isEnabled = true
                }
            }
        })
    }
    
    /**
     * Any activity that implements the interface overwrites this listener when onViewCreated runs
     * later.
     */
    fun setDispatchModeChangeListener(listener: DispatchModeChangeListener) {
        this.dispatchModeChangeListener = listener
    }
}
