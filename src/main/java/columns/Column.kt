package columns

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import epg.EpgEntry
import images.ImageManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import network.NetworkManager
import utils.dp

/** The catalogue's column of programmes: each item the start ([timeOffset] ms added) and title, [itemHeight] high; a click goes to [onClick]. */
class ColumnAdapter(
    scope: CoroutineScope,
    networkManager: NetworkManager,
    imageManager: ImageManager,
    private val timeOffset: Long,
    private val onClick: (EpgEntry) -> Unit,
) : RecyclerView.Adapter<ColumnAdapter.Holder>() {
    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    var itemHeight = ViewGroup.LayoutParams.WRAP_CONTENT

    var items: List<EpgEntry> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    private val format = SimpleDateFormat("dd.MM HH:mm", Locale.getDefault())

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(TextView(parent.context).apply {
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight)
        isFocusable = true
        setTextColor(Color.WHITE)
    })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val program = items[position]
        holder.text.text = format.format(Date(program.start * 1000L + timeOffset)) + "  " + program.author
        holder.text.setOnClickListener { onClick(program) }
    }

    override fun getItemCount() = items.size
}

/** The frame drawn over the column's focused item. */
class ColumnFocusDrawable(context: Context) : GradientDrawable() {
    init {
        setColor(Color.TRANSPARENT)
        setStroke(context.dp(2), Color.WHITE)
    }
}

/**
 * Leaves [topHeight] above the first item and [metaHeight] below the last (room for the meta views),
 * and tells [onFocus] the focused item's position as the column draws.
 */
class ColumnItemDecoration(
    private val topHeight: Int,
    private val metaHeight: Int,
    private val focusDrawable: ColumnFocusDrawable,
    private val onFocus: (Int) -> Unit,
) : RecyclerView.ItemDecoration() {
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        outRect.top = if (position == 0) topHeight else 0
        outRect.bottom = if (position == state.itemCount - 1) metaHeight else 0
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val focused = parent.focusedChild ?: return
        onFocus(parent.getChildAdapterPosition(focused))
    }
}
