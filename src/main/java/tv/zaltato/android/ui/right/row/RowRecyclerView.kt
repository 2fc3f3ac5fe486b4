/*
 * Shows a horizontal row of cards that can sit partly below its parent and peek up by a set
 * height, and moves focus between neighbouring cards by arrow direction. setData must run before
 * addItem or removeItem, which use the adapter without a null check. Those two suspend until the
 * CardLayout item animator reports the affected card through its insert or remove callback.
 * SpacingDecoration reads the shared cardOffset, which a one-shot pre-draw listener sets once the
 * row has a height, together with each card's openFraction. A touch that starts on empty space is
 * not consumed, so it can reach views behind the row.
 */
package tv.zaltato.android.ui.right.row

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import card.BaseCardLayout
import card.CardAdapter
import card.CardItem
import card.CardLayout
import java.lang.ref.WeakReference
import kotlin.coroutines.resume
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import styleables.InputStyleables
import kotlin.math.roundToInt

class RowRecyclerView(context: Context, attrs: AttributeSet?) :
    RecyclerView(context, attrs) {

    /**
     * Serves as the item animator; addItem and removeItem hook its insertCallback and
     * removeCallback.
     */
    private val animator = CardLayout(this)

    /**
     * Read from the first attribute of the styleable; at zero, onAttachedToWindow adds no listener
     * and cardOffset stays 0.
     */
    private var peekHeight = 0f

    /**
     * Extra top offset for a closed card, scaled by 1 - openFraction in SpacingDecoration.
     */
    private var cardOffset = 0

    var reverse = false

    /**
     * Held weakly so the card can still be collected; closed and cleared when the user drags the
     * row.
     */
    var openRowCard: WeakReference<BaseCardLayout>? = null

    var onCardSelect: ((BaseCardLayout) -> Unit)? = null

    init {
        isFocusable = false
        addItemDecoration(SpacingDecoration())
        itemAnimator = animator

        attrs?.let { set ->
            val array = resources.obtainAttributes(set, InputStyleables.RowRecyclerView)
            peekHeight = array.getDimension(0, 0f)
            array.recycle()
        }
    }

    /**
     * Replaces both adapter and layout manager on each call, so reverse must be set first;
     * reverseLayout is !reverse.
     */
    fun setData(data: List<CardItem>, clClass: Class<*>) {
        adapter = CardAdapter(reverse, data, clClass)
        layoutManager = LinearLayoutManager(context, HORIZONTAL, !reverse).apply {
            stackFromEnd = true
        }
    }

    private inner class SpacingDecoration : ItemDecoration() {
        @Suppress("PrivatePropertyName")
        private val spacing: Int = (resources.displayMetrics.density * 4).roundToInt()

        override fun getItemOffsets(
            outRect: Rect,
            view: View,
            parent: RecyclerView,
            state: State,
        ) {
            super.getItemOffsets(outRect, view, parent, state)

            // Throws ClassCastException for any child that is not a BaseCardLayout.
            view as BaseCardLayout

            // With cardOffset 100 and openFraction 0.25 this adds 75 px; a fully open card gets 0.
            outRect.top += ((1 - view.openFraction) * cardOffset).roundToInt()
            outRect.left += spacing
            outRect.right += spacing
            // A removed view reports position -1, so it is never treated as the first card.
            view.updateDecorator(outRect, parent.getChildAdapterPosition(view) == 0)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (peekHeight > 0f) {
            viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // Keeps waiting, letting frames draw, until the row has been measured.
                    return if (this@RowRecyclerView.height > 0) {
                        this@RowRecyclerView.viewTreeObserver.removeOnPreDrawListener(this)
                        val parentHeight = (parent as View?)?.height ?: 0
                        val childBottom = this@RowRecyclerView.height + peekHeight
                        val marginTop: Int
                        // With parentHeight 1000, height 400 and peekHeight 700: childBottom 1100
                        // exceeds 1000, so marginTop is 600 and cardOffset is 100. Closed cards
                        // then start at 700, and the row's bottom meets the parent's. Otherwise
                        // marginTop is 700 and the offset is 0.
                        if (childBottom > parentHeight) {
                            cardOffset =
                                this@RowRecyclerView.height - (parentHeight - peekHeight).roundToInt()
                            marginTop = parentHeight - this@RowRecyclerView.height
                        } else {
                            cardOffset = 0
                            marginTop = peekHeight.roundToInt()
                        }
                        val params = layoutParams as MarginLayoutParams
                        params.topMargin = marginTop
                        this@RowRecyclerView.requestLayout()
                        // Skips this frame so the new margin is laid out before anything is drawn.
                        return false
                    } else {
                        true
                    }
                }
            })
        }
    }

    override fun onScrolled(dx: Int, dy: Int) {
        // Only a user drag closes the open card; flings and programmatic scrolls leave it open.
        if (scrollState == SCROLL_STATE_DRAGGING) {
            openRowCard?.let {
                if (it.get() != null) it.get()!!.setOpen(false)
                openRowCard = null
            }
        }
        super.onScrolled(dx, dy)
    }

    // Waits up to 100 ms for the animator to report the inserted card.
    suspend fun addItem(position: Int): Pair<BaseCardLayout, () -> Unit>? {
        var result: Pair<BaseCardLayout, () -> Unit>? = null
        // The callback is set before the adapter is notified, so no report is missed. On timeout
        // the wait throws TimeoutCancellationException, which is caught here; the callback is
        // cleared and result stays null.
        withTimeoutOrNull(100) {
            try {
                result = suspendCancellableCoroutine { continuation ->
                    animator.insertCallback = { cardLayout, dispatchFunction ->
                        continuation.resume(cardLayout to dispatchFunction)
                    }
                    adapter!!.notifyItemInserted(position)
                }
            } catch (e: Exception) {
                if (e is TimeoutCancellationException)
                    animator.insertCallback = null
            }
        }
        return result
    }

    // Waits up to 100 ms for the animator to report the removed card.
    suspend fun removeItem(position: Int): Pair<BaseCardLayout, () -> Unit>? {
        var result: Pair<BaseCardLayout, () -> Unit>? = null
        withTimeoutOrNull(100) {
            try {
                // Same pattern as addItem, using removeCallback and notifyItemRemoved.
                result = suspendCancellableCoroutine { continuation ->
                    animator.removeCallback = { cardLayout, dispatchFunction ->
                        continuation.resume(cardLayout to dispatchFunction)
                    }
                    adapter!!.notifyItemRemoved(position)
                }
            } catch (e: Exception) {
                if (e is TimeoutCancellationException)
                    animator.removeCallback = null
            }
        }
        return result
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false on a down event with no card under it declines the whole gesture.
        return if (event.action == MotionEvent.ACTION_DOWN && findChildViewUnder(
                event.x,
                event.y
            ) == null
        ) false else super.onTouchEvent(
            event
        )
    }

    override fun focusSearch(focused: View?, direction: Int): View? {

        var parentView: ViewParent? = focused?.parent

        // Walks up the ancestors to learn whether the focused view lies inside this row.
        while (parentView is ViewGroup && parentView != this) {
            parentView = parentView.parent
        }

        if (parentView == this) {
            if (focused !is BaseCardLayout) {
                // A focused view nested inside a card retries from its parent, one level per call,
                // until the card itself is reached.
                return this.focusSearch(focused!!.parent as View, direction)
            }

            // The layout runs right to left unless reverse is set.
            val position = getChildLayoutPosition(focused)
            // Only neighbours that already have a view holder are returned; otherwise control
            // falls through to the default search.
            adapter?.itemCount?.let { count ->
                when (direction) {
                    FOCUS_LEFT -> {
                        if (!reverse) {
                            if (position + 1 < count)
                                findViewHolderForAdapterPosition(position + 1)?.itemView?.let { view ->
                                    if (view.isFocusable) {
                                        return view
                                    }
                                }
                        } else {
                            // At the first card, moving further returns null, so focus stays in
                            // the row instead of leaving it.
                            if (position <= 0)
                                return null
                            findViewHolderForAdapterPosition(position - 1)?.itemView?.let { view ->
                                if (view.isFocusable) {
                                    return view
                                }
                            }
                        }
                    }
                    FOCUS_RIGHT -> {
                        if (!reverse) {
                            if (position <= 0)
                                return null
                            findViewHolderForAdapterPosition(position - 1)?.itemView?.let { view ->
                                if (view.isFocusable) {
                                    return view
                                }
                            }
                        } else {
                            if (position + 1 < count)
                                findViewHolderForAdapterPosition(position + 1)?.itemView?.let { view ->
                                    if (view.isFocusable) {
                                        return view
                                    }
                                }
                        }
                    }
                }
            }
        }

        // Used when focus is outside this row, the neighbour is missing or not focusable, or the
        // direction is up or down.
        return super.focusSearch(focused, direction)
    }

    // Scroll change notifications are ignored.
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {

    }
}
