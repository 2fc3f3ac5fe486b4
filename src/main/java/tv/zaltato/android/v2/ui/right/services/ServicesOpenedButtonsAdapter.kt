/*
 * Creates one button per format, showing its name, its list size as the total and its active
 * count. Every button sends its clicks to this adapter, which passes them to the one listener set
 * through setOnClickListener. A listener set after the buttons exist still receives their clicks.
 */
package tv.zaltato.android.v2.ui.right.services

import android.util.SparseArray
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

// Адаптер кнопок форматов
class ServicesOpenedButtonsAdapter :
    RecyclerView.Adapter<ServicesOpenedButtonsAdapter.Holder>(),
    View.OnClickListener {

    class Holder(val item: ServicesOpenedButton) : RecyclerView.ViewHolder(item) {}

    private lateinit var mFormats: SparseArray<ServicesOpenedContent.Format>
    private var mFocusPosition = RecyclerView.NO_POSITION

    private var mClickListener: View.OnClickListener? = null
    fun setOnClickListener(listener: View.OnClickListener) {
        mClickListener = listener
    }

    override fun onClick(v: View?) {
        mClickListener?.onClick(v)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val context = parent.context
        val item = ServicesOpenedButton(context)
        // The adapter is the button's listener, so the outer listener receives the clicked button
        // view but no position.
        item.setOnClickListener(this)
        return Holder(item)
    }

    /**
     * Reports no rows until setData has supplied the formats.
     */
    override fun getItemCount(): Int = if (::mFormats.isInitialized) mFormats.size() else 0

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // Formats are read by index order in the SparseArray, matching the logo adapter when both
        // get the same data.
        val format = mFormats.valueAt(position)
        holder.item.set(format.name, format.list.size, format.activeCount)
    }

    fun setData(data: ServicesOpenedContent.Data) {
        mFormats = data.formats
        notifyDataSetChanged()
    }

    fun setFocused(position: Int) {
        mFocusPosition = position
    }
}
