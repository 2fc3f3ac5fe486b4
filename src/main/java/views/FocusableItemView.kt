package views

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** An item of a list that takes focus itself (the remote's OK and arrows land on it). */
open class FocusableItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    init {
        isFocusable = true
    }
}
