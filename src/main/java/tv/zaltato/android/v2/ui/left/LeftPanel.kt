/*
 * Shows a panel that slides in from the left, holding a toolbar and a channel list, with a width
 * that moves between a compact and a full size. A single fraction (0 = compact, 1 = full) sizes
 * the drawn background and is passed to both children. The fraction jumps straight to its end
 * value while the panel is closed and is animated while it is open. D-pad up/down moves focus
 * between the toolbar and the list, and a long press of left/right changes compact mode or the
 * list page. onFinishInflate must bind the children before onAttachedToWindow or any key handler
 * uses them.
 */
package tv.zaltato.android.v2.ui.left

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager

import tv.zaltato.android.AppSingleton
import tv.zaltato.android.R
import tv.zaltato.android.v2.UiDriver
import tv.zaltato.android.v2.ui.common.Panel

class LeftPanel @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : Panel(context, attrs, defStyleAttr), LeftToolBar.OnNextListener {
    private lateinit var mChannelList: ChannelList
    private lateinit var mToolBar: LeftToolBar
    private var mEpg: ChannelView? = null
    private var mNext = false
    private var mCompactFraction = 0.0f
    private var mOpen = false
    private val mTopMargin: Float
    private val mRectf: RectF
    private val mPaint: Paint
    var focusView: View? = null

    /**
     * Toolbar callback that records whether the next page is shown; the long-press and key-down
     * logic reads mNext to pick the action for left or right.
     */
    override fun onNext(value: Boolean) {
        mNext = value
        mChannelList.setNext(value)
    }

    /**
     * Both widths are dp scaled to pixels, so at density 2 they come to 384 px and 1824 px.
     */
    val compactW = 192 * AppSingleton.getDensity()
    val fullW = 912 * AppSingleton.getDensity()
    /**
     * Skips equal values so the children are not updated and the view is not redrawn for no
     * change; the EPG is marked compact only when the fraction is exactly 0, not partway through
     * the animation.
     */
    private fun setMCompactFraction(value: Float) {
        if (value == mCompactFraction)
            return

        mCompactFraction = value
        mToolBar.mCompactFraction = value
        mChannelList.mCompactFraction = value
        mEpg?.compact = value == 0f
        invalidate()
    }

    override fun onUiMinimalFraction(old: Float, value: Float) {
        updatePosition()
        mChannelList.mMinimalFraction = value
    }

    /**
     * Clearing focus also drops focusView and unfocuses both children. Setting it to true does not
     * pick a child, so callers must also set focusView and that child's focus.
     */
    override var mFocused = false
        set(value) {
        field = value
        if (!value) {
            focusView = null
            mChannelList.mFocused = false
            mToolBar.mFocused = false
        }
    }
    private var compactAnimator = ValueAnimator()

    override fun onUiChangeFocus(oldView: View?, newView: View?) {
        if (newView == this) {
            // Focus arriving from LeftRoot with lastFocusIndex 0 goes to the toolbar; any other
            // source lands on the channel list.
            if (oldView is LeftRoot && oldView.lastFocusIndex == 0) {
                mFocused = true
                focusView = mToolBar
                mToolBar.mFocused = true
            } else {
                mFocused = true
                focusView = mChannelList
                mChannelList.mFocused = true
            }
        } else {
            mFocused = false
        }
    }

    /**
     * Without layout params the width cannot be set, so the call does nothing. A closed panel
     * jumps to the target width at once. An open panel animates from the current fraction, and the
     * animator listener widens the layout at the start when expanding and narrows it at the end
     * when compacting.
     */
    override fun setCompactMode(value: Boolean) {
        if (layoutParams == null)
            return
        compactAnimator.cancel()
        mChannelList.compact = value
        if (!mOpen) {
            val lp = layoutParams
            lp.width = if (value) compactW.toInt() else fullW.toInt()
            layoutParams = lp

            setMCompactFraction(if (value) 0f else 1f)
        } else {
            compactAnimator.setFloatValues(mCompactFraction, if (value) 0f else 1f)
            compactAnimator.start()
        }
    }

    override val panelPosition: UiDriver.Panels get() {
        return UiDriver.Panels.LEFT
    }

    /**
     * f is the slide offset, reduced by minimalFraction while this panel is selected. With
     * rootWidth 0, width 400 and an open fraction of 0.25, x = -(401)(0.75) = -300.75. A closed
     * panel sits 10 px past its own width, off the left edge.
     */
    override fun updatePosition() {
        var f = rootWidth * uiOpenFraction
        if (UiDriver.selectedPanel == panel)
            f *= 1 - UiDriver.minimalFraction
        // Slide in from the left edge; fully hidden just off-screen when closed
        x = if (uiOpenFraction > 0) -(width + 1) * (1 - uiOpenFraction) + f else -width - 10f
    }

    /**
     * Only a real change moves the panel, which avoids repeated position updates for the same
     * width.
     */
    var rootWidth = 0f
        set(value) {
            if (field != value) {
                field = value
                updatePosition()
            }
        }

    override fun draw(canvas: Canvas) {
        // The background starts below the 72dp top margin, and its width follows the fraction: at
        // density 2 and a fraction of 0.5 it is 384 + 1440 × 0.5 = 1104 px. It is drawn before
        // super.draw so the children paint over it.
        mRectf.set(0f, mTopMargin, compactW + (fullW - compactW) * mCompactFraction, height.toFloat())
        canvas.drawRect(mRectf, mPaint)
        super.draw(canvas)
    }

    val mChannelsAdapter = ChannelListAdapter()
    override fun onFinishInflate() {
        super.onFinishInflate()
        mChannelList = findViewById(R.id.channelsList)

        mChannelList.layoutManager = LinearLayoutManager(context)
        mToolBar = findViewById(R.id.toolBar)
        mToolBar.listener = this

        // Applies the current fraction to the EPG panel at inflation time, since
        // setMCompactFraction only updates it on a change.
        mEpg?.compact = mCompactFraction == 0f
    }

    override fun onClose() {
        // mOpen decides whether setCompactMode jumps to the new width or animates to it.
        mOpen = false
        mChannelList.onClose()
    }

    override fun onPreClose() {
        mChannelList.onPreClose()
        mEpg?.onClose()
    }

    override fun onPostOpen() {
        mChannelList.onPostOpen()
    }

    override fun onOpen() {
        mOpen = true
        mChannelList.onOpen()
        mEpg?.onOpen()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attached = true
        // The adapter is set here and cleared on detach, so the list only holds it while the panel
        // is attached.
        mChannelList.setAdapter(mChannelsAdapter)
        updatePosition()
        mToolBar.setWidths(Pair(compactW, fullW))
        mChannelList.mMinimalFraction = UiDriver.minimalFraction
    }

    override fun onDetachedFromWindow() {
        attached = false
        mChannelList.adapter = null
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The width appears in the x formula, so a size change moves the panel; before attachment
        // the move is skipped.
        if (attached)
            updatePosition()
    }

    /**
     * Set when a long press is handled and cleared on each first left/right key-down, so only the
     * key-up that ends a long press is consumed.
     */
    private var onHandleLongPress = false

    // Long left/right on the channel list toggles compact mode or switches the list page
    private fun handleLongPress(keyCode: Int, event: KeyEvent): Boolean {
        // The focused child gets the long press first.
        focusView?.let {
            if (it.onKeyLongPress(keyCode, event))
                return true
        }

        if (keyCode != KeyEvent.KEYCODE_DPAD_RIGHT && keyCode != KeyEvent.KEYCODE_DPAD_LEFT)
            return false
        if (focusView == mChannelList) {
            // Right first leaves compact mode; when already at full width it moves to the next
            // page if that is not already shown. Left reverses this: it first leaves the next
            // page, then enters compact mode.
            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (UiDriver.compactMode)
                    UiDriver.compactMode = false
                else if (!mNext)
                    mToolBar.clickNext()
            } else {
                if (mNext)
                    mToolBar.clickNext()
                else if (!UiDriver.compactMode)
                    UiDriver.compactMode = true
            }
        }

        // Returns true even when the toolbar is focused and no action was taken, so the long press
        // is consumed in that case too.
        onHandleLongPress = true
        return true
    }

    override fun onKeyLongPress(keyCode: Int, event: KeyEvent) = handleLongPress(keyCode, event) || super.onKeyLongPress(keyCode, event)

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        focusView?.let {
            if (it.onKeyDown(keyCode, event))
                return true
        }
        // Only the first key-down of a press is handled; repeats fall through to super.
        if (event.repeatCount == 0) {
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    if (event.repeatCount == 0) {
                        onHandleLongPress = false
                        // Tracking for a long press starts only if a long left could have an
                        // effect. In compact mode with no next page, there is nothing to undo, so
                        // the key is not tracked.
                        if (focusView == mChannelList && !(UiDriver.compactMode && !mNext)) {
                            event.startTracking()
                            return true
                        }
                    }
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (event.repeatCount == 0) {
                        onHandleLongPress = false
                        // Mirror of the left rule: at full width with the next page already shown,
                        // a long right has nothing to do and is not tracked.
                        if (focusView == mChannelList && !(!UiDriver.compactMode && mNext)) {
                            event.startTracking()
                            return true
                        }
                    }
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (focusView == mToolBar) {
                        mToolBar.mFocused = false
                        mChannelList.mFocused = true
                        focusView = mChannelList
                        return true
                    }
                }
                KeyEvent.KEYCODE_DPAD_UP -> {
                    if (focusView == mChannelList) {
                        mChannelList.mFocused = false
                        focusView = mToolBar
                        mToolBar.mFocused = true
                        return true
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        focusView?.let {
            if (it.onKeyUp(keyCode, event))
                return true
        }
        when (keyCode) {
            // A release after a long press is consumed; after a short press this returns false
            // without calling super.
            KeyEvent.KEYCODE_DPAD_RIGHT -> return onHandleLongPress
            KeyEvent.KEYCODE_DPAD_LEFT -> return onHandleLongPress
        }

        return super.onKeyUp(keyCode, event)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // A touch-down while no panel is selected selects this one; the touch itself is still
        // passed on through super.
        if (ev.action == MotionEvent.ACTION_DOWN && UiDriver.selectedPanel == UiDriver.Panels.NONE)
            UiDriver.selectedPanel = UiDriver.Panels.LEFT
        return super.onInterceptTouchEvent(ev)
    }

    init {
        // The animator only drives the fraction; the layout width changes in onAnimationStart
        // (expanding) or onAnimationEnd (compacting), so the wider size is in place for the whole
        // animation.
        compactAnimator.interpolator = AccelerateDecelerateInterpolator()
        compactAnimator.addUpdateListener {
            setMCompactFraction(it.animatedValue as Float)
        }
        compactAnimator.addListener(
                object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator?) {}
                    override fun onAnimationEnd(animation: Animator?) {
                        if (UiDriver.compactMode) {
                            layoutParams.width = compactW.toInt()
                            requestLayout()
                        }
                    }

                    override fun onAnimationCancel(animation: Animator?) {}
                    override fun onAnimationStart(animation: Animator?) {
                        if (!UiDriver.compactMode) {
                            layoutParams.width = fullW.toInt()
                            requestLayout()
                        }
                    }

                }
        )

        // Needed because this is a container that paints its own background in draw.
        setWillNotDraw(false)
        mRectf = RectF()
        mPaint = Paint().apply { color = ContextCompat.getColor(context, R.color.blue_grey_700) }
        mTopMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72f, resources.displayMetrics)
    }
}
