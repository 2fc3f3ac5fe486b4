package tv.zaltato.android.activity

import android.view.ViewGroup

/**
 * Holds a strong reference to the group for as long as the runnable is kept.
 */
internal class SplashDisableUpdateLTextRunnable(private val lText: ViewGroup) : Runnable {
    override fun run() {
        // Only reads the visibility; nothing is changed
        lText.visibility
    }
}
