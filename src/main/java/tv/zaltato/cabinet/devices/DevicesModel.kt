/*
 * Holds the devices screen state as StateFlows that the UI collects. At construction it starts
 * collecting the repository's device list. Each list that arrives rebuilds the Device wrappers and
 * the status map, ends loading, selects the current or first device and republishes the list.
 * selectDevice copies the chosen device's fields into one flow per property. While started, a job
 * asks the repository for fresh states every STATE_INTERVAL ms. Edits (PIN, rename, time block,
 * child control) call the repository in viewModelScope and report failures as text on errorFlow.
 */
package tv.zaltato.cabinet.devices

import android.animation.ValueAnimator
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import devicedata.ConnectionState
import devicedata.Device
import devicedata.DeviceItem
import devicedata.DevicesState
import devicedata.PendingSelection
import devicedata.PinState
import devicedata.ValueField
import devicesapi.DeviceStatus
import devicesapi.DevicesRepository
import devicesapi.Outcome
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import ott.OttService
import tv.zaltato.android.R

class DevicesModel(
    private val repository: DevicesRepository,
    private val ottService: OttService
) : ViewModel() {
    // Loading state
    private val loadingState = CompletableDeferred<Unit>()
    /**
     * Set to true when a collection of the device list starts, and back to false as each list
     * arrives.
     */
    private val isLoadingFlow = MutableStateFlow(false)
    val isLoadingState = isLoadingFlow.asStateFlow()

    // Selected device properties
    private val selectedDeviceState = MutableStateFlow<ValueField<*>?>(null)
    /**
     * Holds the selected device's action field as copied by selectDevice; it stays null until a
     * device is selected.
     */
    val selectedDeviceFlow = selectedDeviceState.asStateFlow()

    private val nameState = MutableStateFlow(ValueField("", false))
    val nameFlow = nameState.asStateFlow()

    private val statusState = MutableStateFlow(ValueField(false, false))
    val statusFlow = statusState.asStateFlow()
    private val isPinRequiredState = MutableStateFlow(false)

    val isPinRequiredFlow = isPinRequiredState.asStateFlow()

    private val isActionVisibleState = MutableStateFlow(false)
    val isActionVisibleFlow = isActionVisibleState.asStateFlow()

    private val isPinVerifiedState = MutableStateFlow(false)
    val isPinVerifiedFlow = isPinVerifiedState.asStateFlow()

    // Connection state
    private val connectionState = MutableStateFlow(ConnectionState.Idle)
    val connectionFlow = connectionState.asStateFlow()

    // Error messages
    private val errorChannel = MutableSharedFlow<String>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    /**
     * tryEmit never suspends here: with one extra slot and DROP_OLDEST, a message that is still
     * unread is replaced by the newer one.
     */
    val errorFlow = errorChannel.asSharedFlow()

    // Devices data
    private var devices = emptyList<Device>()
    /**
     * Changed only in selectDevice, which also mirrors it into selectedIdState so it can be
     * observed.
     */
    var selectedDeviceId: Long? = null
        private set
    private val selectedIdState = MutableStateFlow<Long?>(null)
    private val devicesState = MutableStateFlow(DevicesState(emptyList(), null))
    val devicesFlow = devicesState.asStateFlow()

    /**
     * Rebuilt from each list; devices for which repository.status gives null have no entry, so
     * lookups can return null.
     */
    private var deviceStatusMap = emptyMap<Long, DeviceStatus>()

    private var selectedDeviceJob: Job? = null
    private var deviceLoadJob: Job? = null

    /**
     * The polling job that isStarted reports on; startDeviceObserver relaunches it, and stop or a
     * change of selected device cancels it.
     */
    private var pinCheckJob: Job? = null
    private var isFocused = false

    init {
        deviceLoadJob?.cancel()
        selectedDeviceJob?.cancel()
        // The collection starts as soon as the model exists; openDevices restarts the same
        // collection.
        selectedDeviceJob = viewModelScope.launch { observeDevices() }
    }

    // Focus animation
    private val focusAnimator = ValueAnimator().apply {
        // The animator writes each frame into focusState, which is exposed as focusFlow and
        // backgroundAnimationFraction.
        addUpdateListener { animation -> focusState.value = animation.animatedValue as Float }
    }
    /**
     * isFocused is false at construction, so the fraction starts at 0.
     */
    private val focusState = MutableStateFlow(if (isFocused) 1F else 0f)
    val focusFlow = focusState.asStateFlow()

    private val pinState = MutableStateFlow(PinState())
    val pinFlow = pinState.asStateFlow()

    // Republishes the list when another device changed, refreshes the details when the selected one did
    private fun onDeviceUpdated(deviceId: Long) {
        // Any id other than the selected one, including the -1 passed by observeDevices, rebuilds
        // the items without the selected device and with no pending selection.
        if (selectedDeviceId != deviceId) {
            val deviceItems = devices.filter { it.id != selectedDeviceId }.map { device ->
                DeviceItem(device, deviceStatusMap[device.id])
            }
            devicesState.value = DevicesState(deviceItems, null)
        } else {
            // For the same id, selectDevice skips the id change and only re-reads the device's
            // fields into the flows.
            getSelectedDevice()?.let { selectDevice(it) }
        }
    }

    override fun onCleared() {
        focusAnimator.cancel()
    }

    /**
     * Until the selected device is verified, the PIN goes to setPin and success marks the device
     * verified. After that, the PIN goes to checkPin and its result is returned. Each failure
     * emits an error and returns false.
     */
    suspend fun checkPin(pin: String) =
        if (!isPinVerifiedState.value) {
            val selectedDevice = getSelectedDevice()
            if (selectedDevice == null) {
                errorChannel.tryEmit("Not found selected device")
                false
            } else when (val res = repository.setPin(selectedDevice.id, pin)) {
                is Outcome.Error -> {
                    errorChannel.tryEmit("Error set Pin: ${res.error}")
                    false
                }

                is Outcome.Success -> {
                    selectedDevice.pinVerified.value = true
                    // The selection can change while setPin suspends, so the shown flag is set
                    // only if this device is still selected.
                    if (selectedDeviceId == selectedDevice.id) {
                        isPinVerifiedState.value = true
                    }
                    true
                }
            }
        } else when (val res = repository.checkPin(pin)) {
            is Outcome.Error -> {
                errorChannel.tryEmit("Error check Pin: ${res.error}")
                false
            }

            is Outcome.Success -> res.value
        }

    /**
     * Searches the latest list, so it returns null when nothing is selected or the selected device
     * is no longer in the list.
     */
    fun getSelectedDevice() = selectedDeviceId?.let { id -> devices.find { it.id == id } }

    // Selects the device and publishes the list without it
    fun removeDevice(deviceId: Long) {
        // Saved before selectDevice overwrites it, so the PendingSelection carries the previous id
        // and the removed id.
        val oldSelectedDeviceId = selectedDeviceId
        // An unknown id leaves all state unchanged.
        val removedDevice = devices.find { it.id == deviceId } ?: return
        val newDevices = devices.filter { it.id != deviceId }
        val deviceItems = newDevices.map { device ->
            DeviceItem(device, deviceStatusMap[device.id])
        }
        selectDevice(removedDevice)
        devicesState.value = DevicesState(
            deviceItems, if (oldSelectedDeviceId == null) null
            else PendingSelection(oldSelectedDeviceId, deviceId)
        )
    }

    fun selectDevice(device: Device) {
        val newDeviceId = device.id
        // Only a new id cancels polling and restarts it when focused; choosing the same device
        // again just refreshes the flows.
        if (selectedDeviceId != newDeviceId) {
            pinCheckJob?.cancel()
            selectedDeviceId = newDeviceId
            selectedIdState.value = newDeviceId
            if (isFocused && newDeviceId != null) {
                startDeviceObserver()
            }
        }
        selectedDeviceState.value = device.action.value
        statusState.value = device.statusState.value
        isPinRequiredState.value = !device.pinFree
        nameState.value = device.nameState.value
        // Reset here, then updateActionVisibility recomputes it.
        isActionVisibleState.value = false
        isPinVerifiedState.value = device.pinVerified.value
        updateActionVisibility()
    }

    fun updateActionVisibility() {
        val action = getSelectedDevice()?.action
        // True only when the action is enabled and its target differs from its current status,
        // e.g. after updatePowerState sets a new target before the server confirms it.
        val newValue = action != null && action.currentStatus != action.targetStatus && action.enabled
        isActionVisibleState.value = newValue
    }

    fun startDeviceObserver() {
        pinCheckJob?.cancel()
        pinCheckJob = viewModelScope.launch { observePinCheck() }
    }

    // The screen's state, from the list and the selected device
    val currentDeviceId = selectedIdState.asStateFlow()
    val backgroundId = currentDeviceId
    val posterId = currentDeviceId
    val activeEntry = currentDeviceId
    val visibleDeviceIds = devicesFlow.map { it.items }
    val backgroundAnimationFraction get() = focusFlow
    val imageLoading = isLoadingState
    /** The channel the selected device plays, or null. */
    val videoId = devicesFlow.map { getSelectedDevice()?.let { device -> deviceStatusMap[device.id]?.channelId?.takeIf { it >= 0 } } }
    val audioTrack = statusFlow.map { it.value }
    val subtitles = isPinVerifiedFlow
    private val workdaysState = MutableStateFlow<Set<Int>>(emptySet())
    val workdays = workdaysState.asStateFlow()
    /**
     * Holds (from, to) in quarter hours; 0 to 96 spans the whole day, since 96 × 15 min is 1440
     * min.
     */
    private val scheduleState = MutableStateFlow(0 to 96)
    val inputClosed = MutableStateFlow(false)

    val entries get() = devices
    /** Image keys of the devices' posters: the channel each one plays. */
    val posters get() = deviceStatusMap.mapValues { it.value.channelId.toString() }

    /**
     * True while the polling loop runs, that is between start and stop or a change of device.
     */
    val isStarted get() = pinCheckJob?.isActive == true

    private suspend fun observeDevices() {
        isLoadingFlow.value = true
        repository.devices.collect { list ->
            devices = list.map { Device(it) }
            // The map is keyed by each source id converted to Long.
            deviceStatusMap = list.mapNotNull { device -> repository.status(device)?.let { device.id.toLong() to it } }.toMap()
            isLoadingFlow.value = false
            // Only the first list completes loadingState; later lists skip this step.
            if (!loadingState.isCompleted) loadingState.complete(Unit)
            // The current selection is kept if it is still in the new list, otherwise the first
            // device is chosen; an empty list selects nothing.
            val selected = getSelectedDevice() ?: devices.firstOrNull()
            if (selected != null) selectDevice(selected)
            onDeviceUpdated(-1)
        }
    }

    /** While started, asks for the devices' states every [STATE_INTERVAL] ms. */
    private suspend fun observePinCheck() {
        // The loop runs until the job is cancelled; delay is where cancellation takes effect.
        while (true) {
            repository.updateStates()
            delay(STATE_INTERVAL)
        }
    }

    fun start() = startDeviceObserver()

    fun stop() {
        pinCheckJob?.cancel()
    }

    /** The user touched the screen: the focus fraction animates to 1. */
    fun touchUi() {
        // Only the first touch animates, because nothing here sets isFocused back to false; from
        // then on, a change of device also starts polling.
        if (!isFocused) {
            isFocused = true
            focusAnimator.setFloatValues(focusState.value, 1f)
            focusAnimator.start()
        }
    }

    fun discoverSources() = repository.updateStates()

    fun openDevices() {
        selectedDeviceJob?.cancel()
        // Cancels the running collection first, so two collections never run at once.
        selectedDeviceJob = viewModelScope.launch { observeDevices() }
    }

    fun selectedDevice() = getSelectedDevice()

    suspend fun verifyPin(code: String) = checkPin(code)

    fun rename(entry: Device, name: String) {
        viewModelScope.launch {
            val res = repository.rename(entry.id, name)
            if (res is Outcome.Error) errorChannel.tryEmit("Error rename: ${res.error}")
            else entry.source.name = name
        }
    }

    fun update(entry: Device) = onDeviceUpdated(entry.id)

    fun unlock(entry: Device) {
        entry.pinVerified.value = true
        // The shown flag changes only if this device is the selected one.
        if (selectedDeviceId == entry.id) isPinVerifiedState.value = true
    }

    /** Days of the week from Monday (0) of the selected device's time block. */
    fun toggleWorkday(index: Int) {
        // Toggles membership; e.g. index 2 on {0, 2} gives {0}, and on {0} gives {0, 2}.
        workdaysState.value = workdaysState.value.let { if (index in it) it - index else it + index }
    }

    /** The time picker opens on the selected device's time block. */
    fun openTimePicker() {
        // With no selected device, the picker state is left as it was.
        val block = getSelectedDevice()?.source?.tBlock ?: return
        scheduleState.value = block.from to block.to
        workdaysState.value = (0..6).filter { block.isDayBlocked(it) }.toSet()
    }

    /** A range picked in minutes of the day, kept in quarter hours. */
    fun updateTimePicker(from: Int, to: Int) {
        // Integer division rounds down; e.g. 540 to 1050 (9:00 to 17:30) becomes 36 to 70, and 545
        // would also give 36.
        scheduleState.value = from / 15 to to / 15
    }

    /** Sends the picked days and hours as the selected device's time block. */
    fun turnSchedule() {
        val device = getSelectedDevice() ?: return
        // Builds a bit mask from the days; e.g. {0, 2} gives 1 or 4 = 5.
        val days = workdaysState.value.fold(0) { mask, day -> mask or (1 shl day) }
        val (from, to) = scheduleState.value
        viewModelScope.launch {
            // The local time block is updated only on success, with the mask stored as a byte.
            when (val res = repository.setTimeBlock(device.id, days, from, to)) {
                is Outcome.Error -> errorChannel.tryEmit("Error save time block: ${res.error}")
                is Outcome.Success -> device.source.tBlock.set(days.toByte(), from, to)
            }
        }
    }

    /** Child control on or off, as the radio button [checkedId] says. */
    fun updatePowerState(checkedId: Int) {
        val device = getSelectedDevice() ?: return
        // Any other checked id means off.
        val state = checkedId == R.id.powerOn
        // The target is set before the request, so the action shows as pending until a success
        // sets currentStatus to the same value.
        device.action.targetStatus = state
        updateActionVisibility()
        viewModelScope.launch {
            when (val res = repository.setChildControl(device.id, state)) {
                is Outcome.Error -> errorChannel.tryEmit("Error child control: ${res.error}")
                is Outcome.Success -> {
                    device.source.childControl = state
                    device.action.currentStatus = state
                    device.statusState.value = ValueField(state, false)
                    // For the selected device, this re-runs selectDevice so the status flows show
                    // the new state.
                    onDeviceUpdated(device.id)
                }
            }
        }
    }

    companion object {
        /**
         * 30 000 ms, so a refresh is requested every 30 seconds.
         */
        const val STATE_INTERVAL = 30_000L
    }
}
