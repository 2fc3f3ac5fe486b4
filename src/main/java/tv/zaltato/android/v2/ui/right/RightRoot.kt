/*
 * Shows the right panel's menu as a column of RootItem children and tracks two indexes over them:
 * the selected item, which is reported to the listener, and the focused item, which the D-pad
 * moves. On inflate it loads the partner or the regular layout, so the same menu names map to
 * different indexes in the two modes. While attached it observes MeData and Devices and turns
 * their current values into indicator marks on the balance, devices and services items. On each
 * draw it paints a background strip under the top 72dp, then the children, then a day.month date
 * that fades as the panel opens.
 */
package tv.zaltato.android.v2.ui.right

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View

import androidx.core.content.ContextCompat

import com.google.android.material.snackbar.Snackbar

import java.text.SimpleDateFormat
import java.util.Date

import me.zaltato.android.ZaltatoMeSdk

import tv.zaltato.android.AppSingleton
import tv.zaltato.android.R
import tv.zaltato.android.data.Auth
import tv.zaltato.android.utils.CircleTransform
import tv.zaltato.android.utils.Typefaces
import tv.zaltato.android.v2.UiDriver
import tv.zaltato.android.v2.data.Devices
import tv.zaltato.android.v2.data.MeData
import tv.zaltato.android.v2.ui.common.Root
import tv.zaltato.android.v2.ui.common.RootItem

class RightRoot @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : Root(context, attrs, defStyleAttr), MeData.Observer, Devices.Observer {
    /**
     * Compact mode has no effect on this column.
     */
    override fun setCompactMode(value: Boolean) {}

    private val mPaint: Paint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.blue_grey_800_87)
    }
    /**
     * Number of pixels in one dp; at density 2 this is 2, so the 20 * mDp text size below is 40px.
     */
    private val mDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)
    private val mRect = Rect()
    private val mFormatter = SimpleDateFormat("dd.MM", AppSingleton.getLocale())
    private val mPaintDate: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        // 221.85 is 87% of 255, and toInt truncates it to 221.
        alpha = (221.85f).toInt()
        typeface = Typefaces.getTypefase(true)
        textSize = 20 * mDp
    }

    private var mLastFocusedIndex = -1
    /**
     * A repeat of the current index does nothing, so the listener is not told again. A negative
     * index or one above childCount is dropped. The old and new children are only touched when
     * they are in range.
     */
    var mSelectedIndex: Int = 2
        set(value) {
            if (value != field) {
                if (value < 0 || childCount < value) {
                    return
                }
                if (childCount > field && field >= 0)
                    (getChildAt(field) as RootItem).setSelected(false)
                field = value
                if (childCount > field && field >= 0)
                    (getChildAt(field) as RootItem).setSelected(true)
                listener?.onClick(getChildAt(value), value)
            }
        }

    init {
        setWillNotDraw(false)
        // Without setWillNotDraw(false), this ViewGroup would skip draw and neither the strip nor
        // the date would appear.
        mAutoOpen = false
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // This is Rect.set(left, top, right, bottom): the strip runs from 72dp down to the bottom
        // edge. At density 2 its top is 144px.
        mRect[0, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72f, resources.displayMetrics).toInt(), w] = h
        invalidate()
    }

    override fun draw(canvas: Canvas) {
        // The strip is drawn before super.draw so the children paint over it. The date is drawn
        // after, so it sits on top.
        canvas.drawRect(mRect, mPaint)
        super.draw(canvas)
        val date = mFormatter.format(Date(System.currentTimeMillis()))
        // The date fades out as the panel opens
        mPaintDate.alpha = ((1 - mOpenFraction) * 221.85f).toInt()
        // The date is centred in mWidths.first with its baseline 20dp above the bottom. With
        // mOpenFraction at 0.5, alpha is (0.5 * 221.85).toInt() = 110.
        canvas.drawText(date, (mWidths.first - mPaintDate.measureText(date)) / 2, height - 20 * mDp, mPaintDate)
    }

    override var mFocused: Boolean
        get() = super.mFocused
        set(value) {
            if (super.mFocused != value) {
                super.mFocused = value
                // Losing focus sets mFocusedIndex to -1, which clears the focus mark on the item
                // that had it.
                if (!value)
                    mFocusedIndex = -1
            }
        }

    /**
     * -1 means no item is focused. Every non-negative value is copied to mLastFocusedIndex, so
     * getLastFocusPosition still answers after focus is cleared.
     */
    private var mFocusedIndex: Int = -1
        set(value) {
            if (field != value) {
                if (value >= 0)
                    mLastFocusedIndex = value
                if (childCount > field && field >= 0)
                    (getChildAt(field) as RootItem).setFocus(false)
                field = value
                if (childCount > field && field >= 0)
                    (getChildAt(field) as RootItem).setFocus(true)
            }
        }

    override fun onOpen() {
        checkPreSelect()
    }

    // Selects the item named by the pending pre-select request for this panel
    private fun checkPreSelect() {
        // Only a request aimed at this panel with a String menu is applied. The partner layout
        // puts each of these menus one index lower. "bill" in partner mode shows a snackbar and
        // selects 1, and any other name selects 1.
        if(UiDriver.preSelectState?.panel == panel) {
            val menu = UiDriver.preSelectState!!.menu
            if (menu is String) {
                mSelectedIndex = when (menu) {
                    "bill" -> {
                        if (MeData.isPartnerMode()) {
                            Snackbar.make(this, "Personal account information is available in partner billing", Snackbar.LENGTH_LONG).show()
                            1
                        } else 2
                    }
                    "service", "services" -> {
                        if (MeData.isPartnerMode())
                            2
                        else
                            3
                    }
                    "device", "devices" -> {
                        if (MeData.isPartnerMode())
                            3
                        else
                            4
                    }
                    else -> 1
                }
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Children are inflated into this view. Setting isSelected directly, instead of going
        // through mSelectedIndex, marks the default item without notifying the listener.
        LayoutInflater.from(context).inflate(if (MeData.isPartnerMode()) R.layout.v2_right_root_partner else R.layout.v2_right_root, this)
        if (childCount >= 0 && childCount > mSelectedIndex && mSelectedIndex >= 0)
            getChildAt(mSelectedIndex).isSelected = true
        for (i in 0 until childCount) {
            (getChildAt(i) as RootItem).apply {
                if (id == R.id.user) {
                    setText("${MeData.meProfile().first_name} ${MeData.meProfile().last_name}")
                    MeData.meProfile().avatar?.let {
                        // The avatar is copied as a mutable bitmap before it is transformed into a
                        // circle.
                        setDrawable(BitmapDrawable(this@RightRoot.context.resources, CircleTransform().transform(it.copy(it.config, true))))
                    }
                    setOnClickListener {
                        // The context is cast to Activity, so this click throws if the view was
                        // built with any other context.
                        ZaltatoMeSdk.getInstance(this@RightRoot.context).showCabinet(this@RightRoot.context as Activity, 100, Auth.getAccountName())
                    }
                } else {
                    isClickable = true
                    // Other items select themselves by their position among the children.
                    setOnClickListener { view -> mSelectedIndex = this@RightRoot.indexOfChild(view) }
                }
                borderRadius = 0f
            }
        }
    }

    override fun onChangeDevicesBlockDays(value: Byte, current: Boolean) {
        // Only the current device's value marks the devices item, and any positive count of days
        // turns the mark on.
        if (current)
            (findViewById<RootItem>(R.id.devices)).setIndicate(value > 0)
    }

    override fun onBillAccountChange(bAccount: MeData.BillAccount) {
        findViewById<RootItem>(R.id.balance)?.setIndicate(bAccount.moneyLack > 0)
    }

    override fun onAttachedToWindow() {
        // Each observer is registered and then fed the current value at once, so the marks are
        // right before any change arrives.
        MeData.registerObserver(this)
        onBillAccountChange(MeData.billAccount)
        Devices.registerObserver(this)
        onChangeDevicesBlockDays(Devices.currentDevice?.timeBlock?.days ?: 0, true)
        (findViewById<RootItem>(R.id.services)).setIndicate(MeData.mPeriodSuspend != null || MeData.mPeriodNow.actual.from < 0)
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        MeData.unregisterObserver(this)
        Devices.unregisterObserver(this)
        super.onDetachedFromWindow()
    }

    override val panelPosition: UiDriver.Panels
        get() = UiDriver.Panels.RIGHT

    /**
     * Set on the first press, when repeatCount is 0, and kept for the repeats and the matching key
     * up. For example, with focus at 1, pressing UP sets it true and moves focus to 0. Repeats
     * then return true without moving. At 0, the first press returns false and lets the key
     * through.
     */
    private var onHandleKey = false
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (event.repeatCount == 0)
                    onHandleKey = mFocusedIndex > 0
                if (mFocusedIndex > 0)
                    mFocusedIndex--
                return onHandleKey
            }
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (event.repeatCount == 0)
                    onHandleKey =  mFocusedIndex < childCount - 1
                if (mFocusedIndex < childCount - 1)
                    mFocusedIndex++
                return onHandleKey
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> return false
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> {
                // The click fires once per press and only for a focused item in range. ENTER and
                // DPAD_CENTER are always consumed.
                if (event.repeatCount == 0 && childCount > mFocusedIndex && mFocusedIndex >= 0)
                    (getChildAt(mFocusedIndex) as RootItem).callOnClick()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_RIGHT -> return onHandleKey
            KeyEvent.KEYCODE_DPAD_DOWN -> return onHandleKey
            KeyEvent.KEYCODE_DPAD_LEFT -> return false
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> return true
        }
        return super.onKeyUp(keyCode, event)
    }

    fun getLastFocusPosition() = mLastFocusedIndex

    override fun onUiChangeFocus(oldView: View?, newView: View?) {
        if (newView === this) {
            mFocused = true
            // Arriving from a RightPanel whose buttons held focus starts at the top item;
            // otherwise focus starts on the selected item.
            mFocusedIndex = if (oldView is RightPanel && oldView.isLastFocusButtons()) 0 else mSelectedIndex
        } else mFocused = false
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // A touch down while no panel is selected makes the right panel the selected one.
        // Interception itself is left to super.
        if (ev.action == MotionEvent.ACTION_DOWN && UiDriver.selectedPanel == UiDriver.Panels.NONE)
            UiDriver.selectedPanel = UiDriver.Panels.RIGHT
        return super.onInterceptTouchEvent(ev)
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // Every touch reaching this view is consumed.
        return true
    }
}
