package stats

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import devices.DevicesViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import tv.zaltato.android.data.Data

/** A viewing statistic: the weeks (newest at the right) and the legend of the most watched channels. */
class StatView(context: Context) : LinearLayout(context) {
    val adapter = StatAdapter()

    /** The legend being shown; a new one cancels it. */
    var job: Job? = null

    private val legend = TextView(context)

    init {
        orientation = VERTICAL
        isFocusable = true
        addView(RecyclerView(context).also {
            it.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true)
            it.adapter = adapter
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(legend)
    }

    /** Each legend channel in its colour, with its share of the [count] watched quarter hours. */
    suspend fun setLegend(items: List<DevicesViewModel.StatData.Legend>?, count: Int) {
        val lines = withContext(Dispatchers.IO) {
            items.orEmpty().mapIndexed { index, item ->
                val title = Data.getInstance().getChannelById(item.id)?.name ?: item.id.toString()
                index to "$title ${if (count > 0) item.count * 100 / count else 0}%"
            }
        }
        legend.text = android.text.SpannableStringBuilder().apply {
            lines.forEach { (index, line) ->
                val start = length
                append("■ ").append(line).append('\n')
                setSpan(android.text.style.ForegroundColorSpan(StatAdapter.colors[index]), start, start + 1, 0)
            }
        }
    }
}
