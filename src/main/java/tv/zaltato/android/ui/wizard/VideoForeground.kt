/*
 * Paints a dark frame over the whole view but leaves a rounded-rectangle window uncovered. The
 * window is inset 4dp from each edge and has corners 32dp in diameter. onSizeChanged rebuilds the
 * window path for the new size, and onDraw clips that path out before filling the full bounds, so
 * whatever lies beneath shows through the window.
 */
package tv.zaltato.android.ui.wizard

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Region
import android.os.Build
import android.util.AttributeSet
import android.view.View

class VideoForeground constructor(context: Context, attrs: AttributeSet?)
    : View(context, attrs) {

    val dp: Float
    val offset: Float
    val diam: Float
    val paint: Paint

    val path: Path

    val rectF: RectF

    init {
        val dm = resources.displayMetrics
        dp = dm.density

        offset = 4f * dp
        diam = 32f * dp

        paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = 0xFF2F3D44.toInt()
        path = Path()
        rectF = RectF()
    }

    /**
     * clipOutPath needs API 26 or later; older releases get the same cut-out with
     * Region.Op.DIFFERENCE.
     */
    override fun onDraw(canvas: Canvas) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            canvas.clipOutPath(path)
        }
        else {
            @Suppress("DEPRECATION")
            canvas.clipPath(path, Region.Op.DIFFERENCE)
        }
        rectF.set(0f, 0f, width.toFloat(), height.toFloat())
        canvas.drawRect(rectF, paint)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        // A zero or negative size leaves the previous path in place.
        if (w <= 0 || h <= 0)
            return

        val p = path
        p.reset()

        // At density 2, offset is 8 px and diam is 64 px, so the top-left arc box is (8, 8, 72,
        // 72). The other three corners mirror it from the right and bottom edges.
        rectF.set(offset, offset, offset + diam, offset + diam)
        p.arcTo(rectF, 180f, 90f, true)

        rectF.set(width.toFloat() - offset - diam, offset, width.toFloat() - offset, offset + diam)
        p.arcTo(rectF, 270f, 90f, false)

        rectF.set(
            width.toFloat() - offset - diam,
            height.toFloat() - offset - diam,
            width.toFloat() - offset,
            height.toFloat() - offset)
        p.arcTo(rectF, 0f, 90f, false)

        rectF.set(
            offset,
            height.toFloat() - offset - diam,
            offset + diam,
            height.toFloat() - offset)
        p.arcTo(rectF, 90f, 90f, false)

        p.close()
    }
}
