package extensions

import androidx.core.graphics.ColorUtils
import kotlin.math.roundToInt

/** [color] with its alpha set to [alpha] (0 to 1). */
fun withAlpha(alpha: Float, color: Int): Int = ColorUtils.setAlphaComponent(color, (alpha.coerceIn(0f, 1f) * 255).roundToInt())
