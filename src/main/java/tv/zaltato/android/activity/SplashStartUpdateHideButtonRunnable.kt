/*
 * When run, hides the given button group and removes it from layout.
 */
package tv.zaltato.android.activity

import android.view.View
import android.view.ViewGroup

internal class SplashStartUpdateHideButtonRunnable(private val lButton: ViewGroup) : Runnable {
    override fun run() {
        lButton.visibility = View.GONE
    }
}
