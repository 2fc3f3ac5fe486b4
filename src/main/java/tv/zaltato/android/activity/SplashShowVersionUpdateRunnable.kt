/*
 * When run, hides the given progress bar and removes it from layout.
 */
package tv.zaltato.android.activity

import android.view.View
import android.widget.ProgressBar

internal class SplashShowVersionUpdateRunnable(private val lProgress: ProgressBar) : Runnable {
    override fun run() {
        lProgress.visibility = View.GONE
    }
}
