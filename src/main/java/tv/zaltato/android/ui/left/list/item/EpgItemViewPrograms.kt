/*
 * Draws one channel's programme guide as a horizontal strip of time blocks, where a fixed two-hour
 * window maps onto the view width and startTime marks one edge of it. Setting epg or startTime
 * picks the selected index, the first entry still running at startTime. onDraw lays blocks out
 * from that entry, either rightwards from startTime or, when reverse is set, leftwards from the
 * right edge, and records each block's horizontal span in drawItems. findItemAt and
 * getItemPosition answer from those spans, so they reflect only the latest draw. getNextTime and
 * getPrevTime return neighbouring programme boundaries for stepping startTime through the guide.
 */
package tv.zaltato.android.ui.left.list.item

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import tv.zaltato.android.R
import appcore.AppConfig
import appcore.ProgressProvider
import channelepg.ChannelEpgLoader
import channelepg.EpgEntry
import androidx.core.content.ContextCompat

/**
 * Entry start and stop values are in seconds and are multiplied by 1000 wherever they are compared
 * with millisecond values such as startTime.
 */
class EpgItemViewPrograms(
    context: Context,
    attrs: AttributeSet,
) : View(context, attrs) {

    /**
     * Pixels per millisecond, set only in onSizeChanged. For example, a 720 px wide view gives 720
     * / 7.2e6 = 0.0001, so a 30 minute programme is 180 px wide.
     */
    var oneMsWidth = 0F
        private set
    /**
     * When true, startTime is the right edge and blocks extend back in time. When false, startTime
     * is the left edge and blocks extend forward.
     */
    var reverse = false

    /**
     * Scales the alpha of the focus overlay on focused entries. Each assignment redraws, so it can
     * be driven by an animation.
     */
    var focusFraction = 0F
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Coroutines launched by the epg setter run here, and that setter cancels them before starting
     * new ones.
     */
    private val scope = CoroutineScope(Dispatchers.Default)
    /**
     * An empty array means no genre filter. Otherwise, entries whose genre is not listed are drawn
     * with dimmed text.
     */
    var activeGenres = intArrayOf()
    /**
     * An empty array means no tag filter. Otherwise, entries sharing none of these tags are drawn
     * with dimmed text.
     */
    var activeTags = intArrayOf()

    private val backgroundColor: Int
    private val backgroundColorAlt: Int
    private val focusColor: Int
    private val accentColor: Int
    private val timelineColor: Int

    private val density: Float
    private val timeFormat: SimpleDateFormat
    private val strokeWidth: Float
    private val rect: RectF
    private val path: Path
    private val paint: Paint
    private val textPaint: TextPaint
    private val titlePaint: Paint
    /**
     * Pixel height of the digit "0" in the 16 sp title font, used to place the title baseline
     * below the time line.
     */
    private val textHeight: Int

    init {
        var typedValue = TypedValue()
        context.theme.resolveAttribute(R.attr.themeBg900, typedValue, true)
        backgroundColor = typedValue.data
        typedValue = TypedValue()
        context.theme.resolveAttribute(R.attr.themeBg800, typedValue, true)
        backgroundColorAlt = typedValue.data
        typedValue = TypedValue()
        context.theme.resolveAttribute(R.attr.colorText, typedValue, true)
        val textColor = typedValue.data
        typedValue = TypedValue()
        context.theme.resolveAttribute(R.attr.colorFocus, typedValue, true)
        focusColor = typedValue.data
        typedValue = TypedValue()
        context.theme.resolveAttribute(R.attr.colorAccent, typedValue, true)
        accentColor = typedValue.data
        timelineColor = ContextCompat.getColor(context, R.color.red_timeline)
        density = resources.displayMetrics.density
        val lang = AppConfig.language ?: Locale.getDefault().language
        // Any language other than "en" or "ru" is formatted with the "uk" locale.
        timeFormat = SimpleDateFormat("HH:mm", Locale((if (lang != "en" && lang != "ru") "uk" else lang)))
        // Border width of 1.5 dp, reused as the gap between blocks and as the unit for the text
        // inset.
        strokeWidth = density * 1.5F
        rect = RectF()
        path = Path()
        paint = Paint().also {
            it.strokeWidth = strokeWidth
        }
        textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).also {
            it.typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
            it.color = textColor
            val bounds = Rect()
            it.textSize = density * 14
            it.getTextBounds("0", 0, 1, bounds)
            @Suppress("UNUSED_VARIABLE")
            val textHeight = bounds.height()
        }
        val titleBounds = Rect()
        titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).also {
            it.typeface = Typeface.create("sans-serif-condensed", Typeface.NORMAL)
            it.color = textColor
            it.textSize = density * 16
            it.getTextBounds("0", 0, 1, titleBounds)
        }
        textHeight = titleBounds.height()
    }

    /**
     * Index into epg of the first entry drawn, or -1 when no entry ends at or after startTime, in
     * which case nothing but the background is drawn.
     */
    private var selectedIndex = -1

    var epg = emptyArray<EpgEntry>()
        set(value) {
            // Stops any loader still running for the previous list before the new list replaces
            // it.
            scope.coroutineContext.cancelChildren()
            field = value
            updateSelectedIndex()
            if (reverse && value.isNotEmpty()) {
                val chid = value.first().item.channelId
                scope.coroutineContext.cancelChildren()
                // In reverse mode, a loader is started on the Default dispatcher for the channel
                // of the first entry, receiving this view.
                scope.launch(block = ChannelEpgLoader(this@EpgItemViewPrograms, chid, null))
            }
        }

    var startTime = 0L // ms
        set(value) {
            // The value is clamped so that a forward view never starts before the current time and
            // a reverse view never ends after it.
            var t = value
            if (field != t) {
                val now = System.currentTimeMillis()
                if ((reverse && t > now) || (!reverse && t < now))
                    t = now
                field = t
                val len = epg.size
                // recompute the selected index only when the time is outside the selected item
                if (selectedIndex < 0 || selectedIndex >= len || epg[selectedIndex].item.start * 1000L > t || epg[selectedIndex].item.stop * 1000L < t) {
                    updateSelectedIndex()
                }
                invalidate()
            }
        }

    private val drawItems = ArrayList<DrawItem>()

    /**
     * Draws one block into the current rect, which onDraw has already set. Every inset or edge
     * change made here is undone before the next step uses rect, except the final text inset,
     * which is why onDraw records the span first.
     */
    private fun drawItem(canvas: Canvas, itemReference: EpgEntry, currentTime: Int) {
        val item = itemReference.item
        val focused = itemReference.focused

        val notGenre = activeGenres.isNotEmpty() && activeGenres.none {
            item.genre == it
        }
        val notTags = activeTags.isNotEmpty() && activeTags.none {
            item.tags.contains(it)
        }
        val dim = notGenre || notTags

        paint.color = backgroundColorAlt
        canvas.drawRect(rect, paint)
        if (focused) {
            // For example, a focus colour alpha of 255 with focusFraction 0.5 gives an overlay
            // alpha of 127.
            val alpha = (Color.alpha(focusColor) * focusFraction).toInt()
            paint.color = Color.argb(alpha, Color.red(focusColor), Color.green(focusColor), Color.blue(focusColor))
            canvas.drawRect(rect, paint)
        }
        // For the programme airing now, the block is shrunk by one stroke on top, bottom and its
        // trailing side, then filled with the darker background, leaving a lighter border around
        // it.
        if (item.start <= currentTime && item.stop > currentTime) {
            rect.inset(0F, strokeWidth)
            if (reverse)
                rect.left += strokeWidth
            else
                rect.right -= strokeWidth

            paint.color = backgroundColor
            canvas.drawRect(rect, paint)
            if (item.bookmark) {
                paint.color = accentColor
                path.reset()
                // Bookmarks get a filled right triangle with 8 dp legs in the block's top-left
                // corner.
                path.moveTo(rect.left + density * 8F, rect.top)
                path.lineTo(rect.left, rect.top)
                path.lineTo(rect.left, rect.top + density * 8F)
                path.close()
                canvas.drawPath(path, paint)
            }
            if (reverse)
                rect.left -= strokeWidth
            else
                rect.right += strokeWidth
            rect.inset(0F, -strokeWidth)
        } else if (item.bookmark) {
            paint.color = accentColor
            path.reset()
            path.moveTo(rect.left + density * 8F, rect.top)
            path.lineTo(rect.left, rect.top)
            path.lineTo(rect.left, rect.top + density * 8F)
            path.close()
            canvas.drawPath(path, paint)
        }

        if (itemReference.highlighted) {
            paint.color = 0x77FFFFFF
            canvas.drawRect(rect, paint)
        }
        // The progress bar occupies the bottom two strokes of the block. The red fill's width is
        // progress divided by the entry's length, so a progress of 900 on an 1800 long entry fills
        // half the bar.
        if (itemReference.showProgress) {
            val top = rect.top
            rect.top = rect.bottom - strokeWidth * 2
            paint.color = 0x80FFFFFF.toInt()
            canvas.drawRect(rect, paint)
            val progress = ProgressProvider.progress(item)
            if (progress > 0) {
                paint.color = timelineColor
                val right = rect.right
                rect.right = rect.left + progress.toFloat() / (item.stop - item.start) * rect.width()
                canvas.drawRect(rect, paint)
                rect.right = right
            }
            rect.top = top
        }

        // Text is clipped to the block inset by six strokes, so long titles never spill into
        // neighbouring blocks.
        rect.inset(strokeWidth * 6, strokeWidth * 6)
        canvas.save()
        canvas.clipRect(rect)

        textPaint.alpha = if (dim) 64 else 255
        titlePaint.alpha = if (dim) 64 else 255

        val time = "${timeFormat.format(item.start * 1000L)} - ${timeFormat.format(item.stop * 1000L)}"
        val width = max(textPaint.measureText(time), titlePaint.measureText(item.title))
        // Text stays at the block's left edge unless that edge is left of 8 dp and the text fits.
        // Then it is pulled right to 8 dp, but no further than needed to end at the block's right
        // edge. With density 2, left -50, right 300 and text width 100, r is 200, so x is 16.
        val x = if (rect.left >= 8 * density || width >= rect.width())
            rect.left
        else {
            val r = rect.right - width
            if (r < 8 * density) r else 8 * density
        }
        canvas.drawText(
            time, x,
            rect.centerY() - density * 4, textPaint
        )
        canvas.drawText(item.title, x, rect.centerY() + textHeight + density * 4, titlePaint)

        canvas.restore()
    }

    private fun updateSelectedIndex() {
        // startTime is converted to seconds here, and the first entry in array order whose stop is
        // at or after that moment is selected.
        val now = (startTime / 1000).toInt()
        val found = epg.firstOrNull { it.item.stop >= now }
        selectedIndex = if (found != null)
            epg.indexOf(found)
        else
            -1

        invalidate()
    }

    /**
     * Returns the entry whose recorded span from the last onDraw contains x position p, with the
     * left edge inclusive and the right edge exclusive. It returns null before any draw or when no
     * block covers p.
     */
    fun findItemAt(p: Float): EpgEntry? {
        drawItems.forEach { item ->
            if (item.from <= p && item.to > p) {
                if (item.position >= 0 && item.position < epg.size) {
                    return epg[item.position]
                }
            }
        }
        return null
    }

    /**
     * Returns the left x of the entry's last drawn block, clamped to 0. It also returns 0 when the
     * entry is not in epg or was not drawn.
     */
    fun getItemPosition(itemReference: EpgEntry): Int {
        val position = epg.indexOf(itemReference)
        if (position < 0)
            return 0
        var p = drawItems.firstOrNull {
            it.position == position
        }?.from ?: 0F
        if (p < 0)
            p = 0F
        return p.toInt()
    }

    /**
     * Finds the entry containing startTime and returns, in milliseconds, the start of the next
     * entry or, in reverse, the stop of the previous one. It falls back to startTime when there is
     * no such entry or neighbour.
     */
    fun getNextTime(): Long {
        val now = (startTime / 1000).toInt()
        val found = if (reverse)
            epg.firstOrNull {
                // In reverse, an entry whose stop equals the current second still counts as
                // containing it, so a right edge on a boundary matches the entry that just ended.
                return@firstOrNull now <= it.item.stop && it.item.start <= now
            }
        else
            epg.firstOrNull {
                return@firstOrNull now < it.item.stop && it.item.start <= now
            }

        val pos = if (found != null) epg.indexOf(found) else -1
        return if (pos >= 0) {
            val npos = if (reverse) pos - 1 else pos + 1
            if (npos in epg.indices)
                (if (reverse) epg[npos].item.stop else epg[npos].item.start) * 1000L
            else
                startTime
        } else
            startTime
    }

    /**
     * Steps the opposite way to getNextTime and returns the neighbour's start in milliseconds. The
     * result is clamped to the current time by the same rule as the startTime setter.
     */
    fun getPrevTime(): Long {
        var result = startTime
        val now = (startTime / 1000).toInt()
        val nowTime = System.currentTimeMillis()
        val found = epg.firstOrNull {
            return@firstOrNull now < it.item.stop && it.item.start <= now
        }
        val pos = if (found != null) epg.indexOf(found) else -1
        if (pos >= 0) {
            val npos = if (reverse) pos + 1 else pos - 1
            result = if (npos >= 0 && npos < epg.size)
                epg[npos].item.start * 1000L
            else
                startTime

            if (reverse && result > nowTime || !reverse && result < nowTime)
                result = nowTime
        }
        return result
    }

    @SuppressLint("DrawAllocation")
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        paint.style = Paint.Style.FILL

        // The background spans the full width, inset by one stroke at top and bottom to match the
        // blocks.
        rect.set(0F, strokeWidth, width.toFloat(), height - strokeWidth)
        paint.color = backgroundColor
        canvas.drawRect(rect, paint)

        // With no selected item only the background is drawn and drawItems is left empty.
        drawItems.clear()
        if (selectedIndex < 0)
            return

        val currentMs = System.currentTimeMillis()
        val currentTime = (currentMs / 1000).toInt()
        var position = selectedIndex
        drawItems.clear()

        if (reverse) {
            // items are laid out leftwards from the right edge
            while (true) {
                val epgEntry = epg[position]
                // The block's right edge sits at width plus the offset of the entry's stop from
                // startTime. An entry ending exactly at startTime therefore ends at the right
                // edge.
                val start = (epgEntry.item.stop * 1000L - startTime) * oneMsWidth + width
                val to = start - (epgEntry.item.stop - epgEntry.item.start) * 1000L * oneMsWidth
                rect.set(to + strokeWidth, strokeWidth, start - strokeWidth, height - strokeWidth)
                // The span is recorded before drawItem runs, because drawItem leaves rect inset
                // for the text.
                drawItems.add(DrawItem(rect.left, rect.right, position))
                position--
                drawItem(canvas, epgEntry, currentTime)
                // The loop stops once a block reaches the left edge or index 0 has been drawn.
                if (to <= 0 || position < 0)
                    break
            }
        } else {
            while (true) {
                val epgEntry = epg[position]
                // For example, at 0.0001 px/ms, an entry starting 10 minutes after startTime
                // begins at 60 px, and a 30 minute entry ends at 240 px.
                val start = (epgEntry.item.start * 1000L - startTime) * oneMsWidth
                val to = start + (epgEntry.item.stop - epgEntry.item.start) * 1000L * oneMsWidth
                rect.set(start + strokeWidth, strokeWidth, to - strokeWidth, height - strokeWidth)
                drawItems.add(DrawItem(rect.left, rect.right, position))
                position++
                drawItem(canvas, epgEntry, currentTime)
                // The loop stops once a block reaches the right edge or the last entry has been
                // drawn.
                if (to >= width || position >= epg.size)
                    break
            }
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The scale is recomputed only when the width changes. Height changes keep it.
        if (oldw != w) {
            // the view width spans two hours
            oneMsWidth = w / 7.2E6F
            invalidate()
        }
    }

    /**
     * Horizontal span of a drawn block, after its stroke gaps, and the index of its entry in epg.
     */
    data class DrawItem(val from: Float, val to: Float, val position: Int)
}
