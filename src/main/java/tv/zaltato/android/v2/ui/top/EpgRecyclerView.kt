/*
 * Lists one channel's programmes vertically and, while the view is selected, moves the adapter's
 * highlighted position with Up and Down. bind passes the channel straight to the adapter, and
 * onKeyDown writes mAdapter.mPosition itself, so the highlight state lives in the adapter.
 */
package tv.zaltato.android.v2.ui.top

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tv.zaltato.android.data.Channel

/**
 * One channel's programme list for the day (EpgRecyclerViewAdapter) in a top-panel card. While the
 * card is selected, Up and Down move the highlighted programme.
 */
class EpgRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    RecyclerView(context, attrs, defStyle) {

    private val mAdapter = EpgRecyclerViewAdapter()

    init {
        layoutManager = LinearLayoutManager(context, VERTICAL, false)
        adapter = mAdapter
    }

    fun bind(channel: Channel?) {
        mAdapter.bind(channel)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (isSelected) when (keyCode) {
            // At position 0, Up is not consumed here and goes on to super.onKeyDown.
            KeyEvent.KEYCODE_DPAD_UP -> if (mAdapter.mPosition > 0) {
                mAdapter.mPosition = mAdapter.mPosition - 1
                return true
            }
            // At the last position, itemCount - 1, Down likewise goes on to super.onKeyDown.
            KeyEvent.KEYCODE_DPAD_DOWN -> if (mAdapter.mPosition < mAdapter.itemCount - 1) {
                mAdapter.mPosition = mAdapter.mPosition + 1
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }
}
