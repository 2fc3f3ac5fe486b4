package devicedata

import devicesapi.DeviceStatus
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import tv.zaltato.android.v2.data.Devices

/** A value of a form field; [changed] while an edit is not yet accepted by the server. */
class ValueField<T>(value: T, changed: Boolean) {
    var value = value
        private set
    var changed = changed
        private set

    /** Takes [newValue] as an edit and has [commit] send it. */
    fun change(newValue: T, commit: () -> Unit) {
        value = newValue
        changed = true
        commit()
    }
}

/** The device's child control: [currentStatus] on the server, [targetStatus] asked for; [enabled] when the device has a PIN. */
class DeviceAction(var currentStatus: Boolean, var targetStatus: Boolean, val enabled: Boolean) {
    val value: ValueField<Boolean>? get() = ValueField(targetStatus, currentStatus != targetStatus)
}

/** How long an entered PIN unlocks a device, in milliseconds. */
private const val PIN_UNLOCK_TIME = 5 * 60 * 1000L

/** The PIN's unlock: [restart] unlocks now and locks again after PIN_UNLOCK_TIME. */
class PinTimeout(private val verified: MutableStateFlow<Boolean>) {
    private var job: Job? = null

    fun restart(onUnlock: () -> Unit) {
        job?.cancel()
        onUnlock()
        job = CoroutineScope(Dispatchers.Main).launch {
            delay(PIN_UNLOCK_TIME)
            verified.value = false
        }
    }
}

/** One of the account's devices, over the main version's Devices.Device. */
class Device(val source: Devices.Device) {
    val id: Long get() = source.id.toLong()
    val name = ValueField(source.name, false)
    val nameState = MutableStateFlow(name)
    val statusState = MutableStateFlow(ValueField(source.childControl, false))
    val pinFree: Boolean get() = !source.hasPin
    val pinVerified = MutableStateFlow(false)
    val pinTimeout = PinTimeout(pinVerified)
    val action = DeviceAction(source.childControl, source.childControl, source.hasPin)
}

/** A device of the list with its last known state. */
class DeviceItem(val device: Device, val status: DeviceStatus?) {
    val id get() = device.id
}

/** A previous selection [selectedId] given up when [removedId] was taken out of the list. */
class PendingSelection(val selectedId: Long, val removedId: Long)

/** The list shown, without the selected device. */
class DevicesState(val items: List<DeviceItem>, val pending: PendingSelection?) {
    fun isNotEmpty() = items.isNotEmpty()
}

/** The PIN entry of the selected device: its digits, and whether the last one was refused. */
class PinState(val code: String = "", val error: Boolean = false)

enum class ConnectionState { Idle, Connecting, Connected }
