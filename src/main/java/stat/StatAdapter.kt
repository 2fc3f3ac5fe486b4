package stat

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The achievements reached, newest first: each with its title, description and reward, the month
 * shown where a new month begins ([StatItem.newMonth]). Items show once [shown] is set.
 */
class StatAdapter : RecyclerView.Adapter<StatAdapter.Holder>() {
    /** An achievement reached at [reached] (s). */
    class StatItem(val category: String, val code: String, val reached: Int, val title: String, val description: String,
                   val progress: Int, val money: Int, val bonus: Int) {
        var newMonth = false
    }

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    var items: Array<StatItem> = emptyArray()
    var shown = false
    var notifyEnabled = true

    override fun getItemCount() = if (shown) items.size else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(TextView(parent.context).apply {
        val padding = (8 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding, padding, padding)
    })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        val date = SimpleDateFormat(if (item.newMonth) "LLLL yyyy" else "d MMM", Locale.getDefault()).format(Date(item.reached * 1000L))
        holder.text.text = "$date\n${item.title}\n${item.description}\n+${item.money} / +${item.bonus}"
    }
}

/** Newest first. */
class StatComparator : Comparator<StatAdapter.StatItem> {
    override fun compare(a: StatAdapter.StatItem, b: StatAdapter.StatItem) = b.reached.compareTo(a.reached)
}
