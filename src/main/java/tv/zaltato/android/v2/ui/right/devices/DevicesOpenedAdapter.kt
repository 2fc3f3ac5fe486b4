/*
 * RecyclerView adapter that shows one DevicesOpenedStatView per week of DevicesOpenedContent.Data.
 * setData replaces the data and rebuilds a map from device id to color. Every bound view receives
 * this map along with the data and its position.
 */
package tv.zaltato.android.v2.ui.right.devices

import android.util.SparseIntArray
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

class DevicesOpenedAdapter(val colors: IntArray) : RecyclerView.Adapter<DevicesOpenedAdapter.Holder>() {

    private var mColors: SparseIntArray
    private var mData: DevicesOpenedContent.Data? = null

    override fun getItemCount(): Int {
        // No data means an empty list.
        return if (mData != null) mData!!.weeks.size() else 0
    }

    init {
        mColors = SparseIntArray()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        return Holder(DevicesOpenedStatView(parent.context))
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // mData is non-null here, because with null data the item count is 0.
        holder.item.bind(mData!!, position, mColors)
    }

    fun setData(data: DevicesOpenedContent.Data?) {
        mData = data

        mColors.clear()
        // Key 0 gets colors[5], and the i-th top device gets colors[i]. So colors needs at least
        // six entries and at least as many as data.top.
        mColors.put(0, colors[5])
        if (data != null) {
            for (i in data.top.indices) {
                mColors.put(data.top[i].id, colors[i])
            }
        }

        // Rebinds every row, since both the weeks and the color map may have changed.
        notifyDataSetChanged()
    }

    class Holder(val item: DevicesOpenedStatView) : RecyclerView.ViewHolder(item)

}
