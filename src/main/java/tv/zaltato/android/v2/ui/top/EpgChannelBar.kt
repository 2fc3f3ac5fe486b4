package tv.zaltato.android.v2.ui.top

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import tv.zaltato.android.data.Channel

/**
 * The bottom bar of a top-panel card: the channel's logo, number, title and programmes, drawn by
 * an AppBarChannelView.
 */
class EpgChannelBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    FrameLayout(context, attrs, defStyle) {

    private val mChannelView = AppBarChannelView(context)

    init {
        addView(mChannelView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun bind(channel: Channel?) {
        mChannelView.channel = channel
    }
}
