/*
 * Gathers the cabinet profile layout's views, from its three panels to the tabs and pager, into
 * one object. bind needs an InterfaceLayout root, since it casts the view before looking up each
 * id under it. It passes the results in constructor order.
 */
package tv.zaltato.cabinet.databinding

import android.view.View
import android.widget.ImageView
import androidx.viewbinding.ViewBinding
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import tv.zaltato.android.R
import tv.zaltato.cabinet.CabinetFormButton
import tv.zaltato.cabinet.profile.ProfileFab
import tv.zaltato.common.interface_layout.InterfaceLayout

/** Binding of layout/cabinet_profile. */
class CabinetProfileBinding(
    private val rootView: InterfaceLayout,
    @JvmField val panelTop: View,
    @JvmField val panelMiddle: View,
    @JvmField val panelBottom: View,
    @JvmField val profileCard: View,
    @JvmField val poster: ImageView,
    @JvmField val editButton: ProfileFab,
    @JvmField val changeProfile: CabinetFormButton,
    @JvmField val tabs: TabLayout,
    @JvmField val pager: ViewPager2,
) : ViewBinding {
    /**
     * Returns the same InterfaceLayout instance that bind received.
     */
    override fun getRoot() = rootView

    companion object {
        /**
         * Exposed to Java as a static bind(View), like the other bindings here.
         */
        @JvmStatic
        fun bind(view: View) = CabinetProfileBinding(
            view as InterfaceLayout, view.findViewById(R.id.panelTop), view.findViewById(R.id.panelMiddle), view.findViewById(R.id.panelBottom),
            view.findViewById(R.id.profileCard), view.findViewById(R.id.poster), view.findViewById(R.id.editButton),
            view.findViewById(R.id.changeProfile), view.findViewById(R.id.tabs), view.findViewById(R.id.pager)
        )
    }
}
