package base

import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

/** Base of the Hilt generation's screens: a fragment over [layoutId] (0: no view); [screen] is the screen's number in the generation. */
abstract class BaseFragment(@LayoutRes layoutId: Int = 0, val screen: Int = 0) : Fragment(layoutId) {
    /** The page is shown (resumed). */
    open fun onShown() {}

    /** The page is left (paused). */
    open fun onExit() {}

    override fun onResume() {
        super.onResume()
        onShown()
    }

    override fun onPause() {
        onExit()
        super.onPause()
    }
}
