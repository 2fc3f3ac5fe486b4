/*
 * Keeps the drawables of ImageSpans and the callbacks of ScrollingSpans in the shown text hooked
 * to this view only while it is attached to a window, so those spans can redraw it. Attach and
 * detach hook and unhook the current text, and setText unhooks the outgoing text before hooking
 * the incoming one.
 */
package tv.zaltato.common.views.scroll_span

import android.content.Context
import android.graphics.drawable.Drawable
import android.text.Spanned
import android.text.style.ImageSpan
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import spans.ScrollingSpan

class TextViewWithScrollSpan(context: Context, att: AttributeSet?) : AppCompatTextView(context, att) {
    /**
     * Held in a field so every ScrollingSpan receives this one instance and the attach check
     * compares against it.
     */
    private val invalidateCallback: () -> Unit = ::invalidate

    fun updateSpanCallbacks(text: CharSequence?, isAttached: Boolean) {
        if (text is Spanned) {
            // Every span over the whole text is fetched; only ImageSpan and ScrollingSpan are
            // handled and all other kinds are left alone.
            with(text.getSpans(0, text.length, Any::class.java)) {
                forEach {
                    when (it) {
                        is ImageSpan -> it.drawable.callback = if (isAttached) this@TextViewWithScrollSpan else null
                        is ScrollingSpan ->
                            if (isAttached) {
                                // An existing hook is kept rather than reassigned.
                                if (it.callback != invalidateCallback) {
                                    it.callback = invalidateCallback
                                }
                            } else {
                                if (it.callback !== null) {
                                    it.callback = null
                                }
                            }
                    }
                }
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Hooked after super so spans invalidate a view that is already attached.
        updateSpanCallbacks(text, true)
    }

    override fun onDetachedFromWindow() {
        // Unhooked before super so no span can invalidate the view once it is detached.
        updateSpanCallbacks(text, false)
        super.onDetachedFromWindow()
    }

    override fun setText(text: CharSequence?, type: BufferType?) {
        // this.text still holds the outgoing text here, so its spans are released before it is
        // replaced.
        updateSpanCallbacks(this.text, false)
        super.setText(text, type)
        // Hooks the spans of the passed argument, not of this.text after super.
        updateSpanCallbacks(text, true)
    }

    override fun verifyDrawable(who: Drawable): Boolean {
        super.verifyDrawable(who)
        // The result of super is ignored and every drawable is accepted.
        return true
    }
}
