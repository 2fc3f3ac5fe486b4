/*
 * Draws an endless horizontal ticker of text pieces, each with an optional colour. A repeating
 * ValueAnimator pushes offsetX left. onDraw draws pieces from position onward, wrapping to the
 * first one, and once a piece has fully left the screen it moves position and offsetX on to the
 * next piece. setBank and setNews build piece lists for setData, which resets and restarts
 * scrolling only when the list changes. Size and visibility callbacks start or cancel the
 * animator.
 */
package tv.zaltato.dashboard.widgets

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.Log
import android.view.View
import kotlin.math.abs
import kotlin.math.roundToInt
import ticker.AnimationUpdateListener
import ticker.RepeatRunnable
import widgets.BankEntry as BankRate
import widgets.NewsItem

class NewsScrollView(
    context: Context,
    attrs: AttributeSet?
) : View(context, attrs) {
    private var paint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
        textSize = 18 * context.resources.displayMetrics.density
    }
    private var baselineY = 0f
    private var animator = ValueAnimator().apply {
        repeatMode = ValueAnimator.RESTART
        repeatCount = ValueAnimator.INFINITE
        interpolator = null
        // lastValue lives across callbacks, so each frame moves offsetX by the distance since the
        // last frame: going from 40 to 55 subtracts 15, and a restart that reports 5 subtracts 5.
        var lastValue = 0
        addUpdateListener {
            val value = it.animatedValue as Int
            // The animated value starts again from zero on every repeat
            offsetX -= if (value >= lastValue) value - lastValue else value
            lastValue = value
            invalidate()
        }
    }
    private var position = DEFAULT_INDEX
    private var offsetX = 0f
    var speed = 1f
    private var items: List<RepeatRunnable> = emptyList()
    fun startScroll() {
        // Before layout the width is 0 and nothing starts; onSizeChanged starts scrolling once a
        // width exists.
        if (width > 0) {
            animator.duration = 2000L
            // Runs 0 to 200·speed pixels every 2000 ms, so speed 1 scrolls about 100 px per
            // second.
            animator.setIntValues(0, (200 * speed).roundToInt())
            animator.start()
        }
    }

    override fun onDraw(canvas: Canvas) {
        val size = items.size
        var pos = position
        // An empty list or an out-of-range position draws nothing.
        if (pos < 0 || pos >= size) {
            return
        }
        var start = offsetX
        var counter = 0
        do {
            val item = items[pos]
            val defaultColor = paint.color
            val entry = when (item) {
                is AnimationUpdateListener -> item
            }
            paint.color = entry.color.takeIf { it != 0 } ?: defaultColor
            canvas.drawText(entry.text, start, baselineY, paint)
            paint.color = defaultColor
            start += paint.measureText(entry.text)
            pos++
            if (pos > items.lastIndex) {
                pos = 0
            }
            // When this piece's right edge is left of 0, it is off screen, so the next frame
            // starts at the following piece with offsetX at that edge.
            if (start < 0) {
                position = pos
                offsetX = start
            }
            counter++
        } while (start < width && counter < 30)
        // If 30 pieces still cannot fill the width, the state is logged and scrolling stops.
        if (counter >= 30 && start < width) {
            Log.d("NewsScrollView", "counter:$counter, start:$start, w:$width pos:$position ($pos), x:$offsetX, list:$items")
            animator.cancel()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val bounds = Rect()
        paint.getTextBounds("0", 0, 1, bounds)
        val contentHeight = height - paddingTop - paddingBottom
        // Centres the height of a digit vertically; for example height 40, no padding and a digit
        // 14 high give a baseline of 20 + 7 = 27.
        baselineY = paddingTop + contentHeight / 2f + bounds.height() / 2f
        if (visibility == VISIBLE && w > 0 && items.isNotEmpty() && !animator.isRunning) {
            startScroll()
        }
    }

    override fun onVisibilityAggregated(isVisible: Boolean) {
        super.onVisibilityAggregated(isVisible)
        if (isVisible) {
            if (!animator.isRunning) {
                startScroll()
            }
        } else {
            animator.cancel()
        }
    }

    fun setBank(data: List<BankRate>) {
        val list = mutableListOf<RepeatRunnable>()
        data.forEach {
            // Name and value with two decimals plus currency, led by non-breaking spaces; every
            // comma in the text becomes a dot.
            val rawText = "\u00a0\u00a0\u00a0${it.name}\u00a0%.2f${it.currency}".format(it.value)
            list.add(AnimationUpdateListener(rawText.replace(",", "."), 0))
            if (it.rate != 0f) {
                // A change smaller than 0.1 in size shows as "0.1%", so a rate of -2.4 becomes a
                // red "▼2.4%" piece after the value.
                val dElta = if (abs(it.rate) < 0.1f) "0.1%" else "%.1f%%".format(abs(it.rate))
                val color = if (it.rate > 0f) Color.GREEN else Color.RED
                list.add(AnimationUpdateListener("${if (it.rate > 0f) "\u25b2" else "\u25bc"}$dElta", color))
            }
        }
        setData(list)
    }

    fun setData(data: List<RepeatRunnable>) {
        // Pieces with empty text are dropped.
        val list = data.mapNotNull {
            val text = when (it) {
                is AnimationUpdateListener -> it.text
            }
            if (text.isNotEmpty()) it else null
        }
        // An equal list leaves the running scroll untouched; a different one restarts from the
        // first piece at offset 0.
        if (items != list) {
            animator.cancel()
            items = list
            position = DEFAULT_INDEX
            offsetX = 0f
            if (list.isNotEmpty()) {
                startScroll()
            }
        }
    }

    fun setNews(data: List<NewsItem>) {
        setData(data.map { AnimationUpdateListener(" \u2022 ${it.headline}", 0) })
    }

    companion object {
        private const val DEFAULT_INDEX = 0
    }
}
