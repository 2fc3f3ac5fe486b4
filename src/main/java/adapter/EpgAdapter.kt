package adapter

import android.text.format.DateFormat
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import epg.EpgRow
import epgsource.ChannelCache
import guide.CheckableItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import metadata.RowMeta
import ott.OttPlaylist
import ott.OttPlaylists
import playlist.FilterGroup
import tv.zaltato.android.internal.EpgItem

/**
 * The EPG guide's list: each channel (a click checks it, and the checked channels' ids are the
 * channel selection) followed by its programmes (start, title and first tag; a click makes it the
 * selected event, which shows selected). The rows come through [submit]; the scope, list, lists,
 * selected list, filter and cache are the model's, as given.
 */
class EpgAdapter(
    scope: CoroutineScope,
    private val channelSelection: MutableStateFlow<List<Long>>,
    program: MutableStateFlow<OttPlaylist>,
    playlists: List<OttPlaylists.Item>,
    startTime: MutableStateFlow<Long?>,
    filter: FilterGroup?,
    private val selectedEvent: MutableStateFlow<Any?>,
    cache: ChannelCache,
    private val meta: RowMeta,
) : RecyclerView.Adapter<EpgAdapter.Holder>() {
    class ChannelItem(val row: EpgRow) : CheckableItem {
        override var checked = row.checked
    }

    /** Channel items, each followed by its programmes ([EpgItem]s). */
    val items = ArrayList<Any>()

    fun submit(rows: List<EpgRow>) {
        items.clear()
        rows.forEach {
            items += ChannelItem(it)
            items.addAll(it.programs)
        }
        notifyDataSetChanged()
    }

    fun reload() = notifyDataSetChanged()

    fun notifyChanged() = notifyDataSetChanged()

    /** Rebinds the items of view [type] (1 channels, 2 programmes). */
    fun notifyItemType(type: Int) = items.indices.filter { getItemViewType(it) == type }.forEach(::notifyItemChanged)

    override fun getItemViewType(position: Int) = if (items[position] is ChannelItem) 1 else 2

    override fun getItemCount() = items.size

    class Holder(val view: TextView) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(TextView(parent.context).apply {
        isFocusable = true
        isClickable = true
    })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val view = holder.view
        when (val item = items[position]) {
            is ChannelItem -> {
                view.text = item.row.title
                view.isSelected = item.checked
                view.setOnClickListener {
                    item.checked = !item.checked
                    channelSelection.value = items.filterIsInstance<ChannelItem>().filter { it.checked }.map { it.row.channelId.toLong() }
                    notifyItemChanged(holder.bindingAdapterPosition)
                }
            }
            is EpgItem -> {
                val start = DateFormat.getTimeFormat(view.context).format(item.start * 1000L)
                val tag = item.tags.firstOrNull()?.let(meta::tagName)?.let { "  · $it" }.orEmpty()
                view.text = "$start  ${item.title}$tag"
                view.isSelected = item == selectedEvent.value
                view.setOnClickListener { selectedEvent.value = item }
            }
        }
    }
}
