/*
 * A RecyclerView that draws itself and clips the canvas to its own current clip bounds before
 * drawing.
 */
package tv.zaltato.android.v2.ui.right.social

import android.content.Context
import android.graphics.Canvas
import android.graphics.Rect
import android.util.AttributeSet
import android.util.TypedValue

import androidx.recyclerview.widget.RecyclerView

class SocialList @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        androidx.recyclerview.widget.RecyclerView(context, attrs, defStyleAttr) {

    private val mProgressYDiff: Float = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10f, resources.displayMetrics)
    private val mRect = Rect()

    init {
        // ViewGroups skip onDraw by default; this flag makes the onDraw override below actually
        // run.
        setWillNotDraw(false)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
    }

    override fun onDraw(canvas: Canvas) {
        // Reads the current clip into mRect and applies it again, so drawing stays within those
        // bounds.
        canvas.getClipBounds(mRect)
        canvas.clipRect(mRect)
        super.onDraw(canvas)
    }
}
