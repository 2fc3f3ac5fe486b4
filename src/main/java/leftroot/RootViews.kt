package leftroot

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.abs
import tv.zaltato.android.R
import tv.zaltato.android.ui.left.root.LeftRootView

/** The row above the menu: the lists' title, which gives way to the programme guide's as the fraction runs 0..1. */
class EpgView(context: Context) : AppCompatTextView(context) {
    init {
        gravity = Gravity.CENTER_VERTICAL
        isFocusable = true
        setText(R.string.root_item_title_lists)
    }

    fun setEpgFraction(fraction: Float) {
        setText(if (fraction < 0.5f) R.string.root_item_title_lists else R.string.root_epg_title)
        alpha = abs(1f - 2f * fraction)
    }
}

/** The menu's background: a highlight behind the focused row, moved (or slid) to a row's place. */
class BackView(context: Context) : Drawable() {
    private val paint = Paint().apply { color = context.getColor(R.color.root_back_focus) }
    private var top = 0f
    private var height = 0f
    private val animator = ValueAnimator().apply {
        duration = 150
        addUpdateListener {
            top = it.animatedValue as Float
            invalidateSelf()
        }
    }

    var isShown = false
        set(value) {
            field = value
            invalidateSelf()
        }

    fun moveTo(top: Int, height: Int, animated: Boolean) {
        animator.cancel()
        this.height = height.toFloat()
        if (animated && isShown) {
            animator.setFloatValues(this.top, top.toFloat())
            animator.start()
        } else {
            this.top = top.toFloat()
            invalidateSelf()
        }
    }

    override fun draw(canvas: Canvas) {
        if (isShown) canvas.drawRect(0f, top, bounds.width().toFloat(), top + height, paint)
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}

/** After the rows' animations, the highlight goes back under the focused row. */
class FocusAnimator(private val root: LeftRootView) : RecyclerView.ItemAnimator.ItemAnimatorFinishedListener {
    override fun onAnimationsFinished() {
        val focus = root.findFocus() ?: return
        val list = focus.parent as? View ?: return
        if (focus.layoutParams is RecyclerView.LayoutParams) root.back.moveTo(list.top + focus.top, focus.height, true)
    }
}

/** Touch on the menu: a tap on the closed menu opens it, a fling to the left closes it. */
class GestureListener(private val root: LeftRootView) : GestureDetector.SimpleOnGestureListener() {
    override fun onDown(e: MotionEvent) = false

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        if (root.focused) return false
        root.focused = true
        return true
    }

    override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        if (velocityX >= 0 || abs(velocityX) < abs(velocityY) || !root.focused) return false
        root.focused = false
        return true
    }
}
