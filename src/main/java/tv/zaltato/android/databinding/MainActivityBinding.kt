/*
 * Typed access to the main activity layout: bind takes the inflated root and collects its video
 * surface, fragment container and no-network text by id.
 */
package tv.zaltato.android.databinding

import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.FragmentContainerView
import androidx.viewbinding.ViewBinding
import tv.zaltato.android.R

/** Binding of layout/main_activity. */
class MainActivityBinding(@JvmField val body: FrameLayout, @JvmField val video: SurfaceView, @JvmField val main: FragmentContainerView, @JvmField val noNetwork: TextView) : ViewBinding {
    override fun getRoot() = body

    companion object {
        /**
         * Expects the layout's root itself. The root is cast to FrameLayout and becomes body, and
         * the three children are looked up below it.
         */
        @JvmStatic
        fun bind(view: View) = MainActivityBinding(view as FrameLayout, view.findViewById(R.id.video), view.findViewById(R.id.main), view.findViewById(R.id.no_network))
    }
}
