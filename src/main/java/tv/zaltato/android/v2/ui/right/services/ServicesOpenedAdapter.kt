/*
 * Shows one logo view per format from the SparseArray given to setData. Rows follow the array's
 * index order through valueAt, not its keys.
 */
package tv.zaltato.android.v2.ui.right.services

import android.util.SparseArray
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

// Вывод логотипов по форматам
class ServicesOpenedAdapter : RecyclerView.Adapter<ServicesOpenedAdapter.Holder>() {

    class Holder(val item: ServicesOpenedLogos) : RecyclerView.ViewHolder(item) {}

    private lateinit var mFormats: SparseArray<ServicesOpenedContent.Format>

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val context = parent.context
        val item = ServicesOpenedLogos(context)
        return Holder(item)
    }

    /**
     * Reports no rows until setData has run, so binding never reads the uninitialized array.
     */
    override fun getItemCount(): Int = if (::mFormats.isInitialized) mFormats.size() else 0

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val format = mFormats.valueAt(position)
        holder.item.set(format)
    }

    fun setData(data: ServicesOpenedContent.Data) {
        mFormats = data.formats
        notifyDataSetChanged()
    }
}
