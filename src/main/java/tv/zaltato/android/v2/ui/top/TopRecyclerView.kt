/*
 * A horizontal strip of channel panels that keeps the active channel from Data centred and moves
 * the selection with left and right keys. The adapter's position setter calls onPositionChange,
 * which scrolls the list and can turn the move down. Moves jump without animation until the
 * fade-in after attach ends; after that they smooth-scroll. Data is followed only between attach
 * and detach, and the strip is synced to the active channel whenever that starts or stops.
 */
package tv.zaltato.android.v2.ui.top

import android.content.Context
import android.graphics.PointF
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.KeyEvent

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import tv.zaltato.android.data.Channel
import tv.zaltato.android.data.Data
import tv.zaltato.android.v2.data.Versions
import tv.zaltato.android.v2.ui.left.LeftScroller

class TopRecyclerView : RecyclerView, Data.DataChannelObserver, AdapterListener {
    private var mAttached = false
    /**
     * Pixels per dp, used to turn the fixed dp sizes below into pixels.
     */
    private val mDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, context.resources.displayMetrics)
    private val itemW = 400 * mDp
    private val mAdapter = TopRecyclerViewAdapter(this)
    internal val mLManager = LinearLayoutManager(context, HORIZONTAL, false)
    /**
     * Last channel id passed to the adapter; -1 means no channel.
     */
    private var mChId = -1
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)
    override fun onDataChannelChangeActive(ch: Channel?, pos: Int) {
        // A null channel maps to -1.
        setMChId(ch?.id ?: -1)
    }

    fun onFocused(state: Boolean) {}
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Assigning the position to itself runs the setter again, so the selected item is placed
        // anew for the new width.
        mAdapter.position = mAdapter.position
    }

    override fun onPositionChange(old: Int, position: Int): Boolean {
        // The first and last items only need to be brought into view; every other item is offset
        // so it sits in the middle.
        if (0 == position || mAdapter.itemCount - 1 == position) {
            if (mAttached) {
                mLManager.smoothScrollToPosition(this, null, position)
            } else {
                mLManager.scrollToPosition(position)
            }
        } else {
            // Example: width 1920px at 2px per dp gives itemW 800, so (1920 - 800) / 2 - 16 =
            // 544px from the left edge.
            val offset = ((width - itemW) / 2 - 8 * mDp).toInt()
            if (mAttached) {
                if (mLManager.isSmoothScrolling) {
                    // Returning false makes the adapter keep its old position, so a key press
                    // during a smooth scroll is dropped.
                    return false
                }
                val scroller: SmoothScroller = object : LeftScroller(context, offset) {
                    override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
                        return mLManager.computeScrollVectorForPosition(targetPosition)
                    }

                    override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
                        super.calculateSpeedPerPixel(displayMetrics)
                        // old is the previous adapter position, so diff is how many items the
                        // scroll crosses.
                        val diff = Math.abs(position - old)
                        // A diff of 5 matches the 3..5 case and gives 50, and a diff of 10 gives
                        // 25. Longer jumps get a smaller per-pixel value, and the result is
                        // divided by densityDpi.
                        return (if (0 <= diff && 2 >= diff) 70 else if (3 <= diff && 5 >= diff) 50 else if (5 <= diff && 10 >= diff) 25 else if (10 <= diff && 20 >= diff) 10 else 5) / displayMetrics.densityDpi.toFloat()
                    }

                    override fun getHorizontalSnapPreference(): Int {
                        return -2
                    }
                }
                scroller.targetPosition = position
                mLManager.startSmoothScroll(scroller)
            } else {
                mLManager.scrollToPositionWithOffset(position, offset)
            }
        }
        return true
    }

    private fun setMChId(chId: Int) {
        // The same id is not sent twice, so repeated events do not move the adapter again.
        if (mChId != chId) {
            mChId = chId
            mAdapter.setPositionById(chId)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The fade-in is cancelled and alpha reset, so the next attach fades in from zero again.
        animate().cancel()
        alpha = 0f
        mAttached = false
        // Synced once more before the observer is dropped, so the strip holds the current active
        // channel while detached.
        onDataChannelChangeActive(Data.getInstance().activeChannel, Data.getInstance().activePosition)
        Data.getInstance().unregisterChannelObserver(this)
    }

    override fun onAttachedToWindow() {
        animate().cancel()
        super.onAttachedToWindow()
        Data.getInstance().registerChannelObserver(this)
        // Registered before syncing, so a change between the two calls still arrives.
        onDataChannelChangeActive(Data.getInstance().activeChannel, Data.getInstance().activePosition)
        // mAttached turns true only when the fade ends, so moves made during the fade jump rather
        // than animate.
        animate().alpha(1f).withEndAction { mAttached = true }.start()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // The selected panel's inner list gets the key first.
        val holder = findViewHolderForAdapterPosition(mAdapter.position) as TopRecyclerViewAdapter.Holder?
        if (holder != null && holder.mRecycler.onKeyDown(keyCode, event)) {
            return true
        }
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // At either end the key is not used here and goes to super.
                if (mAdapter.position > 0) {
                    mAdapter.position = mAdapter.position - 1
                    return true
                }
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (mAdapter.position < mAdapter.itemCount - 1) {
                    mAdapter.position = mAdapter.position + 1
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    init {
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()
        setPadding(0, padding, 0, padding)
        // The adapter, layout manager, starting transparency and decorator are set only when
        // Versions.isAlpha() is true.
        if (Versions.isAlpha()) {
            adapter = mAdapter
            layoutManager = mLManager
            alpha = 0f
            addItemDecoration(TopRecyclerDecorator(mDp, itemW))
        }
        // Data is observed only while attached (onAttachedToWindow), so a discarded panel is
        // not kept by it.
        onDataChannelChangeActive(Data.getInstance().activeChannel, Data.getInstance().activePosition)
    }
}
