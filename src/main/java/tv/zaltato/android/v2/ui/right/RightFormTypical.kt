/*
 * A right-side panel form draws a coloured top area, a footer and a shadow, places a button, a
 * switch and a control beside a poster, and moves D-pad focus between them. The compact fraction
 * slides the visible area in from the right edge and fades the children, while the open fraction
 * pushes the footer down. On attach, subclasses build their children in makeContent, and those
 * children are then picked up by type. Helper drawables are rasterised on a background thread into
 * a bitmap list that drawing and detach share under a lock.
 */
package tv.zaltato.android.v2.ui.right

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.RectF
import android.util.AttributeSet
import android.view.KeyEvent
import androidx.core.view.ViewCompat
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.v2.ui.common.FocusableView
import tv.zaltato.android.v2.utils.V2Helper

/**Форма предоставляющая доступ к элементам управления пользователя.
 * Как правило состоит из тега постера программы, кнопки и переключателя.*/
abstract class RightFormTypical @JvmOverloads constructor(mContext: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RightFormAbstract(mContext, attrs, defStyleAttr) {
    private val bottomHeight = 128 * mDp

    private val topHeight = 272 * mDp
    /**
     * Distance the footer moves down at full open fraction. For example, a fraction of 0.5 moves
     * it by 124dp.
     */
    private val openHeight = 248 * mDp
    /**
     * The setter passes on the current analytics name, so a button assigned after setAnalyticsName
     * still receives it. setAnalyticsName below covers the opposite order.
     */
    var mButton: RightFormButton? = null
        protected set(value) {
            field = value
            value?.setAnalyticsName(mAnalyticsName)
        }
    var mSwitch: RightFormSwitch? = null
        protected set

    /**
     * Taken from a RightFormControl child at attach. While it is focused, it gets the first chance
     * at key events.
     */
    protected var mControl: FocusableView? = null
    /**
     * The loader thread fills this list, drawFooter reads it and detach recycles it. In this
     * class, every access holds a lock on the list itself.
     */
    protected var mHelperBitmaps = ArrayList<Bitmap>()
    /**
     * Pixel size of every rasterised helper bitmap. Each drawable is stretched to fill it.
     */
    private val mSizeHelperBitmap = Pair((158 * mDp).toInt(), (94 * mDp).toInt())
    protected var mHelperText: Array<String>? = null
    protected var mHelperTextTitle: String? = null

    /**
     * Child alpha equals the fraction, so 0 makes the children fully transparent and 1 makes them
     * opaque.
     */
    override var mCompactFraction: Float
        get() = super.mCompactFraction
        set(value) {
            mButton?.alpha = value
            mSwitch?.alpha = value
            mControl?.alpha = value
            // Visibility changes only when the fraction crosses zero. The old value is read from
            // super before the last line stores the new one, so that store must stay last.
            if (value == 0f && super.mCompactFraction > 0) {
                mButton?.visibility = INVISIBLE
                mSwitch?.visibility = INVISIBLE
                mControl?.visibility = INVISIBLE
            }
            if (value > 0f && super.mCompactFraction == 0f) {
                mButton?.visibility = VISIBLE
                mSwitch?.visibility = VISIBLE
                mControl?.visibility = VISIBLE
            }
            super.mCompactFraction = value
        }

    /**
     * Subclasses return drawable resource ids to show in the footer. Null skips the background
     * loader entirely.
     */
    protected open fun getHelperDrawable(): IntArray? = null

    override fun notifyOpen(open: Boolean) {
        openListener?.onFormOpen(open)
    }

    override fun notifyPostOpen() {
        openListener?.onFormPostOpen()
    }

    override fun notifyPreClose() {
        openListener?.onFormPreClose()
    }

    /**
     * Ignores h and reports the bottom of the top area and the top of the footer, so listeners get
     * the current gap between them.
     */
    override fun notifyOpenChange(h: Int, fraction: Float) {
        openListener?.onFormOpenChange(mRectFVisibleTop.bottom, mRectFVisibleBottom.top, fraction)
    }

    override val openedHeight: Int get() = openHeight.toInt()

    override fun updateRect() {
        // The top area is anchored to the right edge, and its left edge is (1 - compact) * width.
        // For a width of 400 and a compact fraction of 0.25, the left edge is 300, and at 0 the
        // area has zero width.
        mRectFVisibleTop[(1f - mCompactFraction) * width, 0f, width.toFloat()] = topHeight
        // At compact 1 the poster sits 8dp right of the area's left edge. At compact 0 it is
        // shifted a full poster width to the left, minus a further 8dp.
        mPoster?.x = mRectFVisibleTop.left - (1f - mCompactFraction) * (mPoster?.width ?: 0) + mDp * (16 * mCompactFraction - 8)
        // The footer spans the same columns as the top area and starts right under it,
        // bottomHeight tall.
        mRectFVisibleBottom[mRectFVisibleTop.left, mRectFVisibleTop.bottom, mRectFVisibleTop.right] = mRectFVisibleTop.bottom + bottomHeight
        if (mOpenFraction > 0) {
            mRectFVisibleBottom.offset(0f, openHeight * mOpenFraction)
        }
    }

    override fun dispatchDraw(canvas: Canvas) {
        updateRect()
        mPaint.color = V2Helper.getColor(mCompactFraction, mColorBar)
        // The top 72dp band uses the bar color. The rest of the top area uses the back color,
        // drawn below.
        mRectF[mRectFVisibleTop.left, mRectFVisibleTop.top, mRectFVisibleTop.right] = 72 * mDp
        canvas.drawRect(mRectF, mPaint)

        // The footer is filled before drawFooter so that its bitmaps and text appear on top.
        mPaint.color = V2Helper.getColor(mCompactFraction, mColorFooter)
        canvas.drawRect(mRectFVisibleBottom, mPaint)
        drawFooter(canvas, mRectFVisibleBottom)

        mPaint.color = V2Helper.getColor(mCompactFraction, mColorBack)
        mRectF[mRectFVisibleTop.left, mRectFVisibleTop.top + 72 * mDp, mRectFVisibleTop.right] = mRectFVisibleTop.bottom
        canvas.drawRect(mRectF, mPaint)

        // Reuses mRectF from the back band above, so the shadow sits directly under the top area.
        // This step must follow the back band's drawRect.
        mRectF[mRectF.left, mRectF.bottom, mRectF.right] = mRectF.bottom + mShadow.height
        // The source rect is the whole shadow bitmap, which is stretched to the width of the top
        // area.
        mRect[0, 0, mShadow.width] = mShadow.height
        // Setting mPaint.color above also set the paint's alpha, so it is reset to draw the shadow
        // bitmap fully opaque.
        mPaint.alpha = 255
        canvas.drawBitmap(mShadow, mRect, mRectF, mPaint)
        // Children are drawn last so they sit above all the background bands.
        super.dispatchDraw(canvas)
    }

    override fun drawFooter(canvas: Canvas, rectF: RectF) {
        // At compact 0 the footer has zero width, so nothing is drawn.
        if (mCompactFraction == 0f) return
        mPaint.alpha = 255
        // Bitmaps run left to right, each advancing by its width plus 10dp. With the 1dp offset
        // the first starts at 9dp, so with 158dp bitmaps the second starts at 177dp.
        var x = rectF.left + 8 * mDp
        synchronized(mHelperBitmaps) {
            mHelperBitmaps.forEach { bmp ->
                canvas.drawBitmap(bmp, x + mDp, rectF.top + 9 * mDp, mPaint)
                x += 10 * mDp + bmp.width
            }
        }
        if (mHelperTextTitle != null) {
            //Соотношение 70/30
            mPaint.color = V2Helper.getColor(0.7f, Color.WHITE)
            mPaint.textSize = 20 * mDp
            // Right-aligned by measuring the text, so its right edge sits 16dp inside rectF.left
            // plus the view width.
            canvas.drawText(mHelperTextTitle!!, rectF.left + width - 16 * mDp - mPaint.measureText(mHelperTextTitle!!), rectF.top + 32 * mDp, mPaint)
        }

        if (mHelperText != null) {
            mPaint.color = V2Helper.getColor(0.7f, Color.WHITE)
            mPaint.textSize = 16 * mDp
            var y = rectF.top + 64 * mDp
            mHelperText!!.forEach {
                canvas.drawText(it, rectF.left + width - 16 * mDp - mPaint.measureText(it), y, mPaint)
                // Each following line moves down by the 16dp text height plus 8dp.
                y += 8 * mDp + mTextHeight16
            }
        }
    }

    /**
     * Picks a target from where focus arrives. A negative x chooses the button if the controls are
     * visible, and the left half chooses the switch only if it is enabled and y is below it. The
     * right half prefers the control, then the button, with the poster as the last fallback in
     * every branch.
     */
    override fun setFocused(focused: Boolean, x: Float, y: Float) {
        if (focused) {
            if (x < 0) {
                if (mCompactFraction > 0 && mButton != null) mButton!!.mFocused = true
                else mPoster?.mFocused = true
            } else if (x - this.x < width / 2) {
                if (mSwitch?.enable == true && y > mSwitch!!.y) mSwitch!!.mFocused = true
                else mPoster?.mFocused = true
            } else {
                if (mControl != null) mControl!!.mFocused = true
                else if (mButton != null) mButton!!.mFocused = true
                else mPoster?.mFocused = true
            }

        } else unfocusAll()
        super.setFocused(focused, x, y)
    }

    /**
     * Clears focus on every element. Subclasses that add focusable children can extend it.
     */
    protected open fun unfocusAll() {
        mPoster?.mFocused = false
        mButton?.mFocused = false
        mSwitch?.mFocused = false
        mControl?.mFocused = false
    }

    override fun onAttachedToWindow() {
        // makeContent must run before the scan so that the children exist. If several children
        // share a type, the last one found is kept.
        makeContent()
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child is RightFormButton) {
                mButton = child
                // New children start with the current compact fraction as alpha, so they match the
                // form's present state.
                mButton?.alpha = mCompactFraction
            } else if (child is RightFormSwitch) {
                mSwitch = child
                mSwitch?.alpha = mCompactFraction
            } else if (child is RightFormControl) {
                mControl = child
                mControl?.alpha = mCompactFraction
            } else if (child is Poster) {

            }
        }
        // Runs the rasterising off the UI thread. An exception for one resource skips only that
        // resource. If the view is detached, the thread returns before adding a bitmap and before
        // postInvalidate.
        getHelperDrawable()?.let { resIds ->

            AppSingleton.addThread("HelperDrawables", object : Runnable {
                override fun run() {
                    for (resId in resIds) {
                        try {
                            val drawable = V2Helper.getDrawable(context, resId)
                            if (drawable != null) {
                                val bitmap = Bitmap.createBitmap(mSizeHelperBitmap.first, mSizeHelperBitmap.second, Bitmap.Config.ARGB_8888)
                                val canvas = Canvas(bitmap)
                                drawable.bounds = canvas.clipBounds
                                drawable.draw(canvas)
                                synchronized(mHelperBitmaps) {
                                    // The attachment check sits under the same lock as detach's
                                    // recycle, so no bitmap is added after the list has been
                                    // cleared.
                                    if (!ViewCompat.isAttachedToWindow(this@RightFormTypical)) return
                                    mHelperBitmaps.add(bitmap)
                                }
                            }
                        } catch (e: Exception) {

                        }
                    }
                    // postInvalidate is used because this runs off the UI thread, so the footer
                    // redraws with the new bitmaps.
                    postInvalidate()
                }
            })
        }
        super.onAttachedToWindow()
        // Runs after attach so the poster and children have their positions and sizes.
        updatePositions()
    }

    override fun onDetachedFromWindow() {
        // Recycling under the lock stops drawFooter and the loader from touching the list while it
        // is cleared.
        synchronized(mHelperBitmaps) {
            mHelperBitmaps.forEach {
                it.recycle()
            }
            mHelperBitmaps.clear()
        }
        super.onDetachedFromWindow()
    }

    /**Наполнение формы*/
    abstract fun makeContent()

    /**
     * Does nothing without a poster. The controls column begins 16dp right of the poster.
     */
    override fun updatePositions() {
        mPoster ?: return
        val x = mPoster?.x ?: 0f
        val y = mPoster?.y ?: 0f
        val width = mPoster?.width ?: 0
        val bh = mPoster?.heightWithoutBottom ?: 0f
        val controlX = x + width + 16 * mDp
        mButton?.let {
            val h = (56 * mDp).toInt()
            // The button stretches from controlX to 16dp short of the top area's right edge.
            val w = (mRectFVisibleTop.width() - 16 * mDp - controlX).toInt()
            // A resize happens only when a fixed size (zero or more) differs from the target. A
            // negative width value such as MATCH_PARENT is kept, while height is always set when a
            // resize happens.
            if (it.layoutParams.height >= 0 && it.layoutParams.height != h || it.layoutParams.width >= 0 && it.layoutParams.width != w) {
                it.layoutParams.height = h
                if (it.layoutParams.width >= 0) it.layoutParams.width = w
                it.requestLayout()
            }
            it.x = controlX
            it.y = 8 * mDp
        }
        mControl?.let {
            it.x = controlX
            it.y = 88 * mDp
        }
        mSwitch?.let {
            // The switch fills the space from the bottom of the poster's body (y + bh) to the
            // bottom of the top area.
            val h = (mRectFVisibleTop.height() - y - bh).toInt()
            if (it.layoutParams.height != h) {
                it.layoutParams.height = h
                // requestLayout is posted to run on a later pass of the message queue rather than
                // called here.
                it.post(object : Runnable {
                    override fun run() {
                        mSwitch!!.requestLayout()
                    }
                })
            }
            it.translationY = y + bh
            it.x = x
        }
    }

    /**
     * The order is: a focused control, then the subclass hook, then focus movement. Anything not
     * consumed goes to super.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (mControl?.mFocused == true) if (mControl?.onKeyDown(keyCode, event) == true) return true
        if (onKeyDownInternal(keyCode, event)) return true
        when (keyCode) {
            // Up moves poster to button, switch to poster and control to button. It is consumed
            // only if the target exists.
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (mPoster?.mFocused == true) {
                    mButton?.let {
                        it.mFocused = true
                        mPoster?.mFocused = false
                        return true
                    }
                } else if (mSwitch?.mFocused == true) {
                    if (mPoster != null) {
                        mSwitch!!.mFocused = false
                        mPoster!!.mFocused = true
                        return true
                    }
                } else if (mControl?.mFocused == true) {
                    if (mButton != null) {
                        mControl!!.mFocused = false
                        mButton!!.mFocused = true
                        return true
                    }
                }
            }
            // Down moves poster to switch, button to control (or else to switch) and control to
            // switch. The switch is a target only when enabled.
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (mPoster?.mFocused == true) {
                    mSwitch?.let {
                        if (it.enable) {
                            mPoster?.mFocused = false
                            it.mFocused = true
                            return true
                        }
                    }
                } else if (mButton?.mFocused == true) {
                    if (mControl != null) {
                        mButton!!.mFocused = false
                        mControl!!.mFocused = true
                        return true
                    } else mSwitch?.let {
                        if (it.enable) {
                            mButton!!.mFocused = false
                            it.mFocused = true
                            return true
                        }
                    }
                } else if (mControl?.mFocused == true) {
                    mSwitch?.let {
                        if (it.enable) {
                            mControl!!.mFocused = false
                            it.mFocused = true
                            return true
                        }
                    }
                }
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (mButton?.mFocused == true) {
                    if (mPoster != null) {
                        mButton!!.mFocused = false
                        mPoster!!.mFocused = true
                        return true
                    }
                } else if (mControl?.mFocused == true) {
                    // Only the first press leaves the control, and repeats are consumed so a held
                    // key does nothing more. Without a poster, the first press goes to super.
                    if (event.repeatCount == 0) {
                        if (mPoster != null) {
                            mControl!!.mFocused = false
                            mPoster!!.mFocused = true
                        } else return super.onKeyDown(keyCode, event)
                    }
                    return true
                }
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (mPoster?.mFocused == true) {
                    if (mControl != null) {
                        // Held-key repeats are consumed without moving focus, matching the
                        // left-key handling of the control.
                        if (event.repeatCount == 0) {
                            mPoster!!.mFocused = false
                            mControl!!.mFocused = true
                        }
                        return true
                    } else if (mButton != null) {
                        if (event.repeatCount == 0) {
                            mPoster!!.mFocused = false
                            mButton!!.mFocused = true
                        }
                        return true
                    }
                }
            }
            // Enter is consumed on key down. The click fires on key up, in onKeyUp.
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_DPAD_CENTER -> if (mButton?.mFocused == true) return true
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Key up uses the same priority as key down. Enter or centre clicks whichever of button,
     * switch or control is focused.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (mControl?.mFocused == true) if (mControl?.onKeyUp(keyCode, event) == true) return true
        if (onKeyUpInternal(keyCode, event)) return true
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            if (mButton?.mFocused == true) {
                mButton?.callOnClick()
                return true
            } else if (mSwitch?.mFocused == true) {
                mSwitch?.callOnClick()
                return true
            } else if (mControl?.mFocused == true) {
                mControl?.callOnClick()
                return true
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Subclass hook run before the built-in navigation. Returning true consumes the key.
     */
    open fun onKeyDownInternal(keyCode: Int, event: KeyEvent): Boolean {
        return false
    }

    open fun onKeyUpInternal(keyCode: Int, event: KeyEvent): Boolean {
        return false
    }

    override fun setAnalyticsName(analyticsName: String) {
        super.setAnalyticsName(analyticsName)
        mButton?.setAnalyticsName(analyticsName)
    }
}
