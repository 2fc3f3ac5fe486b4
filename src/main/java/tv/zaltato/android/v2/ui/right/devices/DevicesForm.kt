/*
 * A right-panel form that shows one device's settings (a pinned switch, a time-block and
 * child-control slider, and buttons to save, rename and remove) and sends each change to the
 * server through Devices.deviceAction. The device arrives from a DevicesPoster, either through
 * onSetDevice or when mPoster is assigned, and the mDevice setter copies its name, pinned flag and
 * time block into the child views. Slider edits come back through onChange, which mirrors them
 * onto the poster and enables the save button only while they differ from the stored device.
 * Saving asks for a PIN first, then chains SetChildControl and SetTimeBlock, and posts every view
 * update to the main looper. D-pad keys move focus by hand between the slider, the switch and the
 * edit and remove buttons.
 */
package tv.zaltato.android.v2.ui.right.devices

import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.widget.TextView

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar

import org.json.JSONArray

import tv.zaltato.android.R
import tv.zaltato.android.activity.Main
import tv.zaltato.android.player.Player
import tv.zaltato.android.v2.UiDriver
import tv.zaltato.android.v2.data.Devices
import tv.zaltato.android.v2.ui.common.FullScreenEditView
import tv.zaltato.android.v2.ui.common.MyImageButton
import tv.zaltato.android.v2.ui.common.PinEnter
import tv.zaltato.android.v2.ui.right.Poster
import tv.zaltato.android.v2.ui.right.RightData
import tv.zaltato.android.v2.ui.right.RightFormButton
import tv.zaltato.android.v2.ui.right.RightFormSwitch
import tv.zaltato.android.v2.ui.right.RightFormTypical
import tv.zaltato.android.v2.utils.V2Helper

class DevicesForm @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    RightFormTypical(context, attrs, defStyleAttr), RightData.Observer, View.OnClickListener,
    DevicesSlider.Listener, DevicesPoster.SetDeviceListener {
    /**
     * Created in makeContent; the mDevice setter and updatePositions check isInitialized, because
     * they can run before it.
     */
    private lateinit var mButtonEdit: MyImageButton

    /**
     * Created in makeContent, like mButtonEdit.
     */
    private lateinit var mButtonRemove: MyImageButton

    /**
     * Assigning the same device does nothing. Assigning null changes only the field, so the views
     * keep showing the previous device's values.
     */
    var mDevice: Devices.Device? = null
        set(value) {
            if (field == value) return
            field = value

            value?.let { device ->
                if (::mButtonEdit.isInitialized)
                    mButtonEdit.setText(device.name)
                if (::mButtonRemove.isInitialized)
                    // Remove stays disabled for Devices.currentDevice, so the device this app runs
                    // on cannot be deleted from this form.
                    mButtonRemove.enable = mDevice != Devices.currentDevice
                mSwitch?.checked = device.pinned

                // The enable state is computed from the slider's values after setStates replaces
                // them with the device's.
                if (mControl != null) {
                    (mControl as DevicesSlider).setStates(device.timeBlock, device.childControl)
                    // Example: the device has childControl true and the slider, just reset,
                    // reports the same time block and true, so isEqualSettings is true and the
                    // save button is disabled.
                    if (mButton != null)
                        (mButton as RightFormButton).enable =
                            !isEqualSettings(
                                (mControl as DevicesSlider).mTimeBlock,
                                (mControl as DevicesSlider).childControl
                            )
                }
            }
        }

    /**
     * Called on the main looper after a Delete request finishes, whether it succeeded or failed.
     */
    var onRemoveListener: OnRemoveListener? = null

    /**
     * Lets the owner react once the device has been removed from the list.
     */
    interface OnRemoveListener {
        fun onDeviceRemove()
    }

    /**
     * Called by the DevicesPoster when its device changes.
     */
    override fun onSetDevice(device: Devices.Device?) {
        mDevice = device
    }

    /**
     * Slider callback; the poster previews the edited values, and save is enabled while they
     * differ from the stored device (always enabled when mDevice is null).
     */
    override fun onChange(timeBlock: Devices.Device.TimeBlock, childControl: Boolean) {
        if (mPoster is DevicesPoster)
            (mPoster as DevicesPoster).setValues(timeBlock, childControl)
        if (mButton != null)
            (mButton as RightFormButton).enable = !isEqualSettings(timeBlock, childControl)
    }

    /**
     * Replacing the poster first detaches this form from the old DevicesPoster. It resets the old
     * poster to its device's saved values (a default TimeBlock and false when it has none), so
     * unsaved slider edits are not left showing on it.
     */
    override var mPoster: Poster?
        get() = super.mPoster
        set(value) {
            val isPoster = super.mPoster is DevicesPoster
            if (isPoster) {
                (super.mPoster as DevicesPoster).setDeviceListener = null

                val device = (super.mPoster as DevicesPoster).mDevice
                (super.mPoster as DevicesPoster).setValues(
                    device?.timeBlock ?: Devices.Device.TimeBlock(),
                    device?.childControl == true
                )
            }
            super.mPoster = value

            // Only a DevicesPoster carries a device; any other poster clears mDevice.
            val posterIsDevice = value is DevicesPoster

            if (posterIsDevice)
                (value as DevicesPoster).setDeviceListener = this

            // If the new device is non-null and differs from the old one, the setter has already
            // loaded its saved values into the slider, so the next step copies those values to the
            // new poster.
            mDevice =
                if (posterIsDevice) (value as DevicesPoster).mDevice else null
            if (posterIsDevice)
                if (mControl is DevicesSlider)
                    (value as DevicesPoster).setValues(
                        (mControl as DevicesSlider).mTimeBlock,
                        (mControl as DevicesSlider).childControl
                    )
        }

    init {
        mHelperTextTitle = resources.getString(R.string.right_devices)
        // Each line of the description string becomes one entry of the helper text.
        mHelperText = resources.getString(R.string.right_devices_desc).split("\n").toTypedArray()
    }

    /**
     * Save button handler; it does nothing while the button is disabled or no device is set. A
     * device without a PIN opens the prompt in new-PIN mode, which calls setPinCode; otherwise the
     * prompt calls checkPinCode. Either path calls saveBlocks on success.
     */
    override fun onClick(v: View?) {
        if (mButton?.enable == true && mDevice != null) {
            val enter = PinEnter(context)
            enter.listener = (object : PinEnter.Listener {
                override fun setPinCode(pin: String) {
                    Devices.deviceAction(
                        "SetPinCode",
                        mDevice!!.id,
                        arrayOf(Pair("pincode", pin)),
                        object : Devices.DeviceActionCallback {
                            override fun onSuccess() {
                                // Marked locally so the next save goes through checkPinCode
                                // instead of asking for a new PIN.
                                mDevice!!.hasPin = true
                                saveBlocks(enter)
                            }

                            override fun onError(message: String) {
                                // Posted to the main looper so the PIN view and Snackbar are
                                // touched on the UI thread, whatever thread runs the callback.
                                Handler(Looper.getMainLooper()).post(object : Runnable {
                                    override fun run() {
                                        enter.setError(null)
                                        Snackbar.make(
                                            this@DevicesForm, "Error save Pin: $message",
                                            Snackbar.LENGTH_LONG
                                        ).show()
                                    }
                                })
                            }
                        })
                }

                override fun checkPinCode(pin: String) {
                    // Only a successful server check leads to saving; on failure the prompt gets
                    // setError and nothing is sent.
                    Devices.checkPin(mDevice!!.id, pin, object : Devices.DeviceActionCallback {
                        override fun onSuccess() {
                            saveBlocks(enter)
                        }

                        override fun onError(message: String) {
                            Handler(Looper.getMainLooper()).post(object : Runnable {
                                override fun run() {
                                    enter.setError(null)
                                }
                            })
                        }
                    })
                }
            })
            if (mDevice != null && !mDevice!!.hasPin)
                enter.setNewPin(true)
            (context as Main).addPopUpView(enter)
        }
    }

    /**
     * Reads the slider values before any request, so the values sent and later stored are the ones
     * present when the PIN was accepted. The time block is sent only after SetChildControl
     * succeeds, and mDevice is updated only after both succeed. If the second request fails, the
     * server already has the new child control but the local device keeps its old values.
     */
    private fun saveBlocks(pinView: PinEnter) {
        val childControl = (mControl as DevicesSlider).childControl
        val daysMask = (mControl as DevicesSlider).mDaysMask
        val from = (mControl as DevicesSlider).mTimeFrom
        val to = (mControl as DevicesSlider).mTimeTo
        Devices.deviceAction(
            "SetChildControl",
            mDevice!!.id,
            arrayOf(Pair("state", childControl)),
            object : Devices.DeviceActionCallback {
                override fun onSuccess() {
                    // Time slots are quarter hours; send them as [hour, minute]
                    var timeBloc = from / 4
                    val mTimeFrom = JSONArray()
                    mTimeFrom.put(timeBloc)
                    mTimeFrom.put((from - timeBloc * 4) * 15)
                    timeBloc = to / 4
                    val mTimeTo = JSONArray()
                    mTimeTo.put(timeBloc)
                    mTimeTo.put((to - timeBloc * 4) * 15)
                    Devices.deviceAction("SetTimeBlock", mDevice!!.id,
                        arrayOf(
                            Pair("days", daysMask),
                            Pair("from", mTimeFrom),
                            Pair("to", mTimeTo)
                        ),
                        object : Devices.DeviceActionCallback {
                            override fun onSuccess() {
                                mDevice!!.childControl = childControl
                                // With no days selected (daysMask 0), the stored range is
                                // normalized to slots 0 to 96, the whole day at four slots per
                                // hour.
                                mDevice!!.timeBlock
                                    .set(
                                        daysMask,
                                        if (daysMask > 0) from else 0,
                                        if (daysMask > 0) to else 96
                                    )

                                Handler(Looper.getMainLooper()).post(object : Runnable {
                                    override fun run() {
                                        // The stored device now matches the slider, so save is
                                        // disabled until the next edit.
                                        if (mButton != null)
                                            (mButton as RightFormButton).enable = false
                                        pinView.onClose()
                                        // Lets the player re-evaluate blocking with the new
                                        // settings.
                                        Player.getInstance().updateBlockStatus()
                                    }
                                })
                            }

                            override fun onError(message: String) {
                                Handler(Looper.getMainLooper()).post(object : Runnable {
                                    override fun run() {
                                        pinView.onClose()
                                        Snackbar.make(
                                            this@DevicesForm,
                                            "Error save TimeBlock: $message",
                                            Snackbar.LENGTH_LONG
                                        ).show()
                                    }
                                })
                            }
                        })
                }

                // The first request failed, so neither setting is sent or stored locally; the PIN
                // view closes and the error is shown.
                override fun onError(message: String) {
                    Handler(Looper.getMainLooper()).post(object : Runnable {
                        override fun run() {
                            pinView.onClose()
                            Snackbar.make(
                                this@DevicesForm, "Error save ChildControl: $message",
                                Snackbar.LENGTH_LONG
                            ).show()
                        }
                    })
                }
            })
    }

    /**
     * Returns false when no device is set, so callers treat the settings as changed.
     */
    private fun isEqualSettings(timeBlock: Devices.Device.TimeBlock, childControl: Boolean): Boolean {
        val device = mDevice ?: return false

        return childControl == device.childControl && timeBlock == device.timeBlock
    }

    /**
     * Builds the children in this order: save button, pinned switch, slider, remove button, edit
     * button. The save button's enabled state is computed only when a device is already set;
     * otherwise the mDevice setter sets it later.
     */
    override fun makeContent() {
        val button = RightFormButton(context)
        button.drawable = V2Helper.getDrawable(context, R.drawable.dialpad)
        button.text = context.getString(R.string.right_devices_button)
        button.setOnClickListener(this)
        addView(button)

        val rfs = RightFormSwitch(context)
        rfs.text = context.getString(R.string.right_devices_switch)
        rfs.checked = mDevice?.pinned == true
        rfs.darkHover = true
        rfs.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                onPinned()
            }
        })
        addView(rfs)

        val control = DevicesSlider(context)
        control.listener = this
        if (mDevice != null) {
            control.setStates(mDevice!!.timeBlock, mDevice!!.childControl)
            button.enable = !isEqualSettings(control.mTimeBlock, control.childControl)
        }
        addView(control)

        mButtonRemove = MyImageButton(context)
        mButtonRemove.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                onRemove()
            }
        })
        mButtonRemove.setDrawable(R.drawable.delete)
        mButtonRemove.darkHover = true
        mButtonRemove.enable = mDevice != Devices.currentDevice
        addView(mButtonRemove)

        mButtonEdit = MyImageButton(context)
        mButtonEdit.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                onEdit()
            }
        })
        mButtonEdit.quoted = true
        mButtonEdit.textSize = 20 * mDp
        mButtonEdit.darkHover = true
        mButtonEdit.setDrawable(R.drawable.pencil)
        mButtonEdit.setText(mDevice?.name)
        mButtonEdit.upperCase = false
        addView(mButtonEdit)
    }

    /**
     * Toggles pinning on the server; the requested state is the opposite of the switch's current
     * state. The switch flips only after success, and Devices.setPined updates the shared list
     * first.
     */
    private fun onPinned() {
        if (mDevice == null || mSwitch == null) return
        UiDriver.setWorking(true)

        val id = mDevice!!.id
        val pin = !mSwitch!!.checked
        Devices.deviceAction(
            if (pin) "SetPin" else "UnPin",
            id,
            null,
            object : Devices.DeviceActionCallback {
                override fun onSuccess() {
                    UiDriver.setWorking(false)

                    Devices.setPined(id, pin)
                    Handler(Looper.getMainLooper()).post(object : Runnable {
                        override fun run() {
                            // The switch is re-checked for null inside the posted runnable,
                            // because it runs later on the main looper.
                            if (mSwitch != null)
                                mSwitch!!.checked = pin
                        }
                    })
                }

                override fun onError(message: String) {
                    UiDriver.setWorking(false)
                    Snackbar.make(
                        this@DevicesForm, "Error save Pinned: $message",
                        Snackbar.LENGTH_LONG
                    ).show()
                }
            })
    }

    /**
     * Opens a full-screen editor anchored to the edit button and filled with the current name.
     */
    private fun onEdit() {
        if (mDevice == null) return
        val edit = FullScreenEditView(context)
        edit.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(textView: TextView?, i: Int, keyEvent: KeyEvent?): Boolean {
                var consumed = false
                val name = edit.getText().toString()
                // Empty text is not consumed, so the editor stays open. A changed name appears on
                // the button at once, and the button reverts to the stored name if Rename fails.
                if (name.isNotEmpty()) {
                    if (mDevice != null && name != mDevice!!.name) {
                        mButtonEdit.setText(name)
                        UiDriver.setWorking(true)
                        Devices.deviceAction(
                            "Rename", mDevice!!.id,
                            arrayOf(Pair("name", name)),
                            object : Devices.DeviceActionCallback {
                                override fun onSuccess() {
                                    // The local name changes only after the server accepts it.
                                    mDevice?.name = name
                                    UiDriver.setWorking(false)
                                }

                                override fun onError(message: String) {
                                    UiDriver.setWorking(false)
                                    Handler(Looper.getMainLooper()).post(object : Runnable {
                                        override fun run() {
                                            mButtonEdit.setText(mDevice?.name)
                                            Snackbar.make(
                                                this@DevicesForm,
                                                "Error save Name: $message",
                                                Snackbar.LENGTH_LONG
                                            ).show()
                                        }
                                    })
                                }
                            })
                    }

                    // The listener is removed before closing so that further editor actions during
                    // the close cannot send a second Rename; the close itself is posted to run
                    // after this callback returns.
                    edit.setOnEditorActionListener(null)
                    post(object : Runnable {
                        override fun run() {
                            edit.close()
                        }
                    })
                    consumed = true
                }
                return consumed
            }
        })
        edit.show(mButtonEdit, mDevice!!.name)
    }

    /**
     * Asks for confirmation before deleting. The negative button only dismisses the dialog.
     */
    private fun onRemove() {
        if (mDevice == null) return
        val builder = MaterialAlertDialogBuilder(context, R.style.Dialog)
        builder.setTitle(R.string.right_devices_delete_title)
        builder.setMessage(context.getString(R.string.right_devices_delete_message, mDevice?.name))
        builder.setPositiveButton(
            R.string.right_devices_delete_positive,
            object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface?, i: Int) {
                    UiDriver.setWorking(true)
                    mButtonRemove.mFocused = false
                    // The device is captured so the callbacks act on this device even if mDevice
                    // changes before they run.
                    val device = mDevice!!
                    // The device leaves the local list first, and Delete is sent only if that
                    // worked. Because the device is already gone locally, onRemoveListener fires
                    // on both server success and server error.
                    if (Devices.remove(device)) {
                        Devices.deviceAction("Delete", device.id, null,
                            object : Devices.DeviceActionCallback {
                                override fun onSuccess() {
                                    UiDriver.setWorking(false)
                                    Handler(Looper.getMainLooper()).post(object : Runnable {
                                        override fun run() {
                                            if (onRemoveListener != null) onRemoveListener!!.onDeviceRemove()
                                        }
                                    })
                                }

                                override fun onError(message: String) {
                                    UiDriver.setWorking(false)
                                    Handler(Looper.getMainLooper()).post(object : Runnable {
                                        override fun run() {
                                            if (onRemoveListener != null) onRemoveListener!!.onDeviceRemove()
                                            Snackbar.make(
                                                this@DevicesForm,
                                                "Error remove from server: $message",
                                                Snackbar.LENGTH_LONG
                                            ).show()
                                        }
                                    })
                                }
                            })
                    } else Snackbar.make(
                        this@DevicesForm, "Error remove from list",
                        Snackbar.LENGTH_LONG
                    ).show()
                }
            })

        builder.setNegativeButton(
            R.string.right_devices_delete_negative,
            object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface?, i: Int) {}
            })

        builder.show()
    }

    /**
     * Places the edit and remove buttons on the switch's row, aligned to the right of the visible
     * area. Example: a switch at y = 100 with height 40 gives y = 120, and a remove button
     * measuring 30 high ends at y = 105, centered on the switch. With no switch, y starts at -1,
     * and the remove button's top is set one button height above a point 16dp over the bottom of
     * the visible top rectangle.
     */
    override fun updatePositions() {
        super.updatePositions()
        if (!::mButtonRemove.isInitialized || !::mButtonEdit.isInitialized) return

        // Center the buttons on the switch row, or pin them to the visible top when there is no switch
        var y: Float = (mSwitch?.y ?: -1f) + (mSwitch?.height ?: 0) / 2
        val height: Int
        if (y < 0) {
            y = mRectFVisibleTop.bottom - 16 * mDp
            height = mButtonRemove.height
        } else height = mButtonRemove.measuredHeight / 2
        y -= height
        // Remove is right-aligned 16dp inside the right edge of the visible area.
        var x = width + mRectFVisibleTop.left - 16 * mDp
        mButtonRemove.x = x - mButtonRemove.measuredWidth
        mButtonRemove.y = y

        // The edit button may use only the gap between the switch's right edge and the remove
        // button, minus 8dp.
        x = mButtonRemove.x - ((mSwitch?.x ?: 0f) + (mSwitch?.width ?: 0)) - 8 * mDp
        mButtonEdit.maxWidth = x
        // y is reused here as an x coordinate: the edit button's right edge touches the remove
        // button's left edge.
        y = mButtonRemove.x - mButtonEdit.width
        mButtonEdit.x = y
        mButtonEdit.y = mButtonRemove.y
    }

    /**
     * Also clears focus from this form's own buttons, which the base class does not manage.
     */
    override fun unfocusAll() {
        super.unfocusAll()
        if (::mButtonRemove.isInitialized)
            mButtonRemove.mFocused = false
        if (::mButtonEdit.isInitialized)
            mButtonEdit.mFocused = false
    }

    /**
     * Focus moves as follows: Up from either button goes to the slider; Down from the slider goes
     * to edit when the slider's switch part has focus, otherwise to remove; Left moves remove,
     * then edit, then the switch; Right moves the switch, then edit, then remove. Unhandled keys
     * return false. This requires makeContent to have run, since the lateinit buttons are read
     * without checks.
     */
    override fun onKeyDownInternal(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> {
                if (mButtonRemove.mFocused) {
                    mControl!!.mFocused = true
                    mButtonRemove.mFocused = false
                    return true
                } else if (mButtonEdit.mFocused) {
                    mControl!!.mFocused = true
                    mButtonEdit.mFocused = false
                    return true
                }
            }

            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (mControl != null && mControl!!.mFocused) {
                    // Down lands on the button that sits on the row below the part of the slider
                    // that has focus.
                    if ((mControl as DevicesSlider).isSwitchFocus)
                        mButtonEdit.mFocused = true
                    else
                        mButtonRemove.mFocused = true
                    mControl!!.mFocused = false
                    return true
                }
            }

            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (mButtonRemove.mFocused) {
                    mButtonEdit.mFocused = true
                    mButtonRemove.mFocused = false
                    return true
                } else if (mButtonEdit.mFocused) {
                    mButtonEdit.mFocused = false
                    mSwitch!!.mFocused = true
                    return true
                }
            }

            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (mSwitch!!.mFocused) {
                    mSwitch!!.mFocused = false
                    mButtonEdit.mFocused = true
                    return true
                } else if (mButtonEdit.mFocused) {
                    mButtonEdit.mFocused = false
                    mButtonRemove.mFocused = true
                    return true
                }
            }
        }
        return false
    }

    /**
     * Center and Enter click whichever of this form's buttons has focus; all other cases go to the
     * base class.
     */
    override fun onKeyUpInternal(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER ||
            keyCode == KeyEvent.KEYCODE_ENTER
        ) {
            if (mButtonEdit.mFocused) {
                mButtonEdit.callOnClick()
                return true
            } else if (mButtonRemove.mFocused) {
                mButtonRemove.callOnClick()
                return true
            }
        }
        return super.onKeyUpInternal(keyCode, event)
    }
}
