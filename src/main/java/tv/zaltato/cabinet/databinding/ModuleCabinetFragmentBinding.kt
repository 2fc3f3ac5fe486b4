/*
 * Binds the cabinet fragment's FrameLayout root to its container view and its CabinetPanel. bind
 * casts the root to FrameLayout and finds both children by id beneath it.
 */
package tv.zaltato.cabinet.databinding

import android.view.View
import android.widget.FrameLayout
import androidx.viewbinding.ViewBinding
import cabinet.CabinetPanel
import tv.zaltato.android.R

/** Binding of layout/module_cabinet_fragment. */
class ModuleCabinetFragmentBinding(private val rootView: FrameLayout, @JvmField val cabinetContainer: View, @JvmField val cabinetPanel: CabinetPanel) : ViewBinding {
    override fun getRoot() = rootView

    companion object {
        @JvmStatic
        fun bind(view: View) = ModuleCabinetFragmentBinding(view as FrameLayout, view.findViewById(R.id.cabinetContainer), view.findViewById(R.id.cabinetPanel))
    }
}
