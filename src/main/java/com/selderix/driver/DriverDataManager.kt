/*
 * Keeps the driver's profile, vehicle and session fields in one private SharedPreferences file.
 * init must run before any property or method is used, because prefs is lateinit. Each property
 * maps to one key and returns a fixed default when that key is absent. Setters write one key at a
 * time, while the save methods batch several keys into a single editor. clear wipes every key, so
 * every getter then falls back to its default.
 */
package com.selderix.driver

import android.content.Context
import android.content.SharedPreferences

/**
 * Что это: персист данных водителя (SharedPrefs).
 * - Сохраняет id, имя, телефон, рейтинг, данные автомобиля и пр.
 */
object DriverDataManager {
    private const val PREFS_NAME = "driver_prefs"
    /**
     * Assigned only by init; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * getString is typed nullable, so the elvis keeps the property non-null; an absent key reads
     * as "".
     */
    var driverId: String
        get() = prefs.getString("driver_id", "") ?: ""
        set(value) = prefs.edit().putString("driver_id", value).apply()

    var userName: String
        get() = prefs.getString("user_name", "") ?: ""
        set(value) = prefs.edit().putString("user_name", value).apply()

    var phone: String
        get() = prefs.getString("phone", "") ?: ""
        set(value) = prefs.edit().putString("phone", value).apply()

    /**
     * Reads "manual" when never saved or after clear.
     */
    var dispatchMode: String
        get() = prefs.getString("dispatch_mode", "manual") ?: "manual"
        set(value) = prefs.edit().putString("dispatch_mode", value).apply()

    /**
     * Kept as a Float, so precision is lost on the round trip: 4.87 reads back as about
     * 4.8699998855.
     */
    var rating: Double
        get() = prefs.getFloat("rating", 5.0f).toDouble()
        set(value) = prefs.edit().putFloat("rating", value.toFloat()).apply()

    /**
     * Float storage also rounds income, e.g. 123456.78 reads back as 123456.78125.
     */
    var totalIncome: Double
        get() = prefs.getFloat("total_income", 0.0f).toDouble()
        set(value) = prefs.edit().putFloat("total_income", value.toFloat()).apply()

    var acceptance: String
        get() = prefs.getString("acceptance", "0") ?: "0"
        set(value) = prefs.edit().putString("acceptance", value).apply()

    /**
     * 0 stands for the absent key, the same as when nothing was selected.
     */
    var selectedVehicleId: Int
        get() = prefs.getInt("selected_vehicle_id", 0)
        set(value) = prefs.edit().putInt("selected_vehicle_id", value).apply()

    var currentVehiclePlate: String
        get() = prefs.getString("current_vehicle_plate", "") ?: ""
        set(value) = prefs.edit().putString("current_vehicle_plate", value).apply()

    var currentVehicleType: String
        get() = prefs.getString("current_vehicle_type", "") ?: ""
        set(value) = prefs.edit().putString("current_vehicle_type", value).apply()

    var vehicleBrand: String
        get() = prefs.getString("vehicle_brand", "") ?: ""
        set(value) = prefs.edit().putString("vehicle_brand", value).apply()

    var vehicleModel: String
        get() = prefs.getString("vehicle_model", "") ?: ""
        set(value) = prefs.edit().putString("vehicle_model", value).apply()

    var vehicleColor: String
        get() = prefs.getString("vehicle_color", "") ?: ""
        set(value) = prefs.edit().putString("vehicle_color", value).apply()

    var driverLicense: String
        get() = prefs.getString("driver_license", "") ?: ""
        set(value) = prefs.edit().putString("driver_license", value).apply()

    var degree: Int
        get() = prefs.getInt("degree", 0)
        set(value) = prefs.edit().putInt("degree", value).apply()

    var validDatetime: String
        get() = prefs.getString("valid_datetime", "0") ?: "0"
        set(value) = prefs.edit().putString("valid_datetime", value).apply()

    var verificationCode: String
        get() = prefs.getString("verification_code", "") ?: ""
        set(value) = prefs.edit().putString("verification_code", value).apply()

    /**
     * Epoch milliseconds set by saveLoginData; 0 when no login was saved.
     */
    var lastLoginTime: Long
        get() = prefs.getLong("last_login_time", 0L)
        set(value) = prefs.edit().putLong("last_login_time", value).apply()

    /**
     * saveLoginData resets this to false, and after clear it also reads false through the default.
     */
    var isLoggedOut: Boolean
        get() = prefs.getBoolean("is_logged_out", false)
        set(value) = prefs.edit().putBoolean("is_logged_out", value).apply()

    /**
     * vehicle_brand, vehicle_model and vehicle_color are not touched, so they keep earlier values.
     * Callers that omit the last three arguments overwrite the stored licence, degree and validity
     * with "", 0 and "0".
     */
    fun saveLoginData(
        driverId: String, userName: String, phone: String, dispatchMode: String,
        rating: Double, totalIncome: Double, selectedVehicleId: Int,
        currentVehiclePlate: String, currentVehicleType: String,
        acceptance: String, verificationCode: String,
        driverLicense: String = "", degree: Int = 0, validDatetime: String = "0"
    ) {
        prefs.edit().apply {
            putString("driver_id", driverId)
            putString("user_name", userName)
            putString("phone", phone)
            putString("dispatch_mode", dispatchMode)
            putFloat("rating", rating.toFloat())
            putFloat("total_income", totalIncome.toFloat())
            putInt("selected_vehicle_id", selectedVehicleId)
            putString("current_vehicle_plate", currentVehiclePlate)
            putString("current_vehicle_type", currentVehicleType)
            putString("acceptance", acceptance)
            putInt("degree", degree)
            putString("valid_datetime", validDatetime)
            putString("verification_code", verificationCode)
            putString("driver_license", driverLicense)
            // The login time comes from the device clock at the moment of saving, not from any
            // argument.
            putLong("last_login_time", System.currentTimeMillis())
            putBoolean("is_logged_out", false)
            // Inside the scope block this resolves to the editor's own apply(), since members win
            // over extensions, so the whole batch is committed together.
            apply()
        }
    }

    /**
     * Changes only the plate and type; selected_vehicle_id keeps its old value.
     */
    fun saveCurrentVehicle(plateNumber: String, vehicleType: String) {
        prefs.edit().apply {
            putString("current_vehicle_plate", plateNumber)
            putString("current_vehicle_type", vehicleType)
            apply()
        }
    }

    fun saveVehicleInfo(brand: String, model: String, color: String, license: String) {
        prefs.edit().apply {
            putString("vehicle_brand", brand)
            putString("vehicle_model", model)
            putString("vehicle_color", color)
            // Shares the driver_license key with saveLoginData, so the later call wins.
            putString("driver_license", license)
            apply()
        }
    }

    fun clear() {
        // Removes every key, including is_logged_out and last_login_time.
        prefs.edit().clear().apply()
    }
}
