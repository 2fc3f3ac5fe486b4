/*
 * Shows accounts in a horizontal grid. It creates an AccountAdapter on attach, registers itself as
 * that adapter's change listener, and drops the adapter on detach. Each count the adapter reports
 * goes to an outer listener and rebuilds the layout manager: one row for one or two items, two
 * rows otherwise. Items are always sized to half the list width.
 */
package tv.zaltato.android.ui.login

import accountlist.AccountAdapter
import android.content.Context
import android.util.AttributeSet
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

class AccountRecycler(context: Context, set: AttributeSet?) : RecyclerView(context, set), AccountAdapter.ChangeListener {
    /**
     * The listener is also pushed into an adapter that already exists, so setting it after attach
     * still reaches the items.
     */
    var clickListener: View.OnClickListener? = null
        set(value) {
            field = value
            (adapter as? AccountAdapter)?.clickListener = value
        }
    var changeListener: AccountAdapter.ChangeListener? = null

    override fun onChanged(count: Int) {
        changeListener?.onChanged(count)
        layoutManager = createLayoutManager(count)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        val adapter = AccountAdapter(
            clickListener,
            this
        )
        // The layout manager is chosen from the adapter's starting item count before the adapter
        // is installed.
        layoutManager = createLayoutManager(adapter.items.size)
        setAdapter(adapter)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        (adapter as? AccountAdapter)?.clickListener = null
        setAdapter(null)
    }

    private fun createLayoutManager(count: Int): LayoutManager =
        if (count == 1 || count == 2) {
            HalfWidthGridLayoutManager(context, 1,  RecyclerView.HORIZONTAL,false)
        } else {
            HalfWidthGridLayoutManager(context, 2, RecyclerView.HORIZONTAL,false)
        }

    class HalfWidthGridLayoutManager(
        context: Context,
        spanCount: Int,
        orientation: Int,
        reverseLayout: Boolean
    ) : GridLayoutManager(context, spanCount, orientation, reverseLayout) {
        /**
         * Rewrites each item's params on every check. The width becomes half the manager's width,
         * and a lone item gets side margins of an eighth. For example, a 1000 px list gives a 500
         * px item with 125 px margins. Returning true keeps the edited params.
         */
        override fun checkLayoutParams(lp: RecyclerView.LayoutParams): Boolean {
            lp.width = width / 2
            if (itemCount > 1) {
                lp.marginStart = 0
                lp.marginEnd = 0
            } else {
                val mx = width / 8
                lp.marginStart = mx
                lp.marginEnd = mx
            }
            return true
        }
    }
}
