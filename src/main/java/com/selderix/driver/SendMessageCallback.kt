/*
 * Handles the server's reply after a chat message is sent. On success it clears the input and
 * appends the message locally with sender "我" and the current time. It then refreshes and scrolls
 * the list and saves the messages. Any failure shows a toast, and every outcome enables the send
 * button.
 */
package com.selderix.driver

import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/**
 * 发送消息回调
 */
class SendMessageCallback(
    private val activity: OrderActivity,
    private val messageInput: EditText,
    private val content: String,
    private val sendMessageButton: Button
) : ApiClient.ApiCallback {
    override fun onSuccess(response: String) {
        activity.runOnUiThread {
            try {
                val result = JSONObject(response)
                if (result.getString("success") == "true") {
                    messageInput.text.clear()
                    // The timestamp comes from the device clock, not from the server reply.
                    val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
                    // The stored text is the content captured when the callback was built, because
                    // the input was cleared just above.
                    activity.messages.add(OrderActivity.MessageItem("我", content, time, false))
                    activity.messageAdapter.notifyDataSetChanged()
                    // Selecting index size - 1 scrolls the list to the message just added.
                    activity.findViewById<ListView>(R.id.messageListView).setSelection(activity.messages.size - 1)
                    activity.saveMessagesToLocal()
                } else {
                    val message = result.optString("message", "发送失败")
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(activity, "发送失败", Toast.LENGTH_SHORT).show()
            }
            // This runs after the try/catch, so the button is enabled on success, on a rejected
            // reply and on a parse error.
            sendMessageButton.isEnabled = true
        }
    }

    override fun onFailure(error: String) {
        activity.runOnUiThread {
            Toast.makeText(activity, "发送失败", Toast.LENGTH_SHORT).show()
            sendMessageButton.isEnabled = true
        }
    }
}
