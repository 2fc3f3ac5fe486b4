package tv.zaltato.android.ui.auto_close

import android.content.Context
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView

/** The auto-off screen: the seconds left before the app closes, as m:ss in the middle. */
class AutoCloseView(context: Context?) : AppCompatTextView(context!!) {
    var timerTime = 0
        set(value) {
            field = value
            text = "%d:%02d".format(value / 60, value % 60)
        }

    init {
        gravity = Gravity.CENTER
        textSize = 48f
        isFocusable = true
    }
}
