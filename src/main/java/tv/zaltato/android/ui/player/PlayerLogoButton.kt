/*
 * Draws a player button as a layout thumbnail: three small squares stacked on the left and a wide
 * panel on the right holding the icon. IconButton provides paint, rectF, drawable and
 * focusFraction; as focus rises, the fills go from transparent to white, the borders from 70% to
 * full opacity, and the icon is darkened through createDimFilter.
 */
package tv.zaltato.android.ui.player

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Rect
import android.util.AttributeSet
import tv.zaltato.android.ui.views.IconButton
import kotlin.math.roundToInt

class PlayerLogoButton(
    context: Context,
    attrs: AttributeSet?
) : IconButton(context, attrs) {

    private val color = Color.WHITE

    private val bounds = Rect()

    private val borderPaint = Paint().apply {
        color = Color.WHITE
        setAlpha((0.7f * 255).roundToInt())
        style = Paint.Style.STROKE
        strokeWidth = resources.displayMetrics.density * 2
    }

    /**
     * Scales red, green and blue by 1 - fraction and keeps alpha: 0 leaves colours unchanged, 0.5
     * halves them, 1 makes them black.
     */
    override fun createDimFilter(fraction: Float): ColorMatrixColorFilter {
        val temp = 1f - fraction
        val matrix = floatArrayOf(
            temp, 0f, 0f, 0f, 0f,
            0f, temp, 0f, 0f, 0f,
            0f, 0f, temp, 0f, 0f,
            0f, 0f, 0f, 1f, 0f
        )
        return ColorMatrixColorFilter(matrix)
    }

    override fun onDraw(canvas: Canvas) {

        // Fill is white with alpha scaled by focusFraction, so shapes are outlines only when
        // unfocused.
        paint.color = Color.argb((Color.alpha(color) * focusFraction).toInt(), Color.red(color), Color.green(color), Color.blue(color))

        borderPaint.setAlpha((255f * (.7f + .3f * focusFraction)).roundToInt())

        // Each column slot is a third of the height and a quarter of that forms the gaps: at
        // height 120, w is 40 and q is 10, squares are 30 px at y 0, 45 and 90, and the panel
        // starts at x 50.
        val w = height / 3f

        val q = w / 4f

        // Three small squares in a column on the left, one large panel on the right
        rectF.set(0f, 0f, w - q, w - q)
        rectF.offsetTo(0f, 0f)
        canvas.drawRect(rectF, borderPaint)
        canvas.drawRect(rectF, paint)

        rectF.offsetTo(0f, (height - rectF.height()) / 2f)
        canvas.drawRect(rectF, paint)
        canvas.drawRect(rectF, borderPaint)

        rectF.offsetTo(0f, height - rectF.height())
        canvas.drawRect(rectF, paint)
        canvas.drawRect(rectF, borderPaint)


        rectF.set(w + q, 0f, width.toFloat(), height.toFloat())
        canvas.drawRect(rectF, paint)
        canvas.drawRect(rectF, borderPaint)



        val icon = drawable
        if (icon != null && width > 0) {
            val res = resources.displayMetrics.density

            // The icon sits in the panel inset by 8 dp on each side; its height keeps the view's
            // aspect ratio, vertically centred.
            rectF.inset(res * 8, 0f)
            // Example at density 1, 240 by 120: the panel is 50 to 240, the inset 58 to 232 (174
            // wide), so the height is 174 / 240 * 120 = 87, from 16.5 to 103.5 before rounding.
            val scale = rectF.width() / width * height.toFloat()

            bounds.apply {
                set(
                    rectF.left.roundToInt(),
                    (rectF.centerY() - scale / 2).roundToInt(),
                    rectF.right.roundToInt(),
                    (rectF.centerY() + scale / 2).roundToInt()
                )
            }

            icon.bounds = bounds

            // The filter grows with focusFraction, so a fully focused button draws the icon black
            // on the white panel.
            icon.colorFilter = createDimFilter(focusFraction)

            icon.alpha = (255f * (.7f + .3f * focusFraction)).roundToInt()

            icon.draw(canvas)
        }
    }
}
