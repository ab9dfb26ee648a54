/*
 * Shows a driver's vehicles in a list and lets the driver add up to four, delete one that is not
 * current, and switch which vehicle is current. Each server call goes through ApiClient with a
 * callback. The response is parsed with Gson, and UI changes are posted to the main thread through
 * the host activity. loadVehicles runs on resume and after each successful add, delete or switch.
 * It fetches the list and the vehicle types, and parseVehiclesData rebuilds the shared vehicles
 * list, the current-vehicle id, the counter and the add button. The current vehicle's details go
 * to DriverDataManager and to the activity, if it implements OnCurrentVehicleChangedListener.
 */
package com.selderix.driver

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser

class VehicleFragment : Fragment() {
    
    companion object {
        fun newInstance(): VehicleFragment {
            return VehicleFragment()
        }
    }

    private lateinit var vehicleRecyclerView: RecyclerView
    private lateinit var addVehicleButton: Button
    private lateinit var deleteVehicleButton: Button
    private lateinit var vehicleCountText: TextView
    
    private lateinit var vehicleAdapter: VehicleAdapter
    /**
     * Backing list shared with VehicleAdapter, which gets this list object at construction.
     * parseVehiclesData clears and refills it in place and then calls notifyDataSetChanged, so the
     * adapter sees the new rows without being rebuilt.
     */
    private val vehicles = mutableListOf<Vehicle>()
    
    /**
     * Stays empty until onViewCreated copies it from DriverDataManager. loadVehicles, addVehicle,
     * setAsCurrentVehicle and deleteVehicle each stop early while it is empty.
     */
    private var driverId: String = ""
    private var vehicleTypesList: List<String> = emptyList()
    /**
     * Filled together with vehicleTypesList from the same response, in the same order, so index i
     * of both lists refers to the same type entry.
     */
    private var vehicleTypeDataList: List<JsonObject> = emptyList()
    /**
     * A value of -1 means no current vehicle. It is passed to the adapter at construction and then
     * reset from each server response in parseVehiclesData.
     */
    private var currentDispatchVehicleId: Int = -1
    
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_vehicle, container, false)
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        // 确保 Fragment 已附加到 Activity
        if (!isAdded) return
        
        // 初始化视图
        vehicleRecyclerView = view.findViewById(R.id.vehicleRecyclerView)
        addVehicleButton = view.findViewById(R.id.addVehicleButton)
        deleteVehicleButton = view.findViewById(R.id.deleteVehicleButton)
        
        vehicleCountText = view.findViewById(R.id.vehicleCountText)
        
        // Read once here; a driver id that DriverDataManager gets later is not picked up by this
        // fragment until its view is created again.
        driverId = DriverDataManager.driverId
        
        setupRecyclerView()
        setupButtons()
    }
    
    override fun onResume() {
        super.onResume()
        // 界面可见时刷新车辆列表
        if (isVisible) {
            loadVehicles()
        }
    }
    
    private fun setupRecyclerView() {
        // The adapter starts with the current id as it stands now, which is -1 on a fresh
        // fragment. parseVehiclesData pushes the real id through updateDispatchVehicleId once the
        // server answers.
        vehicleAdapter = VehicleAdapter(
            vehicles = vehicles,
            currentDispatchVehicleId = currentDispatchVehicleId,
            onVehicleSelected = { selectedVehicle ->
                updateDeleteButtonState(selectedVehicle)
            },
            onSetCurrentVehicle = { vehicle ->
                // 点击车辆切换当前车辆
                setAsCurrentVehicle(vehicle)
            }
        )
        
        vehicleRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        vehicleRecyclerView.adapter = vehicleAdapter
    }
    
    private fun setupButtons() {
        addVehicleButton.setOnClickListener {
            // Repeats the limit that parseVehiclesData applies by disabling the button, so a click
            // that arrives before the list has loaded is still capped at four.
            if (vehicles.size >= 4) {
                Toast.makeText(requireContext(), "最多只能添加4辆车", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            showAddVehicleDialog()
        }
        
        deleteVehicleButton.setOnClickListener {
            // With no selection this click does nothing, and no message is shown.
            val selectedVehicle = vehicleAdapter.getSelectedVehicle()
            if (selectedVehicle != null) {
                showDeleteConfirmDialog(selectedVehicle)
            }
        }
    }
    
    private fun updateDeleteButtonState(vehicle: Vehicle) {
        // 防御性检查：确保 Button 已初始化
        if (!::deleteVehicleButton.isInitialized) {
            return
        }
        // 如果车辆已经是当前车辆，禁用删除按钮
        deleteVehicleButton.isEnabled = vehicle.id != currentDispatchVehicleId
        
        if (vehicle.id == currentDispatchVehicleId) {
            deleteVehicleButton.text = "当前车辆不可删除"
        } else {
            deleteVehicleButton.text = "删除车辆"
        }
    }
    
    private fun loadVehicles() {
        if (driverId.isEmpty()) {
            return
        }
        
        // 确保 Fragment 已附加到 Activity
        if (!isAdded) {
            return
        }
        
        // 获取车辆信息
        ApiClient.getDriverCarsInfo(driverId, object : ApiClient.ApiCallback {
            override fun onSuccess(response: String) {
                try {
                    // Any parse error, a missing success field, or a non-object body throws into
                    // the catch below. A response with success false is dropped without a message.
                    val jsonObject = JsonParser.parseString(response).asJsonObject
                    if (jsonObject.get("success").asBoolean) {
                        // 访问界面数据必须在主线程
                        activity?.runOnUiThread {
                            // A malformed vehicle (a null brand, no id) throws here, outside the
                            // try above, so it gets the same load-failure toast.
                            try {
                                parseVehiclesData(jsonObject)
                            } catch (e: Exception) {
                                Toast.makeText(requireContext(), "加载车辆信息失败", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                } catch (e: Exception) {
                    activity?.runOnUiThread {
                        Toast.makeText(requireContext(), "加载车辆信息失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            
            override fun onFailure(error: String) {
                activity?.runOnUiThread {
                    Toast.makeText(requireContext(), "连接服务器失败: $error", Toast.LENGTH_SHORT).show()
                }
            }
        })
        
        // 同时加载车辆类型
        loadVehicleTypes()
    }
    
    private fun loadVehicleTypes() {
        ApiClient.getVehicleTypes(object : ApiClient.ApiCallback {
            override fun onSuccess(response: String) {
                try {
                    val jsonObject = JsonParser.parseString(response).asJsonObject
                    // Both conditions must hold. Otherwise the previous type lists are kept, and
                    // the add dialog falls back to its built-in names while they are still empty.
                    if (jsonObject.get("success").asBoolean && jsonObject.has("vehicle_types")) {
                        val typesArray = jsonObject.getAsJsonArray("vehicle_types")
                        val typeNames = mutableListOf<String>()
                        val typeData = mutableListOf<JsonObject>()
                        
                        for (i in 0 until typesArray.size()) {
                            val typeObj = typesArray[i].asJsonObject
                            // An entry without type_name throws, and the whole response is
                            // discarded with an error toast, so the lists are never partly
                            // updated.
                            val typeName = typeObj.get("type_name").asString
                            typeNames.add(typeName)
                            typeData.add(typeObj)
                        }
                        
                        // 访问成员变量必须在主线程
                        activity?.runOnUiThread {
                            // Both lists are assigned in the same posted block, so code on the
                            // main thread never sees names from one response paired with data from
                            // another.
                            vehicleTypesList = typeNames
                            vehicleTypeDataList = typeData
                        }
                    }
                } catch (e: Exception) {
                    activity?.runOnUiThread {
                        Toast.makeText(requireContext(), "加载车辆类型失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            
            override fun onFailure(error: String) {
                activity?.runOnUiThread {
                    Toast.makeText(requireContext(), "连接服务器失败: $error", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }
    
    private fun parseVehiclesData(data: JsonObject) {
        // 检查 current_vehicle_id 字段是否存在
        currentDispatchVehicleId = if (data.has("current_vehicle_id") && !data.get("current_vehicle_id").isJsonNull) {
            data.get("current_vehicle_id").asInt
        } else {
            -1
        }
        // 更新适配器中的当前车辆ID
        vehicleAdapter.updateDispatchVehicleId(currentDispatchVehicleId)
        
        // Cleared before parsing, so if an entry throws partway through, the list holds only the
        // entries parsed so far.
        vehicles.clear()
        var currentPlateNumber = ""
        var currentVehicleType = ""
        
        if (data.has("vehicles") && data.get("vehicles").isJsonArray) {
            val vehiclesArray = data.get("vehicles").asJsonArray
            for (i in 0 until vehiclesArray.size()) {
                val vehicleObj = vehiclesArray[i].asJsonObject
                val id = vehicleObj.get("id").asInt
                val plateNumber = vehicleObj.get("plate_number").asString
                val vehicleType = vehicleObj.get("vehicle_type").asString
                // Brand, model and color are optional and become empty strings when the key is
                // absent. id, plate_number and vehicle_type have no such check and are required.
                val brand = if (vehicleObj.has("brand")) vehicleObj.get("brand").asString else ""
                val model = if (vehicleObj.has("model")) vehicleObj.get("model").asString else ""
                val color = if (vehicleObj.has("color")) vehicleObj.get("color").asString else ""
                val isCurrent = (id == currentDispatchVehicleId)
                
                vehicles.add(Vehicle(
                    id = id,
                    plateNumber = plateNumber,
                    vehicleType = vehicleType,
                    brand = brand,
                    model = model,
                    color = color,
                    isCurrentDispatch = isCurrent
                ))
                
                // If more than one entry matched, the last match would win. Only a matching entry
                // updates DriverDataManager, so with no current vehicle the saved details are left
                // as they were.
                if (isCurrent) {
                    currentPlateNumber = plateNumber
                    currentVehicleType = vehicleType
                    // 保存当前车辆的品牌、型号、颜色
                    DriverDataManager.saveVehicleInfo(
                        brand,
                        model,
                        color,
                        DriverDataManager.driverLicense
                    )
                }
            }
        }
        
        vehicleCountText.text = "${vehicles.size}/4 辆"
        vehicleAdapter.notifyDataSetChanged()
        
        // 更新添加按钮状态
        if (vehicles.size >= 4) {
            addVehicleButton.isEnabled = false
            addVehicleButton.text = "已达到最大数量"
        } else {
            addVehicleButton.isEnabled = true
            addVehicleButton.text = "添加车辆"
        }
        
        // 通知 Activity 更新头部显示的车辆信息
        if (currentPlateNumber.isNotEmpty()) {
            (activity as? OnCurrentVehicleChangedListener)?.onCurrentVehicleChanged(currentPlateNumber, currentVehicleType)
        }
    }
    
    private fun showAddVehicleDialog() {
        // The inflate call gets a null parent because the AlertDialog supplies the container
        // through setView.
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_add_vehicle, null)
        val plateInput = dialogView.findViewById<EditText>(R.id.plateInput)
        val vehicleTypeSpinner = dialogView.findViewById<Spinner>(R.id.vehicleTypeSpinner)
        val brandInput = dialogView.findViewById<EditText>(R.id.brandInput)
        val modelInput = dialogView.findViewById<EditText>(R.id.modelInput)
        val colorInput = dialogView.findViewById<EditText>(R.id.colorInput)
        
        // 设置车牌号自动转换
        plateInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            
            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString() ?: return
                val upper = text.uppercase()
                if (text != upper) {
                    // The listener is removed before setText because setText fires
                    // afterTextChanged again. Without this, each rewrite would re-enter this
                    // method.
                    plateInput.removeTextChangedListener(this)
                    plateInput.setText(upper)
                    // Moves the cursor to the end, since setText would otherwise reset it. For
                    // example, typing a lowercase a after JING becomes JINGA with the cursor after
                    // the A.
                    plateInput.setSelection(upper.length)
                    plateInput.addTextChangedListener(this)
                }
            }
        })
        
        // 设置车辆类型下拉框（使用API获取的车辆类型列表，如果没有则使用默认列表）
        val vehicleTypes = if (vehicleTypesList.isNotEmpty()) {
            vehicleTypesList.toTypedArray()
        } else {
            arrayOf(
                "轿车5座",
                "轿车7座",
                "SUV5座",
                "SUV7座",
                "摩托车",
                "正三轮摩托车",
                "边三轮摩托车",
                "轻皮卡载1人载货",
                "轻皮卡载3人载货",
                "厢车4米2",
                "柴油三轮车",
                "卡车载货",
                "四轮面包车",
                "二轮电动车"
            )
        }
        
        val adapter = ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, vehicleTypes)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        vehicleTypeSpinner.adapter = adapter
        
        val dialog = AlertDialog.Builder(requireContext())
            .setView(dialogView)
            .create()
        
        // 防重复点击标志
        var isAdding = false
        
        dialogView.findViewById<Button>(R.id.cancelButton).setOnClickListener {
            dialog.dismiss()
        }
        
        dialogView.findViewById<Button>(R.id.confirmButton).setOnClickListener {
            // 防止重复点击
            if (isAdding) return@setOnClickListener
            
            // Uppercased again here, although the TextWatcher already uppercases the field.
            // Leading and trailing spaces are trimmed before the format check.
            val plateNumber = plateInput.text.toString().trim().uppercase()
            val vehicleType = vehicleTypeSpinner.selectedItem.toString()
            val brand = brandInput.text.toString().trim()
            val model = modelInput.text.toString().trim()
            val color = colorInput.text.toString().trim()
            
            // 验证输入
            if (plateNumber.isEmpty()) {
                Toast.makeText(requireContext(), "请输入车牌号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            if (!isValidPlateNumber(plateNumber)) {
                Toast.makeText(requireContext(), "车牌号格式不正确", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            if (brand.isEmpty()) {
                Toast.makeText(requireContext(), "请输入品牌", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            if (model.isEmpty()) {
                Toast.makeText(requireContext(), "请输入型号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            if (color.isEmpty()) {
                Toast.makeText(requireContext(), "请输入颜色", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            
            // 设置标志
            isAdding = true
            
            // 调用API添加车辆，回调中重置标志
            addVehicle(plateNumber, vehicleType, brand, model, color) { success ->
                if (success) {
                    // The dialog stays open on failure, so the driver can correct the input and
                    // tap confirm again.
                    dialog.dismiss()
                }
                isAdding = false
            }
        }
        
        dialog.show()
    }
    
    private fun isValidPlateNumber(plateNumber: String): Boolean {
        // 新能源车牌：省份简称(1位) + 字母(1位) + 数字和字母(6位)，共8位
        // 普通车牌：省份简称(1位) + 字母(1位) + 数字和字母(5位)，共7位
        
        // 省份简称汉字
        val provinceChars = "京津沪渝冀豫云辽黑湘皖鲁新苏浙赣鄂桂甘晋蒙陕吉闽贵粤川青藏琼宁"
        // Accepts one province character, one letter A–Z, then five or six letters or digits. A
        // 7-character plate like a province character plus A12345 matches, and so does an
        // 8-character one; 6 or 9 characters do not.
        val pattern = "^[$provinceChars][A-Z][A-Z0-9]{5,6}$"
        return Regex(pattern).matches(plateNumber)
    }
    
    /**
     * onResult is always invoked exactly once on every path that reaches the server, always on the
     * main thread. The early return here invokes it synchronously with false.
     */
    private fun addVehicle(plateNumber: String, vehicleType: String, brand: String, model: String, color: String, onResult: ((Boolean) -> Unit)? = null) {
        if (driverId.isEmpty()) {
            Toast.makeText(requireContext(), "驾驶员信息未加载完成", Toast.LENGTH_SHORT).show()
            onResult?.invoke(false)
            return
        }
        
        ApiClient.addDriverVehicle(driverId, plateNumber, vehicleType, brand, model, color, object : ApiClient.ApiCallback {
            override fun onSuccess(response: String) {
                try {
                    val jsonObject = JsonParser.parseString(response).asJsonObject
                    val success = jsonObject.get("success").asBoolean
                    // A response without message throws into the catch, so the caller gets false
                    // and sees the generic toast even if success was true.
                    val message = jsonObject.get("message").asString
                    
                    // 访问界面数据和重新加载列表必须在主线程
                    activity?.runOnUiThread {
                        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
                        
                        if (success) {
                            // 重新加载车辆列表
                            loadVehicles()
                        }
                        
                        // 调用结果回调
                        onResult?.invoke(success)
                    }
                } catch (e: Exception) {
                    activity?.runOnUiThread {
                        Toast.makeText(requireContext(), "添加车辆失败", Toast.LENGTH_SHORT).show()
                        onResult?.invoke(false)
                    }
                }
            }
            
            override fun onFailure(error: String) {
                activity?.runOnUiThread {
                    Toast.makeText(requireContext(), "连接服务器失败", Toast.LENGTH_SHORT).show()
                    onResult?.invoke(false)
                }
            }
        })
    }
    
    private fun showDeleteConfirmDialog(vehicle: Vehicle) {
        // Deletion runs only from the positive button; cancelling dismisses with no request.
        AlertDialog.Builder(requireContext())
            .setTitle("确认删除")
            .setMessage("确定要删除车辆 ${vehicle.plateNumber} 吗？")
            .setPositiveButton("删除") { _, _ ->
                deleteVehicle(vehicle)
            }
            .setNegativeButton("取消", null)
            .show()
    }
    
    private fun isInDeparture(): Boolean {
        // DriverDataManager.acceptance equal to "1" is treated as driving; any other value,
        // including empty, allows switching.
        return DriverDataManager.acceptance == "1"
    }
    
    private fun setAsCurrentVehicle(vehicle: Vehicle) {
        if (driverId.isEmpty()) {
            Toast.makeText(requireContext(), "驾驶员信息未加载完成", Toast.LENGTH_SHORT).show()
            return
        }
        
        // 检查是否在开车状态
        if (isInDeparture()) {
            Toast.makeText(requireContext(), "开车状态下不能切换当前车辆，请先停车", Toast.LENGTH_LONG).show()
            return
        }
        
        ApiClient.setCurrentVehicle(driverId, vehicle.id, object : ApiClient.ApiCallback {
            override fun onSuccess(response: String) {
                try {
                    val jsonObject = JsonParser.parseString(response).asJsonObject
                    val success = jsonObject.get("success").asBoolean
                    activity?.runOnUiThread {
                        if (success) {
                            Toast.makeText(requireContext(), "已切换当前车辆为 ${vehicle.plateNumber}", Toast.LENGTH_SHORT).show()
                            // 保存当前车辆的品牌、型号、颜色
                            DriverDataManager.saveVehicleInfo(
                                vehicle.brand,
                                vehicle.model,
                                vehicle.color,
                                DriverDataManager.driverLicense
                            )
                            // 通知Activity更新顶部显示
                            (activity as? OnCurrentVehicleChangedListener)?.onCurrentVehicleChanged(vehicle.plateNumber, vehicle.vehicleType)
                            // The details are saved and the activity is notified from the tapped
                            // vehicle right away. The reload then re-derives the current vehicle
                            // from the server and notifies again if it finds one.
                            loadVehicles() // 重新加载以更新状态
                        } else {
                            // A failed switch shows the server's message when present, otherwise a
                            // fixed fallback, and the list is not reloaded.
                            val message = if (jsonObject.has("message")) jsonObject.get("message").asString else "设置失败"
                            Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
                        }
                    }
                } catch (e: Exception) {
                    activity?.runOnUiThread {
                        Toast.makeText(requireContext(), "设置失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            
            override fun onFailure(error: String) {
                activity?.runOnUiThread {
                    Toast.makeText(requireContext(), "连接服务器失败", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }
    
    private fun deleteVehicle(vehicle: Vehicle) {
        if (driverId.isEmpty()) {
            Toast.makeText(requireContext(), "驾驶员信息未加载完成", Toast.LENGTH_SHORT).show()
            return
        }
        
        ApiClient.deleteDriverVehicle(driverId, vehicle.id, object : ApiClient.ApiCallback {
            override fun onSuccess(response: String) {
                try {
                    val jsonObject = JsonParser.parseString(response).asJsonObject
                    val success = jsonObject.get("success").asBoolean
                    // As in addVehicle, a missing message field sends the response to the catch
                    // and its generic failure toast, and the list is not reloaded.
                    val message = jsonObject.get("message").asString
                    
                    // 访问界面数据和重新加载列表必须在主线程
                    activity?.runOnUiThread {
                        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
                        
                        if (success) {
                            // 重新加载车辆列表
                            loadVehicles()
                        }
                    }
                } catch (e: Exception) {
                    activity?.runOnUiThread {
                        Toast.makeText(requireContext(), "删除车辆失败", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            
            override fun onFailure(error: String) {
                activity?.runOnUiThread {
                    Toast.makeText(requireContext(), "连接服务器失败", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }
    
    /**
     * Optional callback for the host activity. It receives the current vehicle's plate and type
     * after a successful switch, and after any load that finds a current vehicle.
     */
    interface OnCurrentVehicleChangedListener {
        fun onCurrentVehicleChanged(plateNumber: String, vehicleType: String)
    }
}
