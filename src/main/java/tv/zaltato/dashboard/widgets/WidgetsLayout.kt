/*
 * A LinearLayout that paints an optional focusDrawable on top of its children across its whole
 * area. The setter and the size callback keep the drawable's bounds equal to the view.
 * drawableStateChanged keeps its state in step with the view's state. The view acts as the
 * drawable's callback, and verifyDrawable accepts it, so the drawable can invalidate the layout.
 */
package tv.zaltato.dashboard.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.widget.LinearLayout

class WidgetsLayout(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {
    var focusDrawable: Drawable? = null
        set(value) {
            // The replaced drawable no longer invalidates this view.
            field?.callback = null
            value?.callback = this
            // A drawable set after layout takes the current size and state at once, as
            // onSizeChanged and drawableStateChanged would not run again for it.
            value?.setBounds(0, 0, width, height)
            if (value?.isStateful == true) value.state = drawableState
            field = value
            invalidate()
        }

    init {
        // Without this, the layout skips its own draw pass and the focusDrawable would never be
        // painted.
        setWillNotDraw(false)
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        focusDrawable?.draw(canvas)
    }

    override fun drawableStateChanged() {
        super.drawableStateChanged()
        if (focusDrawable?.isStateful == true) {
            focusDrawable?.state = drawableState
        }
    }

    override fun jumpDrawablesToCurrentState() {
        super.jumpDrawablesToCurrentState()
        focusDrawable?.jumpToCurrentState()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        focusDrawable?.setBounds(0, 0, w, h)
    }

    override fun verifyDrawable(who: Drawable): Boolean =
        super.verifyDrawable(who) || who == focusDrawable
}
