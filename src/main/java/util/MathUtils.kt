package util

object MathUtils {
    /** [base] moved by the [parts]th part of the way from [start] to [end]. */
    fun interpolate(end: Float, start: Float, parts: Float, base: Float) = base + (end - start) / parts
}
