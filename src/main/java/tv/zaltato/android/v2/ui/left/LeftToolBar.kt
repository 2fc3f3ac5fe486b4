/*
 * A horizontal toolbar view that animates between a compact and a full width and positions its
 * LeftToolBarButton children by hand instead of through FrameLayout layout. The host calls
 * setWidths with the compact and full widths, then drives mCompactFraction; together these set the
 * drawn background rectangle and each button's x. Button clicks come back through onClick, which
 * toggles the mutually exclusive sort modes on the shared Data singleton, opens a debounced search
 * editor or notifies OnNextListener. D-pad focus is tracked as a child index and moved by
 * onKeyDown, and the click fires on key up. While attached, the view observes Data so the search
 * button shows the current search string.
 */
package tv.zaltato.android.v2.ui.left

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import tv.zaltato.android.R
import tv.zaltato.android.data.Data
import tv.zaltato.android.v2.ui.common.FullScreenEditView
import tv.zaltato.android.v2.utils.V2Helper

/**
 * Every child is cast to LeftToolBarButton in positioning and focus code, so any other kind of
 * child view would throw there.
 */
class LeftToolBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr), LeftToolBarButton.OnListener, Data.DataFilterObserver {
    /**
     * Receives the new selected state of the next button each time it is toggled.
     */
    interface OnNextListener {
        fun onNext(value: Boolean)
    }

    private val mPaintBack = Paint().apply {
        color = ContextCompat.getColor(context, R.color.blue_grey_600)
    }
    private val mRectf = RectF()
    private var mWidthCompact: Float = 0f
    private var mWidthFull: Float = 0f
    private val mPaddingDef: Int
    private var mPaddingCompact: Int = 0
    private var mPaddingFull: Int = 0

    /**
     * The view draws its own background rectangle and places children by x, so padding is turned
     * into a value used by setWidths.
     */
    init {
        // The padding from the layout is kept as the full-mode side padding
        mPaddingDef = paddingLeft
        // Zeroing the padding makes child x values measure from the view's left edge.
        setPadding(0, 0, 0, 0)
        // ViewGroups skip onDraw by default; without this the background rectangle would never be
        // painted.
        setWillNotDraw(false)
    }

    /**
     * Runs from 0 for compact to 1 for full. The background rectangle must be updated before
     * updatePositions, because positions are read from mRectf.
     */
    var mCompactFraction: Float = 0f
        set(value) {
            if (field != value) {
                field = value

                updateRectf(value)

                for (i in 0 until childCount) {
                    (getChildAt(i) as? LeftToolBarButton)?.mOpenFraction = value
                }

                updatePositions()
            }
        }

    /**
     * Gaining focus moves it to the first focusable button; losing it clears the index to -1.
     */
    var mFocused: Boolean = false
        set(value) {
            if (field != value) {
                field = value

                if (value)
                    setMFocusedIndex(0)
                else
                    setMFocusedIndex(-1)
            }
        }

    /**
     * -1 means no button is focused.
     */
    private var mFocusedIndex: Int = -1

    /**
     * Whether the first press of the current left or right key was consumed. Repeats and the
     * matching key up return the same value, so a press that started inside the toolbar stays
     * consumed even after the edge is reached.
     */
    private var onHandleKey: Boolean = false

    /**
     * top, pulse and trend act as a radio group on Data.sortType, and pressing the active one
     * falls back to "order". The button state changes at once, while the Data change waits 250 ms.
     */
    override fun onClick(btn: LeftToolBarButton) {
        when (btn.id) {
            R.id.search -> {
                onSearch(btn)
            }

            // The toggled state is passed to the listener. Data is not touched here.
            R.id.next -> {
                btn.mSelected = !btn.mSelected
                listener?.onNext(btn.mSelected)
            }

            R.id.top -> {
                // The branch is chosen by the current value in Data, not by the button's own
                // mSelected.
                if (Data.getInstance().sortType == "top") {
                    postDelayed({
                        Data.getInstance().sortType = "order"
                    }, 250)
                    btn.mSelected = false
                } else {
                    for (i in 0 until childCount) {
                        val child = getChildAt(i)
                        if (child.id == R.id.trend ||
                            child.id == R.id.pulse) {
                            (child as LeftToolBarButton).mSelected = false
                        }
                    }
                    postDelayed({
                        Data.getInstance().sortType = "top"
                    }, 250)
                    btn.mSelected = true
                }
            }

            R.id.pulse -> {
                if (Data.getInstance().sortType == "pulse") {
                    postDelayed({
                        Data.getInstance().sortType = "order"
                    }, 250)
                    btn.mSelected = false
                } else {
                    for (i in 0 until childCount) {
                        val child = getChildAt(i)
                        if (child.id == R.id.trend ||
                            child.id == R.id.top) {
                            (child as LeftToolBarButton).mSelected = false
                        }
                    }
                    postDelayed({
                        Data.getInstance().sortType = "pulse"
                    }, 250)
                    btn.mSelected = true
                }
            }

            R.id.trend -> {
                if (Data.getInstance().sortType == "trends") {
                    postDelayed({
                        Data.getInstance().sortType = "order"
                    }, 250)
                    btn.mSelected = false
                } else {
                    for (i in 0 until childCount) {
                        val child = getChildAt(i)
                        if (child.id == R.id.top ||
                            child.id == R.id.pulse) {
                            (child as LeftToolBarButton).mSelected = false
                        }
                    }
                    postDelayed({
                        Data.getInstance().sortType = "trends"
                    }, 250)
                    btn.mSelected = true
                }
            }

            else -> {
                // Any other button id only shows a fixed snackbar message.
                Snackbar.make(this, "Не работает", Snackbar.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Registering first and then pushing the current search string brings the button up to date
     * with changes made while the view was detached.
     */
    override fun onAttachedToWindow() {
        Data.getInstance().registerFilterObserver(this)
        onDataSearchChaged(Data.getInstance().searchString)

        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        Data.getInstance().unregisterFilterObserver(this)

        super.onDetachedFromWindow()
    }

    /**
     * A null search is shown as empty text.
     */
    override fun onDataSearchChaged(search: String?) {
        (findViewById(R.id.search) as LeftToolBarButton).alternativeText = search ?: ""
    }

    /**
     * Opens a full-screen editor placed over the search button and seeded with the button's
     * current text.
     */
    private fun onSearch(btn: LeftToolBarButton) {
        val editText = FullScreenEditView(context)

        val watcher = object : TextWatcher {
            // The Handler is tied to the thread that calls onSearch, here the UI thread.
            val handler = Handler()

            // Debounces typing: each change cancels the pending update, and Data.searchString is
            // set only after 200 ms without edits. The button label updates at once. Clearing the
            // text applies immediately, with no delay.
            override fun afterTextChanged(s: Editable) {
                handler.removeCallbacksAndMessages(null)
                if (s.isNotEmpty()) {
                    btn.alternativeText = s.toString()
                    handler.postDelayed({
                        Data.getInstance().searchString = s.toString()
                    }, 200)
                } else {
                    btn.alternativeText = ""
                    Data.getInstance().searchString = ""
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int,
                                           count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int,
                                       before: Int, count: Int) {

            }
        }

        // Any editor action detaches the watcher and the listener before closing, so the closed
        // editor stops driving Data.
        editText.setOnEditorActionListener { _, _, _ ->
            editText.removeTextChangedListener(watcher)
            editText.setOnEditorActionListener(null)

            editText.close()

            true
        }

        editText.addTextChangedListener(watcher)
        // The on-screen rectangle of the button uses its visibleWidth rather than its laid-out
        // width.
        editText.show(V2Helper.getLocationOnScreen(btn).let {
            RectF(it[0].toFloat(), it[1].toFloat(), (it[0] + btn.visibleWidth).toFloat(), (it[1] + btn.height).toFloat())
        }, btn.alternativeText)
    }

    /**
     * The first and last buttons are pinned to the edges, inset by a padding that moves from
     * mPaddingCompact to mPaddingFull with the fraction. Example: compact 40, full 16, fraction
     * 0.5 gives 40 - 24 * 0.5 = 28.
     */
    private fun updatePositions() {
        if (childCount < 2)
            return

        val scrollX = mPaddingCompact - (mPaddingCompact - mPaddingFull) * mCompactFraction


        val first = getChildAt(0) as LeftToolBarButton
        val last = getChildAt(childCount - 1) as LeftToolBarButton

        first.x = scrollX
        // The last button's right edge sits scrollX inside the current background edge.
        last.run { x = (mRectf.right - scrollX - this.visibleWidth) }

        // Middle buttons are laid out around the centre one, only for an odd count
        if (childCount - 2 > 0 && childCount % 2 != 0) {
            // With 5 children the centre is index 2. It is centred on half the rectangle, index 1
            // is stacked leftward from it and index 3 rightward. Indices 0 and 4 were already
            // pinned. With an even count the inner buttons keep their previous x.
            val center = (childCount) / 2

            val child = getChildAt(center) as LeftToolBarButton
            val halfSize = mRectf.width() / 2

            var leftX = halfSize - child.visibleWidth / 2

            var rightX = leftX + child.visibleWidth

            child.x = leftX

            for (i in center - 1 downTo 1) {
                val one = getChildAt(i) as LeftToolBarButton
                leftX -= one.visibleWidth
                one.x = leftX
            }

            for (i in center + 1 until childCount - 1) {
                val one = getChildAt(i) as LeftToolBarButton
                one.x = rightX
                rightX += one.visibleWidth
            }
        }
    }

    /**
     * The pair is (compact, full). Buttons with a negative full width are flexible and share the
     * full width left over after fixed buttons and two side paddings. Example: full 400, two fixed
     * buttons of 60 each, one flexible button, padding 20 gives (280 - 40) / 1 = 240. Compact
     * padding is half the width left over after positive compact widths, so 120 minus two buttons
     * of 40 gives 20.
     */
    fun setWidths(widths: Pair<Float, Float>) {
        mWidthFull = widths.second
        mWidthCompact = widths.first

        updateRectf(mCompactFraction)

        var fullW = widths.second
        var compactW = widths.first
        var numNoncompact = 0

        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child is LeftToolBarButton) {
                if (child.widths.second < 0) {
                    numNoncompact++
                } else {
                    fullW -= child.widths.second
                }
                if (child.widths.first > 0) {
                    compactW -= child.widths.first
                }
            }
        }

        mPaddingCompact = (compactW / 2).toInt()
        if (numNoncompact > 0) {
            mPaddingFull = mPaddingDef
            val size = (fullW - mPaddingFull * 2) / numNoncompact
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                if (child is LeftToolBarButton) {
                    if (child.widths.second < 0) {
                        child.setFullWidth(size)
                    }
                }
            }
        } else {
            mPaddingFull = mPaddingDef
        }

        updatePositions()
    }

    /**
     * Requests are moved forward to the next focusable button. If none exists at or after the
     * index, focus stays unchanged. -1 clears focus, and values below -1 are ignored.
     */
    private fun setMFocusedIndex(value: Int) {
        var newValue = value
        if (mFocusedIndex != newValue && newValue >= -1) {
            if (newValue in 0..(childCount - 1)) {
                while (true) {
                    val child = getChildAt(newValue) as LeftToolBarButton?
                    if (child != null && child.canFocused() || newValue >= childCount)
                        break
                    newValue++
                }
            }

            // Reached when the forward scan ran past the last child.
            if (newValue >= childCount)
                return

            if (mFocusedIndex in 0 until childCount) {
                (getChildAt(mFocusedIndex) as LeftToolBarButton).mFocused = false
            }
            mFocusedIndex = newValue
            if (mFocusedIndex in 0 until childCount) {
                (getChildAt(mFocusedIndex) as LeftToolBarButton).mFocused = true
            }
        }
    }

    /**
     * The background width is interpolated between the two widths. Example: compact 100, full 300,
     * fraction 0.25 gives 150. The height comes from the view, which is why onSizeChanged calls
     * this again.
     */
    private fun updateRectf(fraction: Float) {
        mRectf.set(0f, 0f, mWidthCompact + (mWidthFull - mWidthCompact) * fraction, height.toFloat())
        invalidate()
    }

    /**
     * Hooks every button to this view and restores the sort selection from Data. The trend button
     * matches the string "trends".
     */
    override fun onFinishInflate() {
        super.onFinishInflate()

        val sortType = Data.getInstance().sortType

        for (i in 0 until childCount) {
            (getChildAt(i) as? LeftToolBarButton)?.let { toolbar ->
                toolbar.listener = this

                when (toolbar.id) {
                    R.id.top -> toolbar.mSelected = sortType == "top"
                    R.id.pulse -> toolbar.mSelected = sortType == "pulse"
                    R.id.trend -> toolbar.mSelected = sortType == "trends"
                }
            }
        }
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        // FrameLayout draws children after onDraw, so this rectangle lies behind the buttons.
        canvas.drawRect(mRectf, mPaintBack)
    }

    override fun onChangeWidth(btn: LeftToolBarButton, index: Int, w: Int) {

    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        updateRectf(mCompactFraction)
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            // Scans left past buttons that cannot take focus. getChildAt returns null for -1, and
            // the index < 0 check ends the scan.
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                var handleKey = false
                var index = -1
                if (mFocusedIndex > 0) {
                    index = mFocusedIndex - 1
                    while (true) {
                        val child = getChildAt(index) as LeftToolBarButton?
                        if (child != null && child.canFocused() || index < 0) {
                            break
                        }
                        index--
                    }
                    handleKey = index >= 0
                }

                if (event.repeatCount == 0) {
                    onHandleKey = handleKey
                }

                if (handleKey) {
                    setMFocusedIndex(index)
                }

                return onHandleKey
            }

            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                val handleKey: Boolean
                if (mFocusedIndex >= childCount - 1) {
                    handleKey = false
                } else {
                    var index = mFocusedIndex + 1
                    while (true) {
                        val child = getChildAt(index) as LeftToolBarButton?
                        if (child != null && child.canFocused() || index >= childCount) {
                            break
                        }
                        index++
                    }
                    handleKey = index < childCount
                }

                if (event.repeatCount == 0) {
                    onHandleKey = handleKey
                }

                if (handleKey) {
                    // Focus advances from mFocusedIndex + 1, and setMFocusedIndex skips ahead to
                    // the next focusable button.
                    setMFocusedIndex(mFocusedIndex + 1)
                }

                return onHandleKey
            }

            // Consumed on the down event; the click itself happens in onKeyUp.
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_ENTER
            -> return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_LEFT -> return onHandleKey
            KeyEvent.KEYCODE_DPAD_RIGHT -> return onHandleKey
            // The focused button is clicked on key release, once for each down/up pair.
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                if (mFocusedIndex in 0 until childCount) {
                    if (getChildAt(mFocusedIndex) is LeftToolBarButton) {
                        (getChildAt(mFocusedIndex) as LeftToolBarButton).callOnClick()
                    }
                }
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Clicks the next button through callOnClick.
     */
    fun clickNext() {
        (findViewById(R.id.next) as LeftToolBarButton).callOnClick()
    }

    /**
     * Receives the next button's toggled state from onClick.
     */
    var listener: OnNextListener? = null
}
