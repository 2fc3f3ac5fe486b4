/*
 * Holds the services cabinet's slider, form button and error icon, each found by id once in bind,
 * with the given view as root.
 */
package viewbinding

import android.view.View
import android.widget.ImageView
import androidx.viewbinding.ViewBinding
import tv.zaltato.android.R
import tv.zaltato.cabinet.CabinetFormButton
import tv.zaltato.cabinet.services.ServicesSlider

/** Binding of layout/cabinet_services. */
class CabinetServicesBinding(private val rootView: View, @JvmField val slider: ServicesSlider, @JvmField val button: CabinetFormButton, @JvmField val errorIcon: ImageView) : ViewBinding {
    override fun getRoot() = rootView

    companion object {
        /**
         * A missing id makes bind throw, as every parameter is non-null.
         */
        @JvmStatic
        fun bind(view: View) = CabinetServicesBinding(view, view.findViewById(R.id.slider), view.findViewById(R.id.button), view.findViewById(R.id.errorIcon))
    }
}
