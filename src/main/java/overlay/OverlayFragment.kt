package overlay

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

/**
 * The screen the dashboard's catalogue button slides in over the main container. With the
 * argument REMOVE_BACKGROUND it draws no background of its own, so the screen under it shows
 * through; otherwise it takes the theme's window background. No file of the tree says what it
 * holds, so it is the plain container of the overlay.
 */
class OverlayFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = FrameLayout(inflater.context)
        if (arguments?.getBoolean(REMOVE_BACKGROUND) != true) {
            val value = TypedValue()
            if (inflater.context.theme.resolveAttribute(android.R.attr.windowBackground, value, true)) {
                root.setBackgroundResource(value.resourceId)
            }
        }
        return root
    }

    companion object {
        const val REMOVE_BACKGROUND = "REMOVE_BACKGROUND"
    }
}
