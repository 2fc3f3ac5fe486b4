/*
 * Draws an optional drawable across the view's padded clip area, with opacity that rises as the
 * inherited mFocusedFraction goes from 0 to 1. The drawable comes from the first attribute of the
 * AppBarButton styleable or from setDrawable. Clipping is switched on at construction. Any
 * background left after inflation is removed, so only this drawable and whatever the parent class
 * draws appear.
 */
package tv.zaltato.android.v2.ui.top

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import tv.zaltato.android.R
import tv.zaltato.android.v2.ui.common.FocusableView
import tv.zaltato.android.v2.utils.V2Helper

open class AppBarButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : FocusableView(context, attrs, defStyleAttr) {

    private var focusFraction: Float = 0f

    /**
     * Returns this class's own focusFraction, which onDraw does not read; drawing uses
     * mFocusedFraction instead.
     */
    internal fun getFocusFraction(): Float {
        return focusFraction
    }

    private fun setFocusFraction(value: Float) {
        if (value != this.focusFraction) {
            focusFraction = value
        }
    }

    private val mBackPaint = Paint()
    private var mDrawable: Drawable? = null

    init {
        clip = true
        if (attrs != null) {
            val a = context.obtainStyledAttributes(attrs, R.styleable.AppBarButton)
            val attributeResourceId = a.getResourceId(0, -1)
            // getResourceId falls back to -1, so only a real resource id loads a drawable. The !!
            // throws if the helper returns null. mutate keeps the alpha changes in onDraw from
            // reaching other users of the same drawable resource.
            if (attributeResourceId > 0) mDrawable = V2Helper.getDrawable(context, attributeResourceId)!!.mutate()
            a.recycle()
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        if (background is Drawable) this.background = null
    }

    override fun onDraw(canvas: Canvas) {
        if (mDrawable != null) {
            // Maps focus 0..1 onto alpha 178..255: at 0 it is 255*0.7=178.5, truncated to 178; at
            // 0.5 it is 216; at 1 it is 255.
            mDrawable!!.alpha = (255 * (0.7f + 0.3f * mFocusedFraction)).toInt()
            mDrawable!!.setBounds(canvas.clipBounds.left + paddingLeft,
                    canvas.clipBounds.top + paddingTop,
                    canvas.clipBounds.right - paddingRight,
                    canvas.clipBounds.bottom - paddingBottom)
            mDrawable!!.draw(canvas)
        }
        // The drawable is painted before super.onDraw, so anything the parent draws lands on top
        // of it.
        super.onDraw(canvas)
    }

    /**
     * Replaces the drawable as given, without the mutate applied to the XML one.
     */
    fun setDrawable(drawable: Drawable) {
        mDrawable = drawable
        invalidate()
    }

}
