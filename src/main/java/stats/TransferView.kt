package stats

import android.content.Context
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tv.zaltato.android.R
import tv.zaltato.android.ui.right.bill.BillModel

/** The bill form's transfer log: the money or bonus account's totals in and out, then its transfers. */
class TransferView(context: Context) : LinearLayout(context) {
    val adapter = TransferAdapter()

    private val summaryText = TextView(context)
    private val emptyText = TextView(context).apply { setText(R.string.bill_stat_empty) }
    private var summary: BillModel.StatData.Summary? = null

    init {
        orientation = VERTICAL
        isFocusable = true
        addView(summaryText)
        addView(emptyText)
        addView(RecyclerView(context).also {
            it.layoutManager = LinearLayoutManager(context)
            it.adapter = adapter
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    /** Whether there are transfers to show. */
    fun setData(hasItems: Boolean) {
        emptyText.visibility = if (hasItems) GONE else VISIBLE
    }

    fun setTransferSummary(summary: BillModel.StatData.Summary?) {
        this.summary = summary
        refresh()
    }

    /** Shows the selected account's totals and transfers. */
    fun refresh() {
        val record = summary?.let { if (adapter.selected == 1) it.bonus else it.money }
        summaryText.text = record?.let { resources.getString(R.string.bill_stat_summary, it.plus / 100f, it.minus / 100f) }
        if (adapter.shown) adapter.notifyDataSetChanged()
    }
}
