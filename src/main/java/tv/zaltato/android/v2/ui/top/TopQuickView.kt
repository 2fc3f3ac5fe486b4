/*
 * Shows the active channel and keeps it current only while onShow(true) is in force. Showing
 * registers this view as a channel observer of Data and fills it at once; hiding unregisters it.
 * Between those calls each active-channel change reaches onDataChannelChangeActive, which hands
 * the channel to the AppBarChannelView.
 */
package tv.zaltato.android.v2.ui.top

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup
import android.widget.FrameLayout
import tv.zaltato.android.data.Channel
import tv.zaltato.android.data.Data

/**
 * The strip the top panel shows while it is not expanded: the active channel (AppBarChannelView).
 * It follows the active channel only while shown.
 */
class TopQuickView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    FrameLayout(context, attrs, defStyle), Data.DataChannelObserver {

    private val mChannelView = AppBarChannelView(context)
    private var mShow = false

    init {
        addView(mChannelView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }

    fun onShow(show: Boolean) {
        // A repeated call with the same value does nothing, so registering and unregistering
        // alternate.
        if (mShow == show) return
        mShow = show
        if (show) {
            Data.getInstance().registerChannelObserver(this)
            onDataChannelChangeActive(Data.getInstance().activeChannel, Data.getInstance().activePosition)
        } else {
            Data.getInstance().unregisterChannelObserver(this)
        }
    }

    override fun onDataChannelChangeActive(channel: Channel?, position: Int) {
        mChannelView.channel = channel
    }
}
