/*
 * Draws a wrapped drawable at the left edge of its bounds, tinted with the paint color; iconSize
 * and baseline decide how big it is and where it sits vertically.
 */
package tv.zaltato.android.v2.utils

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable

class TextInputEditIcon : Drawable() {

    var drawable: Drawable? = null
    private val mPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0
    }

    var color: Int
        get() {
            return mPaint.color
        }
        set(value) {
            mPaint.color = value
        }

    var iconSize = -1
    var baseline = -1

    override fun draw(canvas: Canvas) {
        drawable?.also {
            it.setColorFilter(mPaint.color, PorterDuff.Mode.SRC_ATOP)
            // With no size, the icon is a square as tall as the bounds. With a size but no
            // baseline, it is centered, so height 48 and size 24 give bounds 0,12,24,36. With
            // both, it is centered on the baseline.
            if (iconSize <= 0) {
                it.setBounds(0, 0, bounds.height(), bounds.height())
            } else if (baseline <= 0) {
                val top = (bounds.height() - iconSize) / 2
                it.setBounds(0, top, iconSize, bounds.height() - top)
            } else {
                it.setBounds(0, baseline - iconSize / 2, iconSize, baseline + iconSize / 2)
            }
            it.draw(canvas)
        }
    }

    override fun setAlpha(alpha: Int) {
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
    }

    override fun getOpacity(): Int {
        return 0
    }
}
