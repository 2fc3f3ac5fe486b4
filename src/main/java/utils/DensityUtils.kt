package utils

import java.util.Locale
import kotlin.math.roundToInt

/** Pixel sizes of the K3 views: the callers pass sizes already scaled by the density. */
object DensityUtils {
    fun dpToPx(px: Float): Int = px.roundToInt()

    fun dpToPxDouble(px: Double): Int = px.roundToInt()

    /** A payment scale as shown on its label: "2" for 2f, "1.5" for 1.5f. */
    fun formatScale(scale: Float): String =
        if (scale == scale.roundToInt().toFloat()) scale.roundToInt().toString() else String.format(Locale.US, "%.1f", scale)
}
