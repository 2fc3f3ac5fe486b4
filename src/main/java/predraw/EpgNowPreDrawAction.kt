package predraw

import android.view.View

/** Fades the info bar's "now" block in once it is laid out for the new channel. */
class EpgNowPreDrawAction(private val view: View) : Runnable {
    override fun run() {
        view.animate().alpha(1f).setDuration(150).start()
    }
}
