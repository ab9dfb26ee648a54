package com.selderix.driver

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

class WebSocketService : Service() {

    companion object {
        fun start(context: Context) {
            context.startService(Intent(context, WebSocketService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, WebSocketService::class.java))
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
