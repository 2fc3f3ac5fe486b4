/*
 * A focusable, clickable FrameLayout shows a checkbox indicator, taken from the theme's
 * listChoiceIndicatorMultiple drawable, in a size-square ImageView, with a TextView label beside
 * it. The checked state is not kept in a field: it lives in the image's drawable state, and a
 * click flips it through isChecked. Focus changes run focusAnimator, which moves focusFraction
 * toward 1 or 0, and onDraw paints a growing translucent circle from that value. onMeasure and
 * onLayout make the view 2*size plus the text width wide and size tall, and place the text 48dp
 * from the left.
 */
package tv.zaltato.android.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.ImageView
import android.widget.TextView

import tv.zaltato.android.utils.StaticHelper

class CustomCheckBox @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : android.widget.FrameLayout(context, attrs, defStyleAttr){
    /**
     * One dp in pixels for this display. At density 2, m1dp is 2 and size is 72.
     */
    val m1dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1f, context.resources.displayMetrics)
    val size:Int = (36*m1dp).toInt()
    private var image: ImageView
    private var focusFraction: Float = 0f
    private val focusAnimator = ValueAnimator()
    private val focusColor = 0xFF00BCD4.toInt()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    init {
        setWillNotDraw(false)
        // Each frame goes through setFocusFraction, which skips invalidate() when the value has
        // not changed.
        focusAnimator.addUpdateListener {
            setFocusFraction(it.animatedValue as Float)
        }
        focusAnimator.setDuration(200)
        isFocusable = true
        isClickable = true
        image = ImageView(context)
        image.layoutParams = LayoutParams(size,size)
        image.scaleType = ImageView.ScaleType.FIT_XY
        // The label gets the same attrs and defStyleAttr as this layout, so text attributes set on
        // the checkbox in XML style the label.
        val textView = TextView(context,attrs,defStyleAttr)
        // From here on this shadows the constructor's attrs parameter.
        val attrs = intArrayOf(android.R.attr.listChoiceIndicatorMultiple)
        val typedArray = context.getTheme().obtainStyledAttributes(attrs)
        image.setColorFilter(0xFFFFFFFF.toInt(), PorterDuff.Mode.SRC_ATOP)
        image.setImageResource(typedArray.getResourceId(0,0))
        // This centres a 30dp drawable in the 36dp box: (36-30)/2 gives 3dp of padding on each
        // side.
        val p = ((size-(30*m1dp))/2).toInt()
        image.setPadding(p,p,p,p)
        typedArray.recycle()
        addView(image)
        addView(textView)
        setOnClickListener {
            isChecked = !isChecked
        }
    }

    private fun setFocusFraction(value:Float){
        if (value == focusFraction) return
        focusFraction = value
        invalidate()
    }

    /**
     * The getter and setter both read image.drawableState through StaticHelper.arrayContains, so
     * the image is the only record of the checked state.
     */
    var isChecked:Boolean
        /**
         * Indicates whether the checkbox is checked or not.
         *
         * @return true if the checkbox is checked, false otherwise
         */
        get() = StaticHelper.arrayContains(image.drawableState, android.R.attr.state_checked)

        /**
         * <p>Changes the checked state of this button.</p>
         *
         * @param checked true to check the button, false to uncheck it
         */
        set(checked) {
            if (checked != StaticHelper.arrayContains(image.drawableState, android.R.attr.state_checked)) {
                // To uncheck, every state except state_checked is copied into an array one slot
                // shorter. The outer test guarantees that state_checked is present.
                if (!checked) {
                    val drawable = image.drawableState
                    val state = IntArray(drawable.size-1)
                    var last = 0
                    for (i in 0 until drawable.size){
                        if (drawable[i] != android.R.attr.state_checked){
                            state[last] = drawable[i]
                            last++
                        }
                    }
                    image.setImageState(state,false)
                } else {
                    // The second argument, true, merges state_checked into the ImageView's own
                    // states instead of replacing them.
                    image.setImageState(intArrayOf(android.R.attr.state_checked),true)
                }
            }
        }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (focusFraction>0 && canvas != null){
            // Alpha is 30% of focusColor's alpha times the fraction. For example, 255*0.3*0.5
            // gives about 38 at a fraction of 0.5.
            paint.color = Color.argb((0.3f*Color.alpha(focusColor)*focusFraction).toInt(),Color.red(focusColor),Color.green(focusColor),Color.blue(focusColor))
            // The circle is centred on the image column and grows to a radius of size/2 at full
            // focus.
            canvas.drawCircle((size/2).toFloat(),(height/2).toFloat(),focusFraction*(size/2),paint)
        }
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        if (focusAnimator.isRunning)
            focusAnimator.cancel()
        // Starting from the current focusFraction means that reversing focus partway through
        // continues from there rather than jumping.
        focusAnimator.setFloatValues(focusFraction,if(gainFocus) 1f else 0f)
        focusAnimator.start()
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        var width = size*2
        for (i in 0 until childCount){
            val child = getChildAt(i)
            if (child is TextView) width += child.measuredWidth
        }
        // The height is fixed at size, whatever the label's measured height.
        setMeasuredDimension(width,size)
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        for (i in 0 until childCount){
            val child = getChildAt(i)
            // The label is vertically centred in this view's own height.
            if (child is TextView) child.layout((48*m1dp).toInt(), (bottom-top-child.measuredHeight)/2,
                    (48*m1dp).toInt()+child.measuredWidth, (bottom-top-child.measuredHeight)/2+child.measuredHeight)
        }
    }
}
