/*
 * Backs the billing screen. It loads balance, payment method, iPay and P24 automation state,
 * linked cards and transfer history from the server in batched requests, and exposes them as
 * LiveData. User actions such as promo activation, an iPay payment, the bonus spending toggle and
 * the iPay autopay toggle each launch a coroutine that runs the request on the IO dispatcher; most
 * of them then re-poll the balance through updateBalance. Batched answers are read by position, so
 * the order of the add calls fixes which items index holds each answer. updateButtonState derives
 * whether the action button is enabled from the selected mode, the pay method, the card list and
 * the promo code, and the setters of those fields recompute it.
 */
package tv.zaltato.android.ui.right.bill

import android.graphics.Color
import androidx.annotation.Keep
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import livedata.SingleLiveEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import base.BaseModel
import org.json.JSONArray
import org.json.JSONObject
import tv.zaltato.android.AppSingleton as App
import tv.zaltato.android.R
import tv.zaltato.android.internal.Auth
import appcore.AppConfig
import java.util.Locale

@Keep
class BillModel : BaseModel() {
    /**
     * Transfer history behind statData: the records come from getTransferRecords and the money and
     * bonus totals from getTransferSummary.
     */
    class StatData(val records: Array<Record>, val summary: Summary) {
        /**
         * direction and type keep the server's raw integers. color is an ARGB int parsed from the
         * server's hex string, or 0 when the record has none.
         */
        data class Record(val id: String, val direction: Int, val src: String, val dst: String, val type: Int, val amount: Int, val date: Int, val color: Int)
        data class Summary(val money: SummaryRecord, val bonus: SummaryRecord)
        /**
         * plus is filled from the *_in total and minus from the *_out total.
         */
        data class SummaryRecord(val plus: Int, val minus: Int)
    }

    /**
     * getData stores mask already split into groups of four. bank is null when the server sends no
     * bank_info.
     */
    data class IPayCard(val alias: String, val mask: String, val bank: Bank?) {
        data class Bank(val id: Int, val name: String)
    }

    /**
     * state is a var so setAutoPayIPay and updateP24AutoStatus can flip it in place and then
     * reassign the same object to notify observers. notAvailableReason is "mail" when automation
     * is unavailable and the profile lacks an e-mail, and empty otherwise. days, date and amount
     * fall back to 0 when the server sends null.
     */
    data class IPayAuto(val available: Boolean, var state: Boolean, val card: String, val days: Int, val date: Int, val amount: Int, val notAvailableReason: String)
    /**
     * card is the mask of the linked card, or null when no card is linked. Numeric fields fall
     * back to 0 on null.
     */
    data class P24Auto(var state: Boolean, val card: String?, val days: Int, val date: Int, val amount: Int)

    /**
     * The user's state at iPay. getData reads the first four from the server's status; CARD, EXPIRED
     * and UNREGISTERED are the states the bill form and its URL calls ask for, which no answer read
     * here gives.
     */
    enum class IPayStatus { NONE, SUCCESS, WAIT, PHONE, CARD, EXPIRED, UNREGISTERED }

    /**
     * Holds the last promo activation, so a new activatePromo cancels it and only the latest
     * code's answer is applied.
     */
    private var promoJob: Job? = null

    /**
     * Fetches the transfer history each time it gains an active observer and drops it when none is
     * left, so reopening the view shows fresh records instead of stale ones.
     */
    val statData = object : MutableLiveData<StatData>() {
        override fun onActive() {
            loadStatData()
        }

        override fun onInactive() {
            value = null
        }
    }

    /**
     * first is the money amount and second the bonus amount credited. A payment through iPay
     * reports 0 bonus.
     */
    val chargeResult = SingleLiveEvent<Pair<Int, Int>>()

    val money = MutableLiveData(0)
    val bonuses = MutableLiveData(0)
    val lack = MutableLiveData(0)
    /**
     * Set only in getData. The toggle in onSelectRowCard changes the setting on the server but
     * does not update this field.
     */
    var bonusPay  = false; private set

    /**
     * 1 and 2 are the two payment rows of onSelectRowCard, and 0 means none is chosen. Every
     * setValue recomputes buttonState.
     */
    var payMethod = object : MutableLiveData<Int>(1) {
        override fun setValue(value: Int?) {
            super.setValue(value)
            updateButtonState()
        }

        // Only delegates. LiveData later delivers the value through the overridden setValue on the
        // main thread, which updates the button there.
        override fun postValue(value: Int) {
            super.postValue(value)
        }
    }

    var iPayStatus = MutableLiveData(IPayStatus.NONE)
    var iPayAuto = MutableLiveData<IPayAuto>()
    var p24Auto = MutableLiveData<P24Auto>()
    /**
     * Filled only in getData: emptied without an iPay account and replaced by the parsed cards
     * with SUCCESS.
     */
    var iPayCards = MutableLiveData<ArrayList<IPayCard>>()

    var buttonState = MutableLiveData(false)

    /**
     * 0 selects payment mode and any other value selects promo code mode for updateButtonState.
     */
    var selectedData = object : MutableLiveData<Int>(0) {
        override fun setValue(value: Int) {
            super.setValue(value)
            updateButtonState()
        }
    }
    /**
     * In payment mode, method 1 is always enabled, method 2 is enabled only once at least one iPay
     * card is loaded, and anything else is disabled. In promo mode the code needs more than five
     * characters: "ABC12" keeps the button off and "ABC123" turns it on.
     */
    private fun updateButtonState() {
        if(selectedData.value == 0) {
            if(payMethod.value == 1) {
                buttonState.value = true
            } else if(payMethod.value == 2) {
                buttonState.value = (iPayCards.value?.size ?: 0) > 0
            } else {
                buttonState.value = false
            }
        } else {
            buttonState.value = (promoCode.value?.length ?: 0) > 5
        }
    }

    /**
     * Each edit resets promoError to -1, so an old error is cleared as soon as the code changes.
     */
    val promoCode = object : MutableLiveData<String>("") {
        override fun setValue(value: String?) {
            super.setValue(value)
            promoError.value = -1
            updateButtonState()
        }
    }
    /**
     * Holds a string resource id for a known activation failure, or -1 after the code has changed.
     */
    val promoError = MutableLiveData<Int>()

    val sliderScale = MutableLiveData(1.0f)

    /**
     * Each holds the last launched job, so a repeated payment or balance poll cancels the pending
     * one.
     */
    private var iPayJob: Job? = null
    private var balanceJob: Job? = null

    /**
     * Sends both promo methods in one batch and reads the amounts from the first answer,
     * findGiftInfo. On success the credited pair goes to chargeResult and the balance is polled,
     * even when parsing the amounts fails. On failure, known codes found in the server message map
     * to string resources in promoError, and any other message goes to error as text.
     */
    fun activatePromo() {
        promoJob?.cancel()
        promoJob = viewModelScope.launch {
            // Read once before the request, so later edits to the field do not change the code
            // being sent.
            val promoCode = promoCode.value!!
            val response = withContext(Dispatchers.IO) {
                Auth.createSecondaryRequest().apply {
                    add("Purse/PromoGiftActivator", "findGiftInfo", arrayOf(promoCode))
                    add("Purse/PromoGiftActivator", "activateGift", arrayOf(promoCode))
                }.execute()
            }
            if (response.success) {
                try {
                    val obj = JSONObject(response.items[0].value)
                    val moneyAmount = obj.getInt("money_amount")
                    val bonusAmount = obj.getInt("bonus_amount")
                    chargeResult.postValue(Pair(moneyAmount, bonusAmount))
                } catch (e: Exception) {
                    error.postValue("Error parse info code: ${e.message}")
                }
                updateBalance()
            } else {
                // Codes are matched as substrings of the message, and the codes in each pair share
                // one text.
                if (response.message.contains("5211") || response.message.contains("5208")) {
                    promoError.value = R.string.bill_bonus_promo_5208
                }
                else if (response.message.contains("5504") || response.message.contains("5304")) {
                    promoError.value = R.string.bill_bonus_promo_5304
                }
                else if (response.message.contains("5305")) {
                    promoError.value = R.string.bill_bonus_promo_5305
                }
                else error.postValue("Error activate: ${response.message}")
            }
        }
    }

    /**
     * Answers by position: 0 purse status, 1 bonus spending flag, 2 stored pay method, 3 iPay user
     * status with its cards, 4 profile, 5 iPay automation, 6 P24 automation. Returns true only
     * when every part parses. Any exception posts to error and returns false, and the values
     * already set before it stay in place.
     */
    override suspend fun getData(): Boolean {
        val response = withContext(Dispatchers.IO) {
            Auth.createSecondaryRequest().apply {
                add("Purse/PurseViewer", "getPurseStatus")
                add("Purse/BonusManager", "getSubscriptionBonusSpending")
                add("Preferences/PreferencesManager", "getValue", arrayOf("pay_method"))
                add("Purse/IPayCardManager", "getUserStatus")
                add("User/UserViewer", "getMyProfile")
                add("Purse/IPayAutomationManager", "getAutomationStatus")
                add("Purse/LiqPayPaymentManager", "getAutomationStatus")
            }.execute()
        }
        if (response.success) {
            try {
                val obj = JSONObject(response.items[0].value)
                obj.getJSONObject("balance").apply {
                    money.value = getInt("money")
                    bonuses.value = getInt("bonus")
                }
                lack.value = obj.getInt("money_lack")
                // Bonus spending counts as on only when the answer is exactly the text "true".
                bonusPay = response.items[1].value == "true"

                // An empty or non-numeric stored preference keeps the current method.
                if (response.items[2].value.isNotEmpty()) response.items[2].value.toIntOrNull()?.let { payMethod.value = it }

                // IPay
                JSONObject(response.items[3].value).apply {
                    // Any status other than the two known ones is treated as pending.
                    iPayStatus.value = when (getString("status")) {
                        "notexists" -> IPayStatus.NONE
                        "exists" -> IPayStatus.SUCCESS
                        else -> IPayStatus.WAIT
                    }
                }

                // Without an iPay account the card list is emptied, and a profile with no phone
                // number turns the status into PHONE. With WAIT, neither the cards nor iPayAuto
                // are touched, so both keep their earlier values.
                if (iPayStatus.value == IPayStatus.NONE) {
                    iPayCards.value = arrayListOf()
                    JSONObject(response.items[4].value).apply {
                        if (isNull("user_phone")) {
                            iPayStatus.value = IPayStatus.PHONE
                        }
                    }
                } else if (iPayStatus.value == IPayStatus.SUCCESS) {

                    var notAvailableReason = ""
                    // iPayAuto must be set before the card loop, because the loop compares each
                    // alias with its preferred card.
                    JSONObject(response.items[5].value).apply {
                        if (!getBoolean("available")) {
                            JSONObject(response.items[4].value).apply {
                                if (isNull("user_email")) {
                                    notAvailableReason = "mail"
                                } else {
                                    val email = getString("user_email")
                                    if (email.isEmpty()) {
                                        notAvailableReason = "mail"
                                    }
                                }
                            }
                        }
                        iPayAuto.value = IPayAuto(
                            getBoolean("available"),
                            getBoolean("auto_payments"),
                            if (isNull("preferred_card")) "" else getString("preferred_card"),
                            if (isNull("bundle_days")) 0 else getInt("bundle_days"),
                            if (isNull("plan_date")) 0 else getInt("plan_date"),
                            if (isNull("plan_amount")) 0 else getInt("plan_amount"),
                            notAvailableReason
                        )
                    }

                    val list = arrayListOf<IPayCard>()

                    // Only English picks name_en for the bank name. Ukrainian, Russian and any
                    // other language read name_ua.
                    val lang = when (AppConfig.language ?: Locale.getDefault().language) {
                        "uk" -> "uk"
                        "en" -> "en"
                        "ru" -> "ru"
                        else -> "uk"
                    }
                    val langBank = if (lang == "en") "name_en" else "name_ua"
                    val jsonArray = JSONObject(response.items[3].value).getJSONArray("cards")
                    var i = 0
                    while (i < jsonArray.length()) {
                        val item = jsonArray.getJSONObject(i)
                        val objBank = if (item.isNull("bank_info")) null else item.getJSONObject("bank_info")

                        val alias = item.getString("card_alias")
                        val mask = item.getString("mask")
                        // Spaces are inserted from the highest offset down, so each insert leaves
                        // the lower offsets unchanged: "1234567890123456" becomes "1234 5678 9012
                        // 3456". A mask shorter than 12 characters throws here, and the outer
                        // catch reports it as a parse error.
                        val card = IPayCard(
                            alias,
                            StringBuilder(mask).insert(12, " ").insert(8, " ").insert(4,  " ").toString(),
                            if (objBank == null) null else IPayCard.Bank(
                                objBank.getInt("bank_id"),
                                objBank.getString(langBank)
                            )
                        )

                        // The preferred autopay card moves to the front, and the other cards keep
                        // server order.
                        if (alias == iPayAuto.value?.card) {
                            list.add(0, card)
                        } else {
                            list.add(card)
                        }
                        i++
                    }

                    iPayCards.value = list
                }

                // P24
                JSONObject(response.items[6].value).apply {
                    p24Auto.value = P24Auto(
                        getBoolean("enabled"),
                        if (isNull("card")) null else getJSONObject("card").getString("mask"),
                        if (isNull("bundle_days")) 0 else getInt("bundle_days"),
                        if (isNull("plan_date")) 0 else getInt("plan_date"),
                        if (isNull("plan_amount")) 0 else getInt("plan_amount")
                    )
                }

                return true
            } catch (e: Exception) {
                error.postValue("Error parse BillInfo ${e.javaClass.simpleName}: ${e.message}")
            }
        } else {
            error.postValue("Error getBillInfo: ${response.message}")
        }
        return false
    }

    /**
     * A new call cancels a pending payment. buttonState is recomputed right after launching,
     * before any answer arrives. On success chargeResult gets (amount, 0) and the balance is
     * polled until it changes.
     */
    fun iPay(card: IPayCard, lang: String, amount: Int) {
        iPayJob?.cancel()
        iPayJob = viewModelScope.launch {
            val response = withContext(Dispatchers.IO) {
                Auth.createSecondaryRequest()
                    .apply { add("Purse/IPayPaymentManager", "pay", arrayOf(amount, card.alias, lang)) }
                    .execute()
            }
            if (response.success) {
                chargeResult.postValue(Pair(amount, 0))
                updateBalance() // Update balance after charge
            } else {
                error.postValue("Error Pay: ${response.message}")
            }
        }
        updateButtonState()
    }

    /**
     * Recomputes the button only on the first call. Later calls rely on the setters to keep it
     * current.
     */
    override fun onReady(first: Boolean) {
        if (!first) return
        updateButtonState()
    }

    /**
     * Rows 1 and 2 act like radio buttons. Checking one selects its method. Unchecking the
     * selected one falls back to 0, which disables the button, while unchecking the other row
     * leaves the choice alone. Row 3 sends an app event, switches bonus spending on the server and
     * then polls the balance. A quick second toggle cancels the first request.
     */
    override fun onSelectRowCard(id: Long, value: Boolean) {
        when (id) {
            1L -> {
                if (value) {
                    payMethod.value = 1
                } else if (payMethod.value == 1) {
                    payMethod.value = 0
                }
            }
            2L -> {
                if (value) {
                    payMethod.value = 2
                } else if (payMethod.value == 2) {
                    payMethod.value = 0
                }
            }
            3L -> {
                App.sendEvent("pays", "bonus", if (value) "on" else "off")
                bonusPayJob?.cancel()
                bonusPayJob = viewModelScope.launch {
                    val response = withContext(Dispatchers.IO) {
                        Auth.createSecondaryRequest()
                            .apply { add("Purse/BonusManager", "setSubscriptionBonusSpending", arrayOf(value)) }
                            .execute()
                    }
                    if (response.success) {
                        updateBalance()
                    } else {
                        error.postValue("Error setBonusPay: ${response.message}")
                    }
                }
            }
        }
    }
    private var bonusPayJob: Job? = null
    /**
     * iPayAuto must already be loaded, or this throws. Nothing is sent when the state already
     * matches. After the answer, the current object is read again because getData may have
     * replaced it meanwhile. Its state is changed in place and reassigned to notify observers. A
     * newer call does not cancel this job.
     */
    fun setAutoPayIPay(boolean: Boolean) {
        // Auto pay
        val iPayAuto = iPayAuto.value!!
        if (iPayAuto.state != boolean) {
            viewModelScope.launch {
                val response = withContext(Dispatchers.IO) {
                    Auth.createSecondaryRequest().apply {
                        if (boolean) {
                            add("Purse/IPayAutomationManager", "enableAutomaticPayments")
                        } else {
                            add("Purse/IPayAutomationManager", "disableAutomaticPayments")
                        }
                    }.execute()
                }
                if (response.success) {
                    val current = this@BillModel.iPayAuto.value!!
                    current.state = boolean
                    this@BillModel.iPayAuto.value = current
                } else {
                    error.postValue("AutoPay Error: ${response.message}")
                }
            }
        }
    }

    // Polls the purse status until the balance changes or the attempts run out
    internal fun updateBalance(count: Int = 3) {
        // Snapshots the three values at launch and makes at most count requests, one second apart,
        // stopping when any of them changes. With count 3 and no change, that means three requests
        // and two waits. A count of 0 or less still makes one request. A new call cancels the
        // running poll and takes a new snapshot. onSave runs after every successful read.
        balanceJob?.cancel()
        balanceJob = viewModelScope.launch {
            val oldMoney = money.value
            val oldBonuses = bonuses.value
            val oldLack = lack.value
            var i = count;
            while (true) {
                val response = withContext(Dispatchers.IO) {
                    Auth.createSecondaryRequest()
                            .apply { add("Purse/PurseViewer", "getPurseStatus") }
                            .execute()
                }
                if (response.success) {
                    JSONObject(response.items[0].value).apply {
                        getJSONObject("balance").apply {
                            money.value = getInt("money")
                            bonuses.value = getInt("bonus")
                        }
                        lack.value = getInt("money_lack")
                    }

                    onSave?.invoke()
                } else {
                    error.postValue("Error setBonusPay: ${response.message}")
                }
                i--
                val changed = !(oldMoney == money.value && oldBonuses == bonuses.value && oldLack == lack.value)
                // The wait happens only when another attempt follows, so the last attempt returns
                // at once.
                if (i > 0 && !changed) delay(1000L)
                if (i <= 0 || changed) break
            }
        }
    }

    /**
     * Refreshes only the P24 automation status. Network and parse failures are swallowed, leaving
     * p24Auto unchanged. postValue is used because the value is produced on the IO dispatcher.
     * Afterwards, if P24 and iPay automation both read as on, iPay's state is switched off locally
     * only, without a server call.
     */
    suspend fun updateP24AutoStatus() {
        try {
            withContext(Dispatchers.IO) {
                try {
                    val response = Auth.createSecondaryRequest().apply {
                        add("Purse/LiqPayPaymentManager", "getAutomationStatus")
                    }.execute()
                    if (response.success) {
                        JSONObject(response.items[0].value).apply {
                            p24Auto.postValue(P24Auto(
                                getBoolean("enabled"),
                                if (isNull("card")) null else getJSONObject("card").getString("mask"),
                                if (isNull("bundle_days")) 0 else getInt("bundle_days"),
                                if (isNull("plan_date")) 0 else getInt("plan_date"),
                                if (isNull("plan_amount")) 0 else getInt("plan_amount")
                            ))
                        }
                    }
                } catch (e: Exception) {
                }
            }
        } catch (e: Exception) {
            return
        }
        try {
            iPayAuto.value?.let {
                if (p24Auto.value?.state == true && it.state) {
                    it.state = false
                    iPayAuto.value = it
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Requests the records and the summary together. An unsuccessful answer leaves statData
     * untouched and posts no error, while a parse failure posts one.
     */
    private fun loadStatData() {
        viewModelScope.launch {
            val response = withContext(Dispatchers.IO) {
                Auth.createSecondaryRequest().apply {
                    add("Purse/TransferLog", "getTransferRecords")
                    add("Purse/TransferLog", "getTransferSummary")
                }.execute()
            }
            if (response.success) {
                try {
                    val recordsArray = JSONArray(response.items[0].value)
                    val summaryObject = JSONObject(response.items[1].value)

                    var i = 0
                    // The counter i walks the array in the same order as the index Array passes to
                    // the lambda, so record n comes from element n. The color arrives without '#',
                    // which is prefixed before parsing, and a null color gives 0.
                    val statRecords = Array(recordsArray.length()) {
                        val obj = recordsArray.getJSONObject(i)
                        i++
                        StatData.Record(
                                obj.getString("id"),
                                obj.getInt("direction"),
                                obj.getString("src_code"),
                                obj.getString("dst_code"),
                                obj.getInt("unit_type"),
                                obj.getInt("amount"),
                                obj.getInt("date"),
                                if (obj.isNull("color")) 0 else Color.parseColor("#${obj.getString("color")}")
                        )
                    }
                    val statSummary = StatData.Summary(
                            StatData.SummaryRecord(
                                    summaryObject.getInt("money_in"),
                                    summaryObject.getInt("money_out")
                            ),
                            StatData.SummaryRecord(
                                    summaryObject.getInt("bonus_in"),
                                    summaryObject.getInt("bonus_out")
                            )
                    )
                    statData.value = StatData(statRecords, statSummary)
                } catch (e: Exception) {
                    error.postValue("Error parse transfer: ${e.message}")
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onCleared() {}
}
