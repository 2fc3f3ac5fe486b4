/*
 * Keeps one shared, observable record of the account's devices and syncs it with a remote devices
 * endpoint through JSON POST requests. updateDevices rebuilds the list and tells observers,
 * updateStates attaches what each known device is playing, and deviceAction sends one command for
 * one device and reports success or failure through a callback. Each TimeBlock works out locally
 * whether its device is blocked right now and when that answer next changes. All three network
 * calls, when made on the main looper, hand themselves to a named background thread and return at
 * once.
 */
package tv.zaltato.android.v2.data

import android.os.Looper
import android.util.Log

import java.util.Calendar

import kotlin.experimental.and

import org.json.JSONArray
import org.json.JSONObject

import tv.zaltato.android.AppSingleton
import tv.zaltato.android.data.Auth
import tv.zaltato.android.data.NetHelper
import tv.zaltato.android.v2.utils.MyObservable

object Devices : MyObservable<Devices.Observer>() {


    /**
     * Both methods have empty default bodies, so an observer overrides only the events it needs.
     */
    interface Observer {
        fun onChangeDevicesBlockDays(value: Byte, current: Boolean) {}
        fun onChangeDevicesList(mDevices: DeviceList) {}
    }

    interface UpdateCallback {
        fun onError(message: String)
        fun onSuccess()
    }

    interface DeviceActionCallback {
        fun onError(message: String)
        fun onSuccess()
    }


    /**
     * current is kept apart from devices; the list never holds the device flagged as current by
     * the server.
     */
    data class DeviceList(var current: Device?, val devices: ArrayList<Device>) {
        override fun toString(): String = "Devices(current=$current, devices=$devices)"
    }

    data class Device(
        val id: Int,
        val isCurrent: Boolean,
        val ip: String,
        val createTime: Long,
        val type: String,
        var pinned: Boolean,
        var hasPin: Boolean,
        var childControl: Boolean,
        var name: String,
        var tBlock: TimeBlock
    ) : MyObservable<Device.DeviceObserver>() {

        data class State(
            val time: Long,
            val chId: Int = -1,
            val name: String? = null,
            val title: String? = null
        )

        /**
         * Every assignment notifies this device's observers, even when the new value equals the
         * old one.
         */
        var state: State? = null
            set(v) {
                field = v
                notifyObserver {
                    for (obs in mObservers) {
                        obs.onStateUpdated()
                    }
                }
            }

        /**
         * Copies isCurrent into the block so that its day-change events can report whether they
         * concern the current device.
         */
        init {
            tBlock.current = isCurrent
        }

        /**
         * Replacing the block goes through here so the new block also gets the current flag.
         */
        var timeBlock: TimeBlock
            get() = tBlock
            set(value) {
                tBlock = value
                value.current = isCurrent
            }

        val blocked: Boolean
            get() = timeBlock.blocked

        /**
         * A null or missing channel_id leaves the previous state untouched. Otherwise time, name
         * and title must all be present, or a JSONException reaches the caller.
         */
        fun updateState(json: JSONObject) {
            if (!json.isNull("channel_id")) {
                val t = json.getLong("time")
                val ch = json.getInt("channel_id")
                val name = json.getString("name")
                val title = json.getString("title")
                state = State(t, ch, name, title)
            }
        }

        interface DeviceObserver {
            fun onStateUpdated()
        }

        // Days are a weekday bitmask (bit 0 = Monday); from/to are 15-minute slot indexes of the day
        class TimeBlock(
            days: Byte = 0,
            from: Int = 0,
            to: Int = 96
        ) {
            /**
             * Epoch millis of the next moment the blocked result may change. It is written only by
             * the blocked getter, and stays -1 until that getter is read.
             */
            var changeTime: Long = -1
            internal var current = false

            var from: Int = from
                private set

            var to: Int = to
                private set

            /**
             * Fires onChangeDevicesBlockDays on the Devices observers only when the mask really
             * changes.
             */
            var days: Byte = days
                private set(v) {
                    if (field != v) {
                        field = v
                        Devices.notifyObserver {
                            for (obs in Devices.mObservers) {
                                obs.onChangeDevicesBlockDays(v, current)
                            }
                        }
                    }
                }

            /**
             * For example, with days = 0b0000101 (Monday and Wednesday), day 2 gives 4 and 5 = 4,
             * so it is blocked, and day 1 gives 0, so it is not.
             */
            fun isDayBlocked(day: Int): Boolean = (1 shl day).toByte() and days > 0

            /**
             * days is assigned first, so an observer fired by the change still reads the old from
             * and to.
             */
            fun set(b: Byte, from: Int, to: Int) {
                days = b
                this.from = from
                this.to = to
            }

            /**
             * Each read recomputes from the clock in the app locale and, as a side effect, updates
             * changeTime.
             */
            val blocked: Boolean
                get() {
                    val now: Calendar = Calendar.getInstance(AppSingleton.getLocale())

                    // DAY_OF_WEEK is Sunday = 1, Monday = 2, so subtracting 2 maps Monday to 0 and
                    // Sunday to -1, which wraps to 6.
                    val today: Int = (now.get(Calendar.DAY_OF_WEEK) - 2)
                        .let { if (it < 0) it + 7 else it }

                    if ((1 shl today).toByte() and days > 0) {
                        // At 14:37 this is 14 * 4 + 37 / 15 = 56 + 2 = 58.
                        val nowIx = now.get(Calendar.HOUR_OF_DAY) * 4 + now.get(Calendar.MINUTE) / 15

                        // from is inclusive and to is exclusive. With from = 72 and to = 96, slot
                        // 58 is not blocked, and the next change is set to 18:00 today.
                        val blocked = from <= nowIx && to > nowIx

                        // Before the window, the next change is taken at today's from slot.
                        if (!blocked && nowIx < from) {

                            val hr = from / 4
                            val min = (from - (hr * 4)) * 15
                            now.set(Calendar.HOUR_OF_DAY, hr)
                            now.set(Calendar.MINUTE, min)
                            now.set(Calendar.SECOND, 0)
                            now.set(Calendar.MILLISECOND, 0)
                            changeTime = now.time.time

                        } else if (blocked && to < 96) {

                            // For to = 74, hr = 18 and min = 30, so the block ends at 18:30.
                            val hr = to / 4
                            val min = (to - hr * 4) * 15
                            now.set(Calendar.HOUR_OF_DAY, hr)
                            now.set(Calendar.MINUTE, min)
                            now.set(Calendar.SECOND, 0)
                            now.set(Calendar.MILLISECOND, 0)
                            changeTime = now.time.time
                        } else {
                            // This covers the time after today's window, and a block running to 96
                            // (end of day). The next check is just after midnight tomorrow.
                            now.add(Calendar.DAY_OF_YEAR, 1)
                            now.set(Calendar.HOUR_OF_DAY, 0)
                            now.set(Calendar.MINUTE, 0)
                            now.set(Calendar.SECOND, 5)
                            now.set(Calendar.MILLISECOND, 0)
                            changeTime = now.time.time
                        }

                        return blocked

                    }

                    // Today is not in the mask, so the result can only change tomorrow.
                    now.add(Calendar.DAY_OF_YEAR, 1)
                    now.set(Calendar.HOUR_OF_DAY, 0)
                    now.set(Calendar.MINUTE, 0)
                    now.set(Calendar.SECOND, 5)
                    now.set(Calendar.MILLISECOND, 0)
                    changeTime = now.time.time

                    return false
                }
        }
    }

    /**
     * Used as the lock for the list reads and writes below.
     */
    private val mDevices: DeviceList = DeviceList(null, ArrayList())

    fun setCurrentDevice(deviceJSON: JSONObject) {
        try {
            mDevices.current = makeDevice(deviceJSON)
        } catch (ex: Exception) {
            // Malformed device data is ignored
        }
    }

    fun updateDevices(callback: UpdateCallback? = null) {

        // A call on the main looper re-enters itself on a background thread, so the network
        // request below never runs on the UI thread.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            AppSingleton.addThread("GetDevices") { updateDevices(callback) }
            return
        }

        // Observers are told about the empty list before the request is made. current is not
        // cleared and is only replaced if the response flags a device as current.
        synchronized(mDevices) { mDevices.devices.clear() }

        notifyObserver {
            for (obs in mObservers) {
                obs.onChangeDevicesList(mDevices)
            }
        }

        try {
            val data = JSONObject().put("key", Auth.ottKey)
            val strData = JSONObject().put("method", "GetList").put("data", data).toString()
            val result = NetHelper.getJSON_POST(
                " https://user.tvservice.example/api/devices",
                strData
            )
            // A null response reaches neither onSuccess nor onError.
            if (result != null) {
                val array = JSONArray(result)
                for (i in 0 until array.length()) {
                    val devObj = array.getJSONObject(i)
                    val dev = makeDevice(devObj)
                    synchronized(mDevices) {
                        if (dev.isCurrent) {
                            mDevices.current = dev
                        } else {
                            mDevices.devices.add(dev)
                        }
                    }
                }
                // On an exception partway through the array, the devices added so far stay in the
                // list and onError is called.
                callback?.onSuccess()
                notifyObserver {
                    for (obs in mObservers) {
                        obs.onChangeDevicesList(mDevices)
                    }
                }
            }
        } catch (ex: Exception) {
            Log.e("GET_DEVICES", "ex: ${ex.message}")
            callback?.onError("GET_DEVICES Exception: ${ex.message}")
            ex.printStackTrace()
        }
    }

    /**
     * device_id, ipaddr, type and name are required and throw if missing. The flags default to
     * false and create_time to 0. Without time_block the device gets days = 0, so it is never
     * blocked.
     */
    private fun makeDevice(devObj: JSONObject): Device {
        val id = devObj.getInt("device_id")
        val isCur = devObj.optBoolean("current_device")
        val ip = devObj.getString("ipaddr")
        val createTime = devObj.optLong("create_time")
        val type = devObj.getString("type")
        val pinned = devObj.optBoolean("pinned")
        val hasPin = devObj.optBoolean("has_pincode")
        val ctrlCh = devObj.optBoolean("child_ctrl")
        val name = devObj.getString("name")
        val tBlock = if (!devObj.isNull("time_block")) {
            val tObj = devObj.getJSONObject("time_block")
            // Truncates the int to its low 8 bits.
            val days = tObj.getInt("days").toByte()
            val timeFrom = getTimeValue(tObj.getJSONArray("from"))
            val timeTo = getTimeValue(tObj.getJSONArray("to"))
            Device.TimeBlock(days, timeFrom, timeTo)
        } else {
            Device.TimeBlock()
        }

        return Device(id, isCur, ip, createTime, type, pinned, hasPin, ctrlCh, name, tBlock)
    }

    /**
     * Expects a JSON object keyed by device id as a string, with one state object per device.
     */
    fun updateStates(callback: UpdateCallback? = null) {


        if (Looper.getMainLooper() == Looper.myLooper()) {
            AppSingleton.addThread("GetDevices") { updateStates(callback) }
            return
        }

        try {

            val result = NetHelper.getJSON_POST(
                " https://user.tvservice.example/api/devices",
                JSONObject()
                    .put("method", "GetDeviceState")
                    .put(
                        "data", JSONObject()
                            .put("key", Auth.ottKey)
                            .put("lang", AppSingleton.getLang())
                    ).toString(),
                false
            )

            // A null response throws here, and the catch below reports it as onError.
            val obj = JSONObject(result!!)

            val cur = mDevices.current
            if (cur != null) {
                if (!obj.isNull(cur.id.toString())) {
                    val curObj = obj.getJSONObject(cur.id.toString())
                    cur.updateState(curObj)
                }
            }

            // Iterates a snapshot copy, so a concurrent updateDevices cannot change the collection
            // during the loop.
            for (dev in devicesList) {
                if (!obj.isNull(dev.id.toString())) {
                    val curObj = obj.getJSONObject(dev.id.toString())
                    dev.updateState(curObj)
                }
            }


            callback?.onSuccess()

        } catch (ex: Exception) {
            Log.e("DEVICES", "Exception: ${ex.message}")
            callback?.onError("Exception: ${ex.message}")
        }
    }

    // Converts [hour, minute] into a 15-minute slot index of the day
    private fun getTimeValue(jsonArray: JSONArray?): Int =
        if (jsonArray != null && jsonArray.length() == 2) {
            (jsonArray.getInt(0) * 4 + jsonArray.getInt(1) / 15)
        } else 0


    val currentDevice: Device?
        get() = synchronized(mDevices) { mDevices.current }

    /**
     * Returns a new list on each read; adding to it or removing from it does not touch the stored
     * devices.
     */
    val devicesList: ArrayList<Device>
        get() = synchronized(mDevices) {
            ArrayList(mDevices.devices)
        }

    /**
     * Returns the shared instance itself. The lock covers only the read of the reference, not
     * later use of the list.
     */
    val devices: DeviceList
        get() = synchronized(mDevices) { mDevices }


    /**
     * The data class equals compares every constructor property, including name, pinned and the
     * TimeBlock instance, not just id.
     */
    @Suppress("unused")
    fun remove(device: Device): Boolean {
        return mDevices.devices.remove(device)
    }


    internal fun checkPin(deviceId: Int, pinCode: String, callback: DeviceActionCallback) {
        deviceAction(
            "CheckPinCode",
            deviceId,
            "pincode" to pinCode as Any,
            callback
        )
    }

    /**
     * Wraps a single key/value pair into the array form.
     */
    internal fun deviceAction(
        method: String,
        deviceId: Int,
        data: Pair<String, Any?>,
        callback: DeviceActionCallback
    ) {
        deviceAction(method, deviceId, arrayOf(data), callback)
    }

    /**
     * Sends {"method": method, "data": {"key", "device_id", extra pairs}}. Extra pairs are put
     * last, so a pair named key or device_id replaces those values.
     */
    internal fun deviceAction(
        method: String,
        deviceId: Int,
        data: Array<Pair<String, Any?>>? = null,
        callback: DeviceActionCallback
    ) {

        if (Looper.getMainLooper() == Looper.myLooper()) {
            AppSingleton.addThread("DeviceAction") { deviceAction(method, deviceId, data, callback) }
            return
        }

        val request = JSONObject()
        request.put("method", method)
        val postData = JSONObject()
        postData.put("key", Auth.ottKey)
        postData.put("device_id", deviceId)

        data?.forEach {
            postData.put(it.first, it.second)
        }

        request.put("data", postData)

        val result = NetHelper.getJSON_POST(
            " https://user.tvservice.example/api/devices",
            request.toString()
        )

        if (result != null) {
            try {
                val data = JSONObject(result)
                var ok = false
                // ok wins over valid. A response with neither is treated as failure.
                if (!data.isNull("ok")) {
                    ok = data.getBoolean("ok")
                } else if (!data.isNull("valid")) {
                    ok = data.getBoolean("valid")
                }
                if (!ok) {
                    callback.onError("Negative Result for $method : $result")
                } else {
                    callback.onSuccess()
                }
            } catch (ex: Exception) {
                Log.e(javaClass.name, "Exception: ${ex.message}\n$result")
                callback.onError("Exception for $method: ${ex.message}\n$result")
            }
        }

    }

    /**
     * Observers are removed before the data is cleared, so nobody is notified of the emptied list.
     */
    fun clear() {
        unregisterAll()
        mDevices.current = null
        mDevices.devices.clear()
    }

    /**
     * Updates the flag locally only, on the current device or the first list entry with that id.
     * No observers are notified, and an unknown id changes nothing.
     */
    fun setPined(dev_id: Int, set: Boolean) {
        val cur = mDevices.current
        if (cur != null && cur.id == dev_id) {
            cur.pinned = set
        } else {
            for (dev in mDevices.devices) {
                if (dev.id == dev_id) {
                    Log.e("DEVICES", "OK")
                    dev.pinned = set
                    break
                }
            }
        }
    }
}
