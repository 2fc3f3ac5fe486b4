package ticker

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import tv.zaltato.android.R
import widgets.NewsItem

/** The news card's list of articles: a headline over its summary per row. */
class NewsListAdapter(var articles: Array<NewsItem>) : RecyclerView.Adapter<NewsListAdapter.Holder>() {

    var rows: Array<NewsRow> = emptyArray()

    class NewsRow(val headline: String, val summary: String, val date: Int, val url: String)

    /** Compares rows by url, then by their texts. */
    class DiffPayload(private val old: Array<NewsRow>, private val new: Array<NewsRow>) : DiffUtil.Callback() {
        override fun getOldListSize() = old.size
        override fun getNewListSize() = new.size
        override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int) = old[oldItemPosition].url == new[newItemPosition].url
        override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int) =
            old[oldItemPosition].headline == new[newItemPosition].headline && old[oldItemPosition].summary == new[newItemPosition].summary
    }

    class Holder(view: ViewGroup) : RecyclerView.ViewHolder(view) {
        val headline: TextView = view.findViewById(R.id.news_headline)
        val summary: TextView = view.findViewById(R.id.news_summary)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.dashboard_news_row, parent, false) as ViewGroup)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        holder.headline.text = rows[position].headline
        holder.summary.text = rows[position].summary
    }

    override fun getItemCount() = rows.size
}
