/*
 * Mirrors the data layer's active channel list as RecyclerView rows, giving each channel id one
 * cached Item whose selected and active flags row views observe, so moving a flag updates a row
 * without rebinding it. Data callbacks either rebuild the whole list (onChannelListCreate) or only
 * move the active flag (onChannelActiveChange), and select/highlight move the selected flag
 * through mPosition. The listener hears when a rebuild starts and, 200 ms after it ends, the
 * position to show and the row count.
 */
package tv.zaltato.android.v2.ui.left

import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import tv.zaltato.android.data.Channel
import tv.zaltato.android.data.Data
import tv.zaltato.android.v2.UiDriver
import tv.zaltato.android.v2.utils.MyObservable

class ChannelListAdapter : RecyclerView.Adapter<ChannelListAdapter.ChannelHolder>(), Data.Observer {

    interface Listener {
        fun onClickFav(position: Int): Boolean
        fun onMakeList(state: Boolean, newPosition: Int, count: Int)
        fun onChangePosition(newPosition: Int, count: Int) {}
    }

    interface ItemObserver {
        fun onSelected(selected: Boolean) {}
        fun onActive(active: Boolean) {}
    }

    /**
     * One per channel id, reused across rebuilds through mItems so its observers stay attached;
     * both setters notify only when the value really changes.
     */
    inner class Item(val id: Int) : MyObservable<ItemObserver>() {
        var selected = false
            set(value) {
                if (field == value) {
                    return
                }
                field = value
                notifyObserver {
                    for (obs in mObservers) {
                        obs.onSelected(value)
                    }
                }
            }

        var active = false
            set(value) {
                if (field == value) {
                    return
                }
                field = value
                notifyObserver {
                    for (obs in mObservers) {
                        obs.onActive(value)
                    }
                }
            }

        /**
         * Equality is by channel id only, so two Item objects for the same channel compare equal.
         */
        override fun equals(other: Any?): Boolean {
            val x = other as Item?
            return x != null && x.id == id
        }

        /**
         * Tapping the row that is already playing closes the UI; any other row asks Data to
         * switch, and the change comes back through onChannelActiveChange.
         */
        fun onClick() {
            if (active) {
                UiDriver.setOpen(false)
            } else {
                Data.getInstance().setActiveChannel(id)
            }
        }

        fun onClickFav() {
            listener?.onClickFav(mActivePosition)
        }
    }

    class ChannelHolder(val item: ChannelListItem) : RecyclerView.ViewHolder(item)

    /**
     * mList holds rows in display order, and mItems caches Items by channel id, so a repeated id
     * in the list shares one Item.
     */
    private val mList = ArrayList<Item>()
    private val mItems = HashMap<Int, Item>()

    var listener: Listener? = null

    /**
     * Passed to every row on bind; set through setNext.
     */
    private var mNext = false

    public var compact = false

    /**
     * Index in mList of the playing channel, or -1 for none.
     */
    internal var mActivePosition = -1

    /**
     * Clears the flag on the old row and sets it on the new one, skipping indexes outside mList,
     * so -1 or a position past the end only clears.
     */
    internal var mPosition = -1
        set(value) {
            if (field == value) return
            if (field >= 0 && mList.lastIndex >= field) {
                mList[field].selected = false
            }
            field = value
            if (field >= 0 && mList.lastIndex >= field) {
                mList[field].selected = true
            }
        }

    /**
     * Holds the delayed end-of-rebuild report; every start or rebuild clears it, so only the
     * latest rebuild reports.
     */
    private val makeListHandler = Handler()

    init {
        setHasStableIds(true)
        Data.getInstance().registerObserver(this)
        onChannelListCreate(
            Data.getInstance().activeList,
            Data.getInstance().activePosition,
            false
        )
    }

    override fun onSpriteEvent(type: Int) {

    }

    override fun onCallOff() {

    }

    override fun onChannelBlocked(ch: Channel?, position: Int) {
        
    }

    override fun onListCreatedStart(sort: Boolean) {
        // Cancels any pending end report, then tells the listener a rebuild is under way with
        // position and count 0.
        makeListHandler.removeCallbacksAndMessages(null)
        listener?.onMakeList(true, 0, 0)
    }

    override fun onChannelListCreate(list: IntArray?, channelPosition: Int, sort: Boolean) {
        makeListHandler.removeCallbacksAndMessages(null)
        if (list == null) return
        // The list must be rebuilt on the main thread
        if (Looper.getMainLooper() != Looper.myLooper()) {
            // Rebuilding touches mList and notifies the adapter, so a call from another thread is
            // reposted to the main looper with the same arguments.
            Handler(Looper.getMainLooper()).post {
                onChannelListCreate(list, channelPosition, sort)
            }
            return
        }
        mActivePosition = channelPosition
        // A negative active position still selects row 0: with channelPosition -1, no row is
        // active and row 0 is selected.
        var newPosition = if (channelPosition > 0) channelPosition else 0
        // Reset before clearing, while the old index still points into mList, so the setter can
        // deselect the old row.
        mPosition = -1
        mList.clear()
        for (i in list.indices) {
            val it = list[i]
            var item = mItems[it]
            if (item == null) {
                item = Item(it)
                mItems[it] = item
            }
            // Assigned on every item, which also clears an active flag left on a cached Item from
            // an earlier list.
            item.active = i == channelPosition
            mList.add(item)
        }
        mPosition = newPosition
        notifyDataSetChanged()
        // After 200 ms the listener gets the selected position and the new row count.
        makeListHandler.postDelayed({
            listener?.onMakeList(false, newPosition, mList.size)
        }, 200)
    }

    override fun onRemoveListPosition(position: Int) {

    }

    override fun onChannelActiveChange(activeChannel: Channel?, activePosition: Int) {
        // Moves the active flag from the old index to the new one, skipping indexes outside the
        // list, then reports the new position.
        if (mActivePosition >= 0 && mList.lastIndex >= mActivePosition) {
            mList[mActivePosition].active = false
        }
        mActivePosition = activePosition
        if (mActivePosition >= 0 && mList.lastIndex >= mActivePosition) {
            mList[mActivePosition].active = true
        }
        listener?.onChangePosition(activePosition, mList.size)
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Observes Data only while attached; a list made while detached is taken up again here.
        Data.getInstance().registerObserver(this)
        onChannelListCreate(Data.getInstance().activeList, Data.getInstance().activePosition, false)
        listener?.onChangePosition(mPosition, mList.size)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        Data.unregisterObserver(this)
        super.onDetachedFromRecyclerView(recyclerView)
    }

    fun onClick(position: Int) {

    }

    override fun getItemId(position: Int): Long {
        // Stable ids are the channel ids, matching setHasStableIds(true) in init.
        return mList[position].id.toLong()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelHolder {
        val item = ChannelListItem(parent.context)
        return ChannelHolder(item)
    }

    override fun getItemCount(): Int {
        return mList.size
    }

    override fun onBindViewHolder(holder: ChannelHolder, position: Int) {
        // Binds the shared Item plus the next flag; later selected or active changes reach the row
        // through the Item's observers.
        holder.item.setItem(mList[position], mNext)
    }

    override fun onInitProgress(value: Int, max: Int) {

    }

    override fun onChangeDataState(state: Int) {

    }

    override fun onUpdatedEntry(type: Int) {

    }

    fun select(position : Int) {
        mPosition = position
    }

    /** Whether the list has the keys; set by ChannelList. */
    var focused = false

    /** The highlighted (selected) row; -1 for none. */
    fun highlight(position: Int) {
        mPosition = position
    }

    val selectedPosition: Int
        get() = mPosition

    /**
     * Exposes the live backing list, so it changes when the list is rebuilt.
     */
    val items: List<Item>
        get() = mList

    fun setNext(value : Boolean) {
        mNext = value
    }

    override fun onDataStop() {

    }

}
