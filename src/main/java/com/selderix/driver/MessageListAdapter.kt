/*
 * Renders the rows of a message list from activity.messages rather than from the items given to
 * ArrayAdapter. The count, the items and the row views all read that list directly. Callers change
 * activity.messages and then call notifyDataSetChanged.
 */
package com.selderix.driver

import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/**
 * 消息列表适配器
 */
class MessageListAdapter(
    private val activity: OrderActivity,
    resource: Int,
    items: List<String>
) : ArrayAdapter<String>(activity, resource, items) {

    /**
     * The count ignores the items list passed to the constructor.
     */
    override fun getCount(): Int = activity.messages.size

    override fun getItem(position: Int): String? {
        return if (position < activity.messages.size) activity.messages[position].content else null
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A recycled row is reused, and a new one is inflated only when none is offered.
        val view = convertView ?: activity.layoutInflater.inflate(
            R.layout.driver_item_message, parent, false
        )
        // Out of range, the row is returned unchanged, keeping any text it already had.
        if (position < activity.messages.size) {
            val message = activity.messages[position]
            view.findViewById<TextView>(R.id.messageSenderText).text = message.sender
            view.findViewById<TextView>(R.id.messageContentText).text = message.content
            view.findViewById<TextView>(R.id.messageTimeText).text = message.time
        }
        return view
    }
}
