/*
 * A RecyclerView of accounts that owns its AccountAdapter and sits between the rows and the host.
 * Row clicks go to the adapter, then to this view, then to whatever listener was set on this view.
 * The grid scrolls horizontally and uses two rows once there is more than one account, set on
 * attach and refreshed by update.
 */
package tv.zaltato.android.activity.wizard_login

import android.content.Context
import android.util.AttributeSet
import android.view.View

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

class AccountRecycler @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
): RecyclerView(context, attrs, defStyleAttr), View.OnClickListener, View.OnLongClickListener {

    private val mAdapter: AccountAdapter
    private var clickListener: OnClickListener? = null;
    private var longClickListener: OnLongClickListener? = null;

    init {
        mAdapter = AccountAdapter(this, this)
        adapter = mAdapter;
    }

    /**
     * Overridden so that a listener set on this view receives row clicks instead of clicks on the
     * list itself.
     */
    override fun setOnClickListener(l: OnClickListener?) {
        clickListener = l;
    }

    override fun setOnLongClickListener(l: OnLongClickListener?) {
        longClickListener = l;
    }

    override fun onClick(v: View?) {
        clickListener?.onClick(v);
    }

    override fun onLongClick(v: View?): Boolean {
        // With no listener set, returning false leaves the long press unconsumed.
        return longClickListener?.onLongClick(v) ?: false;
    }

    override fun onAttachedToWindow() {
        // The span count is chosen before super attaches, so three accounts lay out in two rows
        // and one account in a single row.
        layoutManager = StaggeredGridLayoutManager(if (mAdapter.itemCount > 1) 2 else 1, HORIZONTAL);
        super.onAttachedToWindow();
        if (visibility == VISIBLE) {
            requestFocus();
        }
    }

    fun update() {
        mAdapter.update();
        (layoutManager as StaggeredGridLayoutManager?)?.spanCount = if (mAdapter.itemCount > 1) 2 else 1;
    }
}
