package devices

import android.content.Context
import android.widget.FrameLayout
import tv.zaltato.android.v2.ui.common.PinEnter

/** The PIN pad over the devices form: the main version's [PinEnter], filling the form. */
class PinView(context: Context) : FrameLayout(context) {
    val pinEnter = PinEnter(context)

    init {
        isFocusable = true
        addView(pinEnter, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}
