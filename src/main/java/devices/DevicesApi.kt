package devices

import androidx.lifecycle.MutableLiveData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.zaltato.android.v2.data.Devices

/**
 * The account's devices for the K3 devices form, on the main version's [Devices] (its list and its
 * device actions on the devices API).
 */
object DevicesApi {
    /** What the form and its card show of one device; [device] is the main version's record. */
    class DevicesState(val device: Devices.Device) {
        val id get() = device.id

        /** The device this app runs on: the form opens with it, and it can't be deleted. */
        val default get() = device.isCurrent

        var name: String
            get() = device.name
            set(value) {
                device.name = value
            }

        /** Whether the device has a PIN (its settings are then changed behind it). */
        val active get() = device.hasPin
        val pinned get() = device.pinned

        /** The picture's file name on the device image server: the device's type. */
        val imageUrl get() = device.type

        /** The key the device signed in with; the main version's records don't keep it. */
        val key: String? = null

        /** The last channel and programme the device showed. */
        val state = MutableLiveData<Devices.Device.State?>(device.state)

        /** The viewing limit: days (bit 0 Monday), start and end in minutes of the day, child mode. */
        val schedule = Schedule(device.timeBlock, device.childControl)
    }

    class Schedule(block: Devices.Device.TimeBlock, child: Boolean) {
        val daysLive = MutableLiveData<Int?>(block.days.toInt())
        val childLive = MutableLiveData(child)
        var start = block.from * 15
        var end = block.to * 15
    }

    /** The account's devices, read anew from the server. */
    suspend fun list(error: MutableLiveData<String>): List<DevicesState>? = withContext(Dispatchers.IO) {
        var message: String? = null
        Devices.updateDevices(object : Devices.UpdateCallback {
            override fun onError(message0: String) {
                message = message0
            }

            override fun onSuccess() {}
        })
        Devices.updateStates()
        val failed = message
        if (failed != null) {
            error.postValue(failed)
            null
        } else {
            Devices.devices.let { list -> listOfNotNull(list.current) + list.devices }.map { DevicesState(it) }
        }
    }

    /** One action on a device; false, with the message in [error], when the server refuses it. */
    suspend fun action(method: String, id: Int, data: Array<Pair<String, Any?>>?, error: MutableLiveData<String>): Boolean =
        withContext(Dispatchers.IO) {
            var message: String? = "$method: no answer"
            Devices.deviceAction(method, id, data, object : Devices.DeviceActionCallback {
                override fun onError(message0: String) {
                    message = message0
                }

                override fun onSuccess() {
                    message = null
                }
            })
            message?.let { error.postValue(it) }
            message == null
        }

    suspend fun delete(id: Int, error: MutableLiveData<String>) = action("Delete", id, null, error)

    suspend fun rename(name: String, id: Int, error: MutableLiveData<String>) = action("Rename", id, arrayOf("name" to name), error)
}
