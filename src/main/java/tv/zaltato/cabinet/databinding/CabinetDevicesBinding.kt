/*
 * Holds typed references to the views of the cabinet devices layout, so callers look each one up
 * only once. bind casts the given view to InterfaceLayout, so that view must be the layout's root,
 * and finds every other field by its id beneath it. The arguments are positional, so their order
 * in bind must match the constructor's. getRoot hands back the root as an InterfaceLayout.
 */
package tv.zaltato.cabinet.databinding

import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import androidx.viewbinding.ViewBinding
import com.google.android.material.tabs.TabLayout
import tv.zaltato.android.R
import tv.zaltato.cabinet.devices.DevicesRow
import tv.zaltato.cabinet.devices.DevicesSlider
import tv.zaltato.common.interface_layout.InterfaceLayout

/** Binding of layout/cabinet_devices. */
class CabinetDevicesBinding(
    private val rootView: InterfaceLayout,
    @JvmField val frame: View,
    @JvmField val poster: ImageView,
    @JvmField val tuner: View,
    @JvmField val bnsl: View,
    @JvmField val devices: DevicesRow,
    @JvmField val favorites: DevicesRow,
    @JvmField val start: View,
    @JvmField val reboot: View,
    @JvmField val restartSignal: View,
    @JvmField val sound: CheckBox,
    @JvmField val dhcp: TabLayout,
    @JvmField val days: LinearLayout,
    @JvmField val broadcastTime: DevicesSlider,
    @JvmField val turnSchedule: View,
    @JvmField val turnSchedulePowerStates: RadioGroup,
) : ViewBinding {
    /**
     * Typed as InterfaceLayout rather than View, so callers need no cast of their own.
     */
    override fun getRoot() = rootView

    companion object {
        /**
         * Lets Java call CabinetDevicesBinding.bind(view) as a plain static method, without
         * Companion.
         */
        @JvmStatic
        fun bind(view: View) = CabinetDevicesBinding(
            view as InterfaceLayout, view.findViewById(R.id.frame), view.findViewById(R.id.poster), view.findViewById(R.id.tuner),
            view.findViewById(R.id.bnsl), view.findViewById(R.id.devices), view.findViewById(R.id.favorites), view.findViewById(R.id.start),
            view.findViewById(R.id.reboot), view.findViewById(R.id.restartSignal), view.findViewById(R.id.sound), view.findViewById(R.id.dhcp),
            view.findViewById(R.id.days), view.findViewById(R.id.broadcastTime), view.findViewById(R.id.turnSchedule),
            view.findViewById(R.id.turnSchedulePowerStates)
        )
    }
}
