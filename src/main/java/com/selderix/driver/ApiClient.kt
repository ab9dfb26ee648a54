/*
 * Wraps each driver-side server endpoint in a method that turns its arguments into a small JSON
 * object, posts it to BASE_URL plus a fixed path, and reports the outcome through ApiCallback.
 * Every method hands its work to one shared four-thread pool, so the caller returns at once and
 * the callback later runs on a pool thread, never on the caller's thread. One OkHttpClient, one
 * executor and the media type live in the companion object and are shared by all calls. The only
 * required call order is that nothing may be sent after shutdownExecutor, which ends the pool for
 * good. A 2xx response with a body hands the raw body text to onSuccess, and turning that text
 * into data is left to the caller.
 */
package com.selderix.driver

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * The class itself has no members or state; everything lives in the companion object, so callers
 * use ApiClient.someMethod(...) and never need an instance.
 */
class ApiClient {
    
    /**
     * Implementations are invoked from a pool thread, so work that must happen on a particular
     * thread has to be moved there by the implementation. Because onSuccess is called inside each
     * method's try block, an exception thrown from onSuccess is caught and onFailure is then
     * called too, so one request can reach both methods.
     */
    interface ApiCallback {
        /**
         * Receives the whole response body read by body.string(), which also closes the response.
         * The text is passed on unchecked, so it can be any content the server sent with a 2xx
         * status, including an error object.
         */
        fun onSuccess(response: String)
        /**
         * Receives only a fixed message chosen by the calling method; the status code, error body
         * and exception are not passed on. A caller can tell an HTTP error from a network or
         * encoding failure only by comparing this text.
         */
        fun onFailure(error: String)
    }
    
    /**
     * Shared state for all requests, created the first time the companion is touched and kept for
     * the life of the process.
     */
    companion object {
        private val BASE_URL: String get() = System.getProperty("driver.api.url", "https://www.rideapp.example")
        /**
         * One client serves every method, so its connection pool is reused across calls. A connect
         * that takes over 5 seconds, or a single read or write that stalls over 10 seconds, throws
         * an IOException that the catch blocks report as a connection failure.
         */
        private val client = OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .writeTimeout(10, TimeUnit.SECONDS)
            .build()
        
        /**
         * At most four requests run at once; more wait in the pool's unbounded queue in submission
         * order. Requests that end up on different threads can finish, and reach the server, in
         * any order. Pool threads from the default factory are non-daemon and keep the JVM alive
         * until shutdownExecutor is called.
         */
        private val executor = Executors.newFixedThreadPool(4)
        
        /**
         * Sent as the Content-Type of every JSON body; the literal is well formed, so the
         * conversion yields a media type and not null.
         */
        private val JSON = "application/json; charset=utf-8".toMediaTypeOrNull()
        
        /**
         * Tasks already queued or running still finish, but any later executor.execute throws
         * RejectedExecutionException on the caller's thread, outside every try block, so that
         * callback is never called. The executor is a val and is not rebuilt, so requests cannot
         * resume in the same process after this.
         */
        fun shutdownExecutor() {
            executor.shutdown()
        }
        
        /**
         * Unlike the login and register methods, the account type is fixed to "driver" here
         * instead of being taken from the caller.
         */
        fun getVerificationCode(phone: String, callback: ApiCallback) {
            // Everything inside this block, from building the body to calling the callback, runs
            // on a pool thread; the same pattern repeats in every method below, changing only the
            // keys, the path and the failure message.
            executor.execute {
                try {
                    // Keys are the server's snake_case field names and must match exactly; the
                    // Kotlin parameter names play no part in the wire format.
                    val jsonObject = JSONObject()
                    jsonObject.put("phone", phone)
                    jsonObject.put("type", "driver")
                    
                    // toString gives compact JSON; toRequestBody encodes it as UTF-8, the charset
                    // named in the media type, so non-ASCII names or messages arrive intact.
                    val requestBody = jsonObject.toString().toRequestBody(JSON)
                    
                    // No header other than the body's content type is added anywhere in this
                    // client, so a caller's identity reaches the server only as the ids inside
                    // each body.
                    val request = Request.Builder()
                        .url("$BASE_URL/getVerificationCode")
                        .post(requestBody)
                        .build()
                    
                    // execute blocks this pool thread until the response headers arrive or a
                    // timeout fires; network errors and timeouts surface as IOException, handled
                    // by the catch below.
                    val response = client.newCall(request).execute()
                    
                    // isSuccessful covers status 200–299 only. Any 4xx or 5xx lands in onFailure
                    // with the fixed message; its body is not read, and the response is closed so
                    // its connection goes back to the pool.
                    if (response.isSuccessful && response.body != null) {
                        // The !! follows the null check in the condition. string() buffers the
                        // whole body in memory and closes the response, so this path needs no
                        // separate close; if reading the body fails partway, the IOException goes
                        // to the catch and onFailure follows.
                        callback.onSuccess(response.body!!.string())
                    } else {
                        response.close()
                        callback.onFailure("获取验证码失败")
                    }
                } catch (e: Exception) {
                    // Only getVerificationCode, loginWithPassword, loginWithVerificationCode and
                    // getEmailVerificationCode print the stack trace and use this longer message;
                    // every other method drops the exception silently with a shorter one. The
                    // catch also receives JSONException and anything thrown by onSuccess, all
                    // reported as a connection failure.
                    e.printStackTrace()
                    callback.onFailure("无法连接到服务器，请检查网络或服务端是否启动")
                }
            }
        }
        
        /**
         * The password is put into the body exactly as given, so any hashing or trimming must
         * happen before this call. type comes from the caller, unlike the fixed "driver" sent by
         * getVerificationCode.
         */
        fun loginWithPassword(phone: String, password: String, type: String, callback: ApiCallback) {
            executor.execute {
                try {
                    val jsonObject = JSONObject()
                    jsonObject.put("phone", phone)
                    jsonObject.put("password", password)
                    jsonObject.put("type", type)
                    
                    val requestBody = jsonObject.toString().toRequestBody(JSON)
                    
                    val request = Request.Builder()
                        .url("$BASE_URL/loginWithPassword")
                        .post(requestBody)
                        .build()
                    
                    val response = client.newCall(request).execute()
                    
                    if (response.isSuccessful && response.body != null) {
                        callback.onSuccess(response.body!!.string())
                    } else {
                        response.close()
                        callback.onFailure("登录失败")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback.onFailure("无法连接到服务器，请检查网络或服务端是否启动")
                }
            }
        }
        
        /**
         * Same as loginWithPassword except that verification_code replaces password; the two share
         * the same failure message, so the caller cannot tell from it which login form failed.
         */
        fun loginWithVerificationCode(phone: String, verificationCode: String, type: String, callback: ApiCallback) {
            executor.execute {
                try {
                    val jsonObject = JSONObject()
                    jsonObject.put("phone", phone)
                    jsonObject.put("verification_code", verificationCode)
                    jsonObject.put("type", type)
                    
                    val requestBody = jsonObject.toString().toRequestBody(JSON)
                    
                    val request = Request.Builder()
                        .url("$BASE_URL/loginWithVerificationCode")
                        .post(requestBody)
                        .build()
                    
                    val response = client.newCall(request).execute()
                    
                    if (response.isSuccessful && response.body != null) {
                        callback.onSuccess(response.body!!.string())
                    } else {
                        response.close()
                        callback.onFailure("登录失败")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback.onFailure("无法连接到服务器，请检查网络或服务端是否启动")
                }
            }
        }
        
        /**
         * Sends the phone along with the email; on an HTTP error it reports the same message as
         * the SMS code request.
         */
        fun getEmailVerificationCode(phone: String, email: String, type: String, callback: ApiCallback) {
            executor.execute {
                try {
                    val jsonObject = JSONObject()
                    jsonObject.put("phone", phone)
                    jsonObject.put("email", email)
                    jsonObject.put("type", type)
                    
                    val requestBody = jsonObject.toString().toRequestBody(JSON)
                    
                    val request = Request.Builder()
                        .url("$BASE_URL/getEmailVerificationCode")
                        .post(requestBody)
                        .build()
                    
                    val response = client.newCall(request).execute()
                    
                    if (response.isSuccessful && response.body != null) {
                        callback.onSuccess(response.body!!.string())
                    } else {
                        response.close()
                        callback.onFailure("获取验证码失败")
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    callback.onFailure("无法连接到服务器，请检查网络或服务端是否启动")
                }
            }
        }
        
        /**
         * All six parameters before the callback are Strings, so swapped positional arguments
         * compile and silently send wrong fields; named arguments avoid that here and in the other
         * register methods.
         */
        fun registerWithPassword(phone: String, name: String, password: String, type: String, driverLicense: String, callback: ApiCallback) {
            executor.execute {
                try {
                    val jsonObject = JSONObject()
                    jsonObject.put("phone", phone)
                    jsonObject.put("name", name)
                    jsonObject.put("password", password)
                    jsonObject.put("type", type)
                    jsonObject.put("driver_license", driverLicense)
                    
                    val requestBody = jsonObject.toString().toRequestBody(JSON)
                    
                    val request = Request.Builder()
                        .url("$BASE_URL/registerWithPassword")
                        .post(requestBody)
                        .build()
                    
                    val response = client.newCall(request).execute()
                    
                    if (response.isSuccessful && response.body != null) {
                        callback.onSuccess(response.body!!.string())
                    } else {
                        response.close()
                        callback.onFailure("注册失败")
                    }
                } catch (e: Exception) {
                    // From this method on the exception is discarded without printing, so a
                    // failure leaves no trace beyond the message given to onFailure.
                    callback.onFailure("连接服务器失败")
                }
            }
        }
        
        /**
         * Same as registerWithVerificationCode plus an email field; keys are added in the
         * parameter order shown, though the server only sees them as an unordered JSON object.
         */
        fun registerWithEmailCode(phone: String, email: String, name: String, verificationCode: String, type: String, driverLicense: String, callback: ApiCallback) {
            executor.execute {
                try {
                    val jsonObject = JSONObject()
                    jsonObject.put("phone", phone)
                    jsonObject.put("email", email)
                    jsonObject.put("name", name)
                    jsonObject.put("verification_code", verificationCode)
                    jsonObject.put("type", type)
                    jsonObject.put("driver_license", driverLicense)
                    
                    val requestBody = jsonObject.toString().toRequestBody(JSON)
                    
                    val request = Request.Builder()
                        .url("$BASE_URL/registerWithEmailCode")
                        .post(requestBody)
                        .build()
                    
                    val response = client.newCall(request).execute()
                    
                    if (response.isSuccessful && response.body != null) {
                        callback.onSuccess(response.body!!.string())
                    } else {
                        response.close()
                        callback.onFailure("注册失败")
                    }
                } catch (e: Exception) {
                    callback.onFailure("连接服务器失败")
                }
            }
        }
        
        /**
         * Same body as registerWithEmailCode without the email key, posted to its own path.
         */
        fun registerWithVerificationCode(phone: String, name: String, verificationCode: String, type: String, driverLicense: String, callback: ApiCallback) {
            executor.execute {
                try {
                    val jsonObject = JSONObject()
                    jsonObject.put("phone", phone)
                    jsonObject.put("name", name)
                    jsonObject.put("verification_code", verificationCode)
                    jsonObject.put("type", type)
                    jsonObject.put("driver_license", driverLicense)
                    
                    val requestBody = jsonObject.toString().toRequestBody(JSON)
                    
                    val request = Request.Builder()
                        .url("$BASE_URL/registerWithVerificationCode")
                        .post(requestBody)
                        .build()
                    
                    val response = client.newCall(request).execute()
                    
                    if (response.isSuccessful && response.body != null) {
                        callback.onSuccess(response.body!!.string())
                    } else {
                        response.close()
                        callback.onFailure("注册失败")
                    }
                } catch (e: Exception) {
                    callback.onFailure("连接服务器失败")
                }
            }
        }
        
        // 车辆管理相关接口
        fun getDriverCarsInfo(driverId: String, callback: ApiCallback) {
            // A read-only lookup that still uses POST so driver_id can travel in the body, like
            // most methods here; only getVehicleTypes uses GET.
            executor.execute {
                try {
                    val jsonObject = JSONObject()
                    jsonObject.put("driver_id", driverId)
                    
                    val requestBody = jsonObject.toString().toRequestBody(JSON)
                    
                    val request = Request.Builder()
                        .url("$BASE_URL/getDriverCarsInfo")
                        .post(requestBody)
                        .build()
                    
                    val response = client.newCall(request).execute()
                    
                    if (response.isSuccessful && response.body != null) {
                        callback.onSuccess(response.body!!.string())
                    } else {
                        response.close()
                        callback.onFailure("获取车辆信息失败")
                    }
                } catch (e: Exception) {
                    callback.onFailure("连接服务器失败")
                }
            }
        }
        
        /**
         * vehicleId is an Int and is written as a JSON number, while driver_id stays a JSON
         * string; for example driver "d1" and vehicle 7 give {"driver_id":"d1","vehicle_id":7}.
         */
        fun setCurrentVehicle(driverId: String, vehicleId: Int, callback: ApiCallback) {
            executor.execute {
                try {
                    val jsonObject = JSONObject()
                    jsonObject.put("driver_id", driverId)
                    jsonObject.put("vehicle_id", vehicleId)
                    
                    val requestBody = jsonObject.toString().toRequestBody(JSON)
                    
                    val request = Request.Builder()
                        .url("$BASE_URL/setCurrentVehicle")
                        .post(requestBody)
                        .build()
                    
                    val response = client.newCall(request).execute()
                    
                    if (response.isSuccessful && response.body != null) {
                        callback.onSuccess(response.body!!.string())
                    } else {
                        response.close()
                        callback.onFailure("设置车辆失败")
                    }
                } catch (e: Exception) {
                    callback.onFailure("连接服务器失败")
                }
            }
        }
        
        /**
         * Posts to /updateDriverLocation, a path that differs from the method name. A NaN or
         * infinite lat or lng makes JSONObject.put throw JSONException, so onFailure reports a
         * connection failure although no request was sent. When called repeatedly, each update is
         * a separate task, and two updates on different pool threads can reach the server in
         * either order.
         */
        fun updateLocation(driverId: String, lat: Double, lng: Double, callback: ApiCallback) {
            executor.execute {
                try {
                    val jsonObject = JSONObject()
                    jsonObject.put("driver_id", driverId)
                    jsonObject.put("lat", lat)
                    jsonObject.put("lng", lng)
                    
                    val requestBody = jsonObject.toString().toRequestBody(JSON)
                    
                    val request = Request.Builder()
                        .url("$BASE_URL/updateDriverLocation")
                        .post(requestBody)
                        .build()
                    
                    val response = client.newCall(request).execute()
                    
                    if (response.isSuccessful && response.body != null) {
                        callback.onSuccess(response.body!!.string())
                    } else {
                        response.close()
                        callback.onFailure("更新位置失败")
                    }
                } catch (e: Exception) {
                    callback.onFailure("连接服务器失败")
                }
            }
        }
        
        /**
         * Five String parameters are sent as given, including the driver's display name next to
         * the ids; every value is a String, so argument order must be checked at the call site.
         */
        fun requestOrder(driverId: String, orderId: String, orderType: String, passengerId: String, driverName: String, callback: ApiCallback) {
            executor.execute {
                try {
                    val jsonObject = JSONObject()
                    jsonObject.put("driver_id", driverId)
                    jsonObject.put("order_id", orderId)
                    jsonObject.put("order_type", orderType)
                    jsonObject.put("passenger_id", passengerId)
                    jsonObject.put("driver_name", driverName)
                    
                    val requestBody = jsonObject.toString().toRequestBody(JSON)
                    
                    val request = Request.Builder()
                        .url("$BASE_URL/requestOrder")
                        .post(requestBody)
                        .build()
                    
                    val response = client.newCall(request).execute()
                    
                    if (response.isSuccessful && response.body != null) {
                        callback.onSuccess(response.body!!.string())
                    } else {
                        response.close()
                        callback.onFailure("请求接单失败")
                    }
                } catch (e: Exception) {
                    callback.onFailure("连接服务器失败")
                }
            }
        }
        
        /**
         * driverEnRoute, driverArrived, startTrip and endTrip each post on their own, with no
         * client-side check of trip order. Issuing the next step before the previous callback
         * returns can let both run at once on different pool threads and reach the server in the
         * wrong order, so callers should wait for each callback. pickup_distance is sent as the
         * raw number.
         */
        fun driverEnRoute(orderId: String, orderType: String, driverId: String, passengerId: String, pickupDistance: Double, callback: ApiCallback) {
            executor.execute {
                try {
                    val jsonObject = JSONObject()
                    jsonObject.put("order_id", orderId)
                    jsonObject.put("order_type", orderType)
                    jsonObject.put("driver_id", driverId)
                    jsonObject.put("passenger_id", passengerId)
                    jsonObject.put("pickup_distance", pickupDistance)
                    
                    val requestBody = jsonObject.toString().toRequestBody(JSON)
                    
                    val request = Request.Builder()
                        .url("$BASE_URL/driverEnRoute")
                        .post(requestBody)
                        .build()
                    
                    val response = client.newCall(request).execute()
                    
                    if (response.isSuccessful && response.body != null) {
                        callback.onSuccess(response.body!!.string())
                    } else {
                        response.close()
                        callback.onFailure("更新状态失败")
                    }
                } catch (e: Exception) {
                    callback.onFailure("连接服务器失败")
                }
            }
        }
        
        /**
         * Its body has the same four keys as startTrip; only the path and failure message differ,
         * and the message is shared with driverEnRoute.
         */
        fun driverArrived(orderId: String, orderType: String, driverId: String, passengerId: String, callback: ApiCallback) {
            executor.execute {
                try {
                    val jsonObject = JSONObject()
                    jsonObject.put("order_id", orderId)
                    jsonObject.put("order_type", orderType)
                    jsonObject.put("driver_id", driverId)
                    jsonObject.put("passenger_id", passengerId)
                    
                    val requestBody = jsonObject.toString().toRequestBody(JSON)
                    
                    val request = Request.Builder()
                        .url("$BASE_URL/driverArrived")
                        .post(requestBody)
                        .build()
                    
                    val response = client.newCall(request).execute()
                    
                    if (response.isSuccessful && response.body != null) {
                        callback.onSuccess(response.body!!.string())
                    } else {
                        response.close()
                        callback.onFailure("更新状态失败")
                    }
                } catch (e: Exception) {
                    callback.onFailure("连接服务器失败")
                }
            }
        }
        
        /**
         * Same body shape as driverArrived; a trip should normally be started only after the
         * arrival call has reported back.
         */
        fun startTrip(orderId: String, orderType: String, driverId: String, passengerId: String, callback: ApiCallback) {
            executor.execute {
                try {
                    val jsonObject = JSONObject()
                    jsonObject.put("order_id", orderId)
                    jsonObject.put("order_type", orderType)
                    jsonObject.put("driver_id", driverId)
                    jsonObject.put("passenger_id", passengerId)
                    
                    val requestBody = jsonObject.toString().toRequestBody(JSON)
                    
                    val request = Request.Builder()
                        .url("$BASE_URL/startTrip")
                        .post(requestBody)
                        .build()
                    
                    val response = client.newCall(request).execute()
                    
                    if (response.isSuccessful && response.body != null) {
                        callback.onSuccess(response.body!!.string())
                    } else {
                        response.close()
                        callback.onFailure("开始行程失败")
                    }
                } catch (e: Exception) {
                    callback.onFailure("连接服务器失败")
                }
            }
        }
        
        /**
         * Takes passengerId before driverId, the reverse of driverArrived and startTrip; both are
         * Strings, so swapped arguments compile and send the ids under the wrong keys. distance
         * and pickupDistance are sent as JSON numbers, and vehicleType as given.
         */
        fun endTrip(orderId: String, orderType: String, passengerId: String, driverId: String, distance: Float, pickupDistance: Float, vehicleType: String, callback: ApiCallback) {
            executor.execute {
                try {
                    val jsonObject = JSONObject()
                    jsonObject.put("order_id", orderId)
                    jsonObject.put("order_type", orderType)
                    jsonObject.put("passenger_id", passengerId)
                    jsonObject.put("driver_id", driverId)
                    jsonObject.put("distance", distance)
                    jsonObject.put("pickup_distance", pickupDistance)
                    jsonObject.put("vehicle_type", vehicleType)
                    
                    val requestBody = jsonObject.toString().toRequestBody(JSON)
                    
                    val request = Request.Builder()
                        .url("$BASE_URL/endTrip")
                        .post(requestBody)
                        .build()
                    
                    val response = client.newCall(request).execute()
                    
                    if (response.isSuccessful && response.body != null) {
                        callback.onSuccess(response.body!!.string())
                    } else {
                        response.close()
                        callback.onFailure("结束行程失败")
                    }
                } catch (e: Exception) {
                    callback.onFailure("连接服务器失败")
                }
            }
        }
        
        /**
         * driverId defaults to an empty string that is still sent, so the body always has a
         * driver_id key, unlike sendMessage, which drops an empty sender_name. Because the default
         * sits before callback, using it needs a named argument, for example callback = object :
         * ApiCallback { ... }.
         */
        fun cancelOrder(orderId: String, passengerId: String, userType: String, orderType: String, driverId: String = "", callback: ApiCallback) {
            executor.execute {
                try {
                    val jsonObject = JSONObject()
                    jsonObject.put("order_id", orderId)
                    jsonObject.put("order_type", orderType)
                    jsonObject.put("user_type", userType)
                    jsonObject.put("passenger_id", passengerId)
                    jsonObject.put("driver_id", driverId)
                    
                    val requestBody = jsonObject.toString().toRequestBody(JSON)
                    
                    val request = Request.Builder()
                        .url("$BASE_URL/cancelOrder")
                        .post(requestBody)
                        .build()
                    
                    val response = client.newCall(request).execute()
                    
                    if (response.isSuccessful && response.body != null) {
                        callback.onSuccess(response.body!!.string())
                    } else {
                        response.close()
                        callback.onFailure("取消订单失败")
                    }
                } catch (e: Exception) {
                    callback.onFailure("连接服务器失败")
                }
            }
        }

        // 消息相关接口
    fun sendMessage(orderId: String, senderId: String, receiverId: String, content: String, senderType: String, receiverType: String, senderName: String = "", callback: ApiCallback) {
        // senderName defaults to empty; because callback follows it, a call that relies on the
        // default must pass callback by name. ApiCallback is a plain interface, not a fun
        // interface, so it cannot be passed as a lambda.
        executor.execute {
            try {
                val jsonObject = JSONObject()
                jsonObject.put("order_id", orderId)
                jsonObject.put("sender_id", senderId)
                jsonObject.put("receiver_id", receiverId)
                jsonObject.put("content", content)
                jsonObject.put("sender_type", senderType)
                jsonObject.put("receiver_type", receiverType)
                // An empty name leaves the sender_name key out entirely rather than sending "", so
                // the server sees no such field at all.
                if (senderName.isNotEmpty()) {
                    jsonObject.put("sender_name", senderName)
                }
                
                val requestBody = jsonObject.toString().toRequestBody(JSON)
                
                val request = Request.Builder()
                    .url("$BASE_URL/sendMessage")
                    .post(requestBody)
                    .build()
                
                val response = client.newCall(request).execute()
                
                if (response.isSuccessful && response.body != null) {
                    callback.onSuccess(response.body!!.string())
                } else {
                    response.close()
                    callback.onFailure("发送消息失败")
                }
            } catch (e: Exception) {
                callback.onFailure("连接服务器失败")
            }
        }
    }
        
        /**
         * Only the user and order ids are sent; which messages come back, and in what order, is
         * decided by the server and passed through as raw text.
         */
        fun getMessages(userId: String, orderId: String, callback: ApiCallback) {
            executor.execute {
                try {
                    val jsonObject = JSONObject()
                    jsonObject.put("user_id", userId)
                    jsonObject.put("order_id", orderId)
                    
                    val requestBody = jsonObject.toString().toRequestBody(JSON)
                    
                    val request = Request.Builder()
                        .url("$BASE_URL/getMessages")
                        .post(requestBody)
                        .build()
                    
                    val response = client.newCall(request).execute()
                    
                    if (response.isSuccessful && response.body != null) {
                        callback.onSuccess(response.body!!.string())
                    } else {
                        response.close()
                        callback.onFailure("获取消息失败")
                    }
                } catch (e: Exception) {
                    callback.onFailure("连接服务器失败")
                }
            }
        }

        // 司机订单相关接口
    fun getDriverOrders(driverId: String, callback: ApiCallback) {
        // Differs from getDriverHistoryOrders only in path and failure message; both send a body
        // with just driver_id.
        executor.execute {
            try {
                val jsonObject = JSONObject()
                jsonObject.put("driver_id", driverId)
                
                val requestBody = jsonObject.toString().toRequestBody(JSON)
                
                val request = Request.Builder()
                    .url("$BASE_URL/getDriverOrders")
                    .post(requestBody)
                    .build()
                
                val response = client.newCall(request).execute()
                
                if (response.isSuccessful && response.body != null) {
                    callback.onSuccess(response.body!!.string())
                } else {
                    response.close()
                    callback.onFailure("获取在线订单失败")
                }
            } catch (e: Exception) {
                callback.onFailure("连接服务器失败")
            }
        }
    }

    /**
     * Same body as getDriverOrders, posted to the history path.
     */
    fun getDriverHistoryOrders(driverId: String, callback: ApiCallback) {
        executor.execute {
            try {
                val jsonObject = JSONObject()
                jsonObject.put("driver_id", driverId)
                
                val requestBody = jsonObject.toString().toRequestBody(JSON)
                
                val request = Request.Builder()
                    .url("$BASE_URL/getDriverHistoryOrders")
                    .post(requestBody)
                    .build()
                
                val response = client.newCall(request).execute()
                
                if (response.isSuccessful && response.body != null) {
                    callback.onSuccess(response.body!!.string())
                } else {
                    response.close()
                    callback.onFailure("获取历史订单失败")
                }
            } catch (e: Exception) {
                callback.onFailure("连接服务器失败")
            }
        }
    }

    /**
     * dispatchMode is sent as a free string with no check against any set of values on this side.
     */
    fun updateDriverDispatchMode(driverId: String, dispatchMode: String, callback: ApiCallback) {
        executor.execute {
            try {
                val jsonObject = JSONObject()
                jsonObject.put("driver_id", driverId)
                jsonObject.put("dispatch_mode", dispatchMode)
                
                val requestBody = jsonObject.toString().toRequestBody(JSON)
                
                val request = Request.Builder()
                    .url("$BASE_URL/updateDriverDispatchMode")
                    .post(requestBody)
                    .build()
                
                val response = client.newCall(request).execute()
                
                if (response.isSuccessful && response.body != null) {
                    callback.onSuccess(response.body!!.string())
                } else {
                    response.close()
                    callback.onFailure("更新派单模式失败")
                }
            } catch (e: Exception) {
                callback.onFailure("连接服务器失败")
            }
        }
    }

    /**
     * Uses the driver_id key, while deleteAccount uses user_id for the same kind of id. The client
     * keeps no session state, so there is nothing to clear locally when this call succeeds.
     */
    fun logout(driverId: String, type: String, callback: ApiCallback) {
        executor.execute {
            try {
                val jsonObject = JSONObject()
                jsonObject.put("driver_id", driverId)
                jsonObject.put("type", type)
                
                val requestBody = jsonObject.toString().toRequestBody(JSON)
                
                val request = Request.Builder()
                    .url("$BASE_URL/logout")
                    .post(requestBody)
                    .build()
                
                val response = client.newCall(request).execute()
                
                if (response.isSuccessful && response.body != null) {
                    callback.onSuccess(response.body!!.string())
                } else {
                    response.close()
                    callback.onFailure("退出登录失败")
                }
            } catch (e: Exception) {
                callback.onFailure("连接服务器失败")
            }
        }
    }

    /**
     * The only account method whose keys are user_id and user_type; the outcome is reported like
     * any other call, with no extra confirmation step on this side.
     */
    fun deleteAccount(userId: String, userType: String, callback: ApiCallback) {
        executor.execute {
            try {
                val jsonObject = JSONObject()
                jsonObject.put("user_id", userId)
                jsonObject.put("user_type", userType)
                
                val requestBody = jsonObject.toString().toRequestBody(JSON)
                
                val request = Request.Builder()
                    .url("$BASE_URL/deleteAccount")
                    .post(requestBody)
                    .build()
                
                val response = client.newCall(request).execute()
                
                if (response.isSuccessful && response.body != null) {
                    callback.onSuccess(response.body!!.string())
                } else {
                    response.close()
                    callback.onFailure("注销账号失败")
                }
            } catch (e: Exception) {
                callback.onFailure("连接服务器失败")
            }
        }
    }

    // 实时更新相关接口
    fun getOrderStatusUpdates(driverId: String, lastUpdateTime: String, callback: ApiCallback) {
        // The driver's id goes out under user_id with user_type fixed to "driver". lastUpdateTime
        // is sent unchanged, so the caller must keep it between calls in whatever format the
        // server uses.
        executor.execute {
            try {
                val jsonObject = JSONObject()
                jsonObject.put("user_id", driverId)
                jsonObject.put("user_type", "driver")
                jsonObject.put("last_update_time", lastUpdateTime)
                
                val requestBody = jsonObject.toString().toRequestBody(JSON)
                
                val request = Request.Builder()
                    .url("$BASE_URL/getOrderStatusUpdates")
                    .post(requestBody)
                    .build()
                
                val response = client.newCall(request).execute()
                
                if (response.isSuccessful && response.body != null) {
                    callback.onSuccess(response.body!!.string())
                } else {
                    response.close()
                    callback.onFailure("获取订单状态更新失败")
                }
            } catch (e: Exception) {
                callback.onFailure("连接服务器失败")
            }
        }
    }

    /**
     * The Boolean becomes a JSON true or false, not a string or a 0/1 number.
     */
    fun updateDriverAcceptance(driverId: String, acceptance: Boolean, callback: ApiCallback) {
        executor.execute {
            try {
                val jsonObject = JSONObject()
                jsonObject.put("driver_id", driverId)
                jsonObject.put("acceptance", acceptance)
                
                val requestBody = jsonObject.toString().toRequestBody(JSON)
                
                val request = Request.Builder()
                    .url("$BASE_URL/updateDriverAcceptance")
                    .post(requestBody)
                    .build()
                
                val response = client.newCall(request).execute()
                
                if (response.isSuccessful && response.body != null) {
                    callback.onSuccess(response.body!!.string())
                } else {
                    response.close()
                    callback.onFailure("更新出车状态失败")
                }
            } catch (e: Exception) {
                callback.onFailure("连接服务器失败")
            }
        }
    }

    /**
     * Six String fields are sent as given; no vehicle id is passed in, and the response body is
     * handed on unread.
     */
    fun addDriverVehicle(driverId: String, plate: String, vehicleType: String, brand: String, model: String, color: String, callback: ApiCallback) {
        executor.execute {
            try {
                val jsonObject = JSONObject()
                jsonObject.put("driver_id", driverId)
                jsonObject.put("plate", plate)
                jsonObject.put("vehicle_type", vehicleType)
                jsonObject.put("brand", brand)
                jsonObject.put("model", model)
                jsonObject.put("color", color)
                
                val requestBody = jsonObject.toString().toRequestBody(JSON)
                
                val request = Request.Builder()
                    .url("$BASE_URL/addDriverVehicle")
                    .post(requestBody)
                    .build()
                
                val response = client.newCall(request).execute()
                
                if (response.isSuccessful && response.body != null) {
                    callback.onSuccess(response.body!!.string())
                } else {
                    response.close()
                    callback.onFailure("添加车辆失败")
                }
            } catch (e: Exception) {
                callback.onFailure("连接服务器失败")
            }
        }
    }

    /**
     * Same body shape as setCurrentVehicle, with vehicle_id as a JSON number, posted to the delete
     * path.
     */
    fun deleteDriverVehicle(driverId: String, vehicleId: Int, callback: ApiCallback) {
        executor.execute {
            try {
                val jsonObject = JSONObject()
                jsonObject.put("driver_id", driverId)
                jsonObject.put("vehicle_id", vehicleId)
                
                val requestBody = jsonObject.toString().toRequestBody(JSON)
                
                val request = Request.Builder()
                    .url("$BASE_URL/deleteDriverVehicle")
                    .post(requestBody)
                    .build()
                
                val response = client.newCall(request).execute()
                
                if (response.isSuccessful && response.body != null) {
                    callback.onSuccess(response.body!!.string())
                } else {
                    response.close()
                    callback.onFailure("删除车辆失败")
                }
            } catch (e: Exception) {
                callback.onFailure("连接服务器失败")
            }
        }
    }

    /**
     * The only GET request and the only method with no request body, so no Content-Type is sent;
     * it takes no arguments besides the callback.
     */
    fun getVehicleTypes(callback: ApiCallback) {
        executor.execute {
            try {
                // Builder already defaults to GET; .get() makes the method explicit.
                val request = Request.Builder()
                    .url("$BASE_URL/getVehicleTypes")
                    .get()
                    .build()
                
                val response = client.newCall(request).execute()
                
                if (response.isSuccessful && response.body != null) {
                    callback.onSuccess(response.body!!.string())
                } else {
                    response.close()
                    callback.onFailure("获取车辆类型失败")
                }
            } catch (e: Exception) {
                callback.onFailure("连接服务器失败")
            }
        }
    }

    /**
     * Posts to /getOrdersNearby, a path that differs from the method name. radius defaults to 5.0
     * and is sent as a raw number whose unit this code does not fix. Like lat and lng, a NaN or
     * infinite value makes put throw. Using the default requires passing callback by name.
     */
    fun getNearbyOrders(driverId: String, lat: Double, lng: Double, radius: Double = 5.0, callback: ApiCallback) {
        executor.execute {
            try {
                val jsonObject = JSONObject()
                jsonObject.put("driver_id", driverId)
                jsonObject.put("lat", lat)
                jsonObject.put("lng", lng)
                jsonObject.put("radius", radius)
                
                val requestBody = jsonObject.toString().toRequestBody(JSON)
                
                val request = Request.Builder()
                    .url("$BASE_URL/getOrdersNearby")
                    .post(requestBody)
                    .build()
                
                val response = client.newCall(request).execute()
                
                if (response.isSuccessful && response.body != null) {
                    callback.onSuccess(response.body!!.string())
                } else {
                    response.close()
                    callback.onFailure("获取附近订单失败")
                }
            } catch (e: Exception) {
                callback.onFailure("连接服务器失败")
            }
        }
    }

    /**
     * rating is sent as given with no range check, so a value such as 0 or 10 reaches the server
     * unchanged; comment may be empty and is still included.
     */
    fun submitDriverRating(orderId: String, passengerId: String, driverId: String, rating: Int, comment: String, orderType: String, callback: ApiCallback) {
        executor.execute {
            try {
                val jsonObject = JSONObject()
                jsonObject.put("order_id", orderId)
                jsonObject.put("passenger_id", passengerId)
                jsonObject.put("driver_id", driverId)
                jsonObject.put("rating", rating)
                jsonObject.put("comment", comment)
                jsonObject.put("order_type", orderType)
                
                val requestBody = jsonObject.toString().toRequestBody(JSON)
                
                val request = Request.Builder()
                    .url("$BASE_URL/submitDriverRating")
                    .post(requestBody)
                    .build()
                
                val response = client.newCall(request).execute()
                
                if (response.isSuccessful && response.body != null) {
                    callback.onSuccess(response.body!!.string())
                } else {
                    response.close()
                    callback.onFailure("提交评价失败")
                }
            } catch (e: Exception) {
                callback.onFailure("连接服务器失败")
            }
        }
    }

    /**
     * orderType defaults to "passenger", so a call that omits it asks for a passenger-type order.
     * To use that default, callback must be passed by name.
     */
    fun getOrderById(orderId: String, orderType: String = "passenger", callback: ApiCallback) {
        executor.execute {
            try {
                val jsonObject = JSONObject()
                jsonObject.put("order_id", orderId)
                jsonObject.put("order_type", orderType)
                
                val requestBody = jsonObject.toString().toRequestBody(JSON)
                
                val request = Request.Builder()
                    .url("$BASE_URL/getOrderById")
                    .post(requestBody)
                    .build()
                
                val response = client.newCall(request).execute()
                
                if (response.isSuccessful && response.body != null) {
                    callback.onSuccess(response.body!!.string())
                } else {
                    response.close()
                    callback.onFailure("获取订单失败")
                }
            } catch (e: Exception) {
                callback.onFailure("连接服务器失败")
            }
        }
    }
    }
}
