/*
 * Builds the subscription panel of the right-hand form and drives changing or early-starting a
 * subscription bundle through the ZaltatoMe cabinet calls. In partner mode it shows a
 * profile-change button and two partner text views, and the button logs the profile out. Otherwise
 * it shows a change button, an early-activation switch and a slider. Turning the switch on first
 * asks the server for an abortion prediction: a positive answer stores a Refund, checks the switch
 * and relabels the button as pay-now. The button opens a confirm dialog, then an optional PIN
 * entry, then changePacket, which assigns the bundle and reloads periods and then balance. While
 * attached outside partner mode the form observes RightData, and each price or equals-now change
 * unchecks the switch and recomputes whether it is enabled.
 */
package tv.zaltato.android.v2.ui.right.services

import android.content.Context
import android.content.DialogInterface
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.util.Linkify
import android.util.AttributeSet
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import java.text.SimpleDateFormat
import java.util.Date
import me.zaltato.android.ZaltatoMeSdk
import me.zaltato.android.classes.ZaltatoMeCallback
import org.json.JSONObject
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.R
import tv.zaltato.android.activity.Main
import tv.zaltato.android.data.Auth
import tv.zaltato.android.utils.Typefaces
import tv.zaltato.android.v2.UiDriver
import tv.zaltato.android.v2.data.Devices
import tv.zaltato.android.v2.data.MeData
import tv.zaltato.android.v2.ui.common.PinEnter
import tv.zaltato.android.v2.ui.right.Poster
import tv.zaltato.android.v2.ui.right.RightData
import tv.zaltato.android.v2.ui.right.RightFormButton
import tv.zaltato.android.v2.ui.right.RightFormSwitch
import tv.zaltato.android.v2.ui.right.RightFormTypical
import tv.zaltato.android.v2.utils.V2Helper

/**
 * Acts as the click listener of its own button and, outside partner mode, as a RightData observer
 * for price and date changes.
 */
class ServicesForm @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RightFormTypical(context, attrs, defStyleAttr), RightData.Observer, View.OnClickListener {

    /**
     * Holds the last positive abortion prediction; it is set only when the server reports
     * can_start_next and cleared when the user unchecks the switch.
     */
    private var mRefund: Refund? = null
    /**
     * Created only in partner mode and null otherwise, so updatePositions and the mCompactFraction
     * setter skip them outside partner mode.
     */
    private var mPartnerInfo: TextView? = null
    private var mPartnerInfo2: TextView? = null

    init {
        mHelperTextTitle = resources.getString(R.string.right_services_subscriptions)
        // The second helper string is split on newlines, so each line becomes a separate entry of
        // mHelperText.
        val split = resources.getString(R.string.right_services_subscriptions2).split("\n").toTypedArray()
        mHelperText = split
    }

    override fun onClick(view: View?) { //button
        val button = mButton
        // A disabled button ignores clicks; onChangeEqualsNext disables it whenever the selected
        // bundle equals the next one.
        if (button != null && button.enable) {
            if (MeData.isPartnerMode()) {
                Auth.logoutProfile()
            } else {
                // The dialog is posted to run 250 ms later on this view's message queue instead of
                // opening inside the click.
                postDelayed({ showChangeDialog() }, 250L)
            }
        }
    }

    private fun showChangeDialog() {
        val dialogBuilder = MaterialAlertDialogBuilder(context, R.style.Dialog)
        // A checked switch means early activation, so the dialog asks for payment; an unchecked
        // switch gets the plain confirm text.
        if (mSwitch != null && mSwitch!!.checked) {
            dialogBuilder.setTitle(R.string.service_dialog_pay)
            // Elvis binds tighter than the comparison, so a missing refund counts as a bonus of 0
            // and selects the message without an amount.
            if (mRefund?.bonus ?: 0 > 0) {
                dialogBuilder.setMessage(
                    context.getString(
                        R.string.service_dialog_message_pay_money,
                        MeData.mPeriodNow.primaryPacket.channelKit.getName(),
                        mRefund!!.bonus.toFloat() / 100
                    )
                )
            } else {
                dialogBuilder.setMessage(
                    String.format(
                        context.getString(R.string.service_dialog_message_pay),
                        MeData.mPeriodNow.primaryPacket.channelKit.getName()
                    )
                )
            }
        } else {
            dialogBuilder.setTitle(R.string.service_dialog)
            dialogBuilder.setMessage(R.string.service_dialog_message)
        }
        dialogBuilder.setPositiveButton(
            if (mSwitch != null && mSwitch!!.checked) R.string.service_dialog_pay_yes else R.string.dialog_yes,
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    val device = Devices.currentDevice
                    // Devices with a PIN must pass PinEnter before the change; without one the
                    // change starts at once.
                    if (device?.hasPin == true) {
                        val pinEnterView = PinEnter(context)
                        pinEnterView.listener = (object : PinEnter.Listener {
                            override fun checkPinCode(pinCode: String) {
                                Devices.checkPin(
                                    Devices.currentDevice!!.id,
                                    pinCode,
                                    object : Devices.DeviceActionCallback {
                                        // On a correct PIN the popup is closed on the main thread
                                        // while changePacket starts right away on the callback's
                                        // thread.
                                        override fun onSuccess() {
                                            Handler(Looper.getMainLooper()).post {
                                                pinEnterView.onClose()
                                            }
                                            changePacket()
                                        }

                                        override fun onError(error: String) {
                                            Handler(Looper.getMainLooper()).post {
                                                // On a wrong PIN the popup stays open with its error
                                                // state set, so the user can retry.
                                                pinEnterView.setError(null)
                                            }
                                        }
                                    })
                            }

                            override fun setPinCode(pinCode: String) {}
                        })
                        (context as Main).addPopUpView(pinEnterView)
                    } else {
                        changePacket()
                    }
                }
            })
        // A null listener means the negative button only dismisses the dialog.
        dialogBuilder.setNegativeButton(R.string.dialog_no, null)
        dialogBuilder.show()
    }

    fun changePacket() {
        // The bundle carries a "status" flag: when true "result" is read as a JSONObject, when
        // false it is read as a string for the error message.
        val bundle = RightData.getBundle()
        if (bundle.getBoolean("status")) {
            // The busy state turns on here, and each callback path below turns it off, including
            // cancel and every error branch.
            UiDriver.setWorking(true)
            ZaltatoMeSdk.getInstance(context).cabinetTvMethod(
                Auth.getAccountName(),
                "Account/AccountModeManager",
                "assignSubscriptionBundle",
                arrayOf<Any>(
                    bundle.getJSONObject("result"),
                    mSwitch != null && mSwitch!!.checked
                ),
                object : ZaltatoMeCallback {
                    override fun onSuccess(result: String?) {
                        // The callback thread sleeps 500 ms before periods are reloaded.
                        SystemClock.sleep(500)
                        // Refresh order is periods, then RightData.onPeriodsChanged, then balance;
                        // the busy state clears only at the end of this chain or at the first
                        // failure.
                        MeData.getPeriods(object : MeData.Callback {
                            override fun success() {
                                RightData.onPeriodsChanged()
                                MeData.getBalance(object : MeData.Callback {
                                    override fun success() {
                                        UiDriver.setWorking(false)
                                    }

                                    override fun error(error: String?) {
                                        UiDriver.setWorking(false)
                                        Snackbar.make(
                                            this@ServicesForm,
                                            "Error update Balance: $error",
                                            Snackbar.LENGTH_LONG
                                        )
                                            .show()
                                    }
                                })
                            }

                            override fun error(error: String?) {
                                UiDriver.setWorking(false)
                                Snackbar.make(
                                    this@ServicesForm,
                                    "Error get periods: $error",
                                    Snackbar.LENGTH_LONG
                                )
                                    .show()
                            }
                        })
                    }

                    override fun onError(error: String?) {
                        Log.e("TEST", "E $error")
                        UiDriver.setWorking(false)
                        Snackbar.make(
                            this@ServicesForm,
                            "Error change period: $error",
                            Snackbar.LENGTH_LONG
                        )
                            .show()
                    }

                    // A cancelled call clears the busy state without showing any message.
                    override fun onCancel(d: String?) {
                        UiDriver.setWorking(false)
                    }
                })

        } else {
            Snackbar.make(
                this,
                "Error get Bundle: " + bundle.getString("result"),
                Snackbar.LENGTH_LONG
            ).show()
        }
    }

    override fun onChangeEqualsNow(equalsNow: Boolean) {
        // Any change of the equals-now flag resets and re-evaluates the switch.
        updateSwitch()
    }

    override fun onChangePrice(price: Int, discount: Int) {
        updateSwitch()
    }

    /**
     * Takes an explicit switch so makeContent can apply it to the switch it has just added;
     * without an argument mSwitch is used.
     */
    private fun updateSwitch(switch: RightFormSwitch? = null) {
        val sw: RightFormSwitch? = switch ?: mSwitch
        // Always unchecks first, which restores the dated button label if the switch was on;
        // mRefund is left as it is.
        setSwitchCheck(sw, false)
        if (sw != null) {
            sw.enable =
                RightData.time > 0 && !RightData.equalsNow && RightData.priceDiscount.first > 0 && MeData.mPeriodSuspend == null
        }
    }

    override fun onChangeEqualsNext(equalsNext: Boolean) {
        if (mButton != null) {
            // The button is disabled when the chosen bundle already equals the next one.
            mButton!!.enable = !equalsNext
        }
    }

    /**
     * Partner texts fade with the compact fraction, so 0 hides them and 1 shows them fully.
     */
    override var mCompactFraction: Float
        get() = super.mCompactFraction
        set(fraction) {
            super.mCompactFraction = fraction
            if (mPartnerInfo != null) {
                mPartnerInfo!!.alpha = fraction
            }
            if (mPartnerInfo2 != null) {
                mPartnerInfo2!!.alpha = fraction
            }
        }

    override fun makeContent() {
        val button = RightFormButton(context)
        if (MeData.isPartnerMode()) {
            button.drawable = V2Helper.getDrawable(context, R.drawable.account_convert)
            button.text = context.getString(R.string.right_services_button_change_profile)
        } else {
            button.drawable = V2Helper.getDrawable(context, R.drawable.calendar_check)
            // A negative RightData.time selects the no-date label; otherwise time is read as epoch
            // milliseconds and shown as "d MMM" in the app locale.
            button.text = (
                if (RightData.time < 0)
                    context.getString(R.string.right_services_button_change_3)
                else context.getString(R.string.right_services_button_change_2) + " " + SimpleDateFormat(
                    "d MMM",
                    AppSingleton.getLocale()
                ).format(Date(RightData.time))
            )
        }
        button.setOnClickListener(this)
        addView(button)
        if (MeData.isPartnerMode()) {
            mPartnerInfo = TextView(context)
            // Width is 328 dp and text size 18 dp, both turned into pixels through mDp.
            mPartnerInfo!!.layoutParams = ViewGroup.LayoutParams(
                (mDp * 328).toInt(),
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            mPartnerInfo!!.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                mDp * 18
            )
            mPartnerInfo!!.autoLinkMask = Linkify.WEB_URLS
            mPartnerInfo!!.setLinksClickable(true)
            mPartnerInfo!!.typeface = Typefaces.getTypefase(true)
            // Requires partner info to exist in partner mode; the site inserted into the text
            // becomes a clickable web link through the autolink mask.
            mPartnerInfo!!.text = context.getString(
                R.string.service_partner,
                MeData.getPartnerInfo()!!.site
            )
            // Starting alpha copies the current fraction, because only later setter calls update
            // it.
            mPartnerInfo!!.alpha = mCompactFraction
            addView(mPartnerInfo)
            mPartnerInfo2 = TextView(context)
            mPartnerInfo2!!.layoutParams =
                ViewGroup.LayoutParams(
                    (mDp * 328).toInt(),
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            mPartnerInfo2!!.setTextSize(
                TypedValue.COMPLEX_UNIT_PX,
                mDp * 18
            )
            mPartnerInfo2!!.typeface = Typefaces.getTypefase(true)
            mPartnerInfo2!!.text = context.getString(R.string.service_partner2)
            mPartnerInfo2!!.alpha = mCompactFraction
            addView(mPartnerInfo2)

        } else {
            val switch = RightFormSwitch(context)
            switch.text = context.getString(R.string.right_services_activate_ahead_of_schedule)
            // This first enable rule is looser, and updateSwitch below replaces it with the full
            // price and suspension check.
            switch.enable =
                RightData.time > 0 && !RightData.equalsNow
            switch.setOnClickListener {
                onSwitchClick()
            }
            addView(switch)
            updateSwitch(switch)
            val slider = ServicesSlider(context)
            addView(slider)
        }
    }

    override fun updatePositions() {
        super.updatePositions()
        if (mPartnerInfo != null && mPartnerInfo2 != null) {
            // Text starts 16 dp right of the poster, or at 16 dp when there is none; e.g. poster x
            // 40, width 200, mDp 2 gives x 272.
            mPartnerInfo!!.x =
                ((if (mPoster != null) mPoster!!.x else 0f)
                        + (if (mPoster != null) mPoster!!.width else 0)
                        + mDp * 16)
            mPartnerInfo!!.y = mDp * 88
            mPartnerInfo2!!.x = mPartnerInfo!!.x
            // The second text sits 16 dp below the first, so it depends on the first one's
            // measured height.
            mPartnerInfo2!!.y =
                mPartnerInfo!!.y + mPartnerInfo!!.height + mDp * 16
        }
    }

    private fun onSwitchClick() {
        // Unchecking is local and makes no server call; checking needs a positive server
        // prediction first.
        if (mSwitch != null && mSwitch!!.checked) {
            setSwitchCheck(mSwitch, false)
            mRefund = null
        } else {
            val bundle = RightData.getBundle()
            if (bundle.getBoolean("status")) {
                UiDriver.setWorking(true)
                ZaltatoMeSdk.getInstance(context).cabinetTvMethod(
                    Auth.getAccountName(),
                    "Service/ServiceInfo",
                    "getCurrentServiceAbortionPrediction",
                    arrayOf<Any?>(bundle.getJSONObject("result")),
                    object : ZaltatoMeCallback {
                        override fun onSuccess(result: String?) {
                            if (result != null) {
                                try {
                                    val json = JSONObject(result)
                                    // A can_start_next of false leaves the switch unchecked and
                                    // shows an error; missing keys or bad JSON land in the catch
                                    // below.
                                    if (json.getBoolean("can_start_next")) {
                                        val obj = json.getJSONObject("recovery_amount")
                                        // full_weeks_left comes from the top level, while money
                                        // and bonus come from the nested recovery_amount object.
                                        mRefund = Refund(
                                            json.getInt("full_weeks_left"),
                                            obj.getInt("money"),
                                            obj.getInt("bonus")
                                        )
                                        UiDriver.setWorking(false)
                                        // Only the check is posted to the main thread; the busy
                                        // flag and snackbars in this callback run on the thread
                                        // that delivers the callback.
                                        Handler(Looper.getMainLooper()).post {
                                            setSwitchCheck(
                                                mSwitch,
                                                true
                                            )
                                        }
                                    } else {
                                        UiDriver.setWorking(false)
                                        Snackbar.make(
                                            this@ServicesForm,
                                            context.getText(R.string.right_services_activate_ahead_of_schedule_error),
                                            Snackbar.LENGTH_LONG
                                        ).show()
                                    }
                                } catch (e: Exception) {
                                    UiDriver.setWorking(false)
                                    Snackbar.make(
                                        this@ServicesForm,
                                        "Error: " + e.message,
                                        Snackbar.LENGTH_LONG
                                    ).show()
                                }
                            } else {
                                UiDriver.setWorking(false)
                                Snackbar.make(
                                    this@ServicesForm,
                                    "Error: result is NULL",
                                    Snackbar.LENGTH_LONG
                                ).show()
                            }
                        }

                        override fun onError(error: String?) {
                            UiDriver.setWorking(false)
                            Snackbar.make(
                                this@ServicesForm,
                                "Error: $error",
                                Snackbar.LENGTH_LONG
                            ).show()
                        }

                        override fun onCancel(d: String?) {
                            UiDriver.setWorking(false)
                        }
                    })
            } else {
                Snackbar.make(
                    this,
                    "Error get Bundle: " + bundle.getString("result"),
                    Snackbar.LENGTH_LONG
                ).show()
            }
        }
    }

    /**
     * The button label and icon change only when the check state actually changes, or when no
     * switch is given; e.g. an unchecked switch set to false leaves the button untouched.
     */
    fun setSwitchCheck(switch: RightFormSwitch?, check: Boolean) {
        if (switch == null || switch.checked != check) {
            if (!check) {
                if (mButton != null) {
                    // Restores the same dated or no-date label that makeContent builds.
                    mButton!!.text = (
                        if (RightData.time < 0) context.getString(R.string.right_services_button_change_3) else context.getString(
                            R.string.right_services_button_change_2
                        ) + " " + SimpleDateFormat("d MMM", AppSingleton.getLocale()).format(
                            Date(RightData.time)
                        )
                    )
                }
                if (mButton != null) {
                    mButton!!.drawable = V2Helper.getDrawable(context, R.drawable.calendar_check)
                }
            } else {
                if (mButton != null) {
                    // A checked switch turns the button into a pay-now action with a card icon.
                    mButton!!.text = (
                        context.getString(
                            R.string.right_services_button_pay_now
                        )
                    )
                }
                if (mButton != null) {
                    mButton!!.drawable = V2Helper.getDrawable(context, R.drawable.ic_credit_card)
                }
            }
        }
        if (switch != null) {
            switch.checked = check
        }
    }

    /**
     * Expects posters to be ServicesPoster instances whose data is a PrimaryPacket, otherwise the
     * casts throw; the packet is published to RightData, and null clears it.
     */
    override var mPoster: Poster?
        get() = super.mPoster
        set(poster) {
            super.mPoster = poster
            RightData.primaryPacket = if (poster != null) (poster as ServicesPoster).data as MeData.PrimaryPacket else null
        }

    override fun getHelperDrawable(): IntArray? =
        intArrayOf(R.drawable.mini_pack)

    override fun onAttachedToWindow() {
        // Observing is limited to non-partner mode, where the switch exists; the immediate
        // onChangeEqualsNow call syncs the switch with the current state on attach.
        if (!MeData.isPartnerMode()) {
            RightData.registerObserver(this)
            onChangeEqualsNow(RightData.equalsNow)
        }
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        if (!MeData.isPartnerMode()) {
            // Mirrors the registration in onAttachedToWindow, so a detached form gets no RightData
            // callbacks.
            RightData.unregisterObserver(this)
        }
        super.onDetachedFromWindow()
    }

    /**
     * Weeks left, money and bonus come from the prediction response; bonus is in hundredths, as
     * the dialog's division by 100 shows.
     */
    data class Refund(val weeksLeft: Int, val money: Int, val bonus: Int)
}
