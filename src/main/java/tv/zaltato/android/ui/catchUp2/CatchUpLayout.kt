/*
 * Places a side panel and a content panel next to each other and animates the panel between a
 * closed and an open width in response to focus moves and taps. setOpen starts an animator whose
 * values go through setRootOpenFraction, which relays out both panels, slides the two meta views
 * and reports to onFraction. focusSearch picks the open state and the next focus from which panel
 * holds the old and the new focus, timed by dispatchKeyEvent. An opening that finishes focuses the
 * panel list's selected item, through FocusOnLayoutChange when a layout is pending.
 */
package tv.zaltato.android.ui.catchUp2

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.widget.FrameLayout

import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager

import gesture.LayoutGestureListener as GestureListener

import kotlin.math.roundToInt

import tv.zaltato.android.R
import tv.zaltato.android.ui.catchUp2.root.CatchUpRootRecycler

class CatchUpLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet
) : FrameLayout(context, attrs) {

    internal lateinit var root: CatchUpRootRecycler
    private lateinit var content: View

    private lateinit var rows: CatchUpRowRecycler

    lateinit var metaTop: View
    lateinit var metaBottom: View

    lateinit var filter: ViewGroup

    /**
     * Target state, set at once on a request; openFraction trails it through the animator, from 0
     * closed to 1 open.
     */
    internal var isOpen: Boolean = false
    private var openFraction: Float = 0f


    var onFraction: ((Float) -> Unit)? = null

    /**
     * The first listener reports an opening that starts fully closed; the second acts when the
     * animation lands.
     */
    private val fractionAnimator = ValueAnimator().apply {
        addUpdateListener(::onFractionUpdate)
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {

            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationStart(animation: Animator) {
                // A reversal mid-way starts above 0 and is reported from setRootOpen instead.
                if (openFraction == 0f) {
                    root.onOpen?.invoke(true)
                }
            }

        })
        addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator) {

            }

            override fun onAnimationEnd(animation: Animator) {
                // Landing fully open focuses the list's selected item; any other end value reports
                // the panel closed.
                if (openFraction == 1f) {
                    val selectedPosition = root.getSelectedPosition()
                    // Position 0 is skipped, and nothing is focused once a close has been
                    // requested.
                    if (selectedPosition > 0 && isOpen) {
                        var needsFallback = true
                        root.findViewHolderForAdapterPosition(selectedPosition)?.itemView?.let {
                            if (!isInTouchMode) {
                                it.requestFocus()
                            }
                            needsFallback = false
                        }
                        if (needsFallback) {
                            // Item not bound: scroll it to about mid-list, e.g. selected 20 with 8
                            // children puts position 16 at the top, then focus it, or in touch
                            // mode bring it on screen.
                            root.layoutManager.let { it as LinearLayoutManager }.scrollToPositionWithOffset(selectedPosition - root.childCount / 2, 0)
                            if (ViewCompat.isLaidOut(root) && !root.isLayoutRequested) {
                                if (isOpen) {
                                    root.findViewHolderForAdapterPosition(selectedPosition)?.itemView?.let {
                                        if (!isInTouchMode) {
                                            it.requestFocus()
                                        } else {
                                            root.layoutManager?.requestChildRectangleOnScreen(root, it, Rect(it.left, it.top, it.right, it.bottom), false, true)
                                        }
                                    }
                                }
                            } else {
                                // With a layout pending, the focus step waits for it in a one-shot
                                // listener.
                                root.addOnLayoutChangeListener(FocusOnLayoutChange(this@CatchUpLayout, selectedPosition))
                            }
                        }
                    }
                } else {
                    root.onOpen?.invoke(false)
                }
            }

            override fun onAnimationCancel(animation: Animator) {

            }

            override fun onAnimationStart(animation: Animator) {

            }

        })
    }

    init {
        // the detector is created but not kept
        GestureDetector(context, GestureListener(this))
    }

    val closeWidth = resources.getDimensionPixelSize(R.dimen.left_root_close_width)
    val openWidth = resources.getDimensionPixelSize(R.dimen.left_root_open_width)

    /**
     * Cancels a running animation and animates from the current fraction, so a reversal continues
     * from where the panel is.
     */
    private fun setRootOpen(open: Boolean) {
        if (isOpen == open) {
            return
        }
        fractionAnimator.cancel()
        isOpen = open
        val f = if (isOpen) 1.0f else 0.0f
        if (openFraction != f) {
            if (openFraction > 0f && openFraction < 1f) {
                root.onOpen?.invoke(open)
            }
            fractionAnimator.setFloatValues(openFraction, f)
            fractionAnimator.start()
        }
    }

    private fun onFractionUpdate(animator: ValueAnimator) {
        val value = animator.animatedValue as Float
        setRootOpenFraction(value)
    }

    /**
     * Equal fractions return early. The meta views slide inward by their height times the
     * fraction: at 0.5 a 40 px tall metaTop moves down 20 px.
     */
    private fun setRootOpenFraction(fraction: Float) {
        if (openFraction == fraction) {
            return
        }
        openFraction = fraction
        val width = width
        val height = height
        layoutPanels(top = 0, bottom = height)
        metaTop.translationY = metaTop.height * fraction
        metaBottom.translationY = -metaBottom.height * fraction
        onFraction?.invoke(fraction)
    }

    fun layoutPanels(top: Int, bottom: Int) {
        val closeW = closeWidth
        // Example: widths 100 and 400 at fraction 0.5 give 150 + 100 = 250 px for the panel; the
        // content starts at x 250 with its measured width.
        val rootW = (openFraction * (openWidth - closeW)).roundToInt() + closeW
        root.layout(0, top, rootW, bottom)
        val contentL = 0 + rootW
        content.layout(contentL, top, contentL + content.measuredWidth, bottom)
    }

    fun setOpen(isOpen: Boolean) {
        if (this.isOpen == isOpen) {
            return
        }
        setRootOpen(isOpen)
    }

    private var lastKeyTime = 0L
    private var keyInterval = 0L

    /**
     * Stores the time between key-downs, auto-repeats included, before dispatch, so focusSearch
     * during this dispatch sees the current press.
     */
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        if (event != null) {
            if (event.action == KeyEvent.ACTION_DOWN) {
                val currentTime = System.currentTimeMillis()
                keyInterval = currentTime - lastKeyTime
                lastKeyTime = currentTime
            }
        }
        return super.dispatchKeyEvent(event)
    }


    /**
     * Find which of content, root or filter holds the focused view; oldParent is null if none
     * does.
     */
    override fun focusSearch(focused: View?, direction: Int): View? {
        var oldParent: ViewParent? = focused?.parent
        var res: View? = null
        while (oldParent != null) {
            when {
                oldParent == content -> break
                oldParent == root -> break
                oldParent == filter -> break
                else -> oldParent = oldParent.parent
            }
        }
        when (oldParent) {
            // Right out of the panel closes it; items past position 1 hand focus to the first
            // visible row, others to the filter with null returned.
            root -> {
                if (direction == FOCUS_RIGHT) {
                    setOpen(false)
                    var rightFocus: View? = null
                    if (root.getChildAdapterPosition(focused!!) > 1) {
                        rightFocus = rows.getFocus()
                    } else {
                        filter.requestFocus(direction)
                    }
                    return rightFocus
                }
            }

            content -> {
                if (direction == FOCUS_UP) {
                    filter.requestFocus(direction)
                    return null
                }
            }
        }
        // Only root and filter are looked for here, so a result in content leaves newParent null.
        res = super.focusSearch(focused, direction)
        var newParent: ViewParent? = res?.parent
        while (newParent != null) {
            when {
                newParent == root -> break
                newParent == filter -> break
                else -> newParent = newParent.parent
            }
        }
        // leaving the filter only acts when keys are not pressed in quick succession (ms)
        when (oldParent) {
            // Leaving the filter, down reaches content and left opens the panel only more than 200
            // ms after the previous key-down; other cases keep focus where it is.
            filter -> {
                if (newParent !== filter) {
                    return when (direction) {
                        FOCUS_DOWN -> if (keyInterval > 200L) {
                            content
                        } else {
                            null
                        }

                        FOCUS_LEFT -> {
                            if (keyInterval > 200L) {
                                setOpen(true)
                            }
                            null
                        }
                        else -> {
                            return null
                        }
                    }
                }
            }
        }
        when (newParent) {
            // Entering the closed panel opens it and consumes the move, focus arriving when the
            // animation ends; any target outside root closes the panel.
            root -> {
                if (!isOpen) {
                    setOpen(true)
                    return null
                }
            }
            else -> {
                setOpen(false)
            }
        }
        return res
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        root = findViewById(R.id.catch_up_root)
        content = findViewById(R.id.catch_up_content)
        rows = findViewById(R.id.catch_up_recycler)
        metaTop = findViewById(R.id.row_meta_top)
        metaBottom = findViewById(R.id.row_meta_bottom)
        filter = findViewById(R.id.filter_view)
    }

    /**
     * Intercepts a press on the closed panel or on the open panel's content so onTouchEvent can
     * toggle; other presses pass down.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val clipRect = Rect()
            root.getGlobalVisibleRect(clipRect)
            if (clipRect.contains(ev.x.roundToInt(), ev.y.roundToInt())) {
                return !isOpen
            }
            content.getGlobalVisibleRect(clipRect)
            if (clipRect.contains(ev.x.roundToInt(), ev.y.roundToInt())) {
                return isOpen
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * Only root and content are placed; super.onLayout is not called.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        layoutPanels(top = top, bottom = bottom)
    }

    /**
     * Consumes every event and toggles the panel on each release.
     */
    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            setOpen(!isOpen)
        }
        return true


    }
}
