package tv.zaltato.android.ui.player

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/** A row of the player's cards: a horizontal list whose focused item is kept centred; focus inside asks the panel to open. */
open class ChannelsView(context: Context) : FrameLayout(context) {
    val recyclerView = RecyclerView(context).apply {
        layoutManager = PlayerCatchUpLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    val itemCount get() = recyclerView.adapter?.itemCount ?: 0

    /** Called when an item takes focus, so the panel holding the row opens. */
    var onCallOpen: (() -> Unit)? = null

    init {
        addView(recyclerView)
    }

    override fun requestChildFocus(child: View?, focused: View?) {
        super.requestChildFocus(child, focused)
        onCallOpen?.invoke()
    }
}

/** The player's catch-up list (ProgressProvider's items). */
class FavoriteView(context: Context) : ChannelsView(context) {
    init {
        layoutParams = LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (resources.displayMetrics.density * 120).toInt())
        recyclerView.adapter = PlayerCatchUpChannelAdapter()
    }
}
