/*
 * Draws news headlines into one bitmap for the ticker base class, each headline followed by a
 * logo. A first pass decides how many headlines fit under a fixed width cap. A second pass draws
 * only those, using the same spacing, so the bitmap is sized exactly.
 */
package tv.zaltato.android.ui.dashboard.news

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.core.graphics.createBitmap
import androidx.core.content.res.ResourcesCompat
import kotlin.math.ceil
import kotlin.math.roundToInt
import ticker.DataTickerView
import tv.zaltato.android.R

class NewsTickerView(context: Context, attrs: AttributeSet?) : DataTickerView<NewsTickerView.NewsItem>(context, attrs) {
    private val logo = try {
        // mutate gives this view its own drawable state, separate from other drawables loaded from
        // the same resource. The compat loader is the fallback if the direct call throws.
        context.getDrawable(R.drawable.logo_atv)!!.mutate()
    } catch (ignored: Exception) {
        ResourcesCompat.getDrawable(context.resources, R.drawable.logo_atv, null)!!
    }

    override suspend fun renderBitmap(data: Array<NewsItem>, height: Int): Bitmap? {
        val size = height - fontPadding * 2
        var totalWidth = 0f
        var count = 0
        for (item in data) {
            // Each headline costs its text width plus two sizes: a half-size gap, the logo one
            // size wide, and another half-size gap.
            val width = totalWidth + size * 2 + paint.measureText(item.headline)
            // Items are taken until the next one would push the width to 6000 or more. With size
            // 40 and 300-wide headlines, each costs 380, so 15 fit (5700) and the 16th stops the
            // loop. If even the first item is too wide, the result is null.
            if (width >= 6000f) { // Beware of huge bitmaps.
                break
            }
            count++
            totalWidth = width
        }
        if (totalWidth <= 0 || height <= 0) {
            return null
        }

        val result = createBitmap(ceil(totalWidth).toInt(), height)
        val canvas = Canvas(result)

        var position = 0f
        data.sliceArray(0 until count).forEach {
            // The baseline sits at height minus the padding, so descenders stay inside the bottom
            // padding.
            canvas.drawText(it.headline, position, height - fontPadding.toFloat(), paint)
            position += paint.measureText(it.headline)

            position += size * 0.5f
            // The logo is square, one size on each side, vertically inside the padding.
            logo.setBounds(position.roundToInt(), fontPadding, (position + size * 1.0f).roundToInt(), height - fontPadding)
            logo.draw(canvas)
            position += size * 1.0f

            position += size * 0.5f
        }

        return result
    }

    override val duration = 6000

    class NewsItem(val headline: String)
}
