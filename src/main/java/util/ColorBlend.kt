package util

import androidx.core.graphics.ColorUtils
import color.ColorEvaluator

/** Colour arithmetic of the K3 views. */
object ColorBlend {
    /** [from] at [fraction] 0, [to] at 1, channel by channel. */
    fun blend(fraction: Float, from: Int, to: Int): Int = ColorUtils.blendARGB(from, to, fraction)

    /** [color] with its alpha scaled by [fraction]. */
    fun withAlpha(fraction: Float, color: Int): Int =
        ColorUtils.setAlphaComponent(color, (((color ushr 24) * fraction).toInt()).coerceIn(0, 255))

    /** The evaluator the posters and inputs reach through this object. */
    val evaluator get() = ColorEvaluator
}
