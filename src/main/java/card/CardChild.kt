package card

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.text.TextPaint
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import tv.zaltato.android.R
import tv.zaltato.android.v2.utils.V2Helper

/**
 * A card inside a [BaseCardLayout]. It fills and clips to [drawBounds], which its layout moves
 * between the closed and the open size, in the main version's row-card colours: brighter while
 * selected (a [reverseFraction] of 0) and darker while open.
 */
open class CardChild @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    val drawBounds = RectF()

    open var openFraction = 0f
        set(value) {
            field = value
            invalidate()
        }

    open var reverseFraction = 1f
        set(value) {
            field = value
            invalidate()
        }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val color = ContextCompat.getColor(context, R.color.blue_grey_800)
    private val colorOpen = ContextCompat.getColor(context, R.color.blue_grey_900)
    private val colorSelected = ContextCompat.getColor(context, R.color.cyan_700)
    private val colorSelectedOpen = ContextCompat.getColor(context, R.color.cyan_800)

    private val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xffffffff.toInt() }
    private val density = resources.displayMetrics.density

    init {
        setWillNotDraw(false)
    }

    /** Writes [title] at the card's top left and [text] under it. */
    protected fun drawTexts(canvas: Canvas, title: String, text: String?) {
        val pad = 12 * density
        textPaint.textSize = 16 * density
        textPaint.isFakeBoldText = true
        canvas.drawText(title, drawBounds.left + pad, drawBounds.top + pad + textPaint.textSize, textPaint)
        text ?: return
        textPaint.textSize = 12 * density
        textPaint.isFakeBoldText = false
        canvas.drawText(text, drawBounds.left + pad, drawBounds.top + pad + 36 * density, textPaint)
    }

    /** Takes the bounds and state of another card of the same layout. */
    fun syncWith(bounds: RectF, openFraction: Float, reverseFraction: Float) {
        drawBounds.set(bounds)
        this.openFraction = openFraction
        this.reverseFraction = reverseFraction
    }

    override fun onDraw(canvas: Canvas) {
        val selected = 1 - reverseFraction
        paint.color = V2Helper.getColorDiff(
            openFraction,
            V2Helper.getColorDiff(selected, color, colorSelected),
            V2Helper.getColorDiff(selected, colorOpen, colorSelectedOpen)
        )
        canvas.drawRect(drawBounds, paint)
        super.onDraw(canvas)
    }

    override fun dispatchDraw(canvas: Canvas) {
        canvas.save()
        if (!drawBounds.isEmpty) canvas.clipRect(drawBounds)
        super.dispatchDraw(canvas)
        canvas.restore()
    }
}
