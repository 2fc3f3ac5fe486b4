package focusview

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** A frame that takes D-pad focus itself, such as a dashboard catalogue cell. */
open class FocusFrameLayout(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    init {
        isFocusable = true
    }
}
