/*
 * Posts local notifications for trip status changes and chat messages. init must run first: it
 * stores the application context and creates both channels. Until then, the show methods return
 * without posting anything. Each show method builds an intent that opens MainActivity, wraps it in
 * an immutable PendingIntent and posts under an id derived from the order id. A later notification
 * of the same kind for the same order therefore replaces the earlier one.
 */
package com.selderix.driver

import android.content.Context
import android.content.Intent
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.os.Build
import androidx.core.app.NotificationCompat

/**
 * 本地推送通知辅助类（驾驶员端）
 */
object NotificationHelper {

    private const val CHANNEL_ORDERS = "order_updates"
    private const val CHANNEL_CHAT = "chat_messages"
    /**
     * The application context is stored, not the context passed to init.
     */
    private var appContext: Context? = null

    fun init(ctx: Context) {
        appContext = ctx.applicationContext
        createChannels()
    }

    private fun createChannels() {
        val ctx = appContext ?: return
        // Channels exist only from Android 8.0 (API 26). On older versions no channel is created
        // and the builder's channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
                ?: return
            // Creating a channel that already exists does not change its importance, so calling
            // init again only refreshes the name and description.
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_ORDERS,
                    "行程状态",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply { description = "行程状态更新通知" }
            )
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL_CHAT,
                    "聊天消息",
                    NotificationManager.IMPORTANCE_HIGH
                ).apply { description = "聊天消息通知" }
            )
        }
    }

    fun showOrderNotification(orderId: String, status: String, message: String) {
        val ctx = appContext ?: return
        val intent = Intent(ctx, MainActivity::class.java).apply {
            // NEW_TASK is required when an activity is started from a non-activity context.
            // CLEAR_TOP brings an existing MainActivity forward and closes the activities above
            // it.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            ctx,
            (orderId + "_driver").hashCode() and 0x7FFFFFFF,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(ctx, CHANNEL_ORDERS)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle("行程状态更新")
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        // The same derived value serves as the notification id, so each order keeps one status
        // notification.
        val id = (orderId + "_driver").hashCode() and 0x7FFFFFFF
        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(id, notification)
    }

    fun showChatNotification(orderId: String, senderName: String, content: String) {
        val ctx = appContext ?: return
        val intent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            ctx,
            ("driver_chat_$orderId").hashCode() and 0x7FFFFFFF,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        // BigTextStyle lets a long message expand beyond one line in the shade.
        val notification = NotificationCompat.Builder(ctx, CHANNEL_CHAT)
            .setSmallIcon(android.R.drawable.ic_dialog_email)
            .setContentTitle("来自 $senderName 的消息")
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .build()
        // The "driver_chat_" prefix gives a different string from the status key "<id>_driver", so
        // chat and status notifications for one order normally get separate ids.
        val id = ("driver_chat_$orderId").hashCode() and 0x7FFFFFFF
        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(id, notification)
    }
}
