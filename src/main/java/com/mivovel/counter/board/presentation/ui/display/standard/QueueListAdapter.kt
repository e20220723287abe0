package com.mivovel.counter.board.presentation.ui.display.standard

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.mivovel.counter.board.data.model.Queue
import com.mivovel.counter.board.util.DISPLAY_SHOW_ITEM_COUNT
import com.mivovel.counter.board.widget.ItemQueueView

/**
 * The board's queue rows; an empty Queue is the trailing empty row.
 */
class QueueListAdapter : RecyclerView.Adapter<QueueListAdapter.ViewHolder>() {

    private val items = mutableListOf<Queue>()

    class ViewHolder(val view: ItemQueueView) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(ItemQueueView(parent.context))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val queue = items[position]
        holder.view.setQueue(queue.queueNo ?: "", queue.counterNo ?: "")
        holder.view.callingQueue(queue.callQueue)
    }

    override fun getItemCount() = items.size

    /** Keeps one empty row, at the end. */
    fun addEmptyItem() {
        items.removeAll { it.queueNo == null }
        items.add(Queue())
        notifyDataSetChanged()
    }

    fun clearQueue() {
        items.clear()
        notifyDataSetChanged()
    }

    fun addAllItems(queues: List<Queue>) {
        items.addAll(queues)
        notifyDataSetChanged()
    }

    /** The called queue goes on top, the only one highlighted, and the list keeps its size limit. */
    fun addTopPosition(queue: Queue) {
        items.removeAll { it.queueNo == null || it == queue }
        items.forEach { it.callQueue = false }
        items.add(0, queue)
        while (items.size > DISPLAY_SHOW_ITEM_COUNT) items.removeAt(items.lastIndex)
        notifyDataSetChanged()
    }
}
