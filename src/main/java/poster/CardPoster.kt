package poster

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import kotlin.math.roundToInt
import tv.zaltato.android.R

/**
 * A card of the right panel's forms (a device, a service): a top part with the card's picture and a
 * pocket of details at its foot, and a bottom band with its name. Subclasses draw into both parts
 * and follow [data]; this class draws the card's ground and animates focus, selection and the
 * pocket.
 */
abstract class Poster : View {
    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    private val density = resources.displayMetrics.density

    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val rect = Rect()
    val rectF = RectF()

    /** The card's width, the height of its top part, of the pocket and of the bottom band. */
    val w = (192 * density).roundToInt()
    val hTop = (208 * density).roundToInt()
    val hPocket = (40 * density).roundToInt()
    val hBottom = (48 * density).roundToInt()

    /** The corner radius of the card's ground. */
    val radius = 4 * density

    /** The outline of the card's ground, made by [updateBackgroundPath]. */
    val backgroundPath = Path()

    private val colorGround = color(R.attr.themeBg800)
    val bottomColor = color(R.attr.themeBg900)

    private fun color(attr: Int) = TypedValue().also { context.theme.resolveAttribute(attr, it, true) }.data

    private var current: Any? = null

    /** What the card shows. */
    val data: Any? get() = current

    fun setData(value: Any?) {
        val old = current
        current = value
        onDataUpdated(old ?: Unit, value ?: Unit)
        invalidate()
    }

    /** The card now shows [to] instead of [from] (Unit for none). */
    open fun onDataUpdated(from: Any, to: Any) {}

    /** 0 without focus, 1 focused. */
    var focusFraction = 0f
        private set(value) {
            field = value
            invalidate()
        }

    /** 0 in the list, 1 when the card is the one its form shows. */
    var selectedFraction = 0f
        private set(value) {
            field = value
            invalidate()
        }

    /** Whether the pocket stays open when the card is selected. */
    var pocketOpen = false
        set(value) {
            field = value
            invalidate()
        }

    private val focusAnimator = ValueAnimator().apply {
        duration = 150L
        addUpdateListener { focusFraction = it.animatedValue as Float }
    }
    private val selectAnimator = ValueAnimator().apply {
        duration = 250L
        addUpdateListener { selectedFraction = it.animatedValue as Float }
    }

    init {
        isFocusable = true
        isClickable = true
    }

    override fun onFocusChanged(gainFocus: Boolean, direction: Int, previouslyFocusedRect: Rect?) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect)
        focusAnimator.cancel()
        focusAnimator.setFloatValues(focusFraction, if (gainFocus) 1f else 0f)
        focusAnimator.start()
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        selectAnimator.cancel()
        selectAnimator.setFloatValues(selectedFraction, if (selected) 1f else 0f)
        selectAnimator.start()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(w, hTop + hBottom)
    }

    /** The ground: from 16dp down to the top part's foot, rounded at the top, lower with less focus. */
    open fun updateBackgroundPath() {
        val top = 16 * density + radius * (1 - focusFraction)
        rectF.set(4 * density, top, width - 4 * density, hTop + radius)
        backgroundPath.reset()
        backgroundPath.addRoundRect(rectF, radius, radius, Path.Direction.CW)
    }

    /** Draws the pocket at the foot of the top part and returns its height: full when open, else shrinking as the card is selected. */
    fun drawPocket(canvas: Canvas): Float {
        val pocket = hPocket * if (pocketOpen) 1f else 1f - selectedFraction
        paint.color = bottomColor
        rectF.set(4 * density, hTop - pocket, width - 4 * density, hTop.toFloat())
        canvas.drawRect(rectF, paint)
        return pocket
    }

    open fun drawTop(canvas: Canvas, l: Float, t: Float, r: Float, b: Float) {}

    /** The band under the card, brighter with focus. */
    open fun drawBottom(canvas: Canvas, l: Float, t: Float, r: Float, b: Float) {
        paint.color = bottomColor
        paint.alpha = (255 * (0.7f + 0.3f * focusFraction)).roundToInt()
        rectF.set(l + 4 * density, t, r - 4 * density, b)
        canvas.drawRoundRect(rectF, radius, radius, paint)
        paint.alpha = 255
    }

    override fun onDraw(canvas: Canvas) {
        updateBackgroundPath()
        paint.color = colorGround
        canvas.drawPath(backgroundPath, paint)
        drawTop(canvas, 0f, 0f, width.toFloat(), hTop.toFloat())
        drawBottom(canvas, 0f, hTop.toFloat(), width.toFloat(), (hTop + hBottom).toFloat())
    }
}
