/*
 * Keeps the driver's WebSocket open as a started service. The companion's start and stop send
 * intents to it, each start command connects under the current driver id, and destruction
 * disconnects.
 */
package com.selderix.driver

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/**
 * 保持司机端 WebSocket 连接的服务
 */
class WebSocketService : Service() {

    companion object {
        fun start(context: Context) {
            context.startService(Intent(context, WebSocketService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, WebSocketService::class.java))
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // connect returns early when a socket is already open, so repeated starts are harmless.
        WebSocketClient.connect(DriverDataManager.driverId, "driver")
        // START_STICKY has the system recreate the service after it is killed, so onStartCommand
        // runs again, possibly with a null intent, and reconnects. The intent is never read.
        return START_STICKY
    }

    override fun onDestroy() {
        WebSocketClient.disconnect()
        super.onDestroy()
    }

    /**
     * The service is only started, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
