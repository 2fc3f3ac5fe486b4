/*
 * A RecyclerView adapter that lists MeData's primary packets, leaving out RightData.primaryPacket
 * and ordering them by descending marketing level. The list is copied into the adapter, so
 * insertions and removals change only that copy. preInsertItem keeps the order when adding, and
 * update() rebuilds the whole list.
 */
package tv.zaltato.android.v2.ui.right.services

import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.recyclerview.widget.RecyclerView

import tv.zaltato.android.v2.data.MeData
import tv.zaltato.android.v2.ui.right.Poster
import tv.zaltato.android.v2.ui.right.RightData
import tv.zaltato.android.v2.ui.right.RightRecyclerAdapter

class ServicesPostersAdapter : RightRecyclerAdapter() {
    /**
     * A new ArrayList copy, so edits here do not touch MeData's collection.
     */
    private var mPackets = ArrayList(MeData.mPrimaryPackets.toList())

    init {
        // Removes the first equal element and does nothing if it is absent.
        mPackets.remove(RightData.primaryPacket)
        if (mPackets.size > 1)
            mPackets.sortByDescending { it.marketing.level }
    }

    /**
     * Relies on ServicesPoster having layout params set at construction, since the wrapping frame
     * copies their width and height.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PostersHolder {
        val ctx = parent.context
        val frame = FrameLayout(ctx)
        val poster = ServicesPoster(ctx)
        val w = poster.layoutParams.width
        val h = poster.layoutParams.height
        val lp = ViewGroup.LayoutParams(w, h)
        frame.layoutParams = lp
        frame.addView(poster)
        return PostersHolder(frame)
    }

    override fun getCount(): Int {
        return mPackets.size
    }

    override fun getDataFromPosition(pos: Int): Any? {
        val size = mPackets.size
        // Out-of-range positions return null instead of throwing.
        if (pos < 0 || size <= pos) return null
        return mPackets[pos]
    }

    override fun insertItem(data: Any, pos: Int) {
        // Replaces the element in place without sending a change notification.
        mPackets[pos] = data as MeData.PrimaryPacket
    }

    override fun preInsertItem(data: Any): Int {
        data as MeData.PrimaryPacket
        val level = data.marketing.level
        // With levels [3, 2, 0], a new level 2 goes to index 2 after the existing 2, level 5 goes
        // to index 0, and level 0 or below is appended.
        val pos = if (level > 0) {
            val i = mPackets.indexOfFirst { it.marketing.level < level }
            if (i == -1) mPackets.size else i
        } else mPackets.size
        mPackets.add(pos, data)
        notifyItemInserted(pos)
        return pos
    }

    override fun removeItem(pos: Int) {
        mPackets.removeAt(pos)
        notifyItemRemoved(pos)
    }

    /**
     * Repeats the init filtering and sorting on a fresh copy, then refreshes every row.
     */
    fun update() {
        mPackets = ArrayList(MeData.mPrimaryPackets.toList())

        mPackets.remove(RightData.primaryPacket)

        if (mPackets.size > 1)
            mPackets.sortByDescending { it.marketing.level }

        notifyDataSetChanged()
    }

    /**
     * Only PostersHolder instances receive the focus flag.
     */
    override fun setSelected(holder: RecyclerView.ViewHolder?, selected: Boolean) {
        if (holder is PostersHolder)
            (holder.poster as Poster?)?.mFocused = selected
    }

    override fun onBindViewHolder(holder: PostersHolder, position: Int) {
        (holder.poster as ServicesPoster).data = mPackets[position]
    }


    /**
     * Expects the poster to be the frame's first child and forwards clicks on the frame to it.
     */
    class Holder(view: FrameLayout) : RecyclerView.ViewHolder(view) {
        val poster = view.getChildAt(0) as ServicesPoster

        init {
            view.setOnClickListener { poster.performClick() }
        }
    }
}
