package tv.zaltato.ui.main

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** Hears the player controls' requests. */
interface PlayerListener {
    /** The controls' settings were asked for. */
    fun onControllerPrefsClicked()
}

/** The player screen's controls around its seek bar: a click on them asks for the player's settings. */
class PlayerControls(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    fun setListener(listener: PlayerListener?) {
        setOnClickListener(listener?.let { { _ -> it.onControllerPrefsClicked() } })
    }
}
