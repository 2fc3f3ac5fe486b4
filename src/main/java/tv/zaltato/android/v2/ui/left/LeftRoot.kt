/*
 * A left-side panel that shows a logo item above a RecyclerView list fed by RootAdapter, and moves
 * D-pad focus between the two. While the panel is not fully open, it also draws a blinking HH:mm
 * clock at its bottom edge. Key-down events move focus between the logo and the list, and key-up
 * events fire clicks. Opening the panel starts a one-second Timer that flips the clock separator
 * and posts a redraw, and closing it cancels that Timer. mLogoItem and mRecyclerView are lateinit,
 * so they are only usable once onFinishInflate has run.
 */
package tv.zaltato.android.v2.ui.left

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Timer
import java.util.TimerTask
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.R
import tv.zaltato.android.data.Data
import tv.zaltato.android.utils.Typefaces
import tv.zaltato.android.v2.UiDriver
import tv.zaltato.android.v2.ui.common.Root
import tv.zaltato.android.v2.ui.common.RootItem
import tv.zaltato.android.v2.ui.left.root.RootAdapter
import tv.zaltato.android.v2.ui.left.root.RootRecyclerView

class LeftRoot @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        tv.zaltato.android.v2.ui.common.Root(context, attrs, defStyleAttr) {

    private val mAdapter = RootAdapter(context)
    private lateinit var mLogoItem: tv.zaltato.android.v2.ui.common.RootItem
    private lateinit var mRecyclerView: RootRecyclerView

    private var mKeyEndList = false
    private var mTimeDots = false

    /**
     * Pixels per dp: at density 2 this is 2f, so the 20dp text size below becomes 40px.
     */
    private val mDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)
    /**
     * The two formatters differ only in the separator, a space or a colon; mTimeDots chooses
     * between them on each draw, which makes the colon blink.
     */
    private val mFormatter = SimpleDateFormat("HH mm", AppSingleton.getLocale())
    private val mFormatterDots = SimpleDateFormat("HH:mm", AppSingleton.getLocale())
    private val mPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        // 0.87 * 255 gives an alpha of 221.
        alpha = (.87f * 0xff).toInt()
        typeface = Typefaces.getTypefase(true)
        textSize = 20.times(mDp)
    }

    init {
        setWillNotDraw(false) // def = true
    }

    override var mFocused: Boolean
        get() = super.mFocused
        set(value) {
            // Only calls super's setter when the value actually changes, so repeated assignments
            // of the same value do nothing.
            if (super.mFocused != value) {
                super.mFocused = value
            }
        }

    override fun onUiChangeFocus(oldView: View?, newView: View?) {
        // Gaining focus from a LeftPanel puts adapter focus on index 1 if that panel's focused
        // view was a ChannelList, and on 0 otherwise. Losing focus clears the logo, the list and
        // this view's own focus.
        if (newView == this) {
            mFocused = true
            if (oldView is LeftPanel) {
                mAdapter.setFocus(true, if (oldView.focusView is ChannelList) 1 else 0)
            }
        } else {
            mLogoItem.mFocused = false
            mAdapter.setFocus(false)
            mFocused = false
        }
    }

    override fun onFinishInflate() {
        mRecyclerView = findViewById(R.id.leftRootRecycler)
        mRecyclerView.layoutManager = LinearLayoutManager(context)
        mRecyclerView.adapter = mAdapter
        mLogoItem = findViewById(R.id.logo)
        mLogoItem.text = "/" + Data.getInstance().packName
        // The logo acts as a toggle for the global compact mode.
        mLogoItem.setOnClickListener {
            UiDriver.compactMode = !UiDriver.compactMode
        }
        mLogoItem.borderRadius = 0f
        super.onFinishInflate()
    }

    override val panelPosition: UiDriver.Panels
        get() = UiDriver.Panels.LEFT

    override fun onWidthChanged() {
        super.onWidthChanged()
        invalidate()
    }

    override fun draw(canvas: Canvas) {
        // Clips to the current width so that nothing past mWidth is drawn.
        mRectF[0f, 0f, mWidth.toFloat()] = height.toFloat()
        canvas.clipRect(mRectF)
        super.draw(canvas)
        // The clock fades as the panel opens: at mOpenFraction 0.5, alpha = 0.5 * 0.87 * 255 =
        // 110.9, which truncates to 110.
        if (mOpenFraction < 1) {
            val text = if (mTimeDots) mFormatterDots.format(Date(System.currentTimeMillis())) else mFormatter.format(Date(System.currentTimeMillis()))
            mPaint.alpha = ((1 - mOpenFraction) * .87f * 0xff).toInt()
            // The text is centred horizontally within mWidths.first, with its baseline 20dp above
            // the bottom edge.
            canvas.drawText(
                    text,
                    (mWidths.first - mPaint.measureText(text)) / 2,
                    height - 20 * mDp,
                    mPaint
            )
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                // On the first UP press with the logo focused, the event is passed on by returning
                // false; repeats are consumed. If the list cannot move up any further, focus moves
                // to the logo.
                if (event.repeatCount == 0) {
                    if (mLogoItem.mFocused) return false
                }
                if (!mLogoItem.mFocused && !mAdapter.onUp()) {
                    mLogoItem.mFocused = true
                    mAdapter.setFocus(false)
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                // DOWN from the logo puts focus on list item 0. Otherwise mKeyEndList records that
                // onDown could not advance, and onKeyUp uses that flag to click.
                if (mLogoItem.mFocused) {
                    mLogoItem.mFocused = false
                    mAdapter.setFocus(true, 0)
                    mKeyEndList = false
                } else {
                    mKeyEndList = !mAdapter.onDown()
                }
                return true
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // Works like UP, except that it uses onUpTitle to step within the list.
                if (event.repeatCount == 0) {
                    if (mLogoItem.mFocused) return false
                }
                if (!mLogoItem.mFocused && !mAdapter.onUpTitle()) {
                    mAdapter.setFocus(false)
                    mLogoItem.mFocused = true
                }
                return true
            }
            else -> return super.onKeyDown(keyCode, event)
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                // Clicks only after a DOWN that could not advance; any other DOWN falls through to
                // super.
                if (mKeyEndList) {
                    mAdapter.onClick(mRecyclerView)
                    return true
                }
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                if (mLogoItem.mFocused) {
                    mLogoItem.callOnClick()
                } else {
                    mAdapter.onClick(mRecyclerView)
                }
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onPreClose() {
        super.onPreClose()
        mAdapter.closeAll()
    }

    /**
     * Compact-mode changes are ignored by this panel.
     */
    override fun setCompactMode(value: Boolean) {}

    val lastFocusIndex: Int
        get() = mAdapter.lastFocusPosition

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // A touch-down while no panel is selected selects the left panel; the interception
        // decision itself is left to super.
        if (ev.action == MotionEvent.ACTION_DOWN && UiDriver.selectedPanel == UiDriver.Panels.NONE) {
            UiDriver.selectedPanel = UiDriver.Panels.LEFT
        }
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * Non-null only while the panel is shown.
     */
    private var mTimer: Timer? = null

    override fun onOpen() {
        onShow(true)
    }

    override fun onClose() {
        onShow(false)
    }

    // Toggles the clock separator once per tick and redraws
    inner class MyTimerTask : TimerTask() {
        override fun run() {
            // This runs on the Timer's thread, which is why postInvalidate is used instead of
            // invalidate.
            mTimeDots = !mTimeDots
            postInvalidate()
        }
    }

    /**
     * true redraws at once and starts ticks 1000ms later, then every 1000ms, unless a timer
     * already exists. false cancels the timer and clears it, so the next show builds a new Timer,
     * since a cancelled Timer cannot be rescheduled.
     */
    fun onShow(state: Boolean) {
        if (state) {
            invalidate()
            if (mTimer == null) {
                mTimer = Timer()
                mTimer!!.scheduleAtFixedRate(MyTimerTask(), 1000, 1000)
            }
        } else {
            mTimer?.let {
                it.purge()
                it.cancel()
                mTimer = null
            }
        }
    }
}
