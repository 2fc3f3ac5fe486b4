package stats

import android.content.Context
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import stat.StatAdapter

/** The profile's achievements reached, in a row over the form. */
class StatTracker(context: Context) : FrameLayout(context) {
    val adapter = StatAdapter()

    init {
        isFocusable = true
        addView(RecyclerView(context).also {
            it.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            it.adapter = adapter
        }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }
}
