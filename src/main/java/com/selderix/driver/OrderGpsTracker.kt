/*
 * Singleton that follows one active order through GPS. It listens to the device's GPS provider
 * every 5 s and forwards each fix to the server while the driver's service is on. During an active
 * trip it compares each fix with the pickup or drop-off point; crossing a threshold sets a
 * one-shot flag, saves it and calls every registered GpsTrackerListener. In the in-progress
 * status, coming within 100 m of the end ends the trip through ApiClient.endTrip. Trip state lives
 * in fields mirrored to SharedPreferences, and init must run first, since it sets the context,
 * LocationManager and prefs that the location and storage paths need.
 */
package com.selderix.driver

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import org.json.JSONObject

/**
 * 全局 GPS 行程跟踪器（单例）
 * - 管理司机位置上报
 * - 管理行程状态（进行中的订单 ID、距起点/终点距离）
 * - 回调通知上层
 * - SharedPreferences 持久化，进程重启后自动恢复
 */
object OrderGpsTracker {

    private const val TAG = "OrderGpsTracker"
    private const val PREFS_NAME = "order_gps_tracker"
    /**
     * Null until init; until then saveState and restoreState do nothing and stopTracking's clear
     * is skipped.
     */
    private var prefs: SharedPreferences? = null

    /**
     * Keys of the persisted trip. Coordinates and distances are stored as floats, so restored
     * coordinates keep only about seven significant digits.
     */
    private const val KEY_IS_ACTIVE = "is_active"
    private const val KEY_ORDER_ID = "order_id"
    private const val KEY_ORDER_TYPE = "order_type"
    private const val KEY_ORDER_STATUS = "order_status"
    private const val KEY_PASSENGER_ID = "passenger_id"
    private const val KEY_START_LAT = "start_lat"
    private const val KEY_START_LNG = "start_lng"
    private const val KEY_END_LAT = "end_lat"
    private const val KEY_END_LNG = "end_lng"
    private const val KEY_START_NOTIFIED = "start_notified"
    private const val KEY_END_NOTIFIED = "end_notified"
    private const val KEY_TRIP_DISTANCE = "trip_distance"
    private const val KEY_PICKUP_DISTANCE = "pickup_distance"

    /**
     * Location-driven and auto-complete callbacks arrive on the main looper; those triggered by
     * addListener, startTracking, updateStatus or setServiceStatus run on the caller's thread.
     */
    interface GpsTrackerListener {
        fun onProximityToStartReached()
        fun onProximityToEndReached()
        fun onDriverLocationUpdate(lat: Double, lng: Double)
        fun onAutoCompleteTrip(feeJson: String)
    }

    /**
     * Minimum time between GPS fixes in milliseconds; with a minimum distance of 0, updates are
     * paced by time only.
     */
    private const val LOCATION_UPDATE_INTERVAL = 5_000L

    /**
     * Pickup is announced within 100 m and drop-off already at 500 m, while auto-complete needs
     * the in-progress status and 100 m from the end.
     */
    private const val PROXIMITY_THRESHOLD_START_METERS = 100.0
    private const val PROXIMITY_THRESHOLD_END_METERS = 500.0

    private const val AUTO_COMPLETE_THRESHOLD_METERS = 100.0

    /**
     * Set by init; isInitialized guards the location paths, since reading a lateinit before
     * assignment throws.
     */
    private lateinit var appContext: Context
    private var locationManager: LocationManager? = null

    /**
     * A set, so adding the same listener twice keeps one entry.
     */
    private val listeners = mutableSetOf<GpsTrackerListener>()
    private var isServiceStarted = false
    private var isInitialized = false

    /**
     * setServiceStatus with an empty id keeps the previous one, and location is reported only
     * while this is non-empty.
     */
    private var driverId: String = ""
    private var needVehicleType: String = ""

    /**
     * Gates the proximity checks in the location callback and, together with isServiceStarted,
     * decides whether GPS updates keep running.
     */
    private var isActive: Boolean = false

    private var isLocationUpdating = false
    private var gpsLocationListener: LocationListener? = null
    /**
     * 0.0 in either coordinate means no fix yet, so every distance check skips until a real fix
     * arrives.
     */
    private var currentDriverLat: Double = 0.0
    private var currentDriverLng: Double = 0.0

    private var trackedOrderId: String = ""
    private var trackedOrderType: String = ""
    private var trackedOrderStatus: String = ""
    private var passengerId: String = ""
    private var startLat: Double = 0.0
    private var startLng: Double = 0.0
    private var endLat: Double = 0.0
    private var endLng: Double = 0.0
    /**
     * One-shot flags, reset when the order id changes, on every non-terminal updateStatus and on
     * stopTracking. The two notify flags are persisted; hasAutoCompletedTrip is not.
     */
    private var hasNotifiedStartProximity = false
    private var hasNotifiedEndProximity = false
    private var hasAutoCompletedTrip = false
    private var tripDistance: Float = 0f
    private var pickupDistance: Float = 0f

    /**
     * Latest computed distances, readable from other threads; not cleared by stopTracking and not
     * updated when a check skips on a zero coordinate.
     */
    @Volatile
    var distanceToStartMeters: Double = 0.0
        private set
    @Volatile
    var distanceToEndMeters: Double = 0.0
        private set

    /**
     * Replays what a late subscriber would miss: a start notice already sent while still en route,
     * or an end notice while picked up or in progress. It then re-runs the check with the cached
     * fix. Re-adding an existing listener keeps one entry but repeats the replay.
     */
    fun addListener(listener: GpsTrackerListener) {
        listeners.add(listener)
        if (isActive) {
            if (hasNotifiedStartProximity && trackedOrderStatus == OrderStatus.STATUS_DRIVER_EN_ROUTE) {
                listener.onProximityToStartReached()
            }
            if (hasNotifiedEndProximity && (trackedOrderStatus == OrderStatus.STATUS_PICKUP_CONFIRMED || trackedOrderStatus == OrderStatus.STATUS_IN_PROGRESS)) {
                listener.onProximityToEndReached()
            }
            checkProximityImmediately()
        }
    }

    fun removeListener(listener: GpsTrackerListener) {
        listeners.remove(listener)
    }

    /**
     * Ends with restoreState, so a trip saved before a restart resumes, including GPS updates if
     * it was active.
     */
    fun init(context: Context) {
        appContext = context.applicationContext
        isInitialized = true
        locationManager = appContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        restoreState()
    }

    /**
     * Turning the service on starts updates and an immediate check from the last known fix.
     * Turning it off stops updates only when no trip is active.
     */
    fun setServiceStatus(started: Boolean, drvId: String = "") {
        isServiceStarted = started
        if (drvId.isNotEmpty()) {
            driverId = drvId
        }
        if (started) {
            startLocationUpdates()
            tryGetLastLocationAndCheck()
        } else if (shouldStopLocationUpdates()) {
            stopLocationUpdates()
        }
    }

    /**
     * Calling again with the same orderId updates the coordinates and status but keeps the
     * notification flags, so a refresh does not repeat proximity callbacks; a different id resets
     * them.
     */
    fun startTracking(
        orderId: String,
        orderType: String,
        status: String,
        startLat: Double,
        startLng: Double,
        endLat: Double,
        endLng: Double,
        passengerId: String = "",
        tripDistance: Float = 0f,
        pickupDistance: Float = 0f,
        needVehicleType: String = ""
    ) {
        val isNewOrder = trackedOrderId != orderId
        trackedOrderId = orderId
        trackedOrderType = orderType
        trackedOrderStatus = status
        this.startLat = startLat
        this.startLng = startLng
        this.endLat = endLat
        this.endLng = endLng
        this.passengerId = passengerId
        this.tripDistance = tripDistance
        this.pickupDistance = pickupDistance
        this.needVehicleType = needVehicleType
        if (isNewOrder) {
            hasNotifiedStartProximity = false
            hasNotifiedEndProximity = false
            hasAutoCompletedTrip = false
        }
        // Set before saveState so the persisted flag is true and restoreState can resume this
        // trip.
        isActive = true
        saveState()
        // No-op if updates already run; the last known fix is then checked at once instead of
        // waiting up to 5 s for a new one.
        startLocationUpdates()
        tryGetLastLocationAndCheck()
    }

    /**
     * The three terminal statuses end tracking. Any other status, even a repeat of the current
     * one, resets the one-shot flags so the new phase can notify.
     */
    fun updateStatus(newStatus: String) {
        Log.d(TAG, "updateStatus: $trackedOrderStatus -> $newStatus")
        trackedOrderStatus = newStatus

        when (newStatus) {
            OrderStatus.STATUS_CANCELLED_BY_PASSENGER, OrderStatus.STATUS_COMPLETED, OrderStatus.STATUS_CANCELLED_BY_DRIVER -> {
                stopTracking()
            }
            else -> {
                hasNotifiedStartProximity = false
                hasNotifiedEndProximity = false
                hasAutoCompletedTrip = false
                saveState()
                tryGetLastLocationAndCheck()
                // tryGetLastLocationAndCheck already ran this check unless it returned early. The
                // flags it set stop repeated callbacks here, and this call still runs when there
                // is no permission or LocationManager.
                checkProximityImmediately()
                // Pushes the cached fix so listeners refresh for the new status; it is 0.0, 0.0 if
                // no fix has arrived yet.
                for (listener in listeners) {
                    listener.onDriverLocationUpdate(currentDriverLat, currentDriverLng)
                }
            }
        }
    }

    /**
     * Clears the whole prefs file, so nothing is restored after a restart. Coordinates stay in
     * memory, but with an empty status no check matches them.
     */
    fun stopTracking() {
        isActive = false
        this.trackedOrderId = ""
        this.trackedOrderType = ""
        this.trackedOrderStatus = ""
        this.passengerId = ""
        hasNotifiedStartProximity = false
        hasNotifiedEndProximity = false
        hasAutoCompletedTrip = false
        prefs?.edit()?.clear()?.apply()
        // GPS keeps running for location reporting if the driver's service is still started.
        if (shouldStopLocationUpdates()) {
            stopLocationUpdates()
        }
    }

    /**
     * Reads back what saveState wrote; needVehicleType, driverId and hasAutoCompletedTrip are not
     * among the keys and keep their in-memory values.
     */
    fun restoreState() {
        val p = prefs

        if (p == null || !p.getBoolean(KEY_IS_ACTIVE, false)) {
            isActive = false
            return
        }

        trackedOrderId = p.getString(KEY_ORDER_ID, "") ?: ""
        trackedOrderType = p.getString(KEY_ORDER_TYPE, "") ?: ""
        trackedOrderStatus = p.getString(KEY_ORDER_STATUS, "") ?: ""
        passengerId = p.getString(KEY_PASSENGER_ID, "") ?: ""
        startLat = p.getFloat(KEY_START_LAT, 0f).toDouble()
        startLng = p.getFloat(KEY_START_LNG, 0f).toDouble()
        endLat = p.getFloat(KEY_END_LAT, 0f).toDouble()
        endLng = p.getFloat(KEY_END_LNG, 0f).toDouble()
        hasNotifiedStartProximity = p.getBoolean(KEY_START_NOTIFIED, false)
        hasNotifiedEndProximity = p.getBoolean(KEY_END_NOTIFIED, false)
        tripDistance = p.getFloat(KEY_TRIP_DISTANCE, 0f)
        pickupDistance = p.getFloat(KEY_PICKUP_DISTANCE, 0f)

        // The saved active flag alone is not enough: both order id and status must be non-empty.
        isActive = trackedOrderId.isNotEmpty() && trackedOrderStatus.isNotEmpty()

        if (isActive) {
            startLocationUpdates()
            tryGetLastLocationAndCheck()
        }
    }

    /**
     * Runs the checks at once from a cached fix, GPS first, then network. If neither has one, the
     * check still runs with the previous fix. Any exception is swallowed.
     */
    @SuppressLint("MissingPermission")
    private fun tryGetLastLocationAndCheck() {
        if (!isInitialized || locationManager == null) return
        try {
            if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return
            }
            // GPS 无缓存位置时退回网络定位
            val location = locationManager?.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                ?: locationManager?.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
            if (location != null) {
                currentDriverLat = location.latitude
                currentDriverLng = location.longitude
            }
            checkProximityImmediately()
        } catch (e: Exception) { }
    }

    private fun saveState() {
        val p = prefs ?: return
        // The inner apply() resolves to SharedPreferences.Editor.apply, which writes
        // asynchronously; the outer apply is Kotlin's scope function.
        p.edit()?.apply {
            putBoolean(KEY_IS_ACTIVE, isActive)
            putString(KEY_ORDER_ID, trackedOrderId)
            putString(KEY_ORDER_TYPE, trackedOrderType)
            putString(KEY_ORDER_STATUS, trackedOrderStatus)
            putString(KEY_PASSENGER_ID, passengerId)
            putFloat(KEY_START_LAT, startLat.toFloat())
            putFloat(KEY_START_LNG, startLng.toFloat())
            putFloat(KEY_END_LAT, endLat.toFloat())
            putFloat(KEY_END_LNG, endLng.toFloat())
            putBoolean(KEY_START_NOTIFIED, hasNotifiedStartProximity)
            putBoolean(KEY_END_NOTIFIED, hasNotifiedEndProximity)
            putFloat(KEY_TRIP_DISTANCE, tripDistance)
            putFloat(KEY_PICKUP_DISTANCE, pickupDistance)
            apply()
        }
    }

    /**
     * Registers one GPS listener, and the guards make repeated calls no-ops. isLocationUpdating is
     * set before the request and rolled back if the request throws, so a later call can retry.
     */
    @SuppressLint("MissingPermission")
    private fun startLocationUpdates() {
        if (isLocationUpdating) {
            Log.d(TAG, "startLocationUpdates: already updating")
            return
        }
        if (!isInitialized) {
            Log.d(TAG, "startLocationUpdates: not initialized")
            return
        }
        if (locationManager == null) {
            Log.d(TAG, "startLocationUpdates: locationManager is null")
            return
        }
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "startLocationUpdates: no permission")
            return
        }

        isLocationUpdating = true
        // Runs on the main looper. Every fix is stored and passed to listeners even without a
        // trip; reporting needs the service on and a driver id, and proximity checks need an
        // active trip.
        val listener = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                currentDriverLat = location.latitude
                currentDriverLng = location.longitude
                Log.d(TAG, "internal GPS update: ($currentDriverLat, $currentDriverLng) status=$trackedOrderStatus active=$isActive serviceStarted=$isServiceStarted")

                if (isServiceStarted && driverId.isNotEmpty()) {
                    reportLocationToServer(currentDriverLat, currentDriverLng)
                }

                for (listener in listeners) {
                    listener.onDriverLocationUpdate(currentDriverLat, currentDriverLng)
                }

                if (!isActive) return
                // Status picks the target: en route checks the pickup, picked up or in progress
                // checks the drop-off, and other statuses only update the position.
                when (trackedOrderStatus) {
                    OrderStatus.STATUS_DRIVER_EN_ROUTE -> checkDistanceToStart()
                    OrderStatus.STATUS_PICKUP_CONFIRMED, OrderStatus.STATUS_IN_PROGRESS -> checkDistanceToEnd()
                }
            }
        }
        gpsLocationListener = listener
        try {
            // Only the GPS provider is subscribed; the network provider is used solely for the
            // last known fix.
            locationManager?.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                LOCATION_UPDATE_INTERVAL,
                0f,
                listener,
                Looper.getMainLooper()
            )
        } catch (e: SecurityException) {
            isLocationUpdating = false
        } catch (e: IllegalArgumentException) {
            isLocationUpdating = false
        }
    }

    /**
     * Returns at once when not updating; errors from removeUpdates are ignored and the state is
     * reset anyway.
     */
    private fun stopLocationUpdates() {
        if (!isLocationUpdating) return
        gpsLocationListener?.let {
            try { locationManager?.removeUpdates(it) } catch (e: Exception) {}
        }
        gpsLocationListener = null
        isLocationUpdating = false
    }

    /**
     * Result and errors are discarded; nothing is retried, and the next fix sends a new report.
     */
    private fun reportLocationToServer(lat: Double, lng: Double) {
        ApiClient.updateLocation(driverId, lat, lng, object : ApiClient.ApiCallback {
            override fun onSuccess(response: String) {}
            override fun onFailure(error: String) {}
        })
    }

    /**
     * Distance is recomputed on every fix even after notifying, so distanceToStartMeters stays
     * current. The flag is saved before listeners run, so a restart does not announce again.
     */
    private fun checkDistanceToStart() {
        if (startLat == 0.0 || startLng == 0.0) return
        if (currentDriverLat == 0.0 || currentDriverLng == 0.0) return

        distanceToStartMeters = calculateStraightLineDistance(
            currentDriverLat, currentDriverLng,
            startLat, startLng
        )

        if (hasNotifiedStartProximity) return

        // Example at latitude 30: a fix 0.0005 degrees north and east of the pickup gives dx ≈
        // 55.7 m and dy ≈ 48.2 m, about 73.6 m, so the notice fires.
        if (distanceToStartMeters <= PROXIMITY_THRESHOLD_START_METERS) {
            hasNotifiedStartProximity = true
            saveState()
            for (listener in listeners) {
                listener.onProximityToStartReached()
            }
        }
    }

    /**
     * Auto-complete is tested before the 500 m notice and returns, so a first fix already within
     * 100 m while in progress ends the trip without onProximityToEndReached.
     */
    private fun checkDistanceToEnd() {
        if (endLat == 0.0 || endLng == 0.0) {
            Log.d(TAG, "checkDistanceToEnd: endLat/endLng is 0.0")
            return
        }
        if (currentDriverLat == 0.0 || currentDriverLng == 0.0) {
            Log.d(TAG, "checkDistanceToEnd: currentDriverLat/Lng is 0.0")
            return
        }

        distanceToEndMeters = calculateStraightLineDistance(
            currentDriverLat, currentDriverLng,
            endLat, endLng
        )

        Log.d(TAG, "checkDistanceToEnd: distance=$distanceToEndMeters threshold=${PROXIMITY_THRESHOLD_END_METERS} end=($endLat,$endLng) current=($currentDriverLat,$currentDriverLng)")

        // Example: in progress at 80 m ends the trip; at 300 m only the end notice fires; picked
        // up at 80 m gets only the notice.
        if (trackedOrderStatus == OrderStatus.STATUS_IN_PROGRESS && !hasAutoCompletedTrip && distanceToEndMeters <= AUTO_COMPLETE_THRESHOLD_METERS) {
            // Set before the request so later fixes do not send endTrip again while it is pending;
            // it stays set if the request fails.
            hasAutoCompletedTrip = true
            endTripAuto()
            return
        }

        if (hasNotifiedEndProximity) return

        if (distanceToEndMeters <= PROXIMITY_THRESHOLD_END_METERS) {
            hasNotifiedEndProximity = true
            saveState()
            for (listener in listeners) {
                listener.onProximityToEndReached()
            }
        }
    }

    /**
     * The response is handled on the main looper. Only a success field that reads as "true"
     * removes the order from ActiveOrderStore and reaches listeners with the raw response.
     * trackedOrderId is read when the response is handled, not when the request is sent, and
     * tracking is not stopped here.
     */
    private fun endTripAuto() {
        ApiClient.endTrip(
            trackedOrderId,
            trackedOrderType,
            passengerId,
            driverId,
            tripDistance,
            pickupDistance,
            needVehicleType,
            object : ApiClient.ApiCallback {
                override fun onSuccess(response: String) {
                    Handler(Looper.getMainLooper()).post {
                        try {
                            val json = JSONObject(response)
                            val success = json.optString("success") == "true"
                            if (success) {
                                ActiveOrderStore.removeOrder(trackedOrderId)
                                for (listener in listeners) {
                                    listener.onAutoCompleteTrip(response)
                                }
                            }
                        } catch (e: Exception) { }
                    }
                }

                override fun onFailure(error: String) {
                    Log.e(TAG, "自动结束行程失败: $error")
                }
            }
        )
    }

    /**
     * Makes the same decisions as the location callback but uses the cached fix after a state
     * change. Unlike checkDistanceToEnd, it measures the end with the haversine formula, and it
     * does not check isActive.
     */
    private fun checkProximityImmediately() {
        if (currentDriverLat == 0.0 || currentDriverLng == 0.0) return

        if (trackedOrderStatus == OrderStatus.STATUS_DRIVER_EN_ROUTE && startLat != 0.0 && startLng != 0.0) {
            distanceToStartMeters = calculateStraightLineDistance(
                currentDriverLat, currentDriverLng, startLat, startLng
            )
            if (!hasNotifiedStartProximity && distanceToStartMeters <= PROXIMITY_THRESHOLD_START_METERS) {
                hasNotifiedStartProximity = true
                saveState()
                for (listener in listeners) {
                    listener.onProximityToStartReached()
                }
            }
        }

        if ((trackedOrderStatus == OrderStatus.STATUS_PICKUP_CONFIRMED || trackedOrderStatus == OrderStatus.STATUS_IN_PROGRESS)
            && endLat != 0.0 && endLng != 0.0) {
            distanceToEndMeters = calculateHaversineDistanceMeters(
                currentDriverLat, currentDriverLng, endLat, endLng
            )
            // Auto-complete takes precedence; the 500 m notice is considered only when
            // auto-complete does not fire in this call.
            if (trackedOrderStatus == OrderStatus.STATUS_IN_PROGRESS && !hasAutoCompletedTrip && distanceToEndMeters <= AUTO_COMPLETE_THRESHOLD_METERS) {
                hasAutoCompletedTrip = true
                endTripAuto()
            } else if (!hasNotifiedEndProximity && distanceToEndMeters <= PROXIMITY_THRESHOLD_END_METERS) {
                hasNotifiedEndProximity = true
                saveState()
                for (listener in listeners) {
                    listener.onProximityToEndReached()
                }
            }
        }
    }

    /**
     * Flat-earth approximation: 111320 m per degree, with the longitude term scaled by the cosine
     * of the mean latitude. Only the sum of squares is used, so which axis is called dx does not
     * matter.
     */
    private fun calculateStraightLineDistance(
        lat1: Double, lng1: Double,
        lat2: Double, lng2: Double
    ): Double {
        val dx = (lat2 - lat1) * 111320.0
        val dy = (lng2 - lng1) * 111320.0 * kotlin.math.cos(Math.toRadians((lat1 + lat2) / 2.0))
        return kotlin.math.sqrt(dx * dx + dy * dy)
    }

    /**
     * Great-circle distance on a sphere of mean radius 6371 km, used only by
     * checkProximityImmediately.
     */
    private fun calculateHaversineDistanceMeters(
        lat1: Double, lng1: Double,
        lat2: Double, lng2: Double
    ): Double {
        val r = 6371000.0
        val dLat = Math.toRadians(lat2 - lat1)
        val dLng = Math.toRadians(lng2 - lng1)
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                Math.sin(dLng / 2) * Math.sin(dLng / 2)
        val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
        return r * c
    }

    /**
     * GPS keeps running while either the service is started or a trip is active.
     */
    private fun shouldStopLocationUpdates(): Boolean {
        return !isServiceStarted && !isActive
    }

    /**
     * Scales the straight distance to the end by the trip's road-to-straight ratio and fades the
     * extra toward 1 over the later part of the route. Returns distanceToEndMeters unchanged when
     * any input is non-positive or the road is not longer than the straight line.
     */
    fun estimateRoadRemainingMeters(
        totalRoadMeters: Double,
        haversineTotalMeters: Double
    ): Double {
        if (distanceToEndMeters <= 0 || haversineTotalMeters <= 0 || totalRoadMeters <= haversineTotalMeters) {
            return distanceToEndMeters
        }

        val ratio = totalRoadMeters / haversineTotalMeters
        // Farther than the whole straight trip, for example before pickup, so the full ratio
        // applies.
        if (distanceToEndMeters > haversineTotalMeters) {
            return distanceToEndMeters * ratio
        }

        val traveledHaversine = haversineTotalMeters - distanceToEndMeters
        // Within 1 km of either end the full ratio applies. Example: with road 12000 and straight
        // 10000, 9500 m left gives 11400.
        if (traveledHaversine < 1000.0 || distanceToEndMeters < 1000.0) {
            return distanceToEndMeters * ratio
        }

        val transitionStart = 1000.0
        val transitionLength = haversineTotalMeters - 2 * transitionStart
        if (transitionLength <= 0) {
            return distanceToEndMeters * ratio
        }

        // Same trip with 3000 m left: traveled 7000, progress (7000 − 1000) / 8000 = 0.75, t =
        // 0.5, smoothstep 0.5, factor 0.5, ratio 1.1, result 3300. At 5000 m left, progress is 0.5
        // and the full 1.2 applies.
        val progress = ((traveledHaversine - transitionStart) / transitionLength)
        val factor = if (progress < 0.5) {
            1.0
        } else {
            val t = (progress - 0.5) * 2.0
            val smooth = t * t * (3.0 - 2.0 * t)
            1.0 - smooth
        }

        val adjustedRatio = 1.0 + (ratio - 1.0) * factor
        return distanceToEndMeters * adjustedRatio
    }

    /**
     * Plain reads of in-memory state; the proximity flags describe the current phase and reset
     * with updateStatus.
     */
    fun getCurrentTrackedOrderId(): String = trackedOrderId

    fun isCurrentlyActive(): Boolean = isActive

    fun isEndProximityNotified(): Boolean = hasNotifiedEndProximity

    fun isStartProximityNotified(): Boolean = hasNotifiedStartProximity
}
