/*
 * Connects the devices section of the right panel to the Devices data source. On construction it
 * installs a DevicesForm with a DevicesPoster and a DevicesPostersAdapter, registers as an
 * observer and applies the current list at once. Each list change gives the poster the current
 * device and the adapter a copied list. The poster's device id reaches opened content both when
 * that content is created and when the poster changes.
 */
package tv.zaltato.android.v2.ui.right.devices

import android.content.Context

import tv.zaltato.android.v2.data.Devices
import tv.zaltato.android.v2.ui.right.RightDriver
import tv.zaltato.android.v2.ui.right.RightOpenedContent

class DevicesDriver(contex: Context) : RightDriver(contex), Devices.Observer, DevicesForm.OnRemoveListener {

    private val mAdapter: DevicesPostersAdapter

    init {

        // The remove listener is attached right away, so removing a device reselects the first
        // poster.
        form = DevicesForm(contex)
        (form as DevicesForm).onRemoveListener = this

        mAdapter = DevicesPostersAdapter()
        postersAdapter = mAdapter

        // The poster must exist before onChangeDevicesList runs below, because that method casts
        // form.mPoster to DevicesPoster.
        form!!.setPoster(DevicesPoster(contex))

        Devices.registerObserver(this)
        // Applies the current list immediately rather than waiting for the first change
        // notification.
        onChangeDevicesList(Devices.devices)
    }

    override fun onDeviceRemove() {
        selectPoster(0, true)
    }

    override fun onPosterChanged() {
        if (form!!.mPoster is DevicesPoster) {
            // A poster with no device or no id leaves the opened content unchanged.
            val id = (form!!.mPoster as DevicesPoster).mDevice?.id
            if (id != null) {
                (mOpenedContent as DevicesOpenedContent?)?.setDeviceId(id)
            }
        }
    }

    override fun getAnalyticsName(): String {
        return "devices"
    }

    /*
    * Devices.Observer methods
    * Start
    ***************************************************************/
    override fun onChangeDevicesList(mDevices: Devices.DeviceList) {
        (form?.mPoster as DevicesPoster).data = mDevices.current
        // A new ArrayList is passed, so the adapter does not hold the observer's own list.
        mAdapter.setDevices(ArrayList(mDevices.devices))
    }

    /*
    * Devices.Observer methods
    * End
    ***************************************************************/

    override fun getOpenedContent(): RightOpenedContent? {
        val content = DevicesOpenedContent(context)

        if (form!!.mPoster is DevicesPoster) {
            val id = (form!!.mPoster as DevicesPoster).mDevice?.id
            if (id != null) {
                content.setDeviceId(id)
            }
        }

        return content
    }

    override fun onVisibleChange(state: Boolean) {
        mAdapter.onVisibleChange(state)
    }

    /**
     * Drops this driver from the Devices observers when the object is finalized.
     */
    override fun finalize() {
        Devices.unregisterObserver(this)
    }

}
