package util

import android.graphics.Matrix

object MatrixHelper {
    /** A matrix that moves by [dx], [dy]. */
    fun translationMatrix(dx: Float, dy: Float) = Matrix().apply { setTranslate(dx, dy) }
}
