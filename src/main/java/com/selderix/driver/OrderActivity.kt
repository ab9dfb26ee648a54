package com.selderix.driver

import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

class OrderActivity : AppCompatActivity() {

    data class MessageItem(val sender: String, val content: String, val time: String, val isFromPassenger: Boolean)

    val messages = mutableListOf<MessageItem>()
    lateinit var messageAdapter: MessageListAdapter
    lateinit var driveToStartButton: Button
    var currentStatus = ""
    var orderId = ""
    var orderType = ""
    var startLat = 0.0
    var startLng = 0.0
    var endLat = 0.0
    var endLng = 0.0
    var passengerId = ""
    var distance = 0.0
    var pickupDistance = 0.0
    var needVehicleType = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order)
        driveToStartButton = findViewById(R.id.driveToStartButton)
        messageAdapter = MessageListAdapter(this, R.layout.driver_item_message, emptyList())
    }

    fun saveMessagesToLocal() {}

    fun updateUI() {}
}
