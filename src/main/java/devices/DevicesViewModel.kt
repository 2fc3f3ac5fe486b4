package devices

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import base.BaseModel
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import tv.zaltato.android.data.Auth
import tv.zaltato.android.data.NetHelper

/**
 * The devices form's data: the account's devices and the settings of the selected one (its PIN,
 * pin mark, child mode, viewing limit and name), saved to the devices API as they change, and its
 * viewing statistics.
 */
class DevicesViewModel : BaseModel() {
    /** The statistics: the most watched channels and each week's quarter hours, by day. */
    class StatData(val legend: List<Legend>, val usage: List<Usage>, val count: Int) {
        class Legend(val id: Int, val count: Int)

        /** One week from [time] (ms): for each day, the channel of each watched quarter hour. */
        class Usage(val ids: List<List<Int>>, val time: Long)
    }

    var devices = arrayOf<DevicesApi.DevicesState>()
    var selectedId = -1
        private set

    val active = MutableLiveData(false)
    val buttonEnabled = MutableLiveData(false)
    val enabled = MutableLiveData(false)
    val childMode = MutableLiveData(false)
    val days = MutableLiveData(0)
    val range = MutableLiveData(0 to 1440)
    val deleteDisabled = MutableLiveData(true)
    val name = MutableLiveData("")
    val stat = MutableLiveData<StatData?>()

    fun selectedDevice() = devices.find { it.id == selectedId }

    override suspend fun getData(): Boolean {
        devices = DevicesApi.list(error)?.toTypedArray() ?: return false
        return devices.isNotEmpty()
    }

    fun select(id: Int) {
        selectedId = id
        update()
        stat.value = null
        viewModelScope.launch { withContext(Dispatchers.IO) { loadStat(id) }.let { if (id == selectedId) stat.value = it } }
    }

    /** The selected device's settings, shown again. */
    fun update() {
        val device = selectedDevice()
        buttonEnabled.value = device != null
        device ?: return
        active.value = device.active
        enabled.value = device.pinned
        childMode.value = device.schedule.childLive.value
        days.value = device.schedule.daysLive.value?.toInt() ?: 0
        range.value = device.schedule.start to device.schedule.end
        deleteDisabled.value = device.default
        name.value = device.name
    }

    /** Sends the child mode and the viewing limit of the selected device; the device keeps them once both are stored. */
    fun save() {
        val device = selectedDevice() ?: return
        val child = childMode.value ?: false
        val mask = days.value ?: 0
        val (from, to) = range.value ?: (0 to 1440)
        viewModelScope.launch {
            if (!DevicesApi.action("SetChildControl", device.id, arrayOf("state" to child), error)) return@launch
            // The API takes times as [hour, minute].
            val time = { minutes: Int -> JSONArray().put(minutes / 60).put(minutes % 60) }
            if (!DevicesApi.action("SetTimeBlock", device.id, arrayOf("days" to mask, "from" to time(from), "to" to time(to)), error)) return@launch
            device.device.childControl = child
            device.device.timeBlock.set(mask.toByte(), from / 15, to / 15)
            device.schedule.start = from
            device.schedule.end = to
            device.schedule.childLive.value = child
            device.schedule.daysLive.value = mask
            onSave?.invoke()
        }
    }

    /** Pins or unpins [device]; [enabled] follows once the server has it. */
    suspend fun setEnabled(device: DevicesApi.DevicesState, value: Boolean) {
        if (DevicesApi.action(if (value) "SetPin" else "UnPin", device.id, null, error)) {
            device.device.pinned = value
        }
        if (device.id == selectedId) enabled.value = device.pinned
    }

    /** A new PIN for the selected device ([activate]), or its PIN checked; true when the server takes it. */
    suspend fun setPin(activate: Boolean, code: String): Boolean {
        val device = selectedDevice() ?: return false
        val ok = DevicesApi.action(if (activate) "SetPinCode" else "CheckPinCode", device.id, arrayOf("pincode" to code), error)
        if (ok && activate) {
            device.device.hasPin = true
            active.value = true
        }
        return ok
    }

    /** The device's viewing of the last days (GetDeviceViews), by week. */
    private fun loadStat(id: Int): StatData? = try {
        val request = JSONObject().put("method", "GetDeviceViews")
            .put("data", JSONObject().put("key", Auth.getOttKey()).put("device_id", id))
        val days = JSONArray(NetHelper.getJSON_POST(" https://user.example/api/devices", request.toString()))
        val counts = HashMap<Int, Int>()
        val weeks = sortedMapOf<Long, Array<MutableList<Int>>>()
        val calendar = Calendar.getInstance()
        for (i in 0 until days.length()) {
            val day = days.getJSONObject(i)
            calendar.timeInMillis = day.getLong("date") * 1000
            // Monday is day 0 of a week.
            val weekDay = (calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7
            calendar.add(Calendar.DAY_OF_YEAR, -weekDay)
            calendar.set(Calendar.HOUR_OF_DAY, 0)
            calendar.set(Calendar.MINUTE, 0)
            calendar.set(Calendar.SECOND, 0)
            calendar.set(Calendar.MILLISECOND, 0)
            val week = weeks.getOrPut(calendar.timeInMillis) { Array(7) { ArrayList() } }
            val slots = day.getJSONArray("list")
            for (j in 0 until slots.length()) {
                val channel = slots.getJSONArray(j).getInt(1)
                week[weekDay].add(channel)
                counts[channel] = (counts[channel] ?: 0) + 1
            }
        }
        StatData(
            counts.entries.sortedByDescending { it.value }.take(5).map { StatData.Legend(it.key, it.value) },
            weeks.map { (time, week) -> StatData.Usage(week.toList(), time) },
            counts.values.sum())
    } catch (e: Exception) {
        error.postValue("Error GetDeviceViews: ${e.message}")
        null
    }
}
