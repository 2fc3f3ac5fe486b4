/*
 * Keeps the screen immersive: each time insets arrive with the system bars showing, it asks the
 * controller to hide them.
 */
package ui

import android.view.View
import android.view.WindowInsets
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

/** Hides the system bars again whenever they show. */
class InsetsListener(private val controller: WindowInsetsControllerCompat) : View.OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, insets: WindowInsets): WindowInsets {
        if (WindowInsetsCompat.toWindowInsetsCompat(insets, view).isVisible(WindowInsetsCompat.Type.systemBars())) {
            controller.hide(WindowInsetsCompat.Type.systemBars())
        }
        // The insets are passed on to the view's own handling, so the view treats them as it would
        // without this listener.
        return view.onApplyWindowInsets(insets)
    }
}
