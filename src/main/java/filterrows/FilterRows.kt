package filterrows

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import tv.zaltato.android.R
import tv.zaltato.catalog.catalog.filter.FilterLayout
import tv.zaltato.module.row.v2.Row

/** The values of one filter row, the chosen ones marked. */
class FilterItemAdapter : RecyclerView.Adapter<FilterItemAdapter.Holder>() {

    class Item(val title: String, val selected: Boolean)

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    var items: List<Item> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val pad = (8 * parent.resources.displayMetrics.density).toInt()
        return Holder(TextView(parent.context).apply {
            isFocusable = true
            setBackgroundResource(R.drawable.background_selector_rounded)
            setPadding(pad, pad / 2, pad, pad / 2)
        })
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.text.text = items[position].title
        holder.text.isSelected = items[position].selected
        holder.text.alpha = if (items[position].selected) 1f else 0.7f
    }

    override fun getItemCount() = items.size
}

/** 4 dp between a filter row's values. */
class RowItemDecoration(context: Context) : RecyclerView.ItemDecoration() {
    private val space = (4 * context.resources.displayMetrics.density).toInt()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.bottom = space
    }
}

/** The title of filter row [index] (0 genres, 1 years, 2 age, 3 IMDb, 4 channels, 5 country). */
class RowTitleProvider(private val row: Row, private val index: Int) {
    fun title(): String = row.context.getString(TITLES[index])

    private companion object {
        val TITLES = intArrayOf(
            R.string.filter_title_genres, R.string.filter_title_years, R.string.filter_title_pg,
            R.string.filter_title_imdb, R.string.filter_title_channels, R.string.filter_title_country
        )
    }
}

/** Draws a filter row's title above its first value, and leaves room for it. */
class RowTitleDecoration(context: Context, private val provider: RowTitleProvider) : RecyclerView.ItemDecoration() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xB3FFFFFF.toInt()
        textSize = 14 * context.resources.displayMetrics.density
    }
    private val height = (paint.fontSpacing * 1.5f).toInt()

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (parent.getChildAdapterPosition(view) == 0) outRect.top = height
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val first = parent.findViewHolderForAdapterPosition(0)?.itemView ?: return
        c.drawText(provider.title(), first.left.toFloat(), first.top - paint.descent() - height / 4f, paint)
    }
}

/** How a filter row scrolls: the duration of a smooth scroll, ms. */
open class RowLayoutHelper(context: Context) {
    open val scrollDuration = context.resources.getInteger(android.R.integer.config_shortAnimTime)
}

/** A click on a filter row's value [Row.focusPosition] sets it in the panel's filter, as row [index]. */
class RowClickListener(private val layout: FilterLayout, private val row: Row, private val index: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        val position = row.focusPosition
        if (position != RecyclerView.NO_POSITION) layout.filter?.select(index, position)
    }
}
