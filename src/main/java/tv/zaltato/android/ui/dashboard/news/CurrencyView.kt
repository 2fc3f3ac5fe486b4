/*
 * Draws a row of exchange rates into one bitmap for the ticker base class, which supplies the
 * paint and font padding and calls renderBitmap. Each rate is its value text in white and, when it
 * has a change, a green upward or red downward triangle followed by the percentage. The width of
 * every piece is summed first so the bitmap is exactly wide enough. A second pass then draws the
 * same pieces, left to right, advancing the same amounts.
 */
package tv.zaltato.android.ui.dashboard.news

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import androidx.core.graphics.createBitmap
import androidx.core.graphics.withRotation
import kotlin.math.absoluteValue
import kotlin.math.ceil
import ticker.DataTickerView

class CurrencyView(
    context: Context, attrs: AttributeSet?
) : DataTickerView<CurrencyView.Currency>(context, attrs) {
    private val neutralColor = Color.WHITE
    private val positiveColor = Color.GREEN
    private val negativeColor = Color.RED

    override suspend fun renderBitmap(data: Array<Currency>, height: Int): Bitmap? {
        // The drawable height is the bitmap height minus the top and bottom padding, and it also
        // sets the gaps and the arrow size.
        val size = height - fontPadding * 2

        // Arrow
        val arrowPath = Path().apply {
            // The triangle is built from fractions of the drawable height. For size 40 its corners
            // are (15,10), (30,35) and (0,35), so the bounds are 30 wide.
            moveTo(size / 2.0f * 0.75f, size / 2.0f * 0.5f) // top
            lineTo(size / 2.0f * 1.5f, size / 2.0f * 1.75f) // bottom right
            lineTo(0f, size / 2.0f * 1.75f) // bottom left
            close()
        }
        val arrowRect = RectF()
        arrowPath.computeBounds(arrowRect, false)

        // Text
        var totalWidth = 0f
        // This must add the same amounts the drawing loop advances by. That includes a trailing
        // gap of one size after each rate.
        data.forEach {
            totalWidth += size
            totalWidth += paint.measureText(it.valueText)
            if (it.hasChange) {
                totalWidth += size * 0.75f
                totalWidth += arrowRect.width()
                totalWidth += paint.measureText(it.changeText)
            }
        }

        // Empty data or a non-positive height yields no bitmap rather than a zero-sized one.
        if (totalWidth <= 0 || height <= 0) {
            return null
        }

        val result = createBitmap(ceil(totalWidth).toInt(), height)
        val canvas = Canvas(result)
        // Shifting down by the padding puts the text baseline at height minus the padding, the
        // same baseline as the news ticker.
        canvas.translate(0f, fontPadding.toFloat())

        var position = 0f
        data.forEach {
            paint.color = neutralColor
            canvas.drawText(it.valueText, position, size.toFloat(), paint)
            position += paint.measureText(it.valueText)

            if (it.hasChange) {
                // The arrow starts half a size after the value text. The layout still reserves
                // 0.75 size plus the arrow width, leaving a quarter size after it.
                val arrowX = position + size * 0.5f
                val dest = Path()
                arrowPath.offset(arrowX, 0f, dest)
                // Only non-zero changes reach here, so a negative change is red and a positive one
                // green.
                paint.color = if (it.change > 0) positiveColor else negativeColor
                if (it.change < 0) {
                    // Turning the path 180 degrees about its own centre makes the upward triangle
                    // point down.
                    canvas.withRotation(
                        degrees = 180f,
                        pivotX = arrowRect.width() / 2 + arrowX,
                        pivotY = arrowRect.centerY()
                    ) {
                        drawPath(dest, paint)
                    }
                } else {
                    canvas.drawPath(dest, paint)
                }

                position += arrowRect.width()
                position += size * 0.75f
                canvas.drawText(it.changeText, position, size.toFloat(), paint)
                position += paint.measureText(it.changeText)
            }

            position += size
        }

        return result
    }

    override val duration = 10_000

    data class Currency(
        private val name: String,
        private val to: String,
        val value: Float,
        val change: Float
    ) {
        /**
         * The non-breaking space keeps the name and the number together. Any comma, such as a
         * locale decimal separator, becomes a period. For example, "USD", 92.5 and "₽" give "USD
         * 92.50₽".
         */
        val valueText = String.format("$name\u00A0%.2f$to", value)
            .replace(",", ".")
        val hasChange = change != 0f
        val changeText = if (!hasChange) {
            ""
        } else {
            // The sign is shown by the arrow, so only the magnitude is printed. A non-zero change
            // below 0.1 is shown as "0.1%" rather than rounding to "0.0%".
            if (change.absoluteValue < 0.1f) {
                "0.1%"
            } else {
                String.format("%.1f%%", change.absoluteValue).replace(",", ".")
            }
        }
    }
}
