/*
 * Vertical list for the root menu that keeps the adapter's focused item in view and tracks a focus
 * fraction used to tint a paint. setAdapter registers this view as the RootAdapter's focus
 * listener. onFocusChanged then waits for item animations to finish before scrollToSelected picks
 * a smooth-scroll target from where the focused item sits in the list. The mFocused setter moves
 * mFocusFraction toward 1 or 0, and each change of that fraction recolours mPaint and invalidates
 * the view.
 */
package tv.zaltato.android.v2.ui.left.root

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.RectF
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import tv.zaltato.android.R
import tv.zaltato.android.v2.ui.left.LeftScroller
import tv.zaltato.android.v2.utils.V2Helper

class RootRecyclerView : RecyclerView, RootRecyclerBaseAnimator.EndAnimationListener, RootAdapter.OnFocusItemChangedListener {

    /**
     * Adapter position handled by the previous scrollToSelected call; its distance to the new
     * position selects the scroll speed near the top.
     */
    private var mLastScrollPosition = 0

    private val mPaint: Paint
    /**
     * Starts as a 100 by 100 box; onSizeChanged then widens it to the view width.
     */
    private val mRectF: RectF

    private val mFocusSetterAnimator: ValueAnimator
    private val mFocusAnimator: ValueAnimator

    private var mFocusFraction: Float = 0f
    private val mFocusColor: Int

    /**
     * A running fade is cancelled first so two animations never drive mFocusFraction at once; when
     * the view isn't visible the fraction jumps straight to its end value.
     */
    internal var mFocused = false
        set(value) {
            if (field != value) {
                Log.e(javaClass.simpleName, "F $field -$value")
                field = value

                mFocusSetterAnimator.cancel()

                if (V2Helper.checkVisibility(this)) {
                    // Starts from the current fraction, so a reversal halfway through fades back
                    // from there rather than from 0 or 1.
                    mFocusSetterAnimator.setFloatValues(mFocusFraction, if (value) 1f else 0f)
                    mFocusSetterAnimator.start()
                } else {
                    setMFocusFraction(if (value) 1f else 0f)
                }
            }
        }

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {

        mFocusSetterAnimator = ValueAnimator().apply {
            addUpdateListener {
                setMFocusFraction(it.animatedValue as Float)
            }
        }

        mFocusColor = ContextCompat.getColor(context, R.color.hover_light)

        mPaint = Paint().apply {
            alpha = 0
        }

        mRectF = RectF().apply {
            set(0F, 0F, 100F, 100F)
        }

        mFocusAnimator = ValueAnimator()

        // Width is fixed at 288 dp converted with the display density, and height fills the
        // parent.
        layoutParams = LayoutParams(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 288F, resources.displayMetrics).toInt(), ViewGroup.LayoutParams.MATCH_PARENT)
    }

    override fun onFocusChanged() {
        // Posting and then waiting on the item animator lets pending layout and item animations
        // settle before the target is computed; with no item animator no scroll happens.
        post {
            itemAnimator?.isRunning(object : ItemAnimator.ItemAnimatorFinishedListener {
                override fun onAnimationsFinished() {
                    scrollToSelected()
                }
            })
        }
    }

    private fun setMFocusFraction(frac: Float) {
        // Equal values skip the recolour and redraw.
        if (mFocusFraction != frac) {
            mFocusFraction = frac
            mPaint.color = V2Helper.getColor(frac, mFocusColor)
            invalidate()
        }
    }

    internal fun scrollToSelected() {
        // Does nothing unless a RootAdapter and a LinearLayoutManager are attached.
        val adapter = adapter as RootAdapter? ?: return
        val llm = layoutManager as LinearLayoutManager? ?: return

        val position = adapter.focusedPosition
        val extent = computeVerticalScrollExtent()
        val full = adapter.getFullHeight()
        val r = Math.abs(mLastScrollPosition - position)
        mLastScrollPosition = position

        val toY: Int

        // Smooth scrolling is used only when the content is taller than the visible extent.
        if (extent < full) {
            val itemCount = adapter.itemCount
            val scroller: LeftScroller

            if (position <= 1) {
                // Near the top, position 0 aims at y 0 and position 1 at the height of item 0.
                toY = if (position == 0) 0 else adapter.getHeight(position - 1)

                scroller = object : LeftScroller(context) {
                    override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
                        return llm.computeScrollVectorForPosition(targetPosition)
                    }

                    // Slower scrolling the farther the focus jumped
                    override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                        // The value falls as the jump grows; a jump of 5 items gives 50, which at
                        // 320 dpi returns about 0.156.
                        val speed = when (r) {
                            in 0..3 -> 100f
                            in 4..10 -> 50f
                            in 11..20, in 21..30 -> 20f
                            else -> 5f
                        }
                        return speed / displayMetrics.densityDpi
                    }

                    override fun getVerticalSnapPreference(): Int {
                        return SNAP_TO_END
                    }
                }
            } else if (position >= itemCount - 2) {
                val last = itemCount - 1
                // Near the bottom the target sits above the last one or two items; with height
                // 600, two 80 px items and position itemCount-2, toY is 440.
                toY = height - (adapter.getHeight(last) + if (position >= last) 0 else adapter.getHeight(itemCount - 2))

                scroller = object : LeftScroller(context) {
                    override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
                        return llm.computeScrollVectorForPosition(targetPosition)
                    }

                    override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                        return 100f / displayMetrics.densityDpi
                    }

                    override fun getVerticalSnapPreference(): Int {
                        return SNAP_TO_START
                    }
                }
            } else {
                // Middle items use the average item height; with full 1000, 10 items, height 600
                // and offset 0.5, toY = 100 + 300 * 0.5 = 250.
                val itemHeight = full.toFloat() / itemCount
                toY = (itemHeight + (height - 3 * itemHeight) * adapter.computeOffset()).toInt()

                scroller = object : LeftScroller(context, toY) {
                    override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
                        return llm.computeScrollVectorForPosition(targetPosition)
                    }

                    override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                        return 100f / displayMetrics.densityDpi
                    }

                    override fun getVerticalSnapPreference(): Int {
                        return -2
                    }
                }
            }

            // Negative positions are clamped to 0 for the scroll target.
            scroller.targetPosition = if (position > 0) position else 0
            if (layoutManager is LinearLayoutManager) {
                (layoutManager as LinearLayoutManager).startSmoothScroll(scroller)
            }
        } else {
            // Everything fits, no scroll
            toY = findViewHolderForAdapterPosition(position)?.itemView?.top ?: 0
        }

        // A negative position leaves setFocus uncalled; otherwise it gets the focused item's
        // height and the y computed above.
        if (position >= 0) {
            setFocus(adapter.getHeight(position).toFloat(), toY.toFloat())
        }
    }

    override fun getFocusedChild(): View? {
        // Requires a RootAdapter; returns null when the focused item has no laid-out holder.
        val adapter = this.adapter as RootAdapter
        val holder = findViewHolderForAdapterPosition(adapter.focusedPosition)

        return holder?.itemView
    }

    override fun setAdapter(adapter: RecyclerView.Adapter<*>?) {
        // The old adapter's listener is cleared first so only the current adapter triggers focus
        // scrolling.
        if (this.adapter is RootAdapter) {
            (this.adapter as RootAdapter?)?.onFocusItemChangedListener = null
        }
        if (adapter is RootAdapter) {
            adapter.onFocusItemChangedListener = this
        }
        super.setAdapter(adapter)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Only the right edge follows the width; the rect's height stays as set in the
        // constructor.
        mRectF.right = w.toFloat()
    }

    private fun setFocus(size: Float, toY: Float, anim: Boolean = true) {
    }
}
