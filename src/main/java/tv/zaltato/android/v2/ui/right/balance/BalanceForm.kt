/*
 * Builds a side panel for topping up the account balance by card or showing a bonus control, with
 * a switch for automatic card payments. makeContent adds the first switch, button and slider, and
 * the mPoster setter then picks the mode through setMType, which cross-fades the button, switch
 * and control. While attached, the form observes MeData and RightData, and each profile or card
 * change reruns updateSwitchAndButton, which enables or blocks the widgets based on the phone,
 * saved cards and autopay data. The button leads through a confirm dialog and an optional PIN
 * check to pay(); the switch either opens an offer page before enabling autopay or disables it.
 * UiDriver.working is raised before payment and autopay enabling and cleared in the result
 * callbacks.
 */
package tv.zaltato.android.v2.ui.right.balance

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.View

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar

import me.zaltato.android.ZaltatoMeSdk
import me.zaltato.android.classes.ZaltatoMeCallback
import me.zaltato.android.classes.ZaltatoMeCallback2
import me.zaltato.android.classes.ZaltatoMeCallbackSimple
import me.zaltato.android.classes.ZaltatoMeMethod
import me.zaltato.android.classes.ZaltatoMeNetResult
import me.zaltato.android.classes.ZaltatoMeProfile

import tv.zaltato.android.AppSingleton
import tv.zaltato.android.R
import tv.zaltato.android.activity.Main
import tv.zaltato.android.data.Auth
import tv.zaltato.android.v2.UiDriver
import tv.zaltato.android.v2.data.Devices
import tv.zaltato.android.v2.data.MeData
import tv.zaltato.android.v2.ui.common.MyWebClient
import tv.zaltato.android.v2.ui.common.PinEnter
import tv.zaltato.android.v2.ui.right.Poster
import tv.zaltato.android.v2.ui.right.RightData
import tv.zaltato.android.v2.ui.right.RightFormButton
import tv.zaltato.android.v2.ui.right.RightFormSwitch
import tv.zaltato.android.v2.ui.right.RightFormTypical
import tv.zaltato.android.v2.utils.V2Helper

/**
 * Acts as its own click listener for the action button and as an observer of both profile data and
 * the selected card.
 */
class BalanceForm @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : RightFormTypical(context, attrs, defStyleAttr), RightData.Observer, View.OnClickListener, MeData.Observer {

    private var mType = 0     // 0 - Оплата, 1 - Бонусы
    /**
     * Starts false, so the button stays disabled until the first profile arrives with a non-empty
     * phone.
     */
    private var isProfileOk = false

    override fun onMeProfileChanged(profile: ZaltatoMeProfile) {
        isProfileOk = profile.phone.isNotEmpty()
        updateSwitchAndButton()
    }

    override fun onChangeIPayCard(value: String?) {
        updateSwitchAndButton()
    }

    /**
     * The optional parameters let makeContent style widgets that are not yet stored in mSwitch or
     * mButton. There are three outcomes: no phone means an error hint and a switch that opens the
     * cabinet; a phone with cards enables both widgets; a phone without cards disables both.
     */
    private fun updateSwitchAndButton(newSwitch: RightFormSwitch? = null, newButton: RightFormButton? = null) {
        val rfs = newSwitch ?: mSwitch
        val btn = newButton ?: mButton

        if (!isProfileOk) {
            btn?.enable = false
            rfs?.enable
            rfs?.setError(context.getString(R.string.right_balance_pay_helper_4))

            rfs?.isClickable = true
            // Opens the cabinet with request code 100 after a 250 ms delay.
            rfs?.setOnClickListener {
                postDelayed({
                    ZaltatoMeSdk.getInstance(context).showCabinet(context as Activity, 100, Auth.accountName)
                }, 250)
            }
        } else {
            // A null card list counts as zero cards.
            if ((MeData.payData.cards?.size ?: 0) > 0) {
                btn?.enable = true

                rfs?.isClickable = true
                rfs?.setError(null)
                rfs?.text = context.getString(R.string.right_balance_auto)
                rfs?.setOnClickListener { tryAutoPay() }

                // Checked only if autopay is on for the selected card. For example, with autopay
                // on card A and card B selected, the switch shows unchecked, so a tap runs the
                // enabling path for B.
                rfs?.checked =
                    MeData.payData.autoPay.auto && MeData.payData.autoPay.card == RightData.selectedIPayCard
                rfs?.enable = MeData.payData.autoPay.available
            } else {
                btn?.enable = false
                rfs?.enable = false
                rfs?.setError(context.getString(R.string.right_balance_pay_helper_3))

                rfs?.isClickable = false
            }
        }
        // Lays the children out again after the text, error and enable state change.
        updatePositions()
    }

    override fun onClick(v: View?) {
        // Any other mType value does nothing.
        when (mType) {
            0 -> showPayDialog()
            1 -> Snackbar.make(this, "Не работает", Snackbar.LENGTH_LONG).show()
        }
    }

    private fun showPayDialog() {
        MaterialAlertDialogBuilder(context, R.style.Dialog).apply {
            setTitle(R.string.balance_dialog)
            setMessage(R.string.balance_dialog_message)
            setPositiveButton(R.string.balance_dialog_message_positive) { _, _ ->
                val currentDevice = Devices.currentDevice
                // Pays at once when there is no current device or the device has no PIN.
                if (currentDevice?.hasPin == true) {
                    val enter = PinEnter(this@BalanceForm.context)
                    enter.listener = (object : PinEnter.Listener {
                        override fun setPinCode(pin: String) {}

                        override fun checkPinCode(pin: String) {
                            // Reads the current device again at check time to get the id that the
                            // PIN is verified against.
                            val device: Devices.Device = Devices.currentDevice!!
                            Devices.checkPin(device.id, pin, object : Devices.DeviceActionCallback {
                                override fun onError(message: String) {
                                    Handler(Looper.getMainLooper()).post { enter.setError(null) }
                                }

                                override fun onSuccess() {
                                    // Closing the popup is posted to the main looper, and the
                                    // payment then starts from this callback.
                                    Handler(Looper.getMainLooper()).post { enter.onClose() }
                                    pay()
                                }
                            })
                        }
                    })
                    (this@BalanceForm.context as Main).addPopUpView(enter)
                } else {
                    pay()
                }
            }
            setNegativeButton(R.string.dialog_no, null)
            show()
        }
    }

    fun pay() {
        UiDriver.working = true
        // The language code "uk" is sent as "ua"; any other code passes through unchanged.
        var lang = AppSingleton.getLang()
        if (lang == "uk") {
            lang = "ua"
        }

        val sdk = ZaltatoMeSdk.getInstance(context)
        val accountName = Auth.accountName

        // Multiplies the slider value by 100, so 25 becomes 2500. The cast holds because this path
        // is only reached from mode 0, where the control is a BalancePaySlider.
        val args =
            arrayOf<Any?>((mControl as BalancePaySlider).sliderValue * 100, RightData.selectedIPayCard, lang)
        sdk.cabinetTvMethod(
            accountName,
            "Purse/IPayPaymentManager",
            "pay",
            args,
            object : ZaltatoMeCallback {
                override fun onError(error: String?) {
                    UiDriver.working = false

                    Snackbar.make(this@BalanceForm, "Pay error: $error", Snackbar.LENGTH_LONG).show()
                    Log.e("LM", "E $error")
                }

                // Stores the card and the returned payment id in preferences, then refreshes the
                // balance. The busy flag stays on until that refresh reports back.
                override fun onSuccess(id: String?) {
                    AppSingleton.getPreference().edit()
                        .putString("LastPayCard", RightData.selectedIPayCard)
                        .putString("LastPayId", id).apply()

                    MeData.getBalance(object : MeData.Callback {
                        override fun error(error: String?) {
                            UiDriver.working = false
                            Snackbar.make(this@BalanceForm, "Update Balance error: $error", Snackbar.LENGTH_LONG).show()
                        }

                        override fun success() {
                            UiDriver.working = false
                        }
                    })
                }

                override fun onCancel(message: String?) {
                    UiDriver.working = false
                }
            })
    }

    private fun setMType(type: Int) {
        // Ignores repeats and negative values, such as the -1 from a poster that is not a
        // BalancePoster, so the widgets are not animated again.
        if (mType != type && type >= 0) {
            mType = type

            if (mButton != null) {
                mButton?.animate()?.cancel()
                // Fades out over 150 ms, swaps the icon and text for the new mode, then fades in
                // over 250 ms.
                mButton?.animate()?.setDuration(150)?.alpha(0.0f)?.withEndAction {
                    setValuesButton(mButton)
                    mButton?.animate()?.setDuration(250)?.alpha(1.0f)?.start()
                }?.start()
            }

            // A switch exists only in payment mode. In mode 0 any old switch is replaced by a new
            // one after its fade; with no switch, the new one waits 150 ms to match the other
            // fades.
            if (type == 0) {
                if (mSwitch != null) {
                    mSwitch?.animate()?.cancel()
                    mSwitch?.animate()?.setDuration(150)?.alpha(0.0f)?.withEndAction {
                        removeView(mSwitch)
                        addSwitch()
                    }?.start()
                } else {
                    addSwitch(150)
                }
            } else {
                if (mSwitch != null) {
                    mSwitch?.animate()?.cancel()
                    mSwitch?.animate()?.setDuration(150)?.alpha(0.0f)?.withEndAction {
                        removeView(mSwitch)
                        // mSwitch is cleared only when the fade ends, so the update below still
                        // sees the fading switch.
                        mSwitch = null
                    }?.start()
                }
            }


            if (mControl != null) {
                mControl?.animate()
                    ?.setDuration(150)
                    ?.alpha(0.0f)
                    ?.withEndAction {
                        removeView(mControl)
                        // Mode 0 gets the slider; every other mode gets the bonus control.
                        mControl = when (type) {
                            0 -> BalancePaySlider(context)
                            else -> BalanceBonusControl(context)
                        }
                        // Starts transparent so that it fades in after being laid out.
                        mControl?.alpha = 0.0f
                        addView(mControl)
                        updatePositions()

                        mControl?.visibility = VISIBLE
                        mControl?.animate()?.setDuration(250)?.alpha(1.0f)?.start()
                    }?.start()
            }

            // Runs at once, before any of the fade end actions above.
            updateSwitchAndButton()
        }
    }

    /**
     * The new switch starts transparent, and startDelay lets it wait for an outgoing fade.
     */
    private fun addSwitch(startDelay: Long = 0) {
        mSwitch = RightFormSwitch(context).apply {
            text = context.getString(R.string.right_balance_auto)
            alpha = 0.0f
        }
        addView(mSwitch)
        updatePositions()
        mSwitch?.animate()?.setStartDelay(startDelay)?.setDuration(250)?.alpha(1.0f)?.start()
    }

    /**
     * Setting the poster is what chooses the form mode.
     */
    override var mPoster: Poster?
        get() = super.mPoster
        set(value) {
            super.mPoster = value
            setMType((value as? BalancePoster)?.type ?: -1)
        }

    /**
     * Styles the widgets before adding them; the slider means the form starts in payment mode.
     */
    override fun makeContent() {
        val btn = RightFormButton(context)
        setValuesButton(btn)

        val rfs = RightFormSwitch(context)
        updateSwitchAndButton(rfs, btn)

        addView(rfs)
        btn.setOnClickListener(this)
        addView(btn)

        addView(BalancePaySlider(context))
    }

    private fun tryAutoPay() {
        // An unchecked switch starts enabling through the offer page; a checked switch, or no
        // switch, turns autopay off.
        if (mSwitch != null && mSwitch?.checked != true) {

            // The web view is anchored at the switch's screen location plus its mPoint offset.
            val loc = V2Helper.getLocationOnScreen(mSwitch!!)
            (context as Main).showWebView(
                "https://static.isp.example/ipay_public_offer/?redirect_url=android&lang=" + AppSingleton.getLang(),
                Pair(loc[0] + mSwitch!!.mPoint.x, loc[1] + mSwitch!!.mPoint.y), object : MyWebClient.WebResultListener {
                    override fun onResultSuccess() {
                        (context as Main).closeWebView()
                        // Marked busy only after the offer is accepted; setAutoPay clears the flag
                        // in its callbacks.
                        UiDriver.working = true
                        setAutoPay(true)
                    }

                    override fun onResultError() {
                        (context as Main).closeWebView()
                        Snackbar.make(this@BalanceForm, "Activation error", Snackbar.LENGTH_LONG).show()
                    }

                    override fun onResultCancel() {
                        (context as Main).closeWebView()
                    }
                })
        } else {
            setAutoPay(false)
        }
    }

    private fun setAutoPay(on: Boolean) {
        // Enabling sends two calls in one batch, first setting the preferred card to the selected
        // one and then turning automation on; disabling sends a single call.
        val lms = if (on)
            arrayOf(
                ZaltatoMeMethod("Purse/IPayAutomationManager", "preferCard", arrayOf(RightData.selectedIPayCard)),
                ZaltatoMeMethod("Purse/IPayAutomationManager", "enableAutomaticPayments", null)
            )
        else
            arrayOf(ZaltatoMeMethod("Purse/IPayAutomationManager", "disableAutomaticPayments", null))

        ZaltatoMeSdk
            .getInstance(context)
            .cabinetTvMethods(Auth.accountName, lms, object : ZaltatoMeCallbackSimple() {
                override fun onSuccess(results: Array<ZaltatoMeNetResult>?) {
                    UiDriver.working = false
                    // The first result with a false status shows its error and returns, leaving
                    // local autopay data unchanged.
                    if (results != null) {
                        for (result in results) {
                            if (!result.status) {
                                Snackbar.make(
                                    this@BalanceForm,
                                    "Error change AutoPay: " + result.error,
                                    Snackbar.LENGTH_LONG
                                )
                                    .show()
                                return
                            }
                        }
                        // Local state, the switch and the analytics event are updated on the main
                        // looper only after every result has succeeded.
                        Handler(Looper.getMainLooper()).post {
                            if (on) {
                                MeData.payData.autoPay.auto = true
                                // Records the selected card as the autopay card, which is what the
                                // checked state in updateSwitchAndButton compares against.
                                MeData.payData.autoPay.card = RightData.selectedIPayCard!!
                                mSwitch?.checked = true
                                AppSingleton.sendEvent("pays", "bonus", "on")
                            } else {
                                MeData.payData.autoPay.auto = false
                                mSwitch?.checked = false
                                AppSingleton.sendEvent("pays", "bonus", "off")
                            }
                        }
                    } else {
                        // A null result list shows an error and leaves local autopay data
                        // unchanged.
                        Snackbar.make(this@BalanceForm, "Error change AutoPay: return is null", Snackbar.LENGTH_LONG)
                            .show()
                    }
                }

                override fun onError(message: String?) {
                    UiDriver.working = false
                    Snackbar.make(this@BalanceForm, "Error change AutoPay: $message", Snackbar.LENGTH_LONG).show()
                }

                // Both error overloads clear the busy flag and show the message.
                override fun onError(error: ZaltatoMeCallback2.ZaltatoMeCallbackError?) {
                    UiDriver.working = false
                    Snackbar.make(this@BalanceForm, "Error change AutoPay: " + error?.error, Snackbar.LENGTH_LONG)
                        .show()
                }
            })
    }

    private fun setValuesButton(btn: RightFormButton?) {
        if (btn != null) {
            // Mode 0 gets the card icon and pay text; any other mode gets the gift icon and bonus
            // text.
            val drawable = if (mType == 0)
                V2Helper.getDrawable(context, R.drawable.ic_credit_card)
            else
                V2Helper.getDrawable(context, R.drawable.ic_gift)
            btn.drawable = drawable

            val text = if (mType == 0)
                context.getString(R.string.right_balance_pay_button)
            else
                context.getString(R.string.right_balance_bonus_button)
            btn.text = text
        }
    }

    /**
     * Supplies two helper images for the panel.
     */
    override fun getHelperDrawable(): IntArray? {
        return intArrayOf(R.drawable.ipay, R.drawable.bonus)
    }

    init {

        mHelperTextTitle = resources.getString(R.string.right_balance_pay_systems)
        val text = resources.getString(R.string.right_balance_pay_systems_desc)
        // Splits the description on newlines so that each line becomes a separate helper entry.
        mHelperText = text.split("\n").toTypedArray()
    }

    override fun onAttachedToWindow() {
        // Registers first, then pushes the current profile and card through the handlers so the
        // widgets are correct on attach without waiting for a change.
        MeData.registerObserver(this)
        RightData.registerObserver(this)
        onMeProfileChanged(MeData.meProfile())
        onChangeIPayCard(RightData.selectedIPayCard)
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        // Unregistering on detach stops the shared data objects from calling back into a detached
        // view.
        MeData.unregisterObserver(this)
        RightData.unregisterObserver(this)
        super.onDetachedFromWindow()
    }

    // Тип (0 - Оплата, 1 - Бонусы)
    val type: Int
        get() = mType
}
