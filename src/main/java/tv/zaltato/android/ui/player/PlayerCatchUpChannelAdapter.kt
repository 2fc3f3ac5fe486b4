/*
 * Shows catch-up programmes as fixed-width, two-line text cards, with the start time as HH:mm
 * above the title. submit replaces the whole array. select moves the activated mark from the old
 * position to the new one and can scroll to it. The attached RecyclerView is kept only for that
 * delayed scroll. A click on a card starts the player at the programme's start and sets that
 * programme as ProgressProvider's current item.
 */
package tv.zaltato.android.ui.player

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import tv.zaltato.android.R
import tv.zaltato.android.internal.EpgItem
import appcore.AppConfig
import appcore.ProgressProvider
import player.ChildLock

/** A catch-up programme of the player's list. */
class CatchUpItem(val epgItem: EpgItem)

/** The player's catch-up list: each programme's start and title; a click plays it from its start. */
class PlayerCatchUpChannelAdapter : RecyclerView.Adapter<PlayerCatchUpChannelAdapter.Holder>() {
    class Holder(val view: TextView) : RecyclerView.ViewHolder(view)

    /**
     * Uses the app's configured locale; times are shown in the device's default time zone.
     */
    private val format = SimpleDateFormat("HH:mm", AppConfig.getLocale())
    private var recyclerView: RecyclerView? = null

    var items: Array<CatchUpItem> = emptyArray()
        private set

    /** The item playing, or -1. */
    var selected = -1
        private set

    fun submit(list: Array<CatchUpItem>) {
        items = list
        notifyDataSetChanged()
    }

    /**
     * Matches by programme id, so a different EpgItem object with the same id is found; returns -1
     * when none matches.
     */
    fun indexOf(item: EpgItem) = items.indexOfFirst { it.epgItem.id == item.id }

    /** Marks [position] as the item playing; [scroll] brings it on screen after [delay] ms. */
    fun select(position: Int, scroll: Boolean, delay: Int) {
        val old = selected
        selected = position
        // Both the old and the new rows rebind, so only the new one stays activated; positions
        // outside items, such as -1, are skipped.
        if (old in items.indices) notifyItemChanged(old)
        if (position in items.indices) {
            notifyItemChanged(position)
            // With no attached RecyclerView, no scroll happens. The delay is in milliseconds.
            if (scroll) recyclerView?.let { list -> list.postDelayed({ list.scrollToPosition(position) }, delay.toLong()) }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = null
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(TextView(parent.context).apply {
        id = R.id.catchUpItem
        isFocusable = true
        maxLines = 2
        val padding = (resources.displayMetrics.density * 12).toInt()
        setPadding(padding, padding, padding, padding)
        layoutParams = RecyclerView.LayoutParams((resources.displayMetrics.density * 200).toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
    })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position].epgItem
        // start is in unix seconds. Multiplying by a Long keeps a value like 1,700,000,000 from
        // overflowing Int (it gives 1,700,000,000,000 ms). A start of 3600 shows 01:00 in UTC.
        holder.view.text = format.format(item.start * 1000L) + "\n" + item.title
        holder.view.isActivated = position == selected
        // The listener is set on every bind, replacing the one a recycled holder had from its
        // earlier item.
        holder.view.setOnClickListener {
            ChildLock.player.playFromTime(item.start * 1000L)
            ProgressProvider.currentItem = item
        }
    }
}
