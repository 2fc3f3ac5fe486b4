/*
 * A custom View that draws an icon drawable, an optional text label and an optional badge, and
 * animates a focus highlight and a checked state. Touch, key and focus events call setFocused,
 * whose animator writes focusFraction. That value recolors the drawable and, in onDraw, sets the
 * highlight size and the icon alpha; checked drives checkFraction in the same way.
 * setDrawableBounds places the icon and measures the label once the view has a size, and onDraw
 * relies on those bounds. A pressed drawable state starts repeated onPress callbacks on a
 * main-thread Handler, which stop on release.
 */
package tv.zaltato.common.views

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.AnimatedVectorDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.PictureDrawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

import androidx.appcompat.R
import androidx.core.content.ContextCompat
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import com.google.android.material.color.MaterialColors

import drawables.RoundedBackgroundDrawable

import listener.PressListener

import common.Styleable

/**
 * The three-argument constructor is the primary one; the two-argument constructor delegates to it
 * with 0.
 */
open class IconButton(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : View(context, attrs, 0) {
    val paint: Paint
    var textSize: Float = 0f
    var text: String? = null
        set(value) {
            field = value
        }
    var textHeight: Int = 0
    /**
     * Gap between the icon's right edge and the label's start, 16dp; at density 2 this is 32px.
     */
    private val iconPadding: Float = context.resources.displayMetrics.density * 16

    private val badgePaint: Paint
    /**
     * Measured once in init from the digit "0" at the badge text size, and used for the badge
     * pill's height.
     */
    private var badgeTextHeight: Int = 0
    var badgeColor = MaterialColors.getColor(context, R.attr.colorAccent, 0)
    var badgeText = ""
        set(value) {
            field = value
            invalidate()
        }
    var showBadge = false
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    /**
     * Last value passed to setFocused, so a repeated value neither restarts nor reverses the
     * animator.
     */
    private var focused: Boolean = false
    private val focusAnimator: ValueAnimator
    /**
     * Runs from 0 (unfocused) to 1 (focused). The darkening filter is applied only with selfFocus
     * and filterEnabled, and it is cleared at 0.
     */
    var focusFraction = 0f
        set(value) {
            if (field != value) {
                field = value
                ColorMatrix().reset()

                // For example, a value of 0.5 gives a filter that halves the icon's RGB channels.
                val filter = if (value > 0f && selfFocus && filterEnabled) {
                    createDisabledFilter(value)
                } else {
                    null
                }
                drawable?.colorFilter = filter

                invalidate()
            }
        }

    /**
     * Set only from the layout attribute. When true, the view draws its own highlight instead of
     * using the rounded background.
     */
    var selfFocus: Boolean = false
        internal set
    /**
     * Read only when selfFocus is on. 0 draws a circle highlight and 1 draws a rectangle; for
     * bitmaps, 1 also fills the padded area.
     */
    private var shapeMode: Int = 0
    /**
     * Bounds are recomputed on every assignment. Before layout, setDrawableBounds returns early,
     * and onSizeChanged applies the bounds later.
     */
    var drawable: Drawable? = null
        set(value) {
        field = value
        setDrawableBounds(drawable)
            invalidate()
    }

    val rectF = RectF()
    private val checkAnimator: ValueAnimator
    private var checkFraction = 0f
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Derived from the pressed drawable state. On the rising edge it fires DEFAULT_VALUE and
     * starts repeating; on the falling edge it cancels pending callbacks and reports -1.
     */
    private var press = false
        set(value) {
            if (field != value) {
                field = value
                if (value) {
                    startRepeat(0, DEFAULT_VALUE)
                } else {
                    // A null token removes every callback and message on this handler, which is
                    // used only for press repeats.
                    handler.removeCallbacksAndMessages(null)
                    onPress?.onPressed(-1)
                }
            }
        }

    /**
     * Lowers the base icon alpha and lets the checked state raise it, in onDraw.
     */
    private var keepDimmed: Boolean = false
    var checked: Boolean = false
        set(value) {
            if (field != value) {
                // The animation is cancelled first and restarted from the current checkFraction,
                // so an interrupted transition continues from where it stopped. Before layout the
                // value jumps straight to the target.
                checkAnimator.cancel()
                field = value

                val target = if (value) 1f else 0f
                if (checkFraction != target) {
                    if (isLaidOut) {
                        checkAnimator.setFloatValues(checkFraction, target)
                        checkAnimator.start()
                    } else {
                        checkFraction = target
                    }
                }
            }
        }

    var onPress: PressListener? = null

    private var touchJob: Job? = null
    private var touching: Boolean = false
    var useRepeatClick: Boolean = false
        /**
         * The JVM name for this setter is changed so it does not clash with the explicit
         * setUseRepeatClick function below.
         */
        @JvmName("changeUseRepeatClick") set

    /** Whether a held press repeats its click. */
    fun setUseRepeatClick(value: Boolean) {
        useRepeatClick = value
    }
    var filterEnabled: Boolean = true
    var useAlphaForDrawable: Boolean = true

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    init {
        // Badge text is bold condensed at 14dp. Its digit height is stored for the pill layout in
        // onDraw.
        badgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
            textSize = context.resources.displayMetrics.density * 14

            val rect = Rect()
            getTextBounds("0", 0, "0".length, rect)
            badgeTextHeight = (rect.height())
        }

        // Shared by the highlight, the label and the badge background. Its text size is set later
        // in setDrawableBounds to half the view height.
        paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE

            typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
            strokeWidth = resources.displayMetrics.density * 2
        }

        // No fixed duration; setFocused sets 200ms for focusing and 100ms for unfocusing before
        // each start.
        focusAnimator = ValueAnimator().apply {
            addUpdateListener {
                focusFraction = it.animatedValue as Float
            }
        }

        isFocusable = true
        isClickable = true
        // selfFocus has not been read from attributes at this point, so the rounded background is
        // installed here and removed below if the attribute turns self focus on.
        background = if (!selfFocus) RoundedBackgroundDrawable(context, 0, 30) else null

        val checkListener = ValueAnimator.AnimatorUpdateListener {
            checkFraction = it.animatedValue as Float
        }
        checkAnimator = ValueAnimator().apply {
            addUpdateListener(checkListener)
        }

        if (attrs != null) {
            val typedArray = resources.obtainAttributes(attrs, Styleable.IconButton)

            // Attribute index 3 supplies the drawable resource; -1 means none, and only ids above
            // 0 are loaded.
            val src: Int = typedArray.getResourceId(3, -1)
            badgeColor = typedArray.getColor(0, MaterialColors.getColor(context, R.attr.colorAccent, 0))
            badgeText = typedArray.getString(1) ?: ""
            selfFocus = typedArray.getBoolean(4, false)
            if (selfFocus) {
                shapeMode = typedArray.getInt(5, 0)
            }
            keepDimmed = typedArray.getBoolean(2, false)
            val textRes = typedArray.getResourceId(6, -1)

            if (selfFocus) {
                background = null
            }

            if (src > 0) {
                // mutate gives this view its own drawable state, so later alpha and color filter
                // changes do not reach other users of the same resource.
                drawable = ContextCompat.getDrawable(context, src)!!.mutate()
                    .apply {
                        alpha = 255
                    }
            }

            if (textRes > 0) {
                text = context.getString(textRes)
            }

            // Defaults to 18dp when index 7 is absent.
            textSize = typedArray.getDimension(
                7,
                (context.resources.displayMetrics.density * 18)
            )

            typedArray.recycle()
        }

    }

    final override fun onTouchEvent(event: MotionEvent): Boolean {
        return if (useRepeatClick) {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    touching = true
                    // Without a lifecycle owner, no job is launched and no click fires, but the
                    // down event is still consumed.
                    touchJob = findViewTreeLifecycleOwner()?.lifecycleScope?.launch {
                        var count = 0
                            while (true) {
                                if (touching) {
                                    performClick()
                                    // The first click happens at once. The second follows after
                                    // the key repeat timeout, and the rest follow every key repeat
                                    // delay until touching is cleared or the job is cancelled.
                                    delay(if (count == 0) {
                                        (ViewConfiguration.getKeyRepeatTimeout()).toLong()
                                    } else {
                                        (ViewConfiguration.getKeyRepeatDelay()).toLong()
                                    })
                                    count = 1
                                } else {
                                    return@launch
                                }
                            }
                        }
                    true
                }
                // Only a gesture that started with a repeat-mode down is consumed here. Cancelling
                // the job also interrupts a pending delay.
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (touching) {
                        touchJob?.cancel()
                        touching = false
                        true
                    } else {
                        false
                    }
                }
                else -> false
            }
        } else {
            super.onTouchEvent(event)
        }
    }

    /**
     * Reports the click as handled whether or not a click listener is set.
     */
    final override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    final override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // In repeat mode, each ENTER or DPAD_CENTER key-down fires one click; this includes the
        // repeated key-downs the system sends while the key is held.
        return if (useRepeatClick && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER)) {
            performClick()
            true
        } else {
            super.onKeyDown(keyCode, event)
        }
    }

    final override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        // With selfFocus, a touch animates the highlight in on down and out on up or cancel,
        // independent of real focus.
        if (selfFocus) {
            if (event.action == MotionEvent.ACTION_DOWN) {
                setFocused(true)
            }
            if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                setFocused(false)
            }
        }
        return super.dispatchTouchEvent(event)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val iconDrawable = drawable

        // Disabled views start at half alpha. This base is scaled by iconAlpha below and also
        // fades the highlight.
        var alpha = if (isEnabled) 255 else 128
        paint.color = Color.WHITE

        if (selfFocus) {
            if (focusFraction > 0f) {
                paint.alpha = (alpha * focusFraction).toInt()

                if (shapeMode == 0) {
                    // The circle grows from the icon's radius to half the longer side. For
                    // example, with width 100, height 80, density 2 and a 40x40 icon: outerRadius
                    // is 50, iconRadius is min(20, 18) = 18, and at fraction 0.5 the radius is 18
                    // + 0.5*32 = 34.
                    val outerRadius = max(width, height) / 2f
                    val iconRadius = min(
                        max(iconDrawable?.bounds?.width() ?: 0, iconDrawable?.bounds?.height() ?: 0) / 2f,
                        outerRadius - 16 * resources.displayMetrics.density
                    )

                    canvas.drawCircle(
                        width / 2f,
                        height / 2f,
                        iconRadius + focusFraction * (outerRadius - iconRadius),
                        paint
                    )
                } else if (shapeMode == 1) {
                    // The insets shrink from the icon's own inset to 0. For example, with width
                    // 100 and a 40px icon, handleLeft is 30 at fraction 0, 15 at 0.5 and 0 at 1.
                    val handleLeft = ((width - (iconDrawable?.bounds?.width() ?: 0)) / 2f) * (1f - focusFraction)
                    val handleTop = ((height - (iconDrawable?.bounds?.height() ?: 0)) / 2f) * (1f - focusFraction)

                    rectF.set(
                        handleLeft,
                        handleTop,
                        width - handleLeft,
                        height - handleTop
                    )

                    canvas.drawRect(rectF, paint)
                }
            }
        }

        var iconAlpha = when {
            keepDimmed -> {
                0.3f + checkFraction * 0.5f
            }
            !selfFocus || isEnabled -> {
                0.7f
            }
            else -> {
                0.3f
            }
        }

        // Examples: enabled, not dimmed and fully focused gives (0.7+0.3)*255 = 255. Dimmed and
        // unchecked with no focus gives 0.3*255 = 76. With useAlphaForDrawable off, alpha stays at
        // 255 or 128.
        if (useAlphaForDrawable) {
            if (keepDimmed) {
                iconAlpha += focusFraction * 0.2f
                alpha = (iconAlpha * alpha).toInt()
            } else {
                iconAlpha += focusFraction * 0.3f
                alpha = (iconAlpha * alpha).toInt()
            }
        }

        // The alpha is written on every draw, so any alpha set on the drawable elsewhere is
        // overridden here.
        iconDrawable?.alpha = alpha

        val text = text
        if (text == null || text.isBlank()) {
            if (iconDrawable is PictureDrawable) {
                // The Picture is drawn directly at the canvas origin, so the drawable's bounds do
                // not position it.
                canvas.drawPicture(iconDrawable.picture)
            } else {
                iconDrawable?.draw(canvas)
            }
        } else if (iconDrawable != null) {
            paint.alpha = alpha
            iconDrawable.draw(canvas)

            canvas.drawText(
                text,
                iconDrawable.bounds.right + iconPadding,
                (height + textHeight) / 2f,
                paint
            )
        }

        if (showBadge) {
            val padding = 4f * resources.displayMetrics.density
            paint.color = badgeColor
            // Empty badge text draws a dot near the icon's top-right. At density 2, padding is 8,
            // so the dot has radius 8 and is centered at right-8, top+19.2.
            if (badgeText.isEmpty()) {
                iconDrawable?.bounds?.let {
                    canvas.drawCircle(
                        it.right - padding,
                        it.top + padding * 2.4f,
                        padding,
                        paint
                    )
                }
            } else {
                iconDrawable?.bounds?.let {
                    // The pill starts one padding right of the icon center and sits above it. Its
                    // width is the text width plus two paddings and its height is badgeTextHeight
                    // plus two paddings. The text is inset one padding from the pill's left edge
                    // and bottom. The paint color is reset to white at the start of the next draw.
                    rectF.set(
                        it.centerX() + padding,
                        it.centerY() - padding * 3f - badgeTextHeight,
                        it.centerX() + padding * 3
                                + badgePaint.measureText(badgeText),
                        it.centerY() - padding
                    )
                    canvas.drawRoundRect(
                        rectF,
                        padding,
                        padding,
                        paint
                    )
                    canvas.drawText(
                        badgeText,
                        it.centerX() + padding * 2,
                        it.centerY() - padding * 2,
                        badgePaint
                    )
                }
            }
        }
    }

    final override fun drawableStateChanged() {
        // Recomputed on every drawable state change; the press setter ignores values that have not
        // changed.
        press = drawableState.any { it == android.R.attr.state_pressed }
        super.drawableStateChanged()
    }

    final override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        // Keyboard and D-pad focus changes drive the same highlight animation as touches do in
        // selfFocus mode.
        setFocused(gainFocus)
    }

    final override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        setDrawableBounds(drawable)
    }

    /**
     * Open, so subclasses can change placement. It returns without changing bounds until both the
     * drawable and a positive size exist.
     */
    open fun setDrawableBounds(drawable: Drawable?) {
        if (drawable == null || width <= 0 || height <= 0) {
            return
        }

        when (shapeMode) {
            1 -> {
                // In rectangle mode only bitmaps get bounds here; other drawables keep their
                // existing bounds.
                if (drawable is BitmapDrawable) {
                    drawable.setBounds(
                        paddingLeft,
                        paddingTop,
                        width - paddingRight,
                        height - paddingBottom
                    )
                }
            }

            else -> {
                // The icon fits a square of the smaller padded side.
                val dimen = min(
                    width - paddingLeft - paddingRight,
                    height - paddingTop - paddingBottom
                )

                if (drawable is BitmapDrawable) {
                    val w = drawable.bitmap.width
                    val h = drawable.bitmap.height

                    var halfW: Int
                    var halfH: Int
                    // Bitmaps keep their aspect ratio. For example, a 200x100 bitmap with dimen 80
                    // gives halfW 40 and halfH round(0.5*80)/2 = 20, so it gets 80x40 bounds
                    // centered in the view.
                    if (h > w) {
                        halfH = dimen / 2
                        halfW = (w.toFloat() / h.toFloat() * dimen).roundToInt() / 2
                    } else if (h < w) {
                        halfW = dimen / 2
                        halfH = (h.toFloat() / w.toFloat() * dimen).roundToInt() / 2
                    } else {
                        halfH = dimen / 2
                        halfW = halfH
                    }

                    drawable.setBounds(
                        width / 2 - halfW,
                        height / 2 - halfH,
                        width / 2 + halfW,
                        height / 2 + halfH
                    )
                } else {
                    val halfDimen = dimen / 2

                    drawable.setBounds(
                        width / 2 - halfDimen,
                        height / 2 - halfDimen,
                        width / 2 + halfDimen,
                        height / 2 + halfDimen
                    )
                }
            }
        }

        // Label size is half the view height. textHeight is the height of "0" at that size and is
        // used to center the baseline in onDraw.
        paint.textSize = (height / 2f)

        val rect = Rect()
        paint.getTextBounds("0", 0, "0".length, rect)
        textHeight = (rect.height())
        val text = text
        if (text != null && text.isNotEmpty()) {
            val totalWidth: Float =
                (paint.measureText(text)) +
                        drawable.bounds.width() + iconPadding

            // Center icon and label together when they fit
            if (totalWidth < width) {
                val left: Float =
                    (width - totalWidth) / 2
                drawable.setBounds(
                    left.toInt(), drawable.bounds.top,
                    (left + drawable.bounds.width()).toInt(), drawable.bounds.bottom
                )
            }
        }
    }

    fun setDrw(drw: Drawable) {
        // The assignment is posted to the main dispatcher, so the drawable changes after this call
        // returns rather than during it.
        CoroutineScope(Dispatchers.Main).launch {
            drawable = drw
            setDrawableBounds(drawable)
        }
    }

    fun setDrawable(id: Int) {
        val d: Drawable = ContextCompat.getDrawable(context, id)!!.mutate()

        if (d is AnimatedVectorDrawable) {
            d.start()
        }

        drawable = d

        // A new drawable starts without the focus filter, and the focusFraction setter only
        // reapplies it when the value changes, so the filter is reapplied here.
        if (selfFocus && focusFraction > 0f && filterEnabled) {
            drawable!!.colorFilter = createDisabledFilter(focusFraction)
        }

        invalidate()
    }

    private fun setFocused(value: Boolean) {
        if (focused != value) {
            focused = value

            focusAnimator.cancel()

            val target = if (value) 1f else 0f
            if (target != focusFraction) {
                if (isLaidOut) {
                    // Each animation starts from the current fraction, so a reversal midway takes
                    // less than the full duration.
                    focusAnimator.duration = if (value) 200L else 100L
                    focusAnimator.setFloatValues(focusFraction, target)
                    focusAnimator.start()
                } else {
                    focusFraction = target
                }
            }
        }
    }

    fun startRepeat(count: Int, code: Int) {
        handler.removeCallbacksAndMessages(null)
        // The first callback fires immediately with code; the runnable then repeats it until the
        // handler is cleared.
        if (onPress != null) {
            onPress!!.onPressed(code)
        }

        // The delay is picked once from count and reused by the runnable for every repost.
        val delay = if (count == 0) {
            ViewConfiguration.getKeyRepeatTimeout()
        } else {
            ViewConfiguration.getKeyRepeatDelay()
        }

        handler.postDelayed(object : Runnable {
            override fun run() {
                // The runnable reposts itself before calling the listener; the chain stops only
                // when the press setter clears the handler.
                handler.postDelayed(this, delay.toLong())
                if (onPress != null) {
                    onPress!!.onPressed(code)
                }
            }
        }, delay.toLong())
    }

    companion object {
        /**
         * Code sent to onPress while the view is held; -1 is sent on release.
         */
        const val DEFAULT_VALUE = 0

        // Scales the RGB channels by (1 - focusFraction), keeping alpha unchanged
        @JvmStatic
        fun createDisabledFilter(focusFraction: Float): ColorMatrixColorFilter {
            // For example, a focusFraction of 0.25 keeps 75% of each color channel, and 1 turns
            // the icon black.
            val alpha = 1f - focusFraction
            val matrix = floatArrayOf(
                alpha, 0f, 0f, 0f, 0f,
                0f, alpha, 0f, 0f, 0f,
                0f, 0f, alpha, 0f, 0f,
                0f, 0f, 0f, 1f, 0f
            )
            return ColorMatrixColorFilter(matrix)
        }
    }
}
