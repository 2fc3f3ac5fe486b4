/*
 * A RecyclerView that draws itself, since setWillNotDraw(false) enables onDraw. It clips the
 * canvas to its current clip bounds before the normal drawing.
 */
package tv.zaltato.android.v2.ui.right

import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

class RightRecyclerView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {
    init {
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        canvas.clipRect(canvas.clipBounds)
        super.onDraw(canvas)
    }
}
