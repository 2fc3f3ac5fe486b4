/*
 * Renders a right-panel social form that morphs between a narrow layout (mCompactFraction 0) and a
 * full-width layout (mCompactFraction 1), and moves D-pad focus among its parts. Each onDraw
 * recomputes a stack of rectangles from the fraction (top container, content, bar and a
 * helper-text footer), paints them, and moves the child views (list, vote selector, poster, vote
 * button) to match, so the children follow the animation without a layout pass. The list exists
 * only while the fraction is 1 and close is false; the close and fraction setters create or drop
 * it. Keys are first offered to a focused poster or selector, then focus walks through chevron,
 * list, selector, poster and button.
 */
package tv.zaltato.android.v2.ui.right.social

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.RectF
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import tv.zaltato.android.R
import tv.zaltato.android.v2.UiDriver
import tv.zaltato.android.v2.ui.right.RightData
import tv.zaltato.android.v2.ui.right.RightFormAbstract
import tv.zaltato.android.v2.ui.right.RightFormButton
import tv.zaltato.android.v2.ui.right.RightRecyclerItemClickListener
import tv.zaltato.android.v2.utils.V2Helper

/**
 * Relies on the base form for mCompactFraction, mPoster, mDp, the shared paint and scratch rects,
 * and the colors and shadow bitmap used in onDraw.
 */
class SocialForm @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    RightFormAbstract(context, attrs, defStyleAttr),
    RightData.Observer
{
    private val mColorTop = ContextCompat.getColor(context, R.color.black_50)
    private val mHelperTextTitle = resources.getString(R.string.right_social)
    // Each line of the description resource becomes its own row in the footer, drawn one below
    // another.
    private val mHelperText = resources.getString(R.string.right_social_desc).split("\n").toTypedArray()

    private val mRectFVisibleBar = RectF ()
    private val mRectFVisibleContent = RectF()

    // The drawable is mutated so that changing its alpha and bounds here does not touch other
    // users of the same resource; its bounds stay a 16dp square, and only their offset changes.
    private val mChevron = V2Helper.getDrawable(context, R.drawable.ic_arrow_up_white)!!.mutate().apply { bounds.set(0, 0, (16 * mDp).toInt(), (16 * mDp).toInt()) }
    private val mFocusColor: Int = ContextCompat.getColor(context, R.color.hover_light)
    // Target state of the chevron highlight; mFocusChevronFraction is the animated value (0 to 1)
    // that onDraw actually paints.
    private var mFocusChevron = false
    private var mFocusChevronAnimator = ValueAnimator().apply {
        addUpdateListener { setMFocusChevronFraction(it.animatedValue as Float) }
    }
    private var mFocusChevronFraction = 0f
    // Cancels any running animation before retargeting. When visible, it animates from the current
    // fraction, so a reversal mid-animation starts where it stopped; otherwise it jumps straight
    // to 0 or 1.
    private fun setMFocusChevron(value: Boolean) {
        if (mFocusChevron != value) {
            mFocusChevron = value
            mFocusChevronAnimator.cancel()
            if (V2Helper.checkVisibility(this)) {
                mFocusChevronAnimator.setFloatValues(mFocusChevronFraction, if (value) 1f else 0f)
                mFocusChevronAnimator.start()
            } else setMFocusChevronFraction(if (value) 1f else 0f)
        }
    }
    // Invalidates only on a real change, so repeated animator frames with the same value do not
    // force redraws.
    private fun setMFocusChevronFraction(value: Float) {
        if (mFocusChevronFraction != value) {
            mFocusChevronFraction = value
            invalidate()
        }
    }

    private val mVoteButton = RightFormButton(context).apply {
        drawable = V2Helper.getDrawable(context, R.drawable.ic_poll_box)
        text = context.getString(R.string.social_poll)
        // The click acts only in the narrow layout (fraction exactly 0), where it calls UiDriver
        // to leave compact mode and select the right panel; at any other fraction it does nothing.
        setOnClickListener { if (mCompactFraction == 0f) UiDriver.run { setCompactMode(false); setSelectedPanel(UiDriver.Panels.RIGHT) } }
    }

    // Swapping the selector removes the old view and places the new one at the content rect's
    // current corner, with its alpha following the fraction, until the next onDraw repositions it.
    private var mControl: SocialVoteSelector? = null
        set(value) {
            if (field != null) removeView(field)
            field = value
            if (field != null) {
                addView(field)
                field!!.x = mRectFVisibleContent.left
                field!!.y = mRectFVisibleContent.top
                field!!.alpha = mCompactFraction
            }
        }

    // Teardown detaches the adapter and touch listener before removing the view, and empties the
    // shared adapter. A new list is sized 560 by 192dp and placed 24dp below the top of the top
    // container, below the 24dp chevron strip.
    private var mList: SocialList? = null
        set(value) {
            if (field != null) {
                field!!.adapter = null
                field!!.removeOnItemTouchListener(mItemTouchListener)
                removeView(field)
                mListAdapter.clear()
            }
            field = value
            if (field != null) {
                mListAdapter.clear()
                field!!.layoutParams = FrameLayout.LayoutParams((560 * mDp).toInt(), (192 * mDp).toInt())
                addView(field)
                field!!.x = mRectFVisibleTop.left
                field!!.y = mRectFVisibleTop.top + mDp * 24
                field!!.alpha = mCompactFraction
                field!!.layoutManager = LinearLayoutManager(context)
                field!!.adapter = mListAdapter
                field!!.addOnItemTouchListener(mItemTouchListener)
            }
        }

    var close = true
        set(value) {
            // Re-assigning the same value returns early, so the list is not rebuilt needlessly.
            if (field == value) return
            // The new value goes to the poster as mClosed; true drops the list, while false builds
            // one only when the fraction is already 1 (otherwise the fraction setter builds it on
            // reaching 1).
            field = value
            (mPoster as SocialPoster).mClosed = field
            if (field) mList = null
            else if (mCompactFraction == 1f) mList = SocialList(context)
        }

    // Only taps are used: a click forwards the tapped position to the adapter, while down and up
    // events are ignored.
    private val mItemTouchListener = RightRecyclerItemClickListener(context, object : RightRecyclerItemClickListener.OnItemClickListener {
        override fun onDown(view: View, position: Int) {
        }

        override fun onUp(view: View, position: Int) {
        }

        override fun onClick(view: View, position: Int) {
            mListAdapter.onClick(position)
        }
    })

    // One adapter instance is reused across every list the form creates, which is why the list
    // setter clears it on swap.
    private var mListAdapter = SocialVoteAdapter()

    // The vote selector is created once here. The list is not, because it depends on close and the
    // fraction.
    init {
        addView(mVoteButton)
        mControl = SocialVoteSelector(context)
        // Both flags are turned off so the poster, offset 8dp outside the bar, and the shadow
        // below the bar are not clipped.
        clipToPadding = false
        clipChildren = false
    }

    // Forwards to the adapter's finalize(); it has to be called explicitly to release whatever the
    // adapter holds.
    fun finalize() {
        mListAdapter.finalize()
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    @Suppress("IntroduceWhenSubject")
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // A focused poster or selector gets first chance at every key; the form's own navigation
        // runs only if neither consumes it.
        if (mPoster?.mFocused == true && mPoster?.onKeyDown(keyCode, event) == true) return true
        if (mControl?.isFocused == true && mControl?.onKeyDown(keyCode, event) == true) return true

        when (keyCode) {
            // Enter and center are swallowed on key down, and the action runs in onKeyUp.
            KeyEvent.KEYCODE_ENTER -> return true

            KeyEvent.KEYCODE_DPAD_CENTER -> return true

            KeyEvent.KEYCODE_DPAD_UP -> when {
                // In the narrow layout, up moves vote button to poster to chevron.
                mCompactFraction == 0f -> when {
                    mVoteButton.mFocused -> {
                        mPoster?.mFocused = true
                        mVoteButton.mFocused = false
                        return true
                    }

                    mPoster?.mFocused == true -> {
                        mPoster!!.mFocused = false
                        setMFocusChevron(true)
                        return true
                    }
                }
                else -> {
                    // At any fraction other than 0, up from the selector, the button or the poster
                    // goes to the list if it can take focus, else to the chevron. The button tries
                    // the selector first (FOCUS_UP).
                    if (mControl?.isFocused == true) {
                        mControl?.setFocus(false, 0)
                        if (!mListAdapter.setFocus(true)) setMFocusChevron(true)
                        return true
                    } else if (mVoteButton.mFocused) {
                        mVoteButton.mFocused = false
                        if (mControl?.setFocus(true, View.FOCUS_UP) == true) return true
                        if (mListAdapter.setFocus(true)) return true
                        setMFocusChevron(true)
                        return true
                    } else if (mPoster?.mFocused == true) {
                        mPoster?.mFocused = false
                        if (!mListAdapter.setFocus(true)) setMFocusChevron(true)
                        return true
                    } else if (mListAdapter.isFocused) {
                        // At the first list item, focusPrev fails, so focus leaves the list for
                        // the chevron.
                        if (!mListAdapter.focusPrev()) {
                            mListAdapter.setFocus(false)
                            setMFocusChevron(true)
                        }
                        return true
                    }
                }
            }

            // Down mirrors up: narrow layout is chevron to poster to button; otherwise chevron to
            // list (or button), list to selector (FOCUS_DOWN) or button at its end, and selector
            // to button.
            KeyEvent.KEYCODE_DPAD_DOWN -> when {
                mCompactFraction== 0f -> when {
                    mFocusChevron -> {
                        setMFocusChevron(false)
                        mPoster!!.mFocused = true
                        return true
                    }
                    mPoster?.mFocused == true -> {
                        mPoster?.mFocused = false
                        mVoteButton.mFocused = true
                        return true
                    }
                }
                else -> when {
                    mFocusChevron -> {
                        setMFocusChevron(false)
                        if (!mListAdapter.setFocus(true)) mVoteButton.mFocused = true
                        return true
                    }
                    mListAdapter.isFocused -> {
                        if (!mListAdapter.focusNext()) {
                            mListAdapter.setFocus(false)
                            // Falls through to the button when there is no selector or it refuses
                            // focus.
                            with (mControl) { if (this == null || !setFocus(true, View.FOCUS_DOWN)) mVoteButton.mFocused = true }
                        }
                        return true
                    }
                    mControl?.isFocused == true -> {
                        mControl?.setFocus(false, 0)
                        mVoteButton.mFocused = true
                        return true
                    }
                }
            }

            // Sideways moves between poster and button happen only at a fraction of exactly 1;
            // during the animation they are not handled.
            KeyEvent.KEYCODE_DPAD_RIGHT -> when (mCompactFraction) {
                1f -> when {
                    mPoster?.mFocused == true -> {
                        mPoster?.mFocused = false
                        mVoteButton.mFocused = true
                        return true
                    }
                }
            }

            KeyEvent.KEYCODE_DPAD_LEFT -> when (mCompactFraction) {
                1f -> when {
                    mVoteButton.mFocused -> {
                        mPoster?.mFocused = true
                        mVoteButton.mFocused = false
                        return true
                    }
                }
            }
        }

        // Unhandled keys return false so the caller can move focus out of the form.
        return false
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // The list's click is triggered here, but the method still returns false for it; only the
        // poster and button cases report the key as consumed.
        if (mPoster?.mFocused == true && mPoster?.onKeyUp(keyCode, event) == true) return true
        if (mControl?.isFocused == true && mControl?.onKeyUp(keyCode, event) == true) return true

        when (keyCode) {
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                if (mPoster?.mFocused == true) return true
                if (mVoteButton.mFocused) { mVoteButton.callOnClick(); return true }
                if (mListAdapter.isFocused) mListAdapter.onClick()
                return false
            }
        }

        return false
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    override fun setFocused(state: Boolean, x: Float, y: Float) {
        // Gaining focus lands on the poster in the narrow layout and on the vote button otherwise;
        // losing focus clears every focus target, including the chevron highlight and the list.
        when {
            state -> when {
                mCompactFraction == 0f -> {
                    mPoster?.mFocused = true
                }
                else -> mVoteButton.mFocused = true
            }
            else -> {
                mPoster?.mFocused = false
                mVoteButton.mFocused = false
                setMFocusChevron(false)
                mListAdapter.setFocus(false)
            }
        }

        // The base call runs after the children are updated.
        super.setFocused(state, x, y)
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    override var mCompactFraction: Float
        get() = super.mCompactFraction
        set(value) {
            // The list is built only on the step from below 1 to exactly 1, so setting 1 again
            // does not recreate it.
            if (super.mCompactFraction < 1 && value == 1f && !close) mList = SocialList(context)
            super.mCompactFraction = value
            // The poster and button receive every fraction so their own drawing follows the same
            // animation.
            if (mPoster is SocialPoster) (mPoster as SocialPoster).compactFraction = value
            mVoteButton.openFraction = value
        }

    // Positions are set in onDraw from the fraction instead.
    override fun updatePositions() {
        // nothing
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    override fun notifyPreClose() {
    }

    override fun notifyPostOpen() {
    }

    override fun notifyOpen(state: Boolean) {

    }

    override fun notifyOpenChange(h: Int, fraction: Float) {

    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // 392dp is the bar's bottom at fraction 1: the top container is 216dp, the content 104dp
        // and the bar 72dp, and 216 + 104 + 72 = 392. This fixed height is reported whatever the
        // actual size is.
        val height = 392 * mDp
        openListener?.onFormOpenChange(height, height, 0f)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Resyncs the poster and button in case the fraction was set before they could draw. The
        // parent's clipChildren is turned off so this view can draw outside its own bounds.
        if (mPoster is SocialPoster) (mPoster as SocialPoster).compactFraction = mCompactFraction
        mVoteButton.openFraction = mCompactFraction
        (parent as ViewGroup).clipChildren = false
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    override fun onDraw(canvas: Canvas) {
        // get bounds
        canvas.getClipBounds(mRect)

        // container top
        mRectFVisibleTop.set(
            mRect.right - (160*mDp + (width - 160*mDp) * mCompactFraction),
            mRect.top.toFloat(),
            mRect.right - 16*mDp * (1f - mCompactFraction),
            184 * mDp * mCompactFraction + 32*mDp
        )

        // The top container spans from 160dp (fraction 0) to the full width (fraction 1) and grows
        // in height from 32dp to 216dp; at 0 it also stops 16dp short of the right edge.
        mPaint.color = mColorTop
        canvas.drawRect(mRectFVisibleTop, mPaint)

        // chevron
        if (mFocusChevronFraction > 0f) {
            // The highlight is a 24dp strip at the top of the container, drawn only while the
            // chevron fraction is above 0.
            mPaint.color = V2Helper.getColor(mFocusChevronFraction, mFocusColor)
            mRectF.set(mRectFVisibleTop.left, mRectFVisibleTop.top, mRectFVisibleTop.right, mRectFVisibleTop.top + 24*mDp)
            canvas.drawRect(mRectF, mPaint)
        }
        // Alpha runs from 178 (0.7 × 255) when unfocused to 255 when fully highlighted.
        mChevron.alpha = (255f * (0.7f + 0.3f * mFocusChevronFraction)).toInt()
        mChevron.bounds.offsetTo(
            (mRectFVisibleTop.left + (mRectFVisibleTop.width() - mChevron.bounds.width()) / 2).toInt(),
            (4*mDp).toInt()
        )
        canvas.save()
        // The arrow is rotated by 180 × fraction around its own centre, so it is flipped at
        // fraction 1; the save/restore keeps the rotation off later drawing.
        canvas.rotate(180 * mCompactFraction, mChevron.bounds.exactCenterX(), mChevron.bounds.exactCenterY())
        mChevron.draw(canvas)
        canvas.restore()

        // list
        mList?.x = mRectFVisibleTop.left
        // The list sits 24dp below the container top, below the chevron strip, and fades with the
        // fraction.
        mList?.y = mRectFVisibleTop.top + 24*mDp
        mList?.alpha = mCompactFraction

        // container bottom
        mPaint.color = V2Helper.getColor(mCompactFraction, mColorFooter)
        // The footer is zero-height at 192dp for fraction 0 and spans 392dp to 520dp (128dp) at
        // fraction 1, just below the bar.
        mRectFVisibleBottom.set(
            mRectFVisibleTop.left,
            192 * mDp + (200*mDp * mCompactFraction),
            mRectFVisibleTop.right,
            192 * mDp + (328*mDp * mCompactFraction)
        )

        canvas.drawRect(mRectFVisibleBottom, mPaint)
        mPaint.color = V2Helper.getColor(0.7f, 0xFFFFFFFF.toInt())
        mPaint.textSize = 20 * mDp
        // The title is right-aligned: its x is the footer's left edge plus the width, minus a 16dp
        // margin and the text width.
        canvas.drawText(mHelperTextTitle, mRectFVisibleBottom.left + width - 16*mDp - mPaint.measureText(mHelperTextTitle), mRectFVisibleBottom.top + 32*mDp, mPaint)
        // The description lines appear only once the fraction is above 0, each row 8dp plus one
        // 16sp-text height below the previous.
        if (mCompactFraction > 0) {
            mPaint.color = V2Helper.getColor(0.7f, 0xFFFFFFFF.toInt())
            mPaint.textSize = 16 * mDp
            var y = mRectFVisibleBottom.top + 64*mDp
            mHelperText.forEach {
                canvas.drawText(it, mRectFVisibleBottom.left + width - 16*mDp - mPaint.measureText(it), y, mPaint)
                y += 8*mDp + mTextHeight16
            }
        }

        // content
        mPaint.color = mColorBack
        // The content block is zero-height at fraction 0 and 104dp high at 1, directly under the
        // top container.
        mRectFVisibleContent.set(
            mRectFVisibleTop.left,
            mRectFVisibleTop.bottom,
            mRectFVisibleTop.right,
            mRectFVisibleTop.bottom + 104*mDp * mCompactFraction
        )

        canvas.drawRect(mRectFVisibleContent, mPaint)

        // bar
        mPaint.color = V2Helper.getColorDiff(mCompactFraction, mColorBack, mColorBar)
        // The bar is 160dp high at fraction 0 and shrinks to 72dp at fraction 1 (160 − 88).
        mRectFVisibleBar.set(
            mRectFVisibleContent.left,
            mRectFVisibleContent.bottom,
            mRectFVisibleContent.right,
            mRectFVisibleContent.bottom + 160*mDp - 88*mDp * mCompactFraction
        )

        canvas.drawRect(mRectFVisibleBar, mPaint)

        // shadow
        mRectF.set(mRectFVisibleBar.left, mRectFVisibleBar.bottom, mRectFVisibleBar.right, mRectFVisibleBar.bottom + mShadow.height)
        // mRect is reused here as the shadow bitmap's source rectangle; this is safe only because
        // onDraw refills it from the clip bounds at its start.
        mRect.set(0, 0, mShadow.width, mShadow.height)
        // The shadow fades in with the fraction and is invisible at 0.
        mPaint.alpha = (255f * mCompactFraction).toInt()
        canvas.drawBitmap(mShadow, mRect, mRectF, mPaint)

        // poster
        mPoster?.x = mRectFVisibleBar.left - 8*mDp + 16*mDp * mCompactFraction
        // The poster moves from 8dp up and left of the bar's corner (fraction 0) to 8dp inside it
        // (fraction 1).
        mPoster?.y = mRectFVisibleBar.top - 8*mDp + 16*mDp * mCompactFraction

        // button
        mVoteButton.x = mRectFVisibleBar.left + 112 * mDp * mCompactFraction
        // The button moves 112dp right and rises from 56dp below the bar's centre to centred on it
        // as the fraction goes from 0 to 1.
        mVoteButton.y = mRectFVisibleBar.centerY() - mVoteButton.height / 2 + 56*mDp * (1 - mCompactFraction)

        // control
        mControl?.x = mRectFVisibleContent.left
        // The selector tracks the content block and fades with the fraction, like the list.
        mControl?.y = mRectFVisibleContent.top
        mControl?.alpha = mCompactFraction
    }


}
