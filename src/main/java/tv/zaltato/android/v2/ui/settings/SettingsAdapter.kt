/*
 * Backs a settings list in which up, down, enter and back calls move through a tree of
 * Settings.SettingsItem nodes one level at a time. makeItems wraps the visible children of a node
 * in WrapItem objects, dropping debug-only entries unless Settings.isDebug is set. Each bound
 * SettingsItem view registers as an observer of its wrapper. Focus, check and click changes reach
 * the views through the wrappers, so the whole list is redrawn with notifyDataSetChanged only when
 * the level changes.
 */
package tv.zaltato.android.v2.ui.settings

import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import tv.zaltato.android.v2.data.Settings
import tv.zaltato.android.v2.utils.MyObservable

class SettingsAdapter : RecyclerView.Adapter<SettingsAdapter.SettingsHolder>() {

    /**
     * Root node; init shows its children first.
     */
    private val mItem: Settings.SettingsItem = Settings.getItems()
    /**
     * Index of the keyboard-focused row, where -1 means no row has focus yet. Every assignment
     * smooth-scrolls the attached list there, using 0 for negative values.
     */
    private var mFocusPosition = -1
        set(value) {
            field = value
            mRecycler?.smoothScrollToPosition(if (value < 0) 0 else value)
        }
    private val mItems = ArrayList<WrapItem>()

    private var mRecycler: RecyclerView? = null

    var listener: Listener? = null

    var hasParent = false

    init {
        makeItems(mItem)
    }

    fun makeItems(parentItem: Settings.SettingsItem, setFocus: Int = -1) {
        val count = mItems.size

        // Clears the focus flag on the old row so its view stops drawing focus before the wrappers
        // are discarded.
        if (mFocusPosition in 0..(count - 1)) {
            mItems[mFocusPosition].focused = false
        }

        mItems.clear()
        val isDebug = Settings.isDebug
        parentItem.childrenItems.forEach {
            if (isDebug || !it.debug)
                mItems.add(WrapItem(it))
        }
        hasParent = parentItem.parent != null

        // Focus moves onto the new level only when a row already had focus. With setFocus alone,
        // the list scrolls but no row is marked focused.
        if (mFocusPosition >= 0 || setFocus >= 0) {

            var newFocus = -1

            // first non-header row at or after the requested position
            run {
                var i = if (setFocus >= 0) setFocus else 0
                // For example, rows [header, A, B] with setFocus 0 give newFocus 1. If every row
                // from the start index on is a header, newFocus stays -1.
                while (i in mItems.indices && mItems[i].item.isHeader) i++
                if (i in mItems.indices)
                    newFocus = i
            }

            if (newFocus in mItems.indices) {
                if (setFocus >= 0 && mRecycler != null) {
                    mRecycler?.scrollToPosition(newFocus)
                }

                if (mFocusPosition >= 0) {
                    mFocusPosition = newFocus
                    mItems[newFocus].focused = true
                }
            }

        }

        notifyDataSetChanged()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        mRecycler = recyclerView
        super.onAttachedToRecyclerView(recyclerView)
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        mRecycler = null
        super.onDetachedFromRecyclerView(recyclerView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SettingsHolder {
        val item = SettingsItem(parent.context)
        val holder = SettingsHolder(item)
        return holder
    }

    override fun getItemCount() = mItems.size

    override fun onBindViewHolder(holder: SettingsHolder, position: Int) {
        val item = holder.item
        val wrapItem = mItems[position]
        item.bind(wrapItem)
    }

    /**
     * Moves focus to the nearest non-header row above. From -1 or from the first selectable row
     * nothing changes, so focus never lands on a header.
     */
    fun onUp() {
        var newFocus = mFocusPosition - 1
        while (newFocus in mItems.indices && mItems[newFocus].item.isHeader) newFocus--
        if (newFocus in mItems.indices) {
            if (mFocusPosition in mItems.indices)
                mItems[mFocusPosition].focused = false
            mFocusPosition = newFocus
            mItems[newFocus].focused = true
        }
    }

    /**
     * From -1 the search starts at row 0, so the first press focuses the first non-header row.
     */
    fun onDown() {
        var newFocus = mFocusPosition + 1
        while (newFocus in mItems.indices && mItems[newFocus].item.isHeader) newFocus++
        if (newFocus in mItems.indices) {
            if (mFocusPosition in mItems.indices)
                mItems[mFocusPosition].focused = false
            mFocusPosition = newFocus
            mItems[newFocus].focused = true
        }
    }

    /**
     * Fires the bound view's click listener through WrapItem.click, the same path a touch takes.
     */
    fun onEnter() {
        if (mFocusPosition in mItems.indices) {
            mItems[mFocusPosition].click()
        }
    }

    /**
     * Returns to the grandparent level with focus on the node just left. For grandparent children
     * [X(debug), Y, Z] outside debug mode, with current parent Z, the filtered list is [Y, Z] and
     * index is 1. Returns false at the top level so the caller can handle back itself.
     */
    fun onBack(): Boolean {
        if (hasParent) {
            val index = mItems[0].item.parent!!.parent!!.childrenItems.filter { Settings.isDebug || !it.debug }.indexOf(
                mItems[0].item.parent!!
            )
            makeItems(mItems[0].item.parent!!.parent!!, index)
            return true
        }
        return false
    }

    /**
     * Title resource of the node whose children are shown, read through the first row's parent.
     */
    fun getTitle(): Int = mItems[0].item.parent!!.title

    /**
     * A RadioItem click checks that row and unchecks every other row on this level. Other types
     * are left to the listener.
     */
    internal fun onClick(position: Int): Boolean {
        if (position !in mItems.indices) return false
        when (mItems[position].item.type) {
            "RadioItem" -> {
                for (i in mItems.indices) {
                    mItems[i].checked = i == position
                }
                return true
            }
        }
        return false
    }

    interface Listener {
        fun onClick(item: Settings.SettingsItem?)
    }

    /**
     * Observable wrapper that pairs a node with per-row focus. Its setters notify observers only
     * on an actual change.
     */
    class WrapItem(val item: Settings.SettingsItem) : MyObservable<WrapObserver>() {

        var focused = false
            set(value) {
                if (field != value) {
                    field = value
                    notifyObserver { for (observer in mObservers) observer.onChangeFocus(value) }
                }
            }

        /**
         * Stored on the underlying node, so the check state outlives the wrapper when the level is
         * rebuilt.
         */
        var checked: Boolean
            get() = item.checked
            set(value) {
                if (item.checked != value) {
                    item.checked = value
                    notifyObserver { for (observer in mObservers) observer.onChangeChecked(value) }
                }
            }

        fun click() {
            notifyObserver { for (observer in mObservers) observer.onItemClick() }
        }

        fun invalidate() {
            notifyObserver { for (observer in mObservers) observer.onInvalidate() }
        }
    }

    interface WrapObserver {
        fun onChangeFocus(value: Boolean)

        fun onChangeChecked(value: Boolean)

        fun onItemClick()

        fun onInvalidate()
    }

    inner class SettingsHolder(val item: SettingsItem) : RecyclerView.ViewHolder(item) {

        init {

            // Updates radio state right away, then notifies the listener 300 ms later with the
            // node bound to this view at that time.
            item.setOnClickListener {

                onClick(adapterPosition)
                item.postDelayed({
                    listener?.onClick(item.mItem?.item)
                }, 300)
            }

        }

    }

    /**
     * Finds the first row wrapping this node and makes its view rebind. Nothing happens if the
     * node is not on the current level.
     */
    fun notifyItemChanged(item: Settings.SettingsItem) {
        for (it in mItems) {
            if (it.item == item) {
                it.invalidate()
                break
            }
        }
    }

}
