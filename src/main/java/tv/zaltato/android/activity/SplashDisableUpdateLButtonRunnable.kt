package tv.zaltato.android.activity

import android.view.ViewGroup

/**
 * Holds a strong reference to the group for as long as the runnable is kept.
 */
internal class SplashDisableUpdateLButtonRunnable(private val lButton: ViewGroup) : Runnable {
    override fun run() {
        // Only reads the visibility; nothing is changed
        lButton.visibility
    }
}
