/*
 * Vertical list of rows that offers each key event to a KeyEventHandler bound to it before normal
 * dispatch, hands left and right focus searches to its parent, and provides a scroll to a given
 * row plus the first visible row's view as a focus target for the surrounding layout.
 */
package tv.zaltato.android.ui.catchUp2

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import focus.KeyEventHandler

class CatchUpRowRecycler @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet
) : RecyclerView(context, attrs) {
    
    private val keyHandler = KeyEventHandler(0).also { it.bind(this) }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return if (keyHandler.handle(event)) {
            true
        } else {
            super.dispatchKeyEvent(event)
        }
    }

    /**
     * Left and right are decided by the parent's focusSearch, not by moving within the list.
     */
    override fun focusSearch(focused: View?, direction: Int): View? {
        return when (direction) {
            View.FOCUS_LEFT, View.FOCUS_RIGHT -> {
                parent?.focusSearch(focused, direction)
            }

            else -> super.focusSearch(focused, direction)
        }
    }

    /**
     * Returns false without scrolling when the row is already first visible, true once a scroll is
     * started or scheduled.
     */
    fun smoothScrollToRow(row: Int): Boolean {
        val layoutManager = layoutManager
        if (layoutManager is LinearLayoutManager) {
            val firstVisiblePosition = layoutManager.findFirstVisibleItemPosition()
            if (firstVisiblePosition == row) {
                return false
            }
            // far targets: jump near the row first, then scroll smoothly the rest
            if (Math.abs(row - firstVisiblePosition) > 3) {
                // Lands three rows short of the target: first visible 2 and row 10 jumps to 7,
                // first visible 10 and row 0 jumps to 3.
                scrollToPosition(if (firstVisiblePosition < row) row - 3 else row + 3)
                if (ViewCompat.isLaidOut(this) && !isLayoutRequested) {
                    smoothScrollToPosition(row)
                } else {
                    // When a layout is pending, the smooth scroll waits for it once; the listener
                    // removes itself.
                    addOnLayoutChangeListener(object : OnLayoutChangeListener {
                        override fun onLayoutChange(
                                v: View,
                                left: Int,
                                top: Int,
                                right: Int,
                                bottom: Int,
                                oldLeft: Int,
                                oldTop: Int,
                                oldRight: Int,
                                oldBottom: Int
                        ) {
                            v.removeOnLayoutChangeListener(this)
                            smoothScrollToPosition(row)
                        }
                    })
                }
            } else {
                smoothScrollToPosition(row)
            }
        } else {
            smoothScrollToPosition(row)
        }
        return true
    }

    /**
     * Gives the first visible row's view, or null when nothing is visible or that position has no
     * bound holder.
     */
    fun getFocus(): View? {
        val layoutManager = layoutManager as LinearLayoutManager
        val lastPosition = layoutManager.findFirstVisibleItemPosition()
        return if (lastPosition >= 0) findViewHolderForAdapterPosition(lastPosition)?.itemView else null
    }
}
