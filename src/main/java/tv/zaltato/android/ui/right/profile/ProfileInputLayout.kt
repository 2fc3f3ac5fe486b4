/*
 * Wraps a single child EditText in a frame that draws its own underline, hint, error and info text
 * through a background drawable, and can add a leading icon and a trailing button chosen by XML
 * attributes. The constructor reads text size, icon and button kind from attributes.
 * onFinishInflate then takes the first child as the input, moves its hint into this layout, clears
 * its background and installs UnderlineDrawable as this layout's background. A single
 * ValueAnimator drives focusFraction between 0 and 1 on touch and focus changes, and both its
 * update listener and UnderlineDrawable.draw read that fraction to pick colors, stroke width and
 * hint position.
 */
package tv.zaltato.android.ui.right.profile

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import androidx.core.content.ContextCompat
import util.ColorBlend
import utils.DensityUtils
import styleables.InputStyleables
import tv.zaltato.android.R

class ProfileInputLayout(context: Context, attrs: AttributeSet?) :
    FrameLayout(context, attrs) {

    /**
     * Default label size is 12sp in pixels. Init replaces it with android:textSize when that
     * attribute resolves to a positive pixel size.
     */
    private var textSize = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_SP, 12f, resources.displayMetrics
    )

    /**
     * Animated focus progress from 0 (unfocused) to 1 (focused). Only focusAnimator writes it; the
     * drawable reads it to blend colors and move the hint.
     */
    private var focusFraction = 0f
    lateinit var input: EditText
    private val underline: UnderlineDrawable = UnderlineDrawable()
    private var iconGap: Int = DensityUtils.dpToPx(8 * resources.displayMetrics.density)
    /**
     * Copied from the input's own hint in onFinishInflate, which then clears the input's hint so
     * that only this layout draws it.
     */
    internal var hint: String = ""
    /**
     * When true, the hint shrinks and rises toward the input's top as the field gains focus or
     * text. When false, it stays at full size in place and fades out.
     */
    var hintToUp = true
    /**
     * colorMain with its alpha scaled to 87%. For an opaque colorMain the alpha becomes (255 *
     * .87).toInt() = 221.
     */
    private val hintColor: Int =
        TypedValue().apply { context.theme.resolveAttribute(R.attr.colorMain, this, true) }.data.let {
            Color.argb((Color.alpha(it) * .87f).toInt(), Color.red(it), Color.green(it), Color.blue(it))
        }
    private val errorColor = ContextCompat.getColor(context, R.color.error)

    private val focusColor = TypedValue().apply {
        context.theme.resolveAttribute(R.attr.colorAccent, this, true)
    }.data

    /**
     * Each frame updates focusFraction and, only if it changed, recolors the leading icon and
     * thickens the underline stroke from density toward twice density. At density 2 and fraction
     * 0.5 the stroke is 2 + 1 = 3 px. The drawable recomputes its paint color on every draw, so
     * the stroke width is what carries over from here.
     */
    private var focusAnimator: ValueAnimator = ValueAnimator().apply {
        addUpdateListener {
            val value = it.animatedValue as Float
            if (focusFraction != value) {
                focusFraction = value
                val color = ColorBlend.evaluator.evaluate(focusFraction, hintColor, focusColor)
                val density = resources.displayMetrics.density
                endIcon?.setColorFilter(color)
                underline.paint.color = color
                underline.paint.strokeWidth = density + (density * focusFraction)
                underline.invalidateSelf()
            }
        }
        duration = 100L
    }

    /**
     * Null is stored as an empty string, so the field never holds null, which the drawable's
     * non-null reads depend on. A non-empty error turns the underline and message to errorColor
     * and hides info.
     */
    var error: String? = ""
        set(value) {
            if (field != value) {
                field = value ?: ""
                invalidate()
            }
        }

    /**
     * Shown below the underline in hintColor, but only while error is empty.
     */
    var info: String = ""
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    /**
     * Holds the size of the input after each of its layout changes, or of this layout after each
     * of its size changes, whichever happened last.
     */
    val rect = Rect()

    /**
     * Optional leading icon and trailing button. Init creates them from attributes, and
     * onFinishInflate adds them as children.
     */
    private var endIcon: ImageView? = null
    private var endButton: View? = null

    init {
        attrs?.let {
            // Reads android:textSize in pixels. The -1 default and any non-positive size keep the
            // 12sp default.
            intArrayOf(android.R.attr.textSize).let {
                resources.obtainAttributes(attrs, it)
            }.apply {
                val result = getDimensionPixelSize(0, -1)
                if (result > 0) {
                    textSize = result.toFloat()
                }
                recycle()
            }

            resources.obtainAttributes(it, InputStyleables.PROFILE_INPUT_LAYOUT).apply {
                // index 3: leading icon resource
                val iconResId = getResourceId(3, -1)
                if (iconResId > 0) {
                    // The icon drawable is mutated so that the color filter set by the animator
                    // does not change other users of the same resource.
                    endIcon = ImageView(context).apply {
                        val iconSize =
                            DensityUtils.dpToPx(24 * resources.displayMetrics.density)
                        layoutParams = FrameLayout.LayoutParams(iconSize, iconSize)
                        setImageDrawable(ContextCompat.getDrawable(context, iconResId)!!.mutate())
                    }
                }

                // index 1: kind of the end button
                when (getInt(1, 0)) {
                    // Kind 1 is a plain checkbox, 2 an image button and 4 a non-focusable image
                    // view. Any other value, including the default 0, leaves endButton null.
                    1 -> {
                        endButton = CheckBox(context)
                    }
                    2 -> {
                        endButton = ImageButton(context)
                    }
                    3 -> {
                        // Password toggle: checked shows plain text by removing the
                        // transformation, and unchecked masks it again. After each switch the
                        // cursor moves to the end of the text.
                        endButton = CheckBox(context).apply {
                            setOnCheckedChangeListener { _, isChecked ->
                                input.transformationMethod =
                                    if (isChecked) null else PasswordTransformationMethod.getInstance()
                                input.setSelection(input.text.length)
                            }
                        }
                    }
                    4 -> {
                        endButton = ImageView(context)
                    }
                }
                endButton?.apply {
                    // Only focusable buttons get the theme's borderless selectable background.
                    if (isFocusable) {
                        val outValue = TypedValue()
                        context.theme.resolveAttribute(
                            android.R.attr.selectableItemBackgroundBorderless, outValue, true
                        )
                        setBackgroundResource(outValue.resourceId)
                    }
                    // A generated id lets onFinishInflate point the input's nextFocusRightId at
                    // this button.
                    id = View.generateViewId()
                    // index 2: end button icon resource
                    val endButtonIconRes = getResourceId(2, -1)
                    val endButtonSize =
                        DensityUtils.dpToPx(24 * resources.displayMetrics.density)
                    // End-aligned square button with an end margin of one third of its size.
                    layoutParams = FrameLayout.LayoutParams(endButtonSize, endButtonSize).apply {
                        gravity = Gravity.END
                        marginEnd = endButtonSize / 3
                    }
                    if (endButtonIconRes > 0) {
                        // A missing or unloadable icon resource is treated as no icon instead of
                        // failing construction.
                        val endButtonIcon = try {
                            ContextCompat.getDrawable(context, endButtonIconRes)?.mutate()
                        } catch (e: Exception) {
                            null
                        }
                        if (endButtonIcon != null) {
                            TypedValue().let {
                                context.theme.resolveAttribute(R.attr.colorMain, it, true)
                                it.data
                            }?.let {
                                endButtonIcon.setTint(it)
                            } ?: endButtonIcon.setTintList(null)
                            // A CheckBox takes the icon as its button drawable, while ImageView
                            // and ImageButton show it as their image.
                            if (this is CheckBox) {
                                buttonDrawable = endButtonIcon
                            }
                            if (this is ImageView) {
                                setImageDrawable(endButtonIcon)
                            }
                        }
                    }
                }
                recycle()
            }
        }
    }

    /**
     * Touch drives the animation before children see the event. A press animates toward 1 at once.
     * Release or cancel settles at 1 only if this layout or a descendant holds focus, and at 0
     * otherwise. Starting from the current focusFraction keeps the motion continuous when it is
     * interrupted.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        when (ev?.action) {
            MotionEvent.ACTION_DOWN -> {
                focusAnimator.apply {
                    cancel()
                    setFloatValues(focusFraction, 1f)
                    start()
                }
            }
            MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                focusAnimator.apply {
                    cancel()
                    setFloatValues(focusFraction, if (hasFocus()) 1f else 0f)
                    start()
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Requires the first child declared in XML to be an EditText, or this cast throws. The
        // left margin leaves room for the leading icon plus iconGap. The top margin is derived
        // from textSize / 1.5 (16 for a 24 px textSize), making room for the raised hint.
        input = getChildAt(0) as EditText
        (input.layoutParams as MarginLayoutParams).setMargins(
            (endIcon?.let { iconGap + it.layoutParams.width } ?: 0),
            DensityUtils.dpToPxDouble((textSize / 1.5)) + 0,
            0,
            0
        )
        // Icon and button are added after the input, so they draw above it.
        endIcon?.let { addView(it) }
        endButton?.let {
            if (it.isFocusable) {
                input.nextFocusRightId = endButton!!.id
            }
            // Right padding grows by twice the button width, so with a 48 px button the text stops
            // 96 px earlier, clearing the button and its end margin.
            input.setPadding(
                input.paddingLeft, input.paddingTop,
                input.paddingRight + 2 * endButton!!.layoutParams.width, input.paddingBottom
            )
            addView(it)
        }
        input.addOnLayoutChangeListener { v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom ->
            rect.set(0, 0, right - left, bottom - top)
        }

        // Input focus animates to 1 or 0, but the animator is not restarted when already at the
        // target, so repeated focus events do not replay it.
        input.setOnFocusChangeListener { v, hasFocus ->
            focusAnimator.apply {
                cancel()
                val targetValue = if (hasFocus) 1f else 0f
                if (targetValue != focusFraction) {
                    setFloatValues(focusFraction, targetValue)
                    start()
                }
            }
        }
        hint = input.hint?.toString() ?: ""
        input.hint = null
        // The background is removed so that the layout's UnderlineDrawable replaces the input's
        // own underline.
        input.background = null
        // Text changes redraw the drawable, because whether text is present decides the hint's
        // raised or faded state.
        input.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                underline.invalidateSelf()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // The drawable is installed only after input is assigned, since its draw reads input.
        background = underline
        underline.paint.textSize = textSize
        underline.apply {
            val color = hintColor
            val density = resources.displayMetrics.density
            paint.color = color
            paint.strokeWidth = density
            invalidateSelf()
        }
    }

    /**
     * Does nothing when no end button was configured.
     */
    fun setEndButtonListener(listener: OnClickListener) {
        endButton?.setOnClickListener(listener)
    }

    /**
     * Loads, mutates and tints the image with colorMain. This applies when the end button is an
     * ImageView or ImageButton.
     */
    fun setEndIconDrawable(resId: Int) {
        when (endButton) {
            is ImageView -> {
                (endButton as ImageView).apply {
                    setImageDrawable(
                        ContextCompat.getDrawable(context, resId)!!
                            .mutate()
                            .also { drawable ->
                                TypedValue().let { v ->
                                    context.theme.resolveAttribute(R.attr.colorMain, v, true)
                                    v.data
                                }.let {
                                    if (it != null) {
                                        drawable.setTint(it)
                                    } else {
                                        drawable.setTintList(null)
                                    }
                                }
                            }
                    )
                }
            }
            else -> TODO("SET DRAWABLE")
        }
    }

    /**
     * Tints the passed drawable in place with colorMain, without calling mutate.
     */
    fun setEndIconDrawable(icon: Drawable) {
        when (endButton) {
            is ImageView -> {
                (endButton as ImageView).apply {
                    setImageDrawable(
                        icon.apply {
                            TypedValue().let { v ->
                                context.theme.resolveAttribute(R.attr.colorMain, v, true)
                                v.data
                            }.let {
                                if (it != null) {
                                    icon.setTint(it)
                                } else {
                                    icon.setTintList(null)
                                }
                            }
                        }
                    )
                }
            }
            else -> TODO("SET DRAWABLE")
        }
    }

    /**
     * Focus on the layout itself animates the same way as focus on the input.
     */
    override fun onFocusChanged(
        focused: Boolean,
        direction: Int,
        previouslyFocusedRect: Rect?
    ) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect)
        focusAnimator.apply {
            cancel()
            val targetValue = if (focused) 1f else 0f
            if (targetValue != focusFraction) {
                setFloatValues(focusFraction, targetValue)
                start()
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        rect.set(0, 0, w, h)
    }

    /**
     * Drawn as this layout's background, in the layout's coordinates, using the input's bounds to
     * place the line and text.
     */
    inner class UnderlineDrawable : Drawable() {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        override fun draw(canvas: Canvas) {
            val textSize = this@ProfileInputLayout.textSize
            val hasText = input.text.isNotEmpty()
            // endValue is 1 whenever there is text, so the hint stays fully raised or hidden even
            // without focus. Otherwise it follows focusFraction.
            val endValue = if (hasText) 1f else focusFraction

            paint.typeface = input.typeface

            // The line sits halfway into the input's bottom padding. With a bottom of 100 and
            // padding of 16, it is drawn at y 92.
            val bottom = (input.bottom - input.paddingBottom / 2).toFloat()

            paint.color = if (error.isNullOrEmpty()) {
                ColorBlend.evaluator.evaluate(
                    focusFraction,
                    hintColor,
                    focusColor
                )
            } else {
                errorColor
            }

            canvas.drawLine(
                input.left.toFloat(),
                bottom,
                input.right.toFloat(),
                bottom,
                paint
            )

            if (hint.isNotEmpty()) {
                if (hintToUp) {
                    // The raised hint shrinks by up to 20%. With 24 px text it is 21.6 px at
                    // endValue 0.5 and 19.2 px at 1. Its color starts from hintColor at half
                    // alpha.
                    paint.textSize = textSize - (endValue * 0.2f * textSize)
                    paint.color = ColorBlend.evaluator.evaluate(
                        focusFraction,
                        ColorBlend.evaluator.scaleAlpha(.5f, hintColor),
                        focusColor
                    )
                } else {
                    paint.textSize = textSize
                    var h = hintColor
                    // The in-place hint fades: its alpha is hintColor's alpha times (1 - endValue)
                    // * 0.5. That gives 221 → 110 at endValue 0, and 0 once text is present.
                    paint.color = Color.argb(
                        (Color.alpha(h) * ((1f - endValue) * .5f)).toInt(),
                        Color.red(h),
                        Color.green(h),
                        Color.blue(h)
                    )
                }

                // Centered input gravity centers the hint across the input's width. A 300 px wide
                // input with a 100 px hint starts at left + 100. Other gravities start at the
                // input's start padding.
                val hintStartX = when(input.gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
                    Gravity.CENTER, Gravity.CENTER_HORIZONTAL -> input.left + ((input.right - input.left) - paint.measureText(hint)) / 2
                    else -> (input.left.toFloat() + input.paddingStart)
                }

                // The raised hint moves its baseline from input.top + baseline at endValue 0 up to
                // input.top at endValue 1. The in-place hint stays on the input's baseline.
                val hintOffsetY =
                    input.top + (input.baseline * (if (hintToUp) (1f - endValue) else 1f))

                canvas.drawText(hint, hintStartX, hintOffsetY, paint)
            }

            // Message text is 80% of textSize, and its baseline sits one text size below the
            // underline. Error takes precedence over info.
            if (error!!.isNotEmpty()) {
                paint.color = errorColor
                paint.textSize = textSize - (textSize * 0.2f)
                canvas.drawText(
                    error!!,
                    input.left.toFloat() + input.paddingStart,
                    bottom + paint.textSize,
                    paint
                )
            } else if (info?.isNotEmpty() == true) {
                paint.color = hintColor
                paint.textSize = textSize - (textSize * 0.2f)
                canvas.drawText(
                    info!!,
                    input.left.toFloat() + input.paddingStart,
                    bottom + paint.textSize,
                    paint
                )
            }
        }

        /**
         * Alpha and color filter are ignored, so colors come only from the paint settings in draw.
         */
        override fun setAlpha(alpha: Int) {}

        override fun setColorFilter(colorFilter: ColorFilter?) {}

        @Suppress("DEPRECATION")
        override fun getOpacity(): Int = PixelFormat.UNKNOWN
    }
}
