package stats

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The weeks of a viewing statistic, newest first: each week is a column of seven day bars, each
 * watched quarter hour in the colour of its channel. Items are shown only once [canCreate] is set.
 */
class StatAdapter : RecyclerView.Adapter<StatAdapter.Holder>() {
    companion object {
        /** The colours of the legend's channels, in legend order. */
        val colors = intArrayOf(
            Color.rgb(0x26, 0xC6, 0xDA), Color.rgb(0xFF, 0xCA, 0x28), Color.rgb(0xEF, 0x53, 0x50),
            Color.rgb(0x66, 0xBB, 0x6A), Color.rgb(0xAB, 0x47, 0xBC), Color.rgb(0x8D, 0x6E, 0x63))
    }

    /** One week from [time] (ms): for each day, its quarter hours as (channel, colour). */
    class StatItem(val ids: Array<Array<Pair<Int, Int>>>, val time: Long) {
        var showYear = false
    }

    class Holder(val week: WeekView) : RecyclerView.ViewHolder(week)

    var items: Array<StatItem> = emptyArray()
    var canCreate = false
    var recyclerView: RecyclerView? = null
        private set

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        this.recyclerView = null
    }

    override fun getItemCount() = if (canCreate) items.size else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(WeekView(parent.context))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.week.item = items[position]
    }

    /** A week's column: its date on top, then a bar per day. */
    class WeekView(context: Context) : View(context) {
        private val density = resources.displayMetrics.density
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 10 * density; color = Color.GRAY }

        var item: StatItem? = null
            set(value) {
                field = value
                invalidate()
            }

        init {
            layoutParams = ViewGroup.LayoutParams((40 * density).toInt(), (120 * density).toInt())
        }

        override fun onDraw(canvas: Canvas) {
            val item = item ?: return
            val date = SimpleDateFormat(if (item.showYear) "d MMM yyyy" else "d MMM", Locale.getDefault()).format(Date(item.time))
            canvas.drawText(date, 0f, paint.textSize, paint)
            val top = paint.textSize + 4 * density
            val bar = (width - 6 * 2 * density) / 7f
            item.ids.forEachIndexed { day, slots ->
                val left = day * (bar + 2 * density)
                // A day has 96 quarter hours; each watched one is a line at its share of the bar's height.
                val step = (height - top) / 96f
                slots.forEachIndexed { i, (_, color) ->
                    paint.color = if (color == 0) Color.GRAY else color
                    canvas.drawRect(left, top + i * step, left + bar, top + (i + 1) * step, paint)
                }
            }
            paint.color = Color.GRAY
        }
    }
}
