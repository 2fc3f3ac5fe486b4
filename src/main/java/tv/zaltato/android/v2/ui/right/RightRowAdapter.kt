/*
 * Backs a RecyclerView row of cards in which at most one index is focused, driven by key
 * navigation and taps. Subclasses supply the item count and card views, and each card is wrapped
 * in a FrameLayout holder. Assigning mFocusedIndex scrolls to that item and broadcasts the index
 * through mSelectObserver, so each registered Holder opens or closes its card. show(true) must
 * follow attachment: it installs the animator, publishes the count in a posted step, and sets
 * mAttached only once the animator finishes. Key events go to the focused card.
 */
package tv.zaltato.android.v2.ui.right

import android.content.Context
import android.os.Handler
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import tv.zaltato.android.v2.utils.MyObservable

abstract class RightRowAdapter(val reverse : Boolean) : androidx.recyclerview.widget.RecyclerView.Adapter<RightRowAdapter.Holder>() {
    interface AdapterObserver {
        fun onSelect(position: Int)
    }

    /**
     * Last card that held focus, kept so key events still reach it when no holder is found for the
     * focused index.
     */
    private var mFocusView: RightRowCard? = null
    val mSelectObserver = MyObservable<AdapterObserver>()
    var mFocus: Boolean = false
    /**
     * Until show finishes, getItemCount reports the frozen mCount instead of getCount(), so the
     * row starts empty and then fills all at once under the show animation.
     */
    internal var mAttached = false
    internal var mCount = 0
    /**
     * Bound to the creating thread's looper; detaching clears its pending callbacks.
     */
    internal val mHandler = Handler()

    // Changing the focused index scrolls to it and notifies every holder.
    internal var mFocusedIndex: Int = -1
        set(value) {
            if (field != value) {
                // Halts any scroll in flight so it does not compete with the new target.
                mRecyclerView?.stopScroll()
                field = value
                if (mRecyclerView != null) {
                    // Scrolling happens only with a LinearLayoutManager; other layout managers
                    // only get the notification.
                    if (mRecyclerView!!.layoutManager is androidx.recyclerview.widget.LinearLayoutManager) {

                        val smoothScroller =
                            androidx.recyclerview.widget.LinearSmoothScroller(mRecyclerView!!.context).apply {
                                    // A cleared focus of -1 is clamped to 0, so losing focus
                                    // scrolls back to the row start.
                                    targetPosition = if (value > 0) value else 0
                                }
                        (mRecyclerView!!.layoutManager as androidx.recyclerview.widget.LinearLayoutManager).startSmoothScroll(
                            smoothScroller
                        )
                    }
                }
                // Observers are notified even for -1, which lets every holder close its card.
                mSelectObserver.notifyObserver {
                    for (observer in mSelectObserver.getObservers()!!) {
                        observer.onSelect(value)
                    }
                }
            }
        }
    var onSelectCardListener: RightRowDriver.OnSelectCardListener? = null
    protected var mRecyclerView: androidx.recyclerview.widget.RecyclerView? = null
    /**
     * Open so subclasses can supply their own; show installs it as the list's item animator.
     */
    protected open val mAnimator = RightAnimator(true,null,reverse)

    init {
        this.setHasStableIds(true)
    }

    abstract fun getCount(): Int
    abstract fun getCard(
        context: Context,
        viewType: Int
    ): View?

    abstract fun onBindCard(
        card: RightRowCard?,
        position: Int
    )

    abstract fun fillItem(data: Any)
    abstract fun removeItem(data: Any)
    abstract fun addEmptyItem(data: Any): Int


    protected open fun onPreShow() {

    }

    fun onClick() {

    }

    protected open fun onPostShow() {
        // If the data changed while the show animation ran, a full refresh lets the displayed
        // count catch up.
        if (mCount != getCount()) {
            notifyDataSetChanged()
        }
    }
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): Holder {

        // The wrapper copies the card's layout params so it is sized like the card; if getCard
        // returns null the holder has no card and its card calls do nothing.
        val root = FrameLayout(parent.context)

        val cardView =  getCard(parent.context, viewType)
        if (cardView != null) {
            root.layoutParams = cardView.layoutParams
            root.addView(cardView)
        }
        return Holder(root)
    }

    override fun onAttachedToRecyclerView(recyclerView: androidx.recyclerview.widget.RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        mRecyclerView = recyclerView
    }

    override fun getItemCount(): Int {
        return if (mAttached) getCount() else mCount
    }

    override fun onDetachedFromRecyclerView(recyclerView: androidx.recyclerview.widget.RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Drops any posted show steps and returns to the unattached, zero-count state, so a later
        // show starts from empty again.
        mHandler.removeCallbacksAndMessages(null)
        mAttached = false
        mRecyclerView = null
        mCount = 0
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {

        holder.card?.mSelected = !reverse
        holder.card?.position = position
        // Only the item at the focused index is opened; mFocus is passed along for the card to
        // use.
        holder.card?.setOpen(position == mFocusedIndex,mFocus)
        onBindCard(holder.card, position)
    }

    internal fun setSelected(holder: androidx.recyclerview.widget.RecyclerView.ViewHolder?, state: Boolean) {
        if (holder != null && holder is Holder) {
            holder.card?.setOpen(state,mFocus)
        }
    }

    /**
     * Refreshes everything outside first..last, e.g. with 10 items, 3 and 5 refresh (0, 3) and (6,
     * 10-5-1 = 4); a negative bound falls back to a full refresh.
     */
    private fun notifyDataSetChangedExclude(firstPosition: Int, lastPosition: Int) {
        if (firstPosition >= 0 && lastPosition >= 0) {
            if (firstPosition > 0) {
                notifyItemRangeChanged(0, firstPosition)
            }
            if (lastPosition + 1 < itemCount) {
                notifyItemRangeChanged(lastPosition + 1, itemCount - lastPosition -1)
            }
        }
        else notifyDataSetChanged()
    }

    /**
     * Acts only while the list's top lies above its parent's bottom. false clears focus; true with
     * no modifyX focuses item 0; otherwise the child under modifyX is picked. Returns true when
     * focus was cleared or placed.
     */
    fun setFocused(state: Boolean,modifyX: Float=-1f): Boolean {
        if (mRecyclerView != null && mRecyclerView?.parent != null && mRecyclerView!!.y < (mRecyclerView!!.parent as View).height) {
            if (!state) {
                if (mFocusedIndex >= 0) {
                    mFocusedIndex = -1
                    return true
                }
            } else {
                if (modifyX<0) {
                    if (itemCount > 0) {
                        mFocus = true
                        mFocusedIndex = 0
                        return true
                    }
                } else {
                    // modifyX is in parent coordinates and must fall strictly inside the list;
                    // e.g. list x 100, width 800, modifyX 350 samples x 250 at the list's vertical
                    // middle.
                    if (mRecyclerView!=null && itemCount>0 && mRecyclerView!!.x<modifyX && mRecyclerView!!.x+mRecyclerView!!.width>modifyX) {

                        val view = mRecyclerView!!.findChildViewUnder(
                            modifyX - mRecyclerView!!.x,
                            (mRecyclerView?.height?:0).toFloat() / 2)

                        if (view!=null) {
                            mFocus = true
                            mFocusedIndex = mRecyclerView!!.getChildAdapterPosition(view)
                        } else {
                            // No child under the point, such as a gap after the last card, focuses
                            // the last item.
                            mFocus = true
                            mFocusedIndex = itemCount-1
                        }

                        return true
                    }
                }
            }
        }

        return false
    }

    /**
     * With no argument, reports whether any item is focused; otherwise whether that exact index
     * is.
     */
    fun isFocused(value: Int = -1): Boolean {
        return if (value < 0) {
            mFocusedIndex >= 0
        } else {
            mFocusedIndex == value
        }
    }

    /**
     * Centre x of the focused item's view inside the list, e.g. x 40, width 200 gives 140; -1 when
     * nothing is focused or that view is not laid out.
     */
    val focusX: Float get() {

        val itemView = mRecyclerView?.findViewHolderForAdapterPosition(mFocusedIndex)?.itemView

        return if (itemView != null) itemView.x + itemView.width / 2 else -1f
    }

    /**
     * Stops at the last item; from -1 it moves to 0, and an empty row returns false.
     */
    fun nextFocus(): Boolean {
        return if (mFocusedIndex >= itemCount - 1) {
            false
        } else {
            mFocusedIndex = mFocusedIndex + 1
            true
        }
    }

    /**
     * Returns false at 0 or when nothing is focused, leaving focus unchanged.
     */
    fun prevFocus(): Boolean {
        return if (mFocusedIndex <= 0) {
            false
        } else {
            mFocusedIndex = mFocusedIndex - 1
            true
        }
    }

    val focusPosition: Int get() {
        return mFocusedIndex
    }

    fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {

        // The remembered card is refreshed from the focused holder when one is laid out; otherwise
        // the previous card keeps receiving keys.
        val holder = if (mRecyclerView!=null)  mRecyclerView!!.findViewHolderForAdapterPosition(mFocusedIndex) else null
        if (holder!=null && holder is Holder) {
            mFocusView = holder.card
        }
        return mFocusView?.onKeyDown(keyCode, event)?:false
    }

    fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {

        val holder = if (mRecyclerView!=null) mRecyclerView!!.findViewHolderForAdapterPosition(mFocusedIndex) else null
        if (holder!=null && holder is Holder) {
            mFocusView = holder.card
        }

        return mFocusView?.onKeyUp(keyCode, event)?:false
    }

    /**
     * mFocus is assigned first so holders opened by the setter's notification see the new flag; an
     * unchanged position triggers no notification.
     */
    fun setFocusedPosition(position: Int, focused: Boolean) {
        mFocus = focused
        mFocusedIndex = position
    }

    /**
     * show(false) does nothing. The first post publishes the count so the change animates in show
     * mode; the nested post waits for the animator to finish before marking the adapter attached.
     */
    fun show(state: Boolean, update: (() -> (Unit))? = null) {
        if (state) {
            mRecyclerView!!.setItemAnimator(mAnimator)
            onPreShow()
            mAnimator.showMode = true
            mHandler.post {
                mCount = getCount()
                notifyDataSetChanged()
                mHandler.post {
                    mRecyclerView?.itemAnimator?.isRunning {
                        mAttached = true
                        mAnimator.showMode = false
                        onPostShow()
                        update?.invoke()
                    }
                }
            }
        }
    }

    /**
     * Each holder registers itself as a selection observer when created.
     */
    inner class Holder(itemView: ViewGroup) : androidx.recyclerview.widget.RecyclerView.ViewHolder(itemView),
        RightRowCard.OnSelectCardListener, AdapterObserver {

        var card: RightRowCard? = null
            set(value) {
                // The outgoing card loses its click and select listeners and its back references
                // before the new card is wired.
                if (field != null) {
                    field?.setOnClickListener(null)
                    field?.onSelectCardListener = null
                    field?.mHolder = null
                    field?.mRecyclerView = null
                    field?.mMasterParent = null
                }
                field = value
                // Tapping the focused card clears focus; tapping any other card focuses it.
                field?.setOnClickListener(View.OnClickListener { if (mFocusedIndex == adapterPosition) mFocusedIndex = -1 else mFocusedIndex = adapterPosition })
                field?.onSelectCardListener = this
                field?.mMasterParent = itemView as ViewGroup
            }

        init {
            mSelectObserver.registerObserver(this)
            if (itemView.getChildAt(0) != null) {
                // Assumes getCard produced a RightRowCard; any other view type throws
                // ClassCastException here.
                card = itemView.getChildAt(0) as RightRowCard
            }
        }

        override fun onSelect(position: Int) {
            // A position of -1 matches no holder, so every card closes.
            val selected = position >= 0 && adapterPosition == position
            card?.setOpen(selected,mFocus)
            if (selected) {
                if (card!=null) {
                    mFocusView = card
                }
            }
        }

        /**
         * Forwards the card's selection to the adapter-level listener, passing this holder.
         */
        override fun onSelectCard() {
            onSelectCardListener?.onSelectCard(this)
        }
    }
}
