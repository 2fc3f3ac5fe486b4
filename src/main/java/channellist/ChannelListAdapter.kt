/*
 * An open adapter whose rows are text views built in code. Each bind asks the EPG for the
 * channel's programmes from now on and shows the first or, when next is set, the second. It bolds
 * the row whose id equals activeId. The fields are plain vars that trigger no refresh, so callers
 * must notify the adapter after changing them.
 */
package channellist

import android.graphics.Typeface
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import timeline.FocusableItemView
import tv.zaltato.android.internal.Epg
import tv.zaltato.android.internal.Playlist

/**
 * The K3 channel list's rows: the channel's number and name, and its current programme (the next
 * one while next is set). The active channel's row is bold; a tap plays the row's channel.
 */
open class ChannelListAdapter : RecyclerView.Adapter<ChannelListAdapter.Holder>() {
    var channels: List<Playlist.ChannelItem> = emptyList()
    var activeId = 0
    var customOrder = false
    var next = false

    class Row(parent: ViewGroup) : TextView(parent.context), FocusableItemView {
        init {
            val padding = (resources.displayMetrics.density * 8).toInt()
            setPadding(padding, padding, padding, padding)
            isFocusable = true
            isClickable = true
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    class Holder(val row: Row) : RecyclerView.ViewHolder(row)

    override fun getItemCount() = channels.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(Row(parent))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val channel = channels[position].channel
        // The time is in seconds since the epoch, and at most two programmes are requested.
        val programmes = Epg.getFromTime(channel.id, (System.currentTimeMillis() / 1000).toInt(), 2)
        // If there are fewer programmes than the index needs, the second line is empty. For
        // example, next set with only one programme gives "".
        val programme = programmes.getOrNull(if (next) 1 else 0)?.title ?: ""
        holder.row.text = "${channel.order}  ${channel.name}\n$programme"
        holder.row.setTypeface(null, if (channel.id == activeId) Typeface.BOLD else Typeface.NORMAL)
        // The listener keeps the id of the channel bound at this moment.
        holder.row.setOnClickListener { Playlist.setActiveChannel(channel.id) }
    }
}
