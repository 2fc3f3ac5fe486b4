package color

import android.content.Context
import android.content.res.Resources
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.TypedValue
import util.ColorBlend
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.utils.StaticHelper
import tv.zaltato.android.v2.utils.V2Helper

/** The colour helpers of the K3 posters and inputs, on [ColorBlend]. */
object ColorEvaluator {
    /** [from] at [fraction] 0, [to] at 1. */
    fun evaluate(fraction: Float, from: Int, to: Int): Int = ColorBlend.blend(fraction, from, to)

    /** [color] with its alpha scaled by [fraction]. */
    fun scaleAlpha(fraction: Float, color: Int): Int = ColorBlend.withAlpha(fraction, color)

    fun blend(fraction: Float, color: Int): Int = ColorBlend.withAlpha(fraction, color)

    fun tint(drawable: Drawable?, color: Int) {
        drawable?.setTint(color)
    }

    @JvmName("tintDrawable")
    fun Drawable.tint(color: Int) = setTint(color)

    /** The colour a theme attribute of [context] resolves to. */
    fun resolveColor(context: Context, attr: Int): Int =
        TypedValue().also { context.theme.resolveAttribute(attr, it, true) }.data

    /**
     * The unit word for [count]: [unit] 0 days, 1 minutes, 2 hours, in the 1 / 2-4 / 5-20 form the
     * number takes. The app has only the short forms of minutes and hours, so [full] changes none.
     */
    fun plural(resources: Resources, count: Int, unit: Int, full: Boolean): String {
        val context = AppSingleton.getAppContext()
        return if (unit == 0) V2Helper.getStringByNumber(context, count, 2) else StaticHelper.getPlural(context, count, unit == 2)
    }

    /** [text] in lines that fit [width] with [paint], broken between words, at most [lines]; the last ends with "…" when text is left over. */
    fun wrap(text: String, width: Int, paint: Paint, lines: Int): Array<String> {
        val out = ArrayList<String>()
        var rest = text.trim()
        while (rest.isNotEmpty() && out.size < lines) {
            var n = paint.breakText(rest, true, width.toFloat(), null)
            if (n < rest.length) {
                if (out.size == lines - 1) {
                    n = paint.breakText(rest, true, width - paint.measureText("…"), null)
                    out.add(rest.substring(0, n).trimEnd() + "…")
                    break
                }
                rest.lastIndexOf(' ', n).takeIf { it > 0 }?.let { n = it }
            }
            out.add(rest.substring(0, n).trimEnd())
            rest = rest.substring(n).trimStart()
        }
        return out.toTypedArray()
    }
}
