/*
 * Shows one channel's programmes for the current day and highlights the one airing now. bind
 * clears the list and requests the day's EPG for the channel, passing this adapter as the callback
 * along with mHandler. onSuccess then fills the items and picks the current programme. Setting
 * that position scrolls the attached RecyclerView and tells every created holder to repaint its
 * own highlight.
 */
package tv.zaltato.android.v2.ui.top

import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.R
import tv.zaltato.android.data.Channel
import tv.zaltato.android.data.Data
import tv.zaltato.android.data.EpgDayCallback
import tv.zaltato.android.data.EpgItem
import tv.zaltato.android.v2.utils.MyObservable

class EpgRecyclerViewAdapter: RecyclerView.Adapter<EpgRecyclerViewAdapter.Holder>(), EpgDayCallback {

    private var mRecycler: RecyclerView? = null
    private val mObserver = MyObservable<Observer>()
    /**
     * Index of the highlighted programme, or -1 for none. A new value scrolls that row to the top
     * when it lies inside the list. Observers are told on every assignment, even when the value is
     * unchanged.
     */
    internal var mPosition = -1
        set(value) {
            if (field != value) {
                field = value
                mRecycler?.run {
                    val count = itemCount
                    // Out-of-range values only skip the scroll. With 5 items, both 5 and -1 leave
                    // the list where it is but still reach the observers.
                    if ((count > 0) and (value >= 0) and (value < count))
                        ((layoutManager) as LinearLayoutManager).scrollToPositionWithOffset(value, 0)
                }
            }
            // Each registered holder compares the value with its own adapterPosition, so rows
            // already on screen update without a rebind.
            mObserver.notifyObserver {
                for (observer in mObserver.observers!!)
                    observer.onPosition(value)
            }
        }
    private val timeFormat = SimpleDateFormat("HH:mm", AppSingleton.getLocale())
    private val mHandler = Handler()
    private var mChannelId = -1
    private var mItems: Array<EpgItem>? = null
        set(value) {
            // Clearing the items also drops the highlight, so a stale index never outlives its
            // list.
            value ?: run { mPosition = -1 }
            field = value
        }

    interface Observer {
        fun onPosition(position: Int)
    }

    override fun onError(channelId: Int, message: String) {
        Log.e(javaClass.simpleName, "Error get EPG $channelId: $message")
    }

    override fun onSuccess(channelId: Int, items: Array<EpgItem>) {
        // Drops replies for any channel other than the last bound one. Once items are set, later
        // replies are dropped too, so only the first matching reply fills the list.
        if ((channelId != mChannelId) or (mItems != null))
            return
        mItems = items
        notifyDataSetChanged()
        // The current programme is chosen only while attached, because the setter needs the
        // RecyclerView to scroll.
        mRecycler ?: return
        val now = System.currentTimeMillis() / 1000
        // Times are in seconds and both ends are inclusive. With now = 1000, one item ending at
        // 1000 and the next starting at 1000, the earlier item (index 0) wins. If nothing matches,
        // the index is -1.
        mPosition = items.indexOfFirst { (it.start <= now) and (it.stop >= now) }
    }

    fun bind(channel: Channel?) {
        mItems = null
        notifyDataSetChanged()
        channel?.run {
            // Stored before the request so onSuccess can match the reply to this channel.
            mChannelId = id
            Data.getInstance().getEpgDay(id, System.currentTimeMillis()/1000, this@EpgRecyclerViewAdapter, mHandler)
        } ?: run { mChannelId = -1 }
    }

    class Holder(
            itemView: View
    ): RecyclerView.ViewHolder(itemView), Observer {
        val title: TextView = itemView.findViewById(R.id.title)
        val time: TextView = itemView.findViewById(R.id.startTime)

        override fun onPosition(position: Int) {
            itemView.run {
                // Same translucent tint that onBindViewHolder uses, keeping observer updates and
                // fresh binds consistent.
                setBackgroundColor(if (position == adapterPosition) 0x3C000000 else 0)
            }
        }
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        mRecycler = recyclerView
        super.onAttachedToRecyclerView(recyclerView)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        mRecycler = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        LayoutInflater.from(parent.context).inflate(R.layout.top_epg_item, parent, false).run {
            return Holder(this).also {
                // Every holder ever created is registered, which lets position changes reach rows
                // without calling notifyDataSetChanged.
                mObserver.registerObserver(it)
            }
        }
    }

    override fun getItemCount() = mItems?.size ?: 0

    override fun onBindViewHolder(holder: Holder, position: Int) {
        mItems?.get(position)?.apply item@{
            holder.apply {
                title.text = this@item.title
                // start is in seconds, so it is scaled to milliseconds for Date.
                time.text = timeFormat.format(Date(start * 1000))
                itemView.run {
                    setBackgroundColor(if (position == mPosition) 0x3C000000 else 0)
                }
            }
        }
    }
}
