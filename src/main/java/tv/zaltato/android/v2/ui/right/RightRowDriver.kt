/*
 * Drives two horizontal RecyclerViews placed side by side in one parent and split at a divider x.
 * mLeft runs from the parent's left edge to the divider with a reversed layout, and mRight runs
 * from the divider to the right edge. Most methods return early or return false while either view
 * is null, so create must run first. Selecting a card in one row moves it to the other row: the
 * target adapter gains an empty item, the source adapter removes the item, and one-shot animator
 * listeners swap the card views during the add animation. Focus, key and touch input go to
 * whichever adapter reports focus, and DPAD left/right moves focus within a row or across to the
 * other row.
 */
package tv.zaltato.android.v2.ui.right

import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.KeyEvent
import android.view.ViewGroup
import android.view.animation.Interpolator

import androidx.recyclerview.widget.RecyclerView

abstract class RightRowDriver {

    /**
     * The setter detaches the previous view from its adapter and removes it from its parent before
     * storing the new value. Assigning null therefore tears the view down, and calling create
     * again drops the old rows.
     */
    protected var mLeft: RecyclerView? = null
        set(value) {
            field?.run {
                adapter = null
                (parent as? ViewGroup)?.removeView(this)
            }
            field = value
        }
    protected var mRight: RecyclerView? = null
        set(value) {
            field?.run {
                adapter = null
                (parent as? ViewGroup)?.removeView(this)
            }
            field = value
        }
    /**
     * The subclass supplies both adapters. createRecycler attaches mLeftAdapter to the reversed
     * view and mRightAdapter to the other view.
     */
    abstract val mLeftAdapter: RightRowAdapter
    abstract val mRightAdapter: RightRowAdapter

    /**
     * These hold the sizes last given to create or updateSize. When both incoming values match
     * them, updateSize returns without touching layout.
     */
    private var lastParentW: Int = 0
    private var lastDividerX: Int = 0


    /**
     * Both rows share this vertical position, and only a changed value is pushed to the views.
     * createRecycler also copies it into new views, so a value set before create still applies.
     */
    var y = 0f
        set(value) {
            if (field != value) {
                field = value
                mRight?.y = value
                mLeft?.y = value
            }
        }

    /**
     * Example: with parentW 1920 and dividerX 600, the right row moves to x 600 with width 1320
     * and the left row gets width 600. requestLayout runs only when a width actually changes.
     */
    fun updateSize(dividerX: Int, parentW: Int) {
        if (dividerX == lastDividerX && parentW == lastParentW) return
        lastDividerX = dividerX
        lastParentW = parentW
        mRight?.apply {
            x = dividerX.toFloat()
            val w = parentW - dividerX
            if (layoutParams.width != w) {
                layoutParams.width = w
                requestLayout()
            }
        }
        mLeft?.apply {
            if (layoutParams.width != dividerX) {
                layoutParams.width = dividerX
                requestLayout()
            }
        }
    }

    fun create(parent: ViewGroup, dividerX: Int) {
        // Recording these sizes makes a following updateSize with the same values a no-op.
        lastParentW = parent.width
        lastDividerX = dividerX
        mLeft = createRecycler(
            parent, dividerX, true
        )
        mRight = createRecycler(
            parent,
            parent.width - dividerX
        )
        // Only the right row is moved; the left row keeps its default x of 0.
        mRight!!.x = dividerX.toFloat()
        // Each listener sends the selected card to the opposite row. It does nothing unless both
        // views still exist.
        mLeftAdapter.onSelectCardListener = object : OnSelectCardListener {
            override fun onSelectCard(holder: RightRowAdapter.Holder) {
                mRight ?: return
                mLeft ?: return
                selectCard(
                    holder,
                    mLeft!!,
                    mLeftAdapter,
                    mRight!!,
                    mRightAdapter
                )
            }
        }
        mRightAdapter.onSelectCardListener = object : OnSelectCardListener {
            override fun onSelectCard(holder: RightRowAdapter.Holder) {
                mRight ?: return
                mLeft ?: return
                selectCard(
                    holder,
                    mRight!!,
                    mRightAdapter,
                    mLeft!!,
                    mLeftAdapter
                )
            }
        }
    }

    /**
     * Returns with nothing changed if the holder has no card, the card has no data, or the
     * target's addEmptyItem returns a negative position. The two listeners installed here are
     * cleared inside onAdd, so they serve a single move.
     */
    private fun selectCard(
        fromHolder: RightRowAdapter.Holder,
        rvFrom: RecyclerView,
        fromAdapter: RightRowAdapter,
        rvTo: RecyclerView,
        toAdapter: RightRowAdapter
    ) {
        val card = fromHolder.card ?: return
        // The source focus is read before setFocused(false) further down changes it. It is later
        // handed to the target's setFocusedPosition.
        val fromFocus = fromAdapter.mFocus
        val id = card.getData() ?: return
        val emptyPosition = toAdapter.addEmptyItem(id)
        if (emptyPosition < 0) return


        (rvFrom.itemAnimator as RightAnimator).animListener = (object : RightAnimator.AnimListener {
            override fun onPreRemove(holder: RecyclerView.ViewHolder) {
                // The source holder is made invisible before its remove animation begins.
                holder.itemView.alpha = 0f
                super.onPreRemove(holder)
            }
        })
        (rvTo.itemAnimator as RightAnimator).animListener = (object : RightAnimator.AnimListener {
            override fun onPreAdd(holder: RecyclerView.ViewHolder) {
                // The new holder stays invisible until onAdd has swapped the cards; its alpha is
                // restored at the end of onAdd.
                holder.itemView.alpha = 0f
                super.onPreAdd(holder)
            }

            override fun onAdd(holder: RecyclerView.ViewHolder, addDuration: Long) {
                // Holders of any other type are ignored.
                if (holder !is RightRowAdapter.Holder) return
                // The new holder's placeholder card goes back to the source holder,
                // the moving card takes its place in the new holder
                val holderCard = holder.card
                holder.card = null
                fromHolder.card = holderCard
                // Android throws if a View that already has a parent is added again, so the card
                // is detached from its old parent first.
                if (fromHolder.card?.parent is ViewGroup) {
                    (fromHolder.card?.parent as ViewGroup).removeView(fromHolder.card)
                }
                (fromHolder.itemView as ViewGroup).addView(fromHolder.card)
                holder.card = card

                card.mHolder = holder.itemView as ViewGroup
                // The destination passed to selectAnimate is rvTo.x plus the holder's x, which
                // puts it in the parent's coordinates. toLeft is true when the card leaves mLeft.
                val x = holder.itemView.x
                val toLeft = rvFrom == mLeft
                card.selectAnimate(rvTo.x + x, toLeft, addDuration) {
                    // These steps run when the card animation finishes: the item is filled, the
                    // focus position is restored and the holder is marked selected.
                    toAdapter.fillItem(id)
                    toAdapter.setFocusedPosition(emptyPosition, fromFocus)
                    toAdapter.setSelected(holder, true)
                }
                (rvTo.itemAnimator as RightAnimator).animListener = null
                (rvFrom.itemAnimator as RightAnimator).animListener = null
                holder.itemView.alpha = 1f
            }

            override fun onMoveStart(mInterpolator: Interpolator) {}

            override fun onDx(dx: Int, moveDuration: Long) {}
        })

        // The card is retargeted to rvTo. The source adapter is unfocused before its item is
        // removed by id.
        fromHolder.card = null
        card.mRecyclerView = rvTo
        fromAdapter.setFocused(false)
        fromAdapter.removeItem(id)

    }


    /**
     * When reverse is true (the left row), the view gets getRecyclerPadding at the start and 16dp
     * at the end; otherwise it gets padding only at the end. Example at density 2: 272px and 32px
     * of padding, and a height of 192px from 96dp.
     */
    private fun createRecycler(
        parent: ViewGroup,
        width: Int,
        reverse: Boolean = false
    ): RecyclerView {
        val view = RightRecyclerView(parent.context)
        val dm = parent.resources.displayMetrics
        val pad = getRecyclerPadding(dm)
        if (reverse)
            view.setPadding(pad, 0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, parent.resources.displayMetrics).toInt(), 0)
        else
            view.setPadding(0, 0, pad, 0)
        view.layoutParams = ViewGroup.LayoutParams(width, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96f, parent.resources.displayMetrics).toInt())
        view.layoutManager = RightLinearLayoutManager(
            parent.context,
            RecyclerView.HORIZONTAL,
            reverse,
            150f
        )
        view.adapter = if (reverse) mLeftAdapter else mRightAdapter
        view.addItemDecoration(
            VerticalDivider(parent.context)
        )
        view.clipChildren = true
        // With clipToPadding false, items stay drawn while they scroll through the padding area.
        view.clipToPadding = false
        parent.addView(view)
        view.y = y
        return view
    }

    /**
     * Subclasses can override this value; the default is 136dp.
     */
    open fun getRecyclerPadding(dm: DisplayMetrics): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 136f, dm).toInt()
    }

    /**
     * Focus is cleared first, then the setters detach both views.
     */
    fun remove() {
        setFocused(false)
        mLeft = null
        mRight = null
    }

    /**
     * The right adapter is tried first. Because of short-circuiting, the left adapter is called
     * only when the right one returns false. An x of -1 is the default.
     */
    fun setFocused(focused: Boolean, x: Float = -1f): Boolean {
        return mRightAdapter.setFocused(focused, x)
                || mLeftAdapter.setFocused(focused, x)
    }

    fun isFocused(): Boolean {
        return mRightAdapter.isFocused()
                || mLeftAdapter.isFocused()
    }

    fun isFocusedRight(): Boolean {
        return mRightAdapter.isFocused()
    }

    fun isFocusedLeft(): Boolean {
        return mLeftAdapter.isFocused()
    }

    /**
     * The left value is returned unchanged, since this class never moves the left row from x 0.
     * The right value is offset by mRight.x. A negative value, or no focus at all, gives -1.
     */
    val focusX: Float get() {
        return when {
            mLeftAdapter.isFocused() -> {
                mLeftAdapter.focusX
            }
            mRightAdapter.isFocused() -> {
                val focusX = mRightAdapter.focusX
                if (focusX >= 0) (mRight?.x ?: 0f) + focusX
                else -1f
            }
            else -> -1f
        }
    }

    /**
     * Here the local left holds mRight and right holds mLeft. If mRight is unfocused,
     * mLeft.nextFocus decides the result. Otherwise mRight first tries prevFocus, and if that
     * fails, focus passes to mLeft and mRight is unfocused.
     */
    fun focusLeft(): Boolean {
        val left = mRight ?: return false
        val right = mLeft ?: return false
        return when {
            !(left.adapter as RightRowAdapter).isFocused() ->
                (right.adapter as RightRowAdapter).nextFocus()
            (left.adapter as RightRowAdapter).prevFocus() -> true
            (right.adapter as RightRowAdapter).setFocused(true) -> {
                (left.adapter as RightRowAdapter).setFocused(false)
                true
            }
            else -> false

        }
    }

    /**
     * Mirror of focusLeft. If mLeft is unfocused, mRight.nextFocus decides the result. Otherwise
     * mLeft tries prevFocus before handing focus to mRight.
     */
    fun focusRight(): Boolean {
        val left = mRight ?: return false
        val right = mLeft ?: return false
        return when {
            !(right.adapter as RightRowAdapter).isFocused() ->
                (left.adapter as RightRowAdapter).nextFocus()
            (right.adapter as RightRowAdapter).prevFocus() -> true
            (left.adapter as RightRowAdapter).setFocused(true) -> {
                (right.adapter as RightRowAdapter).setFocused(false)
                true
            }
            else -> false

        }
    }

    /**
     * Only the focused adapter sees the event, and mRight is checked before mLeft.
     */
    fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        val left = mRight ?: return false
        val right = mLeft ?: return false
        when {
            (left.adapter as RightRowAdapter).isFocused() -> {
                if ((left.adapter as RightRowAdapter).onKeyUp(keyCode, event))
                    return true
            }
            (right.adapter as RightRowAdapter).isFocused() -> {
                if ((right.adapter as RightRowAdapter).onKeyUp(keyCode, event))
                    return true
            }

        }
        return false
    }

    /**
     * The focused adapter gets the first chance at the key. Unconsumed ENTER or DPAD_CENTER calls
     * onClick on the focused adapter, and DPAD left/right navigate. When a view is null, those
     * navigation calls return false.
     */
    fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val left = mRight
        val right = mLeft
        if (left != null && right != null) {
            when {
                (left.adapter as RightRowAdapter).isFocused() -> {
                    if ((left.adapter as RightRowAdapter).onKeyDown(keyCode, event))
                        return true
                }
                (right.adapter as RightRowAdapter).isFocused() -> {
                    if ((right.adapter as RightRowAdapter).onKeyDown(keyCode, event))
                        return true
                }

            }
        }
        return when (keyCode) {
            KeyEvent.KEYCODE_ENTER,
            KeyEvent.KEYCODE_DPAD_CENTER -> {
                when {
                    right != null && left != null -> {
                        when {
                            (left.adapter as RightRowAdapter).isFocused() -> {
                                (left.adapter as RightRowAdapter).onClick()
                                true
                            }
                            (right.adapter as RightRowAdapter).isFocused() -> {
                                (right.adapter as RightRowAdapter).onClick()
                                true
                            }
                            else -> false
                        }
                    }
                    else -> false
                }
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> focusLeft()
            KeyEvent.KEYCODE_DPAD_RIGHT -> focusRight()
            else -> return false
        }
    }

    /**
     * Both adapters receive the same postAnimation callback.
     */
    fun show(
        state: Boolean,
        postAnimation: (() -> Unit)? = null
    ) {
        val l = mLeft ?: return
        val r = mRight ?: return
        (l.adapter as RightRowAdapter).show(state, postAnimation)
        (r.adapter as RightRowAdapter).show(state, postAnimation)
    }

    /**
     * A tap outside the focused card clears focus in both rows through setFocused(false). The same
     * happens when the focused position has no laid-out Holder or the holder has no card.
     */
    fun onTouchTap(x: Float, y: Float) {
        mLeft ?: return
        mRight ?: return
        if ((mRight!!.adapter as RightRowAdapter).isFocused()) {
            val holderRight = mRight!!.findViewHolderForAdapterPosition(((mRight!!.adapter as RightRowAdapter)).focusPosition)
            if (holderRight is RightRowAdapter.Holder) {
                if (!(holderRight.card?.contains(x, y) ?: false))
                    setFocused(false)
            } else setFocused(false)
        }
        if ((mLeft!!.adapter as RightRowAdapter).isFocused()) {
            val holderLeft = mLeft!!.findViewHolderForAdapterPosition(((mLeft!!.adapter as RightRowAdapter)).focusPosition)
            if (holderLeft is RightRowAdapter.Holder) {
                if (!(holderLeft.card?.contains(x, y) ?: false))
                    setFocused(false)
            } else setFocused(false)
        }
    }

    /**
     * Both adapters call this when a card is selected; create wires it to selectCard.
     */
    interface OnSelectCardListener {
        fun onSelectCard(holder: RightRowAdapter.Holder)
    }
}
