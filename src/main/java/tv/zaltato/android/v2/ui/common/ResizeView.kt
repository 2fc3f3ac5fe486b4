/*
 * A view that draws a white 4px frame around its area and changes the uniform padding of the
 * activity's content root. On detach it saves that padding to preferences and reapplies the app's
 * configuration. It requires an Activity context.
 */
package tv.zaltato.android.v2.ui.common

import android.app.Activity
import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import tv.zaltato.android.AppSingleton

class ResizeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : View(context, attrs, defStyleAttr) {

    private val mContentView: View
    private val mPaint: Paint
    private val rect: Rect

    init {
        this.mPaint = Paint()
        // -0x1 is 0xFFFFFFFF, opaque white.
        mPaint.color = -0x1
        mPaint.strokeWidth = 4f
        mPaint.style = Paint.Style.STROKE
        rect = Rect()

        mContentView = (context as Activity).findViewById(android.R.id.content)
    }

    fun paddingChange(value: Int) {
        // All four sides get the left padding plus the delta, clamped at 0. With a left padding of
        // 10 and a value of -15, the result is 0.
        var padding = mContentView.paddingLeft + value
        if (padding < 0)
            padding = 0
        mContentView.setPadding(padding, padding, padding, padding)
    }

    override fun onDraw(canvas: Canvas) {
        val clip = canvas.clipBounds
        rect.set(clip)
        // Insetting by half the stroke width keeps the 4px stroke fully inside the clip.
        rect.inset(2, 2)
        canvas.drawRect(rect, mPaint)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Only the left padding is saved, which is enough because paddingChange keeps all four
        // sides equal.
        AppSingleton.getPreference().edit()
                .putInt("screen_padding", mContentView.paddingLeft)
                .apply()
        AppSingleton.updateScale()
        resources.updateConfiguration(AppSingleton.getNewConfiguration(), null)
        context.createConfigurationContext(AppSingleton.getNewConfiguration())
    }
}
