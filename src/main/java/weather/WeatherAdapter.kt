/*
 * Shows weather entries as one focusable, content-sized text line each. submit swaps in a whole
 * new list and redraws every row. Binding turns a current-weather item into its title, rounded
 * temperature and description. A forecast day becomes its weekday, day of month and rounded
 * minimum…maximum range, and any other item shows its toString.
 */
package weather

import android.text.format.DateFormat
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import network.NetworkManager
import kotlin.math.roundToInt

/** The dashboard's weather list: the weather now and the forecast days, one line each. */
class WeatherAdapter(val networkManager: NetworkManager) : RecyclerView.Adapter<WeatherAdapter.Holder>() {
    private var items: List<Any> = emptyList()

    fun submit(items: List<Any>) {
        this.items = items
        notifyDataSetChanged()
    }

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(TextView(parent.context).apply {
        isFocusable = true
        layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    })

    override fun onBindViewHolder(holder: Holder, position: Int) {
        // The date in seconds is multiplied by 1000L, so the milliseconds are a Long and cannot
        // overflow Int; roundToInt rounds halves up, e.g. 21.5 gives 22.
        holder.text.text = when (val item = items[position]) {
            is CurrentWeatherItem -> "${item.title} ${item.temp.roundToInt()}° ${item.condition.description}"
            is DailyWeatherItem -> "${DateFormat.format("EEE d", item.date * 1000L)} " +
                "${item.temperature.min.roundToInt()}…${item.temperature.max.roundToInt()}° ${item.condition.description}"
            else -> item.toString()
        }
    }

    override fun getItemCount() = items.size
}
