/*
 * Wraps an EditText child in a FrameLayout that draws its own floating hint, underline, optional
 * left icon, focus halo around an optional trailing button, and an error or info message below.
 * Three ValueAnimators drive focusFraction, errorFraction and focusButtonFraction, and onDraw
 * derives sizes, positions and colors from those fractions. Focus arrives through
 * drawableStateChanged, which sees child states because setAddStatesFromChildren is on.
 * onFinishInflate must find the EditText and take over its hint and background before onMeasure,
 * onDraw, setButton or setText run, since they all read editText.
 */
package tv.zaltato.android.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.View.MeasureSpec.makeMeasureSpec
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView

import androidx.annotation.AttrRes
import androidx.core.content.ContextCompat

import kotlin.jvm.JvmOverloads

import tv.zaltato.android.R
import tv.zaltato.android.utils.StaticHelper
import tv.zaltato.android.v2.utils.V2Helper

class CustomTextInputLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    @AttrRes defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Ranges from 0 (unfocused) to 1 (focused); the setter skips invalidate when an animator frame
     * repeats the same value.
     */
    private var focusFraction : Float = 0f
            set(value) { if (value != field){ field = value; invalidate() } }

    /**
     * Reused rather than recreated: onFocusState cancels it and restarts from the current
     * fraction, so a focus change mid-animation reverses smoothly, e.g. from 0.4 back to 0.
     */
    private val focusAnimator = ValueAnimator().apply {
        addUpdateListener { focusFraction = it.animatedValue as Float }
        duration = 200
    }

    /**
     * 0 hides the message line and 1 shows it fully; isError treats any value above 0 as an error,
     * including one that is fading out.
     */
    private var errorFraction : Float = 0f
            set(value) { if (value != field){ field = value; invalidate() } }

    private val errorAnimator = ValueAnimator().apply {
        addUpdateListener { errorFraction = it.animatedValue as Float }
        duration = 200
    }

    /**
     * Besides redrawing, the setter maps the fraction to button alpha, 0.7 at 0 up to 1.0 at 1.
     */
    private var focusButtonFraction : Float = 0f
            set(value) { if (value != field){ field = value; if (::button.isInitialized) button.alpha = 0.7f + 0.3f * field; invalidate() } }

    private val focusButtonAnimator = ValueAnimator().apply {
        addUpdateListener { focusButtonFraction = it.animatedValue as Float }
        duration = 200
    }

    private lateinit var editText: EditText
    private var hint : String = ""
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rect = Rect()

    /**
     * One dp in pixels; at density 2 this is 2f, making hintSize 32px and iconSize 48px.
     */
    val m1dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics)
    private val hintSize = m1dp * 16
    private val iconSize = m1dp * 24
    private val iconMargin = m1dp * 16

    /**
     * Heights of the glyph "0" at the EditText's text size and at hintSize, filled by
     * updateTextAttrs and used as hint baselines in the resting and floated positions.
     */
    private var maxHintSize = 0f
    private var minHintSize = 0f
    private var textSize = 0f

    private var focus = false
    /**
     * Last seen button focus, so the button animator restarts only when that focus actually
     * changes.
     */
    private var focusBtn = false

    /**
     * 0 means an error from setError, 1 an info message from setInfo; it picks the message color
     * and whether the underline blends toward errorColor.
     */
    private var errorType : Int = 0
    private val errorColor: Int
    private lateinit var errorString : String
    private lateinit var icons : Pair<Drawable, Drawable>
    private lateinit var button : ImageView

    init {
        // Without setAddStatesFromChildren, child focus would not reach drawableStateChanged;
        // without setWillNotDraw(false), FrameLayout would skip onDraw.
        setAddStatesFromChildren(true)
        setWillNotDraw(false)

        paint.color = 0xFFFFFFFF.toInt()
        paint.typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)

        errorColor = ContextCompat.getColor(context, R.color.error)
    }

    /**
     * Redrawing is skipped while focusFraction is nonzero: at 1 both hint branches in onDraw land
     * on the same size and position, and during animation the animator already invalidates every
     * frame.
     */
    private var isEmpty : Boolean = true
        set(value) {
            if (field != value){
                field = value
                if (focusFraction == 0f){
                    invalidate()
                }
            }
        }

    override fun onFinishInflate() {
        super.onFinishInflate()

        var child: View
        val count = childCount
        // The loop keeps assigning, so with several EditText children the last one is used.
        for (i in 0 until count) {
            child = getChildAt(i)
            if (child is EditText){
                editText = child
            }
        }

        if (::editText.isInitialized){
            // The hint is moved here and cleared on the EditText so it is drawn only once, by
            // onDraw; removing the background leaves only the underline drawn below.
            hint = editText.hint?.toString() ?: ""
            editText.hint = null
            editText.background = null

            editText.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {  }

                override fun afterTextChanged(s: Editable?) {
                    // Emptiness decides whether the hint may rest inside the field or must stay
                    // floated.
                    isEmpty = s == null || s.isEmpty()
                }
            })

            updateTextAttrs()
            invalidate()
        }
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()

        // Focus on either the EditText or the button counts as focus for the hint and underline;
        // button focus alone also drives the halo.
        val isFocused = if (::editText.isInitialized && StaticHelper.arrayContains(editText.drawableState, android.R.attr.state_focused)){ true } else { false }
        val isFocusedBtn = if (::button.isInitialized && StaticHelper.arrayContains(button.drawableState, android.R.attr.state_focused)){ true } else { false }

        onFocusState(isFocused || isFocusedBtn)

        if (isFocusedBtn != focusBtn){
            focusBtn = isFocusedBtn
            if (focusButtonAnimator.isRunning){ focusButtonAnimator.cancel() }
            focusButtonAnimator.setFloatValues(focusButtonFraction, if (isFocusedBtn){ 1f } else { 0f })
            focusButtonAnimator.start()
        }
    }

    private fun onFocusState(isFocused : Boolean) {
        if (isFocused == focus){
            return
        }

        focus = isFocused

        if (focusAnimator.isRunning){ focusAnimator.cancel() }
        focusAnimator.setFloatValues(focusFraction, if (isFocused){ 1f } else { 0f })
        focusAnimator.start()
    }

    /**
     * Needs editText set; call again after changing the EditText's text size so the hint metrics
     * follow.
     */
    fun updateTextAttrs(){
        textSize = editText.textSize
        paint.textSize = textSize
        // The bounds height of "0" stands in for text height; e.g. at 48px text with a 35px-tall
        // "0", maxHintSize becomes 35.
        paint.getTextBounds("0", 0, 1, rect)
        maxHintSize = rect.height().toFloat()

        paint.textSize = hintSize
        paint.getTextBounds("0", 0, 1, rect)
        minHintSize = rect.height().toFloat()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // super measures the children first, so editText.measuredHeight is ready for the height
        // below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)

        val w = measuredWidth
        // Adds one hintSize above for the floated hint and one below for underline and message;
        // e.g. a 100px EditText at density 2 gives 164px.
        setMeasuredDimension(w, (editText.measuredHeight + hintSize * 2).toInt())

        var child: View
        val count = childCount
        for (i in 0 until count) {
            child = getChildAt(i)
            if (child is EditText){
                var width = measuredWidth
                // Each of the left icon and the button reserves iconSize plus iconMargin, 40dp at
                // most per item.
                if (::icons.isInitialized) width -= (iconSize + iconMargin).toInt()
                if (::button.isInitialized) width -= (iconSize + iconMargin).toInt()
                measureChild(child, makeMeasureSpec(width, View.MeasureSpec.EXACTLY), heightMeasureSpec)
            } else if (child is ImageView){
                // ImageView children, such as the button from setButton, get 24dp width and the
                // full height; the left icon is a drawable painted in onDraw, not a child.
                measureChild(child, makeMeasureSpec((m1dp * 24).toInt(), View.MeasureSpec.EXACTLY), makeMeasureSpec(measuredHeight, View.MeasureSpec.EXACTLY))
            }
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var child: View
        val count = childCount
        var childTop: Int
        var childLeft: Int
        for (i in 0 until count) {
            child = getChildAt(i)
            if (child is EditText){
                val lp = child.layoutParams as LayoutParams

                val layoutDirection = layoutDirection
                val absoluteGravity = Gravity.getAbsoluteGravity(lp.gravity, layoutDirection)
                val verticalGravity = lp.gravity and Gravity.VERTICAL_GRAVITY_MASK

                when (verticalGravity) {
                    Gravity.CENTER_VERTICAL -> childTop = paddingTop + (bottom - top - paddingBottom - paddingTop - child.measuredHeight) / 2 + lp.topMargin - lp.bottomMargin
                    else -> childTop = paddingTop
                }

                // The EditText shifts right past the left icon's space only when icons are set.
                childLeft = (paddingLeft + if (::icons.isInitialized){ iconSize + iconMargin } else { 0f }).toInt()

                child.layout(childLeft, childTop, childLeft + child.measuredWidth, childTop + child.measuredHeight)
            } else if (child is ImageView){
                val lp = child.layoutParams as LayoutParams
                childTop = paddingTop + (bottom - top - paddingBottom - paddingTop - child.measuredHeight) / 2 + lp.topMargin - lp.bottomMargin
                childLeft = right - left - paddingRight - child.measuredWidth
                // The ImageView is right-aligned, then pulled left by half of iconMargin.
                child.layout(childLeft - (iconMargin / 2).toInt(), childTop, childLeft + child.measuredWidth - (iconMargin / 2).toInt(), childTop + child.measuredHeight)
            }
        }
    }

    fun setIcons(drawableBaseline : Int, drawableOutline : Int) {
        try {
            icons = Pair(V2Helper.getDrawable(context, drawableBaseline)!!, V2Helper.getDrawable(context, drawableOutline)!!)
            requestLayout()
        } catch (e : Exception) {
        }
    }

    fun setButton(resId: Int, callback: OnClickListener? = null){
        if (!::button.isInitialized){
            button = ImageView(context)
            button.id = StaticHelper.generateViewId()
            addView(button)
            button.isFocusable = true
            button.isClickable = true
            button.alpha = 0.7f
            button.nextFocusRightId = editText.nextFocusRightId
            editText.nextFocusRightId = button.id
        }

        button.setOnClickListener(callback)
        button.setImageResource(resId)
    }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        canvas?.apply {

            // Interpolates with focus: alpha from 178 to 255, red 255 to 0, green 255 to 188, blue
            // 255 to 212.
            paint.color = Color.argb((255 * (0.7f + 0.3f * focusFraction)).toInt(), (255 * (1f - focusFraction)).toInt(), (255 - 67f * focusFraction).toInt(), (255 - 43f * focusFraction).toInt())

            if (hint != ""){
                // With text present the hint stays floated at hintSize regardless of focus.
                if (!isEmpty){
                    paint.textSize = hintSize
                    drawText(hint, editText.left + editText.paddingLeft.toFloat(), minHintSize + paddingTop.toFloat(), paint)
                } else {
                    paint.textSize = textSize - (textSize - hintSize) * focusFraction
                    val y = maxHintSize - (maxHintSize - minHintSize) * focusFraction
                    // At focusFraction 0 the hint is full text size with its baseline near the
                    // vertical middle; at 1 it reaches hintSize at minHintSize plus paddingTop,
                    // matching the floated branch.
                    drawText(hint, editText.left + editText.paddingLeft.toFloat(), y + (height - y) / 2 * (1f - focusFraction) + paddingTop.toFloat() * focusFraction, paint)
                }
            }

            if (errorFraction > 0){
                // Only the underline picks up the error blend; the hint was already drawn in the
                // focus color.
                paint.color = getErrorColor(paint.color)
            }

            // Stroke thickens from 1dp to 2dp as focus completes.
            paint.strokeWidth = m1dp + m1dp * 1f * focusFraction

            drawLine(
                editText.paddingLeft.toFloat() + editText.left,
                editText.bottom.toFloat() - editText.paddingBottom.toFloat() + 2 * m1dp,
                width.toFloat() - editText.paddingRight.toFloat(),
                editText.bottom.toFloat() - editText.paddingBottom.toFloat() + 2 * m1dp,
                paint)

            val top = (height - iconSize) / 2

            if (::icons.isInitialized){
                paint.color = Color.argb(255, (255 * (1f - focusFraction)).toInt(), (255 - 67f * focusFraction).toInt(), (255 - 43f * focusFraction).toInt())
                rect.set(0, top.toInt(), iconSize.toInt(), (top + iconSize).toInt())
                icons.first.bounds = rect
                // MULTIPLY tints the icon with the focus color at full alpha.
                icons.first.setColorFilter(paint.color, PorterDuff.Mode.MULTIPLY)
                icons.first.draw(this)
            }

            if (focusButtonFraction > 0f){
                paint.color = Color.argb((127.5f * 0.6f * focusButtonFraction).toInt(), 0, 188, 212)
                // button is reachable here because focusButtonFraction only rises after
                // drawableStateChanged has seen a created button take focus.
                val cx = button.x + button.width / 2
                val cy = button.y + button.height / 2
                // The halo grows from the button center toward the right edge, with alpha peaking
                // at 76 when the fraction is 1.
                drawCircle(cx, cy, (width - cx) * focusButtonFraction, paint)
            }

            if (errorFraction > 0){
                if (errorType == 0){
                    paint.color = errorColor
                } else {
                    paint.color = Color.argb((255 * 0.7f).toInt(), 255, 255, 255)
                }
                // The message grows with errorFraction up to 0.75 of hintSize; its baseline sits
                // one glyph height below the EditText.
                paint.textSize = hintSize * 0.75f * errorFraction
                paint.getTextBounds("0", 0, 1, rect)
                drawText(errorString, editText.left + editText.paddingLeft.toFloat(), editText.bottom.toFloat() + 2 * m1dp + rect.height(), paint)
            }

        }
    }

    private fun getErrorColor(color: Int): Int{
        if (errorType != 0){ return color }
        // Each channel moves linearly toward errorColor; at errorFraction 0.5, a red of 0 heading
        // to 255 becomes 127.
        val a = (Color.alpha(color) + (Color.alpha(errorColor) - Color.alpha(color)) * errorFraction)
        val r = Color.red(color) + (Color.red(errorColor) - Color.red(color)) * errorFraction
        val g = Color.green(color) + (Color.green(errorColor) - Color.green(color)) * errorFraction
        val b = Color.blue(color) + (Color.blue(errorColor) - Color.blue(color)) * errorFraction
        return Color.argb(a.toInt(), r.toInt(), g.toInt(), b.toInt())
    }

    /**
     * A null fades out but keeps errorString and errorType, so the fading message still draws; a
     * new text at full fraction only needs a redraw.
     */
    fun setError(error: String?){
        if (errorAnimator.isRunning){ errorAnimator.cancel() }
        if (error == null){
            if (errorFraction > 0){
                errorAnimator.setFloatValues(errorFraction, 0f)
                errorAnimator.start()
            }
        } else {
            errorType = 0
            errorString = error
            if (errorFraction < 1){
                errorAnimator.setFloatValues(errorFraction, 1f)
                errorAnimator.start()
            } else {
                invalidate()
            }
        }
    }

    /**
     * Same flow as setError with type 1: the message is 70% white and the underline keeps its
     * focus color.
     */
    fun setInfo(info: String?){
        if (errorAnimator.isRunning){ errorAnimator.cancel() }
        if (info == null){
            if (errorFraction > 0){
                errorAnimator.setFloatValues(errorFraction, 0f)
                errorAnimator.start()
            }
        } else {
            errorType = 1
            errorString = info
            if (errorFraction < 1){
                errorAnimator.setFloatValues(errorFraction, 1f)
                errorAnimator.start()
            } else {
                invalidate()
            }
        }
    }

    fun isError(): Boolean{
        return errorFraction > 0
    }

    // The button's checked state tracks whether the password is shown
    fun setPasswordVisibilityToggleEnabledCustom(state: Boolean): View? {
        setButton(R.drawable.password_eye, object : OnClickListener{
            override fun onClick(v: View?) {
                // The checked image state is the only record of whether the password is currently
                // shown.
                if (StaticHelper.arrayContains(button.drawableState, android.R.attr.state_checked)){
                    // No extra state: the view's own states (focus, press) show again.
                    button.setImageState(IntArray(0), true)
                    editText.transformationMethod = PasswordTransformationMethod.getInstance()
                } else {
                    button.setImageState(intArrayOf(android.R.attr.state_checked), true)
                    editText.transformationMethod = HideReturnsTransformationMethod.getInstance()
                }
            }
        })
        return null
    }

    fun setText(s: String?){
        editText.setText(s)
        // Briefly fade the text out and back in
        val animator = ValueAnimator().apply {
            // Alpha dips from 1 to 0.1 and back over the animator's default duration; the text
            // color is forced to white throughout.
            setFloatValues(1f, 0.1f, 1f)
            addUpdateListener {
                editText.setTextColor(Color.argb((255 * (it.animatedValue as Float)).toInt(), 255, 255, 255))
            }
        }
        animator.start()
    }
}
