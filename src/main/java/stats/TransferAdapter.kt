package stats

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The transfers of the selected account ([select]: 0 money, 1 bonuses, whose unit type is 2),
 * newest first; each line shows its date (with the year on the first of a year), the amount and
 * where it went. Nothing is shown until [shown].
 */
class TransferAdapter : RecyclerView.Adapter<TransferAdapter.Holder>() {
    /** A transfer: its unit, amount (hundredths), direction (1 in), source and target codes, id and date (s). */
    class Entry(val type: Int, val amount: Int, val direction: Int, val src: String, val dst: String, val id: String, val date: Int) {
        var showYear = false
    }

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    var items: Array<Entry> = emptyArray()
    var shown = false
    var selected = 0
        private set

    fun select(index: Int) {
        selected = index
    }

    private val visible get() = if (shown) items.filter { (it.type == 2) == (selected == 1) } else emptyList()

    override fun getItemCount() = visible.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(TextView(parent.context))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val entry = visible[position]
        val date = SimpleDateFormat(if (entry.showYear) "d MMM yyyy" else "d MMM", Locale.getDefault()).format(Date(entry.date * 1000L))
        val sign = if (entry.direction == 1) "+" else "−"
        holder.text.text = String.format(Locale.getDefault(), "%s  %s%.2f  %s → %s", date, sign, entry.amount / 100f, entry.src, entry.dst)
    }
}
