package devicesapi

import javax.inject.Inject
import kotlin.coroutines.resume
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONArray
import tv.zaltato.android.v2.data.Devices

/** The result of a device request. */
sealed class Outcome<out T> {
    class Success<T>(val value: T) : Outcome<T>()
    class Error(val error: String) : Outcome<Nothing>()
}

/** A device's last state: the time of it and the channel it plays (-1: none). */
class DeviceStatus(val time: Long, val channelId: Int)

/** The account's devices, handing on to the main version's Devices (its requests to the devices API). */
class DevicesRepository @Inject constructor() {
    /** The devices: the list now and after each change; collecting asks the server for it. */
    private var known: List<Devices.Device> = emptyList()

    val devices: Flow<List<Devices.Device>> = callbackFlow {
        val observer = object : Devices.Observer {
            override fun onChangeDevicesList(mDevices: Devices.DeviceList) {
                known = synchronized(mDevices) { listOfNotNull(mDevices.current) + mDevices.devices }
                trySend(known)
            }
        }
        Devices.registerObserver(observer)
        Devices.updateDevices()
        awaitClose { Devices.unregisterObserver(observer) }
    }

    fun status(device: Devices.Device) = device.state?.let { DeviceStatus(it.time, it.chId) }

    /** Asks the server for the devices' states again. */
    fun updateStates() = Devices.updateStates()

    suspend fun setPin(deviceId: Long, pin: String) = action("SetPinCode", deviceId, arrayOf("pincode" to pin))

    /** Checks [pin] on the current device: true when the server accepts it. */
    suspend fun checkPin(pin: String): Outcome<Boolean> = suspendCancellableCoroutine { cont ->
        val current = known.firstOrNull { it.isCurrent } ?: known.firstOrNull()
        if (current == null) cont.resume(Outcome.Error("no device")) else
        Devices.checkPin(current.id, pin, object : Devices.DeviceActionCallback {
            override fun onSuccess() = cont.resume(Outcome.Success(true))
            override fun onError(message: String) = cont.resume(Outcome.Success(false))
        })
    }

    suspend fun rename(deviceId: Long, name: String) = action("Rename", deviceId, arrayOf("name" to name))

    suspend fun setChildControl(deviceId: Long, state: Boolean) = action("SetChildControl", deviceId, arrayOf("state" to state))

    /** The time block: [days] bits from Monday, [from] and [to] in quarter hours, sent as [hour, minute]. */
    suspend fun setTimeBlock(deviceId: Long, days: Int, from: Int, to: Int) = action(
        "SetTimeBlock", deviceId,
        arrayOf("days" to days, "from" to JSONArray().put(from / 4).put(from % 4 * 15), "to" to JSONArray().put(to / 4).put(to % 4 * 15))
    )

    private suspend fun action(method: String, deviceId: Long, data: Array<Pair<String, Any?>>): Outcome<Unit> =
        suspendCancellableCoroutine { cont ->
            Devices.deviceAction(method, deviceId.toInt(), data, object : Devices.DeviceActionCallback {
                override fun onSuccess() = cont.resume(Outcome.Success(Unit))
                override fun onError(message: String) = cont.resume(Outcome.Error(message))
            })
        }
}
