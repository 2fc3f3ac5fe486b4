/*
 * Draws one device as a card: the device bitmap (or a plain rounded rectangle), the name and title
 * of the device's current state, a relative time, a lower pocket with a label, access icons and a
 * seven-day block bar, and a bottom strip with the name and a pin icon. Assigning mDevice through
 * data, setData or directly is the single entry point: it swaps the observer, resets the
 * time-block override, recomputes the child and schedule flags, requests the bitmap and caches the
 * ellipsized name. Later observer and bitmap callbacks only trigger a redraw. All draw methods
 * share mPaint, mRectF, mRect and mTextPaint, so each step sets size, color and alpha before it
 * draws.
 */
package tv.zaltato.android.v2.ui.right.devices

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet

import androidx.core.content.ContextCompat

import kotlin.math.max

import tv.zaltato.android.R
import tv.zaltato.android.utils.Typefaces
import tv.zaltato.android.v2.data.Devices.Device
import tv.zaltato.android.v2.ui.right.Poster
import tv.zaltato.android.v2.ui.right.RightData
import tv.zaltato.android.v2.utils.V2Helper

class DevicesPoster : Poster, RightData.BitmapLoadCallback, Device.DeviceObserver {

    internal var mDevice: Device? = null
      set(device) {
        // Setting the same device again is a no-op, so there is no listener call, no observer
        // churn and no bitmap request.
        if (device == field) return

        // The listener receives the new device while field still holds the old one.
        setDeviceListener?.onSetDevice(device)

        // The old device is unregistered before the new one is registered, so onStateUpdated fires
        // only for the device being shown.
        field?.unregisterObserver(this)
        device?.registerObserver(this)
        field = device

        // Dropping the override makes drawProgress fall back to the new device's own timeBlock.
        mTimeBlock = null
        // A null device or a null timeBlock counts as zero days, which leaves the schedule
        // disabled.
        mScheduleEnable = (device?.timeBlock?.days ?: 0) > 0
        mChildEnable = device != null && device.childControl

        if (device != null && device.type.isNotEmpty()) {
            // Requested at 192dp square, the width drawContent stretches it to; a later
            // onLoadBitmap for the same type replaces this value.
            mDeviceBitmap = RightData.getDeviceBitmap(device.type, this, (192 * mDp).toInt(), (192 * mDp).toInt())
        }
        else {
            mDeviceBitmap = null
        }

        if (device != null) {
            mTextPaint.textSize = 16 * mDp
            // Ellipsized once here at 16dp and 120dp wide, so drawBottom draws the cached string
            // without measuring it each frame.
            mTextName = TextUtils.ellipsize(device.name, mTextPaint, 120 * mDp,
              TextUtils.TruncateAt.END).toString()
        }
        else {
            mTextName = ""
        }

        invalidate()
    }

    private val colorActive = ContextCompat.getColor(context!!, R.color.cyan_700)
    /**
     * colorActive fills the card of the current device, colorInActive every other card, and
     * colorActiveBlock marks blocked time and tints the schedule icon.
     */
    private val colorInActive = 0xff212121.toInt()
    private val colorActiveBlock = 0xff00acc1.toInt()
    private var mDeviceBitmap: Bitmap? = null

    /**
     * Each drawable is mutated, so the alpha and color filters set while drawing do not leak into
     * other users of the same drawable resource.
     */
    private val mIcon = V2Helper.getDrawable(context!!, R.drawable.pin)!!.mutate()

    private val mChildDrawable = V2Helper.getDrawable(context!!, R.drawable.ic_baseline_child_care_24px)!!.mutate()
    /**
     * A change cancels any running animation and restarts it from the current fraction, so a quick
     * toggle reverses smoothly. When the view is not visible the fraction jumps straight to its
     * end value. Property initializers bypass this setter, so the animator declared below already
     * exists whenever the setter runs.
     */
    private var mChildEnable = false
      set(childEnable) {
        if (field != childEnable) {
            field = childEnable
            mChildAnimator.cancel()
            if (V2Helper.checkVisibility(this)) {
                mChildAnimator.setFloatValues(mChildFraction, if (childEnable) 1f else 0f)
                mChildAnimator.start()
            } else {
                mChildFraction = if (childEnable) 1f else 0f
            }
        }
    }
    /**
     * Kept between 0 and 1. drawPocket maps it to a child icon alpha from 0.3 to 0.87.
     */
    private var mChildFraction = 0f
      set(childFraction) {
        if (field != childFraction) {
            field = childFraction
            invalidate()
        }
    }
    /**
     * Values are set on each start by the setter above; every frame goes through mChildFraction's
     * setter, which redraws.
     */
    private val mChildAnimator = ValueAnimator().apply {
        addUpdateListener {
            mChildFraction = it.animatedValue as Float
        }
    }

    private val mScheduleDrawable = V2Helper.getDrawable(context!!, R.drawable.ic_baseline_schedule_24px)!!.mutate()
    /**
     * Works the same way as mChildEnable, driving mScheduleFraction through mScheduleAnimator.
     */
    private var mScheduleEnable = false
        set(scheduleEnable) {
            if (field != scheduleEnable) {
                field = scheduleEnable
                mScheduleAnimator.cancel()
                if (V2Helper.checkVisibility(this)) {
                    mScheduleAnimator.setFloatValues(mScheduleFraction, if (scheduleEnable) 1f else 0f)
                    mScheduleAnimator.start()
                } else {
                    mScheduleFraction = if (scheduleEnable) 1f else 0f
                }
            }
        }
    /**
     * At 0 drawPocket shows the schedule icon untinted at 30% alpha; above 0 it raises alpha
     * toward 1 and blends the tint from white toward colorActiveBlock.
     */
    private var mScheduleFraction = 0f
        set(scheduleFraction) {
            if (field != scheduleFraction) {
                field = scheduleFraction
                invalidate()
            }
        }
    /**
     * Set only by setValues and cleared by every device change; while it is set, drawProgress
     * prefers it over device.timeBlock.
     */
    private var mTimeBlock: Device.TimeBlock? = null
    private val mScheduleAnimator = ValueAnimator().apply {
        addUpdateListener {
            mScheduleFraction = it.animatedValue as Float
        }
    }

    /**
     * Pixel height of a "0" at 16dp and 14dp. Adding it to a top coordinate gives the baseline
     * that puts the glyph tops at that coordinate.
     */
    private var mTextHeight16: Int = 0
    private var mTextHeight14: Int = 0
    /**
     * The measuring leaves textSize at 14dp, so every draw step sets the size it needs first.
     */
    private var mTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).also {
        it.typeface = Typefaces.getTypefase(true)
        val bounds = Rect()
        it.textSize = 16 * mDp
        it.getTextBounds("0", 0, 1, bounds)
        mTextHeight16 = bounds.height()

        it.textSize = 14 * mDp
        it.getTextBounds("0", 0, 1, bounds)
        mTextHeight14 = bounds.height()
    }
    private var mTextName = ""
    private val mRectF = RectF()
    private val mRect = Rect()

    /**
     * Glare shape in card coordinates: a small arc at (12dp, 40dp), a top edge to 134dp, a slant
     * down to 110dp at 200dp, then back to x 12dp. drawContent shifts it to the clip top before
     * drawing.
     */
    private val mPathScreen = Path().also {
        mRectF.set(12 * mDp, 40 * mDp, 16 * mDp, 44 * mDp)
        it.arcTo(mRectF, 180f, 90f, true)
        it.lineTo(134 * mDp, 40 * mDp)
        it.lineTo(110 * mDp, 200 * mDp)
        it.lineTo(12 * mDp, 200 * mDp)
        it.close()
    }

    /**
     * Observer callback. Drawing reads the device state fresh, so a redraw is enough.
     */
    override fun onStateUpdated() {
        invalidate()
    }

    /**
     * A non-null value that is not a Device throws ClassCastException in the cast.
     */
    override var data: Any?
        get() = mDevice
        set(data) {
            mDevice = data as Device?
        }

    /**
     * Ignores bitmaps that arrive for a type other than the current device's, for example after
     * the card was rebound.
     */
    override fun onLoadBitmap(string: String, bitmap: Bitmap) {
        if (mDevice?.type == string) {
            mDeviceBitmap = bitmap
            invalidate()
        }
    }

    /**
     * Overrides the schedule shown in the bar without changing the device. The override lasts
     * until the next device change.
     */
    fun setValues(timeBlock: Device.TimeBlock, childControl: Boolean) {
        mTimeBlock = timeBlock
        mScheduleEnable = timeBlock.days > 0
        mChildEnable = childControl
        invalidate()
    }

    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    /**
     * Nothing is drawn without a device. drawContent and drawBottom dereference mDevice with !!
     * and assume this.
     */
    override fun onDraw(canvas: Canvas) {
        if (mDevice != null) {
            super.onDraw(canvas)
        }
    }

    override fun drawContent(canvas: Canvas) {
        mPaint.color = if (mDevice?.isCurrent == true) colorActive else colorInActive
        // The current device always counts as fully active; otherwise the compact fraction
        // decides.
        val activeFraction = max(if (mDevice?.isCurrent == true) 1f else 0f, mCompactFraction)

        // Without a bitmap the whole clip becomes one 8dp-rounded card in the state color.
        if (mDeviceBitmap == null) {
            mRectF.set(canvas.clipBounds)
            canvas.drawRoundRect(mRectF, 8 * mDp, 8 * mDp, mPaint)
        }
        else {
            mPaint.alpha = 255
            // The bitmap is stretched to 192dp wide and to the clip height, starting at x 0.
            mRectF.set(0f, canvas.clipBounds.top.toFloat(), 192 * mDp, canvas.clipBounds.bottom.toFloat())
            mRect.set(0, 0, mDeviceBitmap!!.width, mDeviceBitmap!!.height)
            canvas.drawBitmap(mDeviceBitmap!!, mRect, mRectF, mPaint)

            // The screen area is inset 8dp at each side, starts 40dp below the top and uses the
            // state color, with alpha reset to 255 above.
            mRectF.set(canvas.clipBounds)
            mRectF.inset(8 * mDp, 0f)
            mRectF.top += 40 * mDp
            canvas.drawRoundRect(mRectF, 2 * mDp, 2 * mDp, mPaint)

            mPaint.color = 0xffffffff.toInt()
            // Example: a card that is not current, with compact fraction 0, gets 255 × 0.04 =
            // 10.2, which doubles to 20 at full focus. A current card gets 20.4, which rises to 40
            // at full focus.
            val alphaMin = 255 * (if (activeFraction > 0) 0.04f + activeFraction * 0.04f else 0.04f)
            val alpha = alphaMin + alphaMin * mFocusedFraction
            mPaint.alpha = alpha.toInt()
            mMatrix.reset()
            mMatrix.postTranslate(0f, canvas.clipBounds.top.toFloat())
            mPathScreen.transform(mMatrix, mPath)
            canvas.drawPath(mPath, mPaint)

            // The clip set here stays in force for the rest of drawContent, so the texts below
            // cannot spill outside the screen rectangle.
            canvas.clipRect(mRectF)
        }

        // The name, the title and the ripple are drawn only when the state has a name.
        if (mDevice!!.state?.name != null) {
            val name = mDevice!!.state!!.name!!

            var top = 40 * mDp
            mTextPaint.textSize = 16 * mDp
            mTextPaint.color = 0xffffffff.toInt()
            // Opacity rises from 87% to 100% with focus.
            val nameAlpha = 255 * (0.87f + 0.13f * mFocusedFraction)
            mTextPaint.alpha = nameAlpha.toInt()

            // A long name is wrapped into two lines, the second one ellipsized
            if (mTextPaint.measureText(name) > 122 * mDp) {
                // Words are added with a trailing space while the line still fits 122dp. If the
                // first word alone is too wide, the first line is empty and every word goes to the
                // second line.
                val split = name.split(" ")
                var index = 0
                var part = ""
                while (index < split.size) {
                    if (mTextPaint.measureText(part + split[index]) > 122 * mDp) {
                        break
                    }
                    part += split[index] + " "
                    index++
                }
                // -1 means every word fitted, so no second line is drawn.
                if (index >= split.size) index = -1
                canvas.drawText(part, 34 * mDp,
                    canvas.clipBounds.top + top + mTextHeight16, mTextPaint)
                top += mTextHeight16 + 4 * mDp

                if (index >= 0) {
                    part = ""
                    var i = index
                    while (i < split.size) {
                        part += split[i] + " "
                        i++
                    }
                    // All remaining words are joined and cut with an ellipsis at 122dp.
                    canvas.drawText(TextUtils.ellipsize(part, mTextPaint, 122 * mDp,
                        TextUtils.TruncateAt.END).toString(), 34 * mDp,
                        canvas.clipBounds.top + top + mTextHeight16, mTextPaint)
                    top += mTextHeight16 + 4 * mDp
                }
            }
            else {
                canvas.drawText(name, 34 * mDp,
                    canvas.clipBounds.top + top + mTextHeight16, mTextPaint)
                top += mTextHeight16 + 4 * mDp
            }

            if (mDevice!!.state?.title != null) {
                top += 4 * mDp
                mTextPaint.textSize = 14 * mDp
                // Opacity rises from 70% to 87% with focus.
                val channelAlpha = 255 * (0.7f + 0.17f * mFocusedFraction)
                mTextPaint.alpha = channelAlpha.toInt()
                val channelName = mDevice!!.state!!.title!!
                val splitName = channelName.split(" ")

                // Title is drawn right-aligned in at most three rows
                if (!splitName.isEmpty()) {
                    var part = ""
                    var row = 0
                    var pos = 0
                    // Greedy fill: a word that fits is appended; otherwise the row is flushed and
                    // the same word is tried again on a fresh row. After three rows, the remaining
                    // words are not drawn.
                    while (pos < splitName.size && row < 3) {
                        if (mTextPaint.measureText("$part ${splitName[pos]}") <= 122 * mDp) {
                            part += splitName[pos] + " "
                            pos++
                        }
                        else {
                            // Rows are right-aligned so that they end at 156dp, trailing space
                            // included.
                            canvas.drawText(part, 156 * mDp - mTextPaint.measureText(part),
                                canvas.clipBounds.top + top + mTextHeight14, mTextPaint)
                            top += mTextHeight14 + 4 * mDp
                            row++
                            part = ""
                        }
                    }
                    // The last partial row is drawn only if one of the three rows is still free.
                    if (part.isNotEmpty() && row < 3) {
                        canvas.drawText(part, 156 * mDp - mTextPaint.measureText(part),
                            canvas.clipBounds.top + top + mTextHeight14, mTextPaint)
                    }
                }
            }

            drawRipple(canvas)
        }

        // The time is drawn only for a positive time, right-aligned at 152dp and 16dp below the
        // top, whether or not a name exists.
        if (mDevice!!.state != null && mDevice!!.state!!.time > 0) {
            val channelAlpha = 255 * (0.5f + 0.2f * mFocusedFraction)
            mTextPaint.textSize = 14 * mDp
            mTextPaint.color = 0xffffffff.toInt()
            mTextPaint.alpha = channelAlpha.toInt()
            val channelDate = getTimeText(mDevice!!.state!!.time)
            canvas.drawText(channelDate, 152 * mDp - mTextPaint.measureText(channelDate),
                canvas.clipBounds.top + 16 * mDp + mTextHeight14, mTextPaint)
        }
    }

    /**
     * The bar sits between bottom − 4dp and bottom − 2dp and is split into seven equal cells, each
     * inset 1dp. A day spans 96 units of from and to. Example: a 40dp cell with from 32 and to 64
     * gets a colored segment over its middle third, since 40/96 × 32 ≈ 13.3dp is trimmed from each
     * side.
     */
    private fun drawProgress(canvas: Canvas, bottom: Float, device: Device) {
        val padding = 4 * mDp
        val width = (canvas.clipBounds.width() - 2 * padding) / 7
        // Needs either a setValues call or a device with a non-null timeBlock; otherwise the !!
        // throws.
        val timeBlock = mTimeBlock ?: device.timeBlock!!

        for (day in 0 until 7) {
            val left = padding + day * width
            if (timeBlock.isDayBlocked(day)) {
                // Blocked for the whole day
                if (timeBlock.to - timeBlock.from == 96) {
                    mPaint.color = colorActiveBlock
                    mRectF.set(left + mDp, bottom - padding,
                        left + width - mDp, bottom - 2 * mDp)
                    canvas.drawRect(mRectF, mPaint)
                }
                else {
                    // The first argument is 0.87 when child control is on and 0.5 otherwise.
                    mPaint.color = V2Helper.getColor(if (mChildEnable) 0.87f else 0.5f, -1)
                    mRectF.set(left + mDp, bottom - padding,
                        left + width - mDp, bottom - 2 * mDp)
                    canvas.drawRect(mRectF, mPaint)

                    mPaint.color = colorActiveBlock
                    mRectF.set(left + mDp + width / 96 * timeBlock.from, bottom - padding,
                        left + width - mDp - width / 96 * (96 - timeBlock.to), bottom - 2 * mDp)
                    canvas.drawRect(mRectF, mPaint)
                }
            }
            else {
                // For an unblocked day the first argument is 0.87 with a schedule and child
                // control, 0.5 with a schedule only, and 0.3 with no schedule.
                mPaint.color = V2Helper.getColor(if (timeBlock.days > 0 && mChildEnable) 0.87f
                    else if (timeBlock.days > 0) 0.5f else 0.3f, -1)
                mRectF.set(left + mDp, bottom - padding,
                    left + width - mDp, bottom - 2 * mDp)
                canvas.drawRect(mRectF, mPaint)
            }
        }
    }

    override fun drawPocket(canvas: Canvas, offset_: Float) {
        // A schedule or child control pins the pocket fully open; otherwise it follows
        // mCompactFraction.
        val activeFraction = if (mDevice?.timeBlock?.days ?: 0 > 0
          || mDevice?.childControl == true) 1f else mCompactFraction

        // At fraction 0 the pocket contents are pushed 40dp down; at fraction 1 they are not
        // shifted. The computed value is what super.drawPocket receives.
        val offset = 40 * mDp * (1 - activeFraction)
        super.drawPocket(canvas, offset)

        // The label is teal when a schedule exists and half-transparent white otherwise; in both
        // cases its alpha scales with activeFraction.
        if (mDevice?.timeBlock?.days ?: 0 > 0) {
            mPaint.color = colorActiveBlock
            mPaint.alpha = (255 * activeFraction).toInt()
        }
        else {
            mPaint.color = 0xffffffff.toInt()
            mPaint.alpha = (255 * 0.5f * activeFraction).toInt()
        }
        mPaint.textSize = 16 * mDp
        canvas.drawText("Доступ", 16 * mDp,
          canvas.clipBounds.bottom - 48 * mDp + offset, mPaint)

        mChildDrawable.setBounds((canvas.clipBounds.right - 72 * mDp).toInt(),
          (canvas.clipBounds.bottom - 40 * mDp + offset).toInt(),
          (canvas.clipBounds.right - 52 * mDp).toInt(),
          (canvas.clipBounds.bottom - 20 * mDp + offset).toInt())
        // Drawn at every fraction, from 30% opacity when off to 87% when on.
        mChildDrawable.alpha = (255 * (0.3f + 0.57f * mChildFraction)).toInt()
        mChildDrawable.draw(canvas)

        if (mScheduleFraction > 0) {
            mScheduleDrawable.alpha = (255 * (0.3f + 0.7f * mScheduleFraction)).toInt()
            mScheduleDrawable.setColorFilter(V2Helper.getColorDiff(
              mScheduleFraction, 0xffffffff.toInt(),
              colorActiveBlock), PorterDuff.Mode.SRC_ATOP)
        }
        else {
            mScheduleDrawable.alpha = (255 * 0.3f).toInt()
            mScheduleDrawable.clearColorFilter()
        }
        mScheduleDrawable.setBounds((canvas.clipBounds.right - 36 * mDp).toInt(),
          (canvas.clipBounds.bottom - 40 * mDp + offset).toInt(),
          (canvas.clipBounds.right - 16 * mDp).toInt(),
          (canvas.clipBounds.bottom - 20 * mDp + offset).toInt())
        mScheduleDrawable.draw(canvas)

        if (mDevice != null) {
            // The block bar runs along the very bottom of the clip.
            drawProgress(canvas, canvas.clipBounds.bottom.toFloat(), mDevice!!)
        }
    }

    override fun drawBottom(canvas: Canvas) {
        super.drawBottom(canvas)

        // Adding half the digit height centers the name vertically about 24dp above the bottom
        // edge.
        val top = canvas.clipBounds.bottom - 24 * mDp + mTextHeight16 / 2
        mTextPaint.textSize = 16 * mDp
        mTextPaint.color = 0xffffffff.toInt()
        mTextPaint.alpha = (255 * (0.7f + 0.3f * mFocusedFraction)).toInt()
        canvas.drawText(mTextName, canvas.clipBounds.left + 16 * mDp, top, mTextPaint)

        mIcon.setBounds((canvas.clipBounds.right - 40 * mDp).toInt(),
          (canvas.clipBounds.bottom - 36 * mDp).toInt(),
          (canvas.clipBounds.right - 16 * mDp).toInt(),
          (canvas.clipBounds.bottom - 12 * mDp).toInt())

        // A pinned device shows the icon fully opaque and tinted teal. Otherwise the icon is 30%
        // opaque, untinted and rotated 90° about its center, and save and restore confine the
        // rotation to that icon.
        if (mDevice!!.pinned) {
            mIcon.alpha = 255
            mIcon.setColorFilter(0xff00acc1.toInt(), PorterDuff.Mode.SRC_ATOP)
            mIcon.draw(canvas)
        }
        else {
            mIcon.alpha = (255 * 0.3f).toInt()
            mIcon.clearColorFilter()

            canvas.save()
            canvas.rotate(90f, mIcon.bounds.exactCenterX(), mIcon.bounds.exactCenterY())
            mIcon.draw(canvas)
            canvas.restore()
        }
    }

    /**
     * Goes through the same mDevice setter as the data property.
     */
    fun setData(device: Device?) {
        mDevice = device
    }

    // Relative text for a time given in seconds since the epoch
    private fun getTimeText(channelTime: Long): String {
        // Elapsed seconds; a time in the future gives a negative value and falls into the "now"
        // branch.
        val time = System.currentTimeMillis() / 1000 - channelTime

        val minutes = time / 60
        var timeText: String
        // Integer buckets. Example: 90 minutes gives "1" hours ago, 1440 to 2879 minutes gives
        // yesterday, 3000 minutes gives 3000 / 1440 = 2 days, and 10080 to 50399 minutes gives 1
        // to 4 weeks. Anything longer is divided by 43200 minutes, so 50400 minutes gives 1 month.
        when {
            minutes < 1 -> {
                timeText = context.getString(R.string.now).capitalize()
                // The "now" text is capitalized and prefixed with a circle character.
                timeText = "\u2B24 $timeText"
            }
            minutes < 60 -> {
                timeText = "$minutes ${context.getString(R.string.min_ago)}"
            }
            minutes < 1440 -> {
                timeText = "${minutes / 60} ${context.getString(R.string.hours_ago)}"
            }
            minutes < 2880 -> {
                timeText = context.getString(R.string.yesterday)
            }
            minutes < 10080 -> {
                timeText = "${minutes / 1440} ${context.getString(R.string.days_ago)}"
            }
            minutes < 50400 -> {
                timeText = "${minutes / 10080} ${context.getString(R.string.weeks_ago)}"
            }
            else -> {
                timeText = "${minutes / 43200} ${context.getString(R.string.month_ago)}"
            }
        }

        return timeText
    }

    /**
     * Called from the mDevice setter on every real change, before the observers and the cached
     * state switch to the new device.
     */
    internal interface SetDeviceListener {
        fun onSetDevice(device: Device?)
    }

    internal var setDeviceListener: SetDeviceListener? = null

}
