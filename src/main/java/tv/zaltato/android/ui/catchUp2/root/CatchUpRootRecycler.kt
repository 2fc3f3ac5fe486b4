/*
 * Hosts the root list of the catch-up screen and couples it to a focus highlight drawn as its own
 * background. The layout manager reports each focused row's target top and height, and the
 * recycler passes them to that background. A global focus listener collapses the highlight
 * whenever focus leaves the list. Key handling moves focus one row at a time with D-pad up and
 * down, and a released D-pad left starts a job that walks focus back to the preceding header.
 * Selected type and row are mirrored into whichever adapter is attached.
 */
package tv.zaltato.android.ui.catchUp2.root

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import androidx.recyclerview.widget.RecyclerView
import animation.CatchUpItemAnimator
import catchup.CatchUp.CatchUpType
import catchuproot.CatchUpItemAnimatorListener
import catchuproot.CatchUpRootAdapter
import catchuproot.FocusBackground
import extensions.adapterItemCount
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timeline.FocusableItemView

class CatchUpRootRecycler : RecyclerView, ViewTreeObserver.OnGlobalFocusChangeListener {

    /**
     * Forwarded to the adapter only when it changes; setAdapter pushes the current value to a
     * newly attached adapter.
     */
    var selectedType: CatchUpType? = null
        set(value) {
            if (field != value) {
                field = value
                (adapter as CatchUpRootAdapter?)?.setSelectedType(value)
            }
        }

    /**
     * -1 means no row; getSelectedPosition matches it against item data shifted right by 8.
     */
    var selectedRow: Int = -1
        set(value) {
            if (field != value) {
                field = value
                (adapter as CatchUpRootAdapter?)?.setSelectedRow(value)
            }
        }

    private val focusBackground: FocusBackground

    var onOpen: ((isUpdated: Boolean) -> Unit)? = null

    /**
     * Running left-key walk; while it is active, key events are consumed by dispatchKeyEvent
     * instead of being handled normally.
     */
    var focusJob: Job? = null
    override fun setAdapter(adapter: Adapter<*>?) {
        (adapter as CatchUpRootAdapter?)?.apply {
            setSelectedType(selectedType)
            setSelectedRow(selectedRow)
        }
        super.setAdapter(adapter)
    }

    constructor(context: Context, attr: AttributeSet?) : super(context, attr) {

        focusBackground = FocusBackground(context)
        background = focusBackground

        // Each focus scroll moves the background highlight to the row's new top and height with
        // the same duration.
        layoutManager = CatchUpRootLayoutManager(context) { top, height, duration -> focusBackground.update(top, height, duration) }
        itemAnimator = CatchUpItemAnimator(CatchUpItemAnimatorListener(this))
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // During a walk, every key is swallowed; any key other than right cancels the walk, and
        // right cancels it only on release.
        if (focusJob?.isActive == true) {
            if (event.keyCode != KeyEvent.KEYCODE_DPAD_RIGHT) {
                focusJob?.cancel()
            } else {
                if (event.action == KeyEvent.ACTION_UP)
                    focusJob?.cancel()
            }
            return true
        }
        when {
            event.keyCode == KeyEvent.KEYCODE_DPAD_LEFT -> {
                // Left is always consumed; the walk starts only on release and only when a header
                // lies above the focused row.
                if (event.action == KeyEvent.ACTION_UP) {
                    val focused = (context as Activity).currentFocus ?: return true

                    var focusedPosition = try { getChildAdapterPosition(focused) } catch (e: Exception) { -1 }

                    if (focusedPosition > 0) {
                        val data = (adapter as CatchUpRootAdapter).items

                        var startPosition = -1
                        for (i in focusedPosition - 1 downTo 0) {
                            if (data.get(i).isHeader) {
                                startPosition = i
                                break
                            }
                        }

                        if (startPosition >= 0) {
                            // walks the focus up row by row until the preceding header is reached
                            focusJob = CoroutineScope(Dispatchers.Main).launch {
                                // Walks longer than two rows step every 20 ms, shorter ones every
                                // 200 ms.
                                val delay = if (abs(focusedPosition - startPosition) > 2) 20L else 200L
                                while (startPosition < focusedPosition) {
                                    val itemView = findViewHolderForAdapterPosition(--focusedPosition)?.itemView
                                    // If the row above has no view holder, the position is
                                    // restored so the same step is retried after the delay.
                                    itemView?.requestFocus() ?: ++focusedPosition
                                    delay(delay)
                                }
                            }
                        }
                        return true
                    }
                }
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * Up and down always target the adjacent adapter position, scrolling one pixel at a time until
     * that row is laid out; at the first or last row, null is returned.
     */
    override fun focusSearch(focused: View?, direction: Int): View? {
        return when (direction) {
            FOCUS_UP -> if (focused != null) {
                val currPosition = try { getChildAdapterPosition(focused) } catch (e: Exception) { -1 }
                if (currPosition > 0) {
                    var newFound: View? = null
                    while (newFound == null) {
                        newFound = findViewHolderForAdapterPosition(currPosition - 1)?.itemView
                            ?: run {
                                scrollBy(0, -1)
                                null
                            }
                    }
                    newFound
                } else null
            } else null
            FOCUS_DOWN -> if (focused != null) {
                val currPosition = try { getChildAdapterPosition(focused) } catch (e: Exception) { -1 }
                if (currPosition >= 0 && currPosition < adapterItemCount() - 1) {
                    var newFound: View? = null
                    while (newFound == null) {
                        newFound = findViewHolderForAdapterPosition(currPosition + 1)?.itemView
                            ?: run {
                                scrollBy(0, 1)
                                null
                            }
                    }
                    newFound
                } else null
            } else null
            else -> super.focusSearch(focused, direction)
        }
    }

    override fun drawChild(canvas: Canvas, child: View?, drawingTime: Long): Boolean {
        // Clips every child to the recycler's height, so rows laid out in the extra space are not
        // drawn outside it.
        canvas.clipRect(Rect(0, 0, this.right, this.height))
        return super.drawChild(canvas, child, drawingTime)
    }

    override fun onAttachedToWindow() {
        viewTreeObserver.addOnGlobalFocusChangeListener(this)
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnGlobalFocusChangeListener(this)
        super.onDetachedFromWindow()
    }

    /**
     * Walks up from the new focus; if this recycler is not among its ancestors, the highlight
     * shrinks to zero height.
     */
    override fun onGlobalFocusChanged(oldFocus: View?, newFocus: View?) {
        var parent = newFocus?.parent

        while (parent != null) {
            if (parent == this)
                break
            parent = parent.parent
        }

        if (parent != this)
            focusBackground.update(0, 0, 0)
    }

    fun getSelectedPosition(): Int {
        val selectedItem = if ((context as Activity).currentFocus is FocusableItemView) {
            val adapter = adapter as CatchUpRootAdapter
            // When a FocusableItemView has focus, the header whose data equals 2 takes precedence
            // over selectedRow.
            adapter.items.find { it.isHeader && it.data.toInt() == 2 }
        } else {
            null
        }

        val adapter = adapter as CatchUpRootAdapter
        // Falls back to the first non-header item matching selectedRow, and returns -1 when
        // neither item is found.
        return (selectedItem
            ?: adapter.items.find { it.isHeader.not() && (it.data shr 8).toInt() == selectedRow })
            ?.let {
                adapter.items.indexOf(it)
            } ?: -1
    }

}
