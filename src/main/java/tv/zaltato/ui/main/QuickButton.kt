package tv.zaltato.ui.main

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import kotlin.math.roundToInt
import tv.zaltato.common.views.IconButton

/**
 * Compact sidebar button: icon + rounded focus highlight.
 *
 * Подсветка фокуса масштабируется по `focusFraction` (0..1) родительского [IconButton].
 */
class QuickButton(context: Context, attrs: AttributeSet?) : IconButton(context, attrs, 0) {

    private val textBounds = Rect()

    // Скругление подсветки — 4dp.
    private val cornerRadius = context.resources.displayMetrics.density * 4
    // Отступ между иконкой и подписью — 4dp.
    private val gapPx = (context.resources.displayMetrics.density * 4).roundToInt()

    /**
     * textHeight is the height of the glyph "0" at this paint size. onDraw uses it to centre a
     * label vertically when the label does not fit inside the padding.
     */
    init {
        paint.textSize = textSize
        val ref = Rect()
        paint.getTextBounds("0", 0, 1, ref)
        textHeight = ref.height()
    }

    override fun onDraw(canvas: Canvas) {
        val fraction = focusFraction
        paint.color = Color.WHITE

        // Focus highlight
        if (fraction > 0f) {
            // Highlight opacity follows focus, so fraction 0.5 gives alpha 127.
            paint.alpha = (fraction * 255).toInt()
            // Рамка растёт от размера иконки (fraction = 0) до размера всей кнопки (fraction = 1).
            val inset = run {
                // With width 100 and an icon 40 wide, free is 30. At fraction 0.5 the inset is 15,
                // and at fraction 1 the rect reaches the view edges.
                val free = (width - (drawable?.bounds?.width() ?: 0)) / 2f
                (1f - fraction) * free
            }
            val insetY = run {
                val free = (height - (drawable?.bounds?.height() ?: 0)) / 2f
                (1f - fraction) * free
            }
            rectF.set(inset, insetY, width - inset, height - insetY)
            canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint)
        }

        // Иконка всегда рисуется непрозрачной, независимо от фокуса.
        drawable?.alpha = 255

        val icon = drawable
        if (icon != null) {
            // Icon + optional label, всё центрировано по горизонтали.
            paint.alpha = 255

            // Icon
            icon.draw(canvas)

            // Label
            val label = text
            if (label != null && label.isNotEmpty()) {
                // The label tint depends on fraction. The filter is cleared after drawing so the
                // next highlight pass is not tinted.
                paint.colorFilter = createDisabledFilter(fraction)
                val tw = paint.measureText(label)
                // textBounds is filled in onMeasure, so the label position relies on a measure
                // pass having run first.
                val ty = paddingTop.toFloat() + textBounds.height()
                canvas.drawText(label, (width - tw) / 2f, ty, paint)
                paint.colorFilter = null
            }
        } else {
            // No icon, just label
            val label = text
            if (label != null && label.isNotEmpty()) {
                paint.alpha = 255
                paint.colorFilter = createDisabledFilter(fraction)
                val tw = paint.measureText(label)
                val tx = (width - tw) / 2f
                // If the label plus vertical padding fits the height, the label sits from
                // paddingTop. Otherwise it is centred on textHeight.
                val ty = if (paddingTop + textBounds.height() + paddingBottom < height)
                    paddingTop.toFloat() - textBounds.top + textBounds.bottom / 2
                else
                    (height + textHeight) / 2f
                canvas.drawText(label, tx, ty, paint)
                paint.colorFilter = null
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val label = text
        if (label != null) {
            // A null label measures as an empty box, which makes labelExtra and the fallback width
            // 0.
            paint.getTextBounds(label, 0, label.length, textBounds)
        } else {
            textBounds.set(0, 0, 0, 0)
        }

        val widthSpecSize = android.view.View.MeasureSpec.getSize(heightMeasureSpec)
        val heightSpecMode = android.view.View.MeasureSpec.getMode(heightMeasureSpec)
        // Under AT_MOST the height is the label height plus padding, capped at the spec size. Under
        // UNSPECIFIED it is that height uncapped, and under EXACTLY it is the spec size.
        val naturalHeight = if (heightSpecMode != android.view.View.MeasureSpec.EXACTLY)
            (paddingTop + textBounds.height() + paddingBottom).let { if (it < widthSpecSize || heightSpecMode == android.view.View.MeasureSpec.UNSPECIFIED) it else widthSpecSize }
        else widthSpecSize

        // Зафиксируем высоту, которую сами выбрали (chosenHeight).
        val chosenHeight = naturalHeight

        val drawable = drawable
        val w: Int = if (drawable != null) {
            // The label sits above the icon, so its height plus gapPx is reserved at the top of
            // the icon area.
            val labelExtra = if (textBounds.height() > 0) textBounds.height() + gapPx else 0
            val contentW = paint.measureText(label ?: "").roundToInt()
            val iconAreaH = chosenHeight - paddingTop - paddingBottom - labelExtra
            // Icon width keeps the drawable's aspect ratio. A 24x24 icon in a 40px area becomes
            // 40px wide.
            val iconW = (drawable.intrinsicWidth.toFloat() / drawable.intrinsicHeight * iconAreaH).roundToInt()
            val intrinsic = maxOf(contentW, iconW) + paddingLeft + paddingRight

            // У drawable сменим bounds, чтобы иконка рисовалась нужной высоты по центру.
            val left = (android.view.View.resolveSize(intrinsic, widthMeasureSpec) - iconW) / 2
            // Bounds are set only here, because setDrawableBounds is empty and cannot overwrite
            // them.
            drawable.setBounds(left, paddingTop + labelExtra,
                    left + iconW, paddingTop + labelExtra + iconAreaH)
            intrinsic
        } else {
            // Без иконки ширину задаёт подпись.
            var fallback = 0
            // With no icon and no label text the button measures 0 wide.
            if (textBounds.width() > 0) fallback = textBounds.width() + paddingLeft + paddingRight
            fallback
        }

        setMeasuredDimension(android.view.View.resolveSize(w, widthMeasureSpec), chosenHeight)
    }

    override fun setDrawableBounds(drawable: Drawable?) {
        // Bounds задаются в onMeasure, не здесь.
    }
}
