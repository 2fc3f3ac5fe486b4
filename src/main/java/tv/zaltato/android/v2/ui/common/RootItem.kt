package tv.zaltato.android.v2.ui.common

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import tv.zaltato.android.utils.Typefaces

/**
 * One row of a side root (the right menu items, the left logo): a 24dp icon centred in the
 * collapsed 72dp width and a text from 72dp on, in white. The text and icon alpha rise with
 * focus and selection, and a dot on the icon marks something that needs attention.
 * From XML it takes android:src (icon) and android:text.
 */
class RootItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FocusableView(context, attrs, defStyleAttr) {

    private val mDp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1F, resources.displayMetrics)

    var text: String = ""
        @JvmName("setTextValue")
        set(value) {
            if (field != value) {
                field = value
                invalidate()
            }
        }

    private var mDrawable: Drawable? = null
    private var mIndicate = false

    private val mTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
        typeface = Typefaces.getTypefase(true)
        color = Color.WHITE
        textSize = 20 * mDp
    }
    private val mIndicatePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = mErrorColor
    }
    private val mTextHeight: Int

    init {
        val rect = Rect()
        mTextPaint.getTextBounds("0", 0, 1, rect)
        mTextHeight = rect.height()
        if (attrs != null) {
            // obtainStyledAttributes needs the ids in ascending order: src < text.
            val a = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.src, android.R.attr.text), defStyleAttr, 0)
            a.getDrawable(0)?.let { setDrawable(it) }
            a.getText(1)?.let { text = it.toString() }
            a.recycle()
        }
        isFocusable = false
        setWillNotDraw(false)
    }

    fun setText(value: String) {
        text = value
    }

    fun setDrawable(drawable: Drawable?) {
        mDrawable = drawable?.mutate()
        // 24dp square centred in the collapsed 72dp width and in a 56dp row.
        mDrawable?.setBounds((24 * mDp).toInt(), (16 * mDp).toInt(), (48 * mDp).toInt(), (40 * mDp).toInt())
        invalidate()
    }

    fun setIndicate(value: Boolean) {
        if (mIndicate != value) {
            mIndicate = value
            invalidate()
        }
    }

    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val h = if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
            MeasureSpec.getSize(heightMeasureSpec) else (56 * mDp).toInt()
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), h)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // 70% alpha at rest, full when focused or selected.
        val alpha = (255 * (0.7F + 0.3F * if (isSelected) 1f else mFocusedFraction)).toInt()
        val top = ((height - 56 * mDp) / 2).coerceAtLeast(0f)
        canvas.save()
        canvas.translate(0f, top)
        mDrawable?.let {
            it.alpha = alpha
            it.draw(canvas)
        }
        if (mIndicate) {
            canvas.drawCircle(46 * mDp, 18 * mDp, 4 * mDp, mIndicatePaint)
        }
        canvas.restore()
        if (text.isNotEmpty()) {
            mTextPaint.alpha = alpha
            val avail = width - 88 * mDp
            if (avail > 0) {
                val t = TextUtils.ellipsize(text, mTextPaint, avail, TextUtils.TruncateAt.END).toString()
                canvas.drawText(t, 72 * mDp, (height + mTextHeight) / 2f, mTextPaint)
            }
        }
    }
}
