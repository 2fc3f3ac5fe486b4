/*
 * A focusable, clickable view that draws an icon drawable, an optional label to its right and an
 * optional badge, and animates a focus highlight and a checked state. setDrawableBounds places the
 * icon whenever the drawable or the view size changes, and onDraw reads those bounds to position
 * the highlight, label and badge. Two ValueAnimators drive focusFraction and checkFraction, whose
 * setters invalidate; focusFraction also puts a dimming colour filter on the drawable. Press is
 * detected from the drawable state: setPress calls schedulePress, which reports a code to onPress
 * and posts a PressRepeater on the handler, and release cancels pending callbacks and reports -1.
 */
package tv.zaltato.android.ui.views

import util.RoundedDrawable
import common.Styleable
import tv.zaltato.android.R
import playerui.PressRepeater
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.PictureDrawable
import android.os.Handler
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.graphics.drawable.toBitmap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

open class IconButton(context: Context, attributeSet: AttributeSet?) : View(context, attributeSet, 0) {
    private val badgePaint: Paint
    /**
     * Fill colour for the badge dot or badge box, resolved from the theme's colorAccent in init.
     */
    var bageColor: Int
    /**
     * When empty, the badge is a small dot; otherwise it is a rounded box holding this text.
     */
    var bageText: String
    private val checkAnimator: ValueAnimator
    /**
     * Read from attribute index 2; when true, onDraw derives the drawable alpha from checkFraction
     * instead of the enabled state.
     */
    private var checkDims: Boolean = false
    /**
     * The running animation is cancelled first so a new one starts from the current fraction;
     * before layout the fraction jumps to its target so the first draw already shows the final
     * state.
     */
    var checked: Boolean = false
        set(value) {
            if (field != value) {
                this.checkAnimator.cancel()
                field = value
                val target = if (value) 1.0f else 0.0f
                if (this.checkFraction != target) {
                    if (ViewCompat.isLaidOut(this)) {
                        this.checkAnimator.setFloatValues(this.checkFraction, target)
                        this.checkAnimator.start()
                    } else {
                        this.checkFraction = target
                    }
                }
            }
        }
    /**
     * Runs from 0 (unchecked) to 1 (checked); only onDraw reads it, and only when checkDims and
     * useAlphaForDrawable are both set.
     */
    private var checkFraction: Float = 0f
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }
    /**
     * 0 fits the icon into a centred square and draws a circular highlight; 1 stretches the icon
     * over the padded area and draws a rectangular highlight. It is read from the attributes only
     * when selfFocus is on.
     */
    private var drawMode: Int = 0
    /**
     * Bounds are recomputed on every assignment, but before layout width and height are 0, so they
     * stay untouched until onSizeChanged.
     */
    internal var drawable: Drawable? = null
        set(drawable) {
            field = drawable
            setDrawableBounds(drawable)
        }
    private var label: String? = null
    /**
     * Mirrors state_pressed so setPress acts only on transitions.
     */
    private var pressed: Boolean = false
    var showBadge: Boolean = false
    /**
     * Pixel height of "0" at the label text size, used to centre the label baseline vertically.
     */
    private var textHeight: Int = 0
    /**
     * Gap between the icon's right edge and the label: 16dp in pixels.
     */
    private val textSpacing: Float

    internal val paint: Paint
    internal val rectF: RectF
    /**
     * When on, the view draws its own focus highlight and colour filter, has no rounded
     * background, and touch down and up drive the focus animation.
     */
    internal var selfFocus: Boolean = false
    /**
     * When false, every branch in onDraw leaves the drawable alpha at 255.
     */
    var useAlphaForDrawable: Boolean
    /**
     * Height of "0" in the 14dp bold badge font; sets the height of the badge box.
     */
    private val badgeTextHeight: Int
    var filterEnabled: Boolean
    private var focused: Boolean = false
    private val focusAnimator: ValueAnimator
    /**
     * The filter is replaced on every change: at 0, or with selfFocus or filterEnabled off, it is
     * cleared to null; at 0.5 each colour channel is halved.
     */
    internal var focusFraction: Float = 0f
        set(value) {
            if (field != value) {
                field = value
                ColorMatrix().reset()
                var colorFilter: ColorMatrixColorFilter? = null
                if (value > 0.0f && this.selfFocus && this.filterEnabled) {
                    colorFilter = createDimFilter(value)
                }
                this.drawable?.colorFilter = colorFilter

                this.invalidate()
            }
        }
    /**
     * Runs the posted PressRepeater callbacks; removeCallbacksAndMessages(null) drops all of them
     * at once.
     */
    private val handler: Handler
    /**
     * Called with the press code when pressing starts and on each schedulePress, and with -1 on
     * release.
     */
    var onPress: ((Int) -> Unit)? = null

    init {
        this.filterEnabled = true
        this.useAlphaForDrawable = true
        this.textSpacing = getContext().getResources().getDisplayMetrics().density * 16
        val typedValue = TypedValue()
        // resolveRefs is true, so typedValue.data holds the final colour value, not a reference.
        getContext().getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true)
        this.bageColor = typedValue.data
        this.bageText = ""
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        textPaint.setColor(-1)
        textPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD))
        textPaint.setTextSize(getContext().getResources().getDisplayMetrics().density * 14)
        val rect = Rect()
        textPaint.getTextBounds("0", 0, 1, rect)
        this.badgeTextHeight = rect.height()
        this.badgePaint = textPaint
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        labelPaint.setColor(-1)
        labelPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL))
        this.paint = labelPaint
        this.focusAnimator = ValueAnimator()
        this.focusAnimator.addUpdateListener { focusFraction = it.animatedValue as Float }
        setFocusable(true)
        setClickable(true)
        // selfFocus is still false here, so the rounded background is always set first and removed
        // below if the attribute turns self focus on.
        setBackground(if (!this.selfFocus) RoundedDrawable(getContext()) else null)
        this.rectF = RectF()
        this.checkAnimator = ValueAnimator()
        this.checkAnimator.addUpdateListener { checkFraction = it.animatedValue as Float }
        this.handler = Handler()
        if (attributeSet != null) {
            // Missing attributes fall back to -1 for resource ids and false or 0 for the flags and
            // mode.
            val obtainAttributes = getResources().obtainAttributes(attributeSet, Styleable.IconButton)
            val iconId = obtainAttributes.getResourceId(3, -1)
            this.selfFocus = obtainAttributes.getBoolean(4, false)
            if (this.selfFocus) {
                this.drawMode = obtainAttributes.getInt(5, 0)
            }
            this.checkDims = obtainAttributes.getBoolean(2, false)
            val labelId = obtainAttributes.getResourceId(6, -1)
            if (this.selfFocus) {
                setBackground(null)
            }
            if (iconId > 0) {
                // The !! throws when getDrawable returns null, so that case also falls back to
                // DrawableLoader.load.
                val loaded = try {
                    ContextCompat.getDrawable(context, iconId)!!.mutate()
                } catch (e: Exception) {
                    DrawableLoader.load(context, iconId, null)
                }
                // Mutating gives this view its own drawable state, so the alpha and colour filter
                // set later do not leak to other users of the same resource.
                val mutated = loaded.mutate()
                mutated.setAlpha(255)
                this.drawable = mutated
            }
            if (labelId > 0) {
                this.label = context.getString(labelId)
            }
            // The typed array is recycled only after every index has been read.
            obtainAttributes.recycle()
        }
    }

    /**
     * Called from the drawable setter and from onSizeChanged; does nothing while the drawable is
     * null or the view has no size.
     */
    private fun setDrawableBounds(drawable: Drawable?) {
        var min: Int = 0
        if (drawable != null && width > 0 && height > 0) {
            if (drawMode == 1) {
                if (drawable !is BitmapDrawable) {
                    TODO("NOT IMPLIMENT")
                }

                // Mode 1 fills the padded content area and ignores the aspect ratio.
                drawable.setBounds(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom)
            } else {
                // Side of the largest square that fits inside the padding; mode 0 fits the icon
                // into that square, centred in the view.
                min = Math.min(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom)
                var halfHeight: Int = 0
                var halfWidth: Int = 0
                if (drawable is BitmapDrawable) {
                    // keep the bitmap's aspect ratio inside the centered square
                    val bitmapWidth: Int = drawable.bitmap.width
                    val bitmapHeight: Int = drawable.bitmap.height
                    if (bitmapHeight > bitmapWidth) {
                        halfHeight = min / 2
                        // Example: content 200x100 with no padding gives min 100. A 40x80 bitmap
                        // gets halfHeight = 50 and halfWidth = 25, so its bounds are 75,0 to 125,100.
                        halfWidth = ((bitmapWidth.toFloat() / bitmapHeight) * min).roundToInt() / 2
                    } else if (bitmapHeight < bitmapWidth) {
                        // Example: with min 100, an 80x40 bitmap gets halfWidth 50 and halfHeight
                        // 25.
                        halfWidth = min / 2
                        halfHeight = ((bitmapHeight.toFloat() / bitmapWidth) * min).roundToInt() / 2
                    } else {
                        halfWidth = min / 2
                        halfHeight = halfWidth
                    }
                    drawable.setBounds((width / 2) - halfWidth, (height / 2) - halfHeight, (width / 2) + halfWidth, (height / 2) + halfHeight)
                } else {
                    // Non-bitmap drawables fill the whole square whatever their intrinsic size.
                    val half: Int = min / 2
                    drawable.setBounds((width / 2) - half, (height / 2) - half, (width / 2) + half, (height / 2) + half)
                }
            }
            // The label text size is half the view height and is set on every layout, even with no
            // label.
            paint.setTextSize(height / 2.0f)
            val rect = Rect()
            paint.getTextBounds("0", 0, 1, rect)
            textHeight = rect.height()
            val text: String? = label
            if (text != null && text.length > 0) {
                // center the icon together with the label when both fit
                val totalWidth: Float = paint.measureText(text) + drawable.getBounds().width() + textSpacing
                // Example: width 300, text 100, icon 50 and spacing 16 give total 166 and left 67,
                // so the icon spans 67 to 117 and the label starts at 133. If the total does not
                // fit, the icon stays centred and the label runs on from its right edge.
                if (totalWidth < width) {
                    val left = (width - totalWidth) / 2
                    drawable.setBounds(
                        left.toInt(),
                        drawable.getBounds().top,
                        (left + drawable.getBounds().width()).toInt(),
                        drawable.getBounds().bottom
                    )
                }
            }
        }
    }

    /**
     * Mirrors the checked setter: focusing in animates over 200 ms and focusing out over 100 ms,
     * and before layout the fraction jumps straight to its target.
     */
    private fun setFocused(focus: Boolean) {
        val target: Float
        if (this.focused != focus) {
            this.focused = focus
            this.focusAnimator.
            cancel()
            target = if (this.focused) 1.0f else 0.0f
            if (target != this.focusFraction) {
                if (ViewCompat.isLaidOut(this)) {
                    this.focusAnimator.setDuration(if (focus) 200L else 100L)
                    this.focusAnimator.setFloatValues(this.focusFraction, target)
                    this.focusAnimator.start()
                } else {
                    this.focusFraction = target
                }
            }
        }
    }

    /**
     * Press starts schedulePress with mode 0 and code 0; release removes pending repeats before
     * reporting -1, so no repeat can fire after it.
     */
    private fun setPress(press: Boolean) {
        if (pressed != press) {
            pressed = press
            if (press) {
                schedulePress(0, 0)
            } else {
                handler.removeCallbacksAndMessages(null)
                onPress?.invoke(-1)
            }
        }
    }

    /**
     * The new drawable does not carry the old filter, and the focusFraction setter only reapplies
     * it when the fraction changes, so the current dim is applied here.
     */
    fun setDrawable(resId: Int) {
        val context: Context = getContext()
        val loaded = try {
            ContextCompat.getDrawable(context, resId)!!.mutate()
        } catch (e: Exception) {
            DrawableLoader.load(context, resId, null)
        }
        drawable = loaded.mutate()
        if (selfFocus && focusFraction > 0.0f && filterEnabled) {
            drawable!!.setColorFilter(createDimFilter(focusFraction))
        }
        invalidate()
    }

    /**
     * The body runs on the main dispatcher, so the assignment can happen after this call returns.
     * A PictureDrawable is turned into a bitmap of the picture's size so bounds use the bitmap
     * branch and keep its aspect ratio.
     */
    fun setDrw(drw: Drawable) {
        CoroutineScope(Dispatchers.Main).launch {
            if (drw is PictureDrawable) {
                val bgBitmap = drw.toBitmap(drw.getPicture().getWidth(), drw.getPicture().getHeight())
                drawable = BitmapDrawable(resources, bgBitmap)
            } else {
                drawable = drw
            }
            if (selfFocus && focusFraction > 0.0f && filterEnabled) {
                drawable!!.setColorFilter(createDimFilter(focusFraction))
            }
            invalidate()
        }
    }

    // darkens the RGB channels by the given fraction, alpha stays unchanged
    open fun createDimFilter(fraction: Float): ColorMatrixColorFilter {
        // Worked example: fraction = 0.4 keeps 60% of each colour channel, and fraction = 1 gives black.
        return ColorMatrixColorFilter(
            floatArrayOf(
                1.0f - fraction, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f - fraction, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
                1.0f - fraction, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f
            )
        )
    }

    /**
     * Pending callbacks are removed first so only one repeat chain is queued; onPress is called at
     * once, before the delay.
     */
    fun schedulePress(mode: Int, code: Int) {
        handler.
        removeCallbacksAndMessages(null)
        onPress?.invoke(code)
        // mode 0 waits the initial key-repeat timeout, other modes the repeat delay
        val delay = if (mode == 0) {
            ViewConfiguration.
            getKeyRepeatTimeout()
        } else {
            ViewConfiguration.
            getKeyRepeatDelay()
        }
        handler.postDelayed(PressRepeater(this, delay, code), delay.toLong())
    }

    /**
     * Action 0 is ACTION_DOWN, 1 ACTION_UP and 3 ACTION_CANCEL; the event still goes to super, so
     * normal click handling stays.
     */
    override fun dispatchTouchEvent(motionEvent: MotionEvent): Boolean {
        if (selfFocus) {
            if (motionEvent.getAction() == 0) {
                setFocused(true)
            }

            if (motionEvent.getAction() == 1 || motionEvent.getAction() == 3) {
                setFocused(false)
            }
        }
        return super.dispatchTouchEvent(motionEvent)
    }

    /**
     * Press is derived from state_pressed in the drawable state and handled before super updates
     * the background.
     */
    override fun drawableStateChanged() {
        var down = false
        for (state in getDrawableState()) {
            if (state == android.R.attr.state_pressed) {
                down = true
            }
        }
        setPress(down)
        super.drawableStateChanged()
    }


    /**
     * The shared paint's colour is reset to white on each draw because the badge step sets it to
     * bageColor.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        paint.setColor(-1)
        var alpha = 255

        if (selfFocus && this.focusFraction > 0.0f) {
            // Highlight alpha follows focus: a fraction of 0.5 gives 127.
            paint.setAlpha((this.focusFraction * 255f).toInt())
            if (drawMode == 0) {
                // circular highlight growing from the icon towards the view edges
                val maxRadius = maxOf(
                    this.width,
                    this.height
                ) / 2f

                val iconWidth = drawable?.bounds?.width() ?: 0
                val iconHeight = drawable?.bounds?.height() ?: 0
                // Example: a 100x100 view, a 40px icon and density 1 give maxRadius 50 and a start
                // radius of min(20, 34) = 20, so at fraction 0.5 the circle radius is 35.
                val radiuscurr = Math.min(
                    Math.max(
                        iconWidth,
                        iconHeight
                    ) / 2f,
                    maxRadius - this.getResources().getDisplayMetrics().density * 16
                )
                canvas.drawCircle(
                    this.width / 2f,
                    this.height / 2f,
                    (maxRadius - radiuscurr) * this.focusFraction + radiuscurr,
                    this.paint
                )
            } else if (this.drawMode == 1) {
                // rectangular highlight growing from the icon bounds to the whole view
                val iconWidth =
                    this.drawable?.bounds?.width() ?: 0


                // At fraction 0 the rectangle is the icon-sized centred box and at 1 the whole
                // view; width 100, icon 40 and fraction 0.5 give insetX 15.
                var insetX = (this.width - iconWidth) / 2.0f * (1.0f - this.focusFraction)


                val iconHeight =
                    this.drawable?.bounds?.height() ?: 0


                var insetY = (this.height - iconHeight) / 2.0f * (1.0f - this.focusFraction)


                this.rectF.set(
                    insetX,
                    insetY,
                    this.width - insetX,
                    this.height - insetY
                )
                canvas.drawRect(this.rectF, this.paint)
            }
        }

        // With checkFraction 1 and no focus, alpha is 0.8 * 255 = 204; focus raises it to 255.
        // Unchecked and unfocused gives 76.
        if (checkDims) {
            if (useAlphaForDrawable) {
                val base = 0.3f + (this.checkFraction * 0.5f)
                alpha = ((base + 0.2f * this.focusFraction) * 255f).toInt()
            }
        } else if (this.selfFocus && !this.isEnabled()) {
            if (useAlphaForDrawable) {
                val base = 0.3f
                alpha = ((base + 0.3f * this.focusFraction) * 255f).toInt()
            }
        } else {
            // Default alpha ranges from 178 unfocused to 255 fully focused.
            val base = if (this.selfFocus) 0.7f else 0.7f
            if (useAlphaForDrawable) {
                alpha = ((base + 0.3f * this.focusFraction) * 255f).toInt()
            }
        }

        // Alpha is reapplied on every draw, so values set elsewhere are overwritten here.
        this.drawable?.setAlpha(alpha)

        val text: String? = this.label

        val drawable: Drawable? = this.drawable

        if (text.isNullOrBlank()) {

            // drawPicture draws at the picture's own coordinates, not at the drawable bounds.
            if (drawable is PictureDrawable) {
                canvas.drawPicture(drawable.picture)
            } else {
                drawable?.draw(canvas)
            }
        } else {
            // With a label but no drawable nothing is drawn; the label shares the drawable's
            // alpha.
            if (drawable != null) {
                this.paint.setAlpha(alpha)
                this.drawable!!.draw(canvas)
                canvas.drawText(
                    text,
                    this.drawable!!.bounds.right + this.textSpacing,
                    (this.height + this.textHeight) / 2f,
                    this.paint
                )
            }
        }
        if (this.showBadge) {
            // 4dp in pixels, used as the unit for the badge geometry.
            val density = 4 * getResources().getDisplayMetrics().density
            paint.setColor(this.bageColor)
            if (this.bageText.isEmpty()) {

                val drw: Drawable? = this.drawable
                if (drw != null) {
                    val bounds = drw.getBounds()
                    // Dot of radius 4dp just inside the icon's top-right corner.
                    canvas.drawCircle(bounds.right - density, 2.4f * density + bounds.top, density, this.paint)
                }
            } else {

                val drw: Drawable? = this.drawable
                if (drw != null) {
                    val bounds = drw.getBounds()
                    val measureText = this.badgePaint.measureText(this.bageText)
                    // The box starts one unit right of the icon centre, is three units plus the
                    // text width wide, and ends one unit above the centre.
                    this.rectF.set(
                        bounds.centerX() + density,
                        (bounds.centerY() - density.times(3)) - this.badgeTextHeight,
                        bounds.centerX() + (density * 3) + measureText,
                        bounds.centerY() - density
                    )
                    canvas.drawRoundRect(this.rectF, density, density, this.paint)
                    canvas.drawText(
                        this.bageText,
                        bounds.centerX() + (2 * density),
                        bounds.centerY() - (2 * density),
                        this.badgePaint
                    )
                }
            }
        }
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        // Both keyboard and touch focus changes run the same highlight animation.
        setFocused(gainFocus)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Called once real width and height are known, which is when the icon bounds and label
        // size first become valid.
        setDrawableBounds(drawable)
    }
}
