package tv.zaltato.android.ui.views

import bf.RoundedDrawable
import zm.Styleable
import tv.zaltato.android.R
import xe.PressRepeater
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

/**
 * Button that draws one drawable, with an optional label to its right, an optional badge and
 * animated focus and check states; holding it down repeats onPress.
 */
open class IconButton(context: Context, attributeSet: AttributeSet?) : View(context, attributeSet, 0) {
    private val badgePaint: Paint
    var bageColor: Int
    var bageText: String
    private val checkAnimator: ValueAnimator
    private var checkDims: Boolean = false
    var checked: Boolean = false
        set(z) {
            if (field != z) {
                // Cancelling first and starting from the current fraction lets a reversal
                // mid-animation continue from where it is.
                this.checkAnimator.cancel()
                field = z
                val f = if (z) 1.0f else 0.0f
                if (this.checkFraction != f) {
                    if (ViewCompat.isLaidOut(this)) {
                        this.checkAnimator.setFloatValues(this.checkFraction, f)
                        this.checkAnimator.start()
                    } else {
                        this.checkFraction = f
                    }
                }
            }
        }
    private var checkFraction: Float = 0f
        set(f) {
            if (field != f) {
                field = f
                invalidate()
            }
        }
    private var drawMode: Int = 0
    internal var drawable: Drawable? = null
        set(drawable) {
            field = drawable
            setDrawableBounds(drawable)
        }
    private var label: String? = null
    private var pressed: Boolean = false
    var showBadge: Boolean = false
    private var textHeight: Int = 0
    private val textSpacing: Float

    internal val paint: Paint
    internal val rectF: RectF
    internal var selfFocus: Boolean = false
    var useAlphaForDrawable: Boolean
    private val badgeTextHeight: Int
    var filterEnabled: Boolean
    private var focused: Boolean = false
    private val focusAnimator: ValueAnimator
    internal var focusFraction: Float = 0f
        set(f) {
            if (field != f) {
                field = f
                ColorMatrix().reset()
                var colorFilter: ColorMatrixColorFilter? = null
                // The filter is cleared (null) at fraction 0, for buttons that are not self-focus,
                // or when filterEnabled is false.
                if (f > 0.0f && this.selfFocus && this.filterEnabled) {
                    colorFilter = createDimFilter(f)
                }
                this.drawable?.colorFilter = colorFilter

                this.invalidate()
            }
        }
    private val handler: Handler
    var onPress: ((Int) -> Unit)? = null

    init {
        this.filterEnabled = true
        this.useAlphaForDrawable = true
        // Gap of 16dp between the icon and the label.
        this.textSpacing = getContext().getResources().getDisplayMetrics().density * 16
        val typedValue = TypedValue()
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
        // selfFocus is still false here, so the rounded background is always installed. The
        // attribute block removes it again for self-focus buttons.
        setBackground(if (!this.selfFocus) RoundedDrawable(getContext()) else null)
        this.rectF = RectF()
        this.checkAnimator = ValueAnimator()
        this.checkAnimator.addUpdateListener { checkFraction = it.animatedValue as Float }
        this.handler = Handler()
        if (attributeSet != null) {
            val obtainAttributes = getResources().obtainAttributes(attributeSet, Styleable.IconButton)
            val resourceId = obtainAttributes.getResourceId(3, -1)
            this.selfFocus = obtainAttributes.getBoolean(4, false)
            if (this.selfFocus) {
                // drawMode is only read for self-focus buttons; otherwise it stays 0.
                this.drawMode = obtainAttributes.getInt(5, 0)
            }
            this.checkDims = obtainAttributes.getBoolean(2, false)
            val resourceId2 = obtainAttributes.getResourceId(6, -1)
            if (this.selfFocus) {
                setBackground(null)
            }
            if (resourceId > 0) {
                // If ContextCompat fails, DrawableLoader is tried. Mutating keeps the alpha and
                // filter changes made here from reaching other users of the same resource.
                val loaded = try {
                    ContextCompat.getDrawable(context, resourceId)!!.mutate()
                } catch (e: Exception) {
                    DrawableLoader.load(context, resourceId, null)
                }
                val mutated = loaded.mutate()
                mutated.setAlpha(255)
                this.drawable = mutated
            }
            if (resourceId2 > 0) {
                this.label = context.getString(resourceId2)
            }
            // The TypedArray must be recycled after its last read.
            obtainAttributes.recycle()
        }
    }

    private fun setDrawableBounds(drawable: Drawable?) {
        var min: Int = 0
        // Nothing is laid out until the view has a size; onSizeChanged calls this again.
        if (drawable != null && width > 0 && height > 0) {
            if (drawMode == 1) {
                if (drawable !is BitmapDrawable) {
                    TODO("NOT IMPLIMENT")
                }

                drawable.setBounds(paddingLeft, paddingTop, width - paddingRight, height - paddingBottom)
            } else {
                min = Math.min(width - paddingLeft - paddingRight, height - paddingTop - paddingBottom)
                var i: Int = 0
                var i2: Int = 0
                if (drawable is BitmapDrawable) {
                    // keep the bitmap's aspect ratio inside the centered square
                    val width2: Int = drawable.bitmap.width
                    val height2: Int = drawable.bitmap.height
                    if (height2 > width2) {
                        i = min / 2
                        // Example: content 200x100 with no padding gives min 100. A 40x80 bitmap
                        // gets i = 50 and i2 = 25, so its bounds are 75,0 to 125,100.
                        i2 = ((width2.toFloat() / height2) * min).roundToInt() / 2
                    } else if (height2 < width2) {
                        i2 = min / 2
                        i = ((height2.toFloat() / width2) * min).roundToInt() / 2
                    } else {
                        i2 = min / 2
                        i = i2
                    }
                    drawable.setBounds((width / 2) - i2, (height / 2) - i, (width / 2) + i2, (height / 2) + i)
                } else {
                    val i3: Int = min / 2
                    drawable.setBounds((width / 2) - i3, (height / 2) - i3, (width / 2) + i3, (height / 2) + i3)
                }
            }
            // The label is half the view height. Its baseline is later set to (height +
            // textHeight) / 2, which centres the digit height vertically.
            paint.setTextSize(height / 2.0f)
            val rect = Rect()
            paint.getTextBounds("0", 0, 1, rect)
            textHeight = rect.height()
            val text: String? = label
            if (text != null && text.length > 0) {
                // center the icon together with the label when both fit
                val f2: Float = paint.measureText(text) + drawable.getBounds().width() + textSpacing
                // Example: width 300, text 100, icon 50 and spacing 16 give 166, so the icon moves
                // to left 67. When the total does not fit, the icon stays centred.
                if (f2 < width) {
                    val left = (width - f2) / 2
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

    private fun setFocused(z: Boolean) {
        val f: Float
        if (this.focused != z) {
            this.focused = z
            this.focusAnimator.
            cancel()
            f = if (this.focused) 1.0f else 0.0f
            if (f != this.focusFraction) {
                if (ViewCompat.isLaidOut(this)) {
                    // Focus fades in over 200 ms and out over 100 ms.
                    this.focusAnimator.setDuration(if (z) 200L else 100L)
                    this.focusAnimator.setFloatValues(this.focusFraction, f)
                    this.focusAnimator.start()
                } else {
                    this.focusFraction = f
                }
            }
        }
    }

    private fun setPress(z: Boolean) {
        if (pressed != z) {
            pressed = z
            if (z) {
                schedulePress(0, 0)
            } else {
                // Releasing drops any pending repeat and sends -1 to onPress as the release
                // signal.
                handler.removeCallbacksAndMessages(null)
                val function = onPress
                function?.invoke(-1)
            }
        }
    }

    fun setDrawable(i: Int) {
        val context: Context = getContext()
        val loaded = try {
            ContextCompat.getDrawable(context, i)!!.mutate()
        } catch (e: Exception) {
            DrawableLoader.load(context, i, null)
        }
        drawable = loaded.mutate()
        // A new drawable has no filter, and the focusFraction setter only runs on change, so the
        // current dim is applied here.
        if (selfFocus && focusFraction > 0.0f && filterEnabled) {
            drawable!!.setColorFilter(createDimFilter(focusFraction))
        }
        invalidate()
    }

    fun setDrw(drw: Drawable) {
        // The swap is posted to the main thread, so it may happen after this call returns.
        CoroutineScope(Dispatchers.Main).launch {
            if (drw is PictureDrawable) {
                // The picture is rasterised at its own size, so it gets the bitmap aspect-ratio
                // layout.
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
    open fun createDimFilter(f: Float): ColorMatrixColorFilter {
        // Worked example: f = 0.4 keeps 60% of each colour channel, and f = 1 gives black.
        return ColorMatrixColorFilter(
            floatArrayOf(
                1.0f - f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f - f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f,
                1.0f - f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f
            )
        )
    }

    fun schedulePress(mode: Int, code: Int) {
        handler.
        removeCallbacksAndMessages(null)
        onPress?.invoke(code)
        // mode 0 waits the initial key-repeat timeout, other modes the repeat delay
        val i = if (mode == 0) {
            ViewConfiguration.
            getKeyRepeatTimeout()
        } else {
            ViewConfiguration.
            getKeyRepeatDelay()
        }
        // Only one repeat is ever pending, because the line above clears the handler first.
        // onPress gets the code at once and again each time the posted PressRepeater runs.
        handler.postDelayed(PressRepeater(this, i, code), i.toLong())
    }

    override fun dispatchTouchEvent(motionEvent: MotionEvent): Boolean {
        if (selfFocus) {
            // Action 0 is down, 1 is up and 3 is cancel. On touch, self-focus buttons show the
            // focus highlight only while held.
            if (motionEvent.getAction() == 0) {
                setFocused(true)
            }

            if (motionEvent.getAction() == 1 || motionEvent.getAction() == 3) {
                setFocused(false)
            }
        }
        return super.dispatchTouchEvent(motionEvent)
    }

    override fun drawableStateChanged() {
        var z = false
        // Pressed is taken from the drawable state, so key and touch presses both start the
        // repeat.
        for (i in getDrawableState()) {
            if (i == android.R.attr.state_pressed) {
                z = true
            }
        }
        setPress(z)
        super.drawableStateChanged()
    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The colour is reset each frame because the badge leaves bageColor on the shared paint.
        paint.setColor(-1)
        var alpha = 255

        if (selfFocus && this.focusFraction > 0.0f) {
            paint.setAlpha((this.focusFraction * 255f).toInt())
            if (drawMode == 0) {
                // circular highlight growing from the icon towards the view edges
                val f = maxOf(
                    this.width,
                    this.height
                ) / 2f

                val width1 = drawable?.bounds?.width() ?: 0
                val hei1 = drawable?.bounds?.height() ?: 0
                // The start radius is half the icon's larger side, capped at 16dp less than half
                // the view's larger side. Example: a 100x80 view with a 40px icon at density 1
                // grows from 20 to 50, and is 35 at fraction 0.5.
                val radiuscurr = Math.min(
                    Math.max(
                        width1,
                        hei1
                    ) / 2f,
                    f - this.getResources().getDisplayMetrics().density * 16
                )
                canvas.drawCircle(
                    this.width / 2f,
                    this.height / 2f,
                    (f - radiuscurr) * this.focusFraction + radiuscurr,
                    this.paint
                )
            } else if (this.drawMode == 1) {
                // rectangular highlight growing from the icon bounds to the whole view
                val width = this.width

                val width1 =
                    this.drawable?.bounds?.width() ?: 0


                // The inset shrinks to 0 at full focus, so the rectangle grows from the icon
                // bounds to the whole view.
                var insetX = (width - width1) / 2.0f * (1.0f - this.focusFraction)


                val hei =

                    this.height

                val hei1 =
                    this.drawable?.bounds?.height() ?: 0


                var insetY = (hei - hei1) / 2.0f * (1.0f - this.focusFraction)


                this.rectF.set(
                    insetX,
                    insetY,
                    this.width - insetX,
                    this.height - insetY
                )
                canvas.drawRect(this.rectF, this.paint)
            }
        }

        if (checkDims) {
            if (useAlphaForDrawable) {
                // With checkDims the alpha runs from 0.3 (unchecked, unfocused) to 1.0 (checked
                // and focused, 255).
                val f3 = 0.3f + (this.checkFraction * 0.5f)
                alpha = ((f3 + 0.2f * this.focusFraction) * 255f).toInt()
            }
        } else if (this.selfFocus && !this.isEnabled()) {
            if (useAlphaForDrawable) {
                val f5 = 0.3f
                // A disabled self-focus button stays between 0.3 and 0.6.
                val alpha1 = ((f5 + 0.3f * this.focusFraction) * 255f).toInt()
                alpha = alpha1
            }
        } else {
            val f6 = if (this.selfFocus) 0.7f else 0.7f
            if (useAlphaForDrawable) {
                // Otherwise the alpha runs from 0.7 to 1.0. When useAlphaForDrawable is false it
                // stays at 255.
                val alpha1 = ((f6 + 0.3f * this.focusFraction) * 255f).toInt()
                alpha = alpha1
            }
        }

        this.drawable?.setAlpha(alpha)

        val k: String? = this.label

        val drawable: Drawable? = this.drawable

        if (k.isNullOrBlank()) {

            if (drawable is PictureDrawable) {
                canvas.drawPicture(drawable.picture)
            } else {
                drawable?.draw(canvas)
            }
        } else {
            // The label is drawn only alongside a drawable, with the same alpha as the icon.
            if (drawable != null) {
                this.paint.setAlpha(alpha)
                this.drawable!!.draw(canvas)
                canvas.drawText(
                    k,
                    this.drawable!!.bounds.right + this.textSpacing,
                    (this.height + this.textHeight) / 2f,
                    this.paint
                )
            }
        }
        if (this.showBadge) {
            // 4dp is the badge unit.
            val density = 4 * getResources().getDisplayMetrics().density
            paint.setColor(this.bageColor)
            if (this.bageText.isEmpty()) {

                val drw: Drawable? = this.drawable
                if (drw != null) {
                    val bounds = drw.getBounds()
                    // Without text the badge is a 4dp dot near the top-right corner of the icon.
                    canvas.drawCircle(bounds.right - density, 2.4f * density + bounds.top, density, this.paint)
                }
            } else {

                val drw: Drawable? = this.drawable
                if (drw != null) {
                    val bounds2 = drw.getBounds()
                    val measureText = this.badgePaint.measureText(this.bageText)
                    // The pill sits up and to the right of the icon centre, with one unit of
                    // padding around the text.
                    this.rectF.set(
                        bounds2.centerX() + density,
                        (bounds2.centerY() - density.times(3)) - this.badgeTextHeight,
                        bounds2.centerX() + (density * 3) + measureText,
                        bounds2.centerY() - density
                    )
                    canvas.drawRoundRect(this.rectF, density, density, this.paint)
                    canvas.drawText(
                        this.bageText,
                        bounds2.centerX() + (2 * density),
                        bounds2.centerY() - (2 * density),
                        this.badgePaint
                    )
                }
            }
        }
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        setFocused(gainFocus)
    }

    override fun onSizeChanged(i: Int, i2: Int, i3: Int, i4: Int) {
        super.onSizeChanged(i, i2, i3, i4)
        // Bounds depend on the view size, so they are recomputed on every size change.
        setDrawableBounds(drawable)
    }
}
