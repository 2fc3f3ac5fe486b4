/*
 * Builds the billing form, which has two pages: a top-up page (index 0) with amount and scale
 * sliders, payment-method cards and an auto-pay switch, and a bonus page (index 1) with a promo
 * code field. getData binds the views and subscribes to the BillModel LiveData fields. Once ready
 * turns true, onReady picks the page, gives the matching BillData to the poster and the poster
 * list, and then runs the caller's post function. Page changes go through onChangeSelectedData,
 * which writes selectedData; control, onButtonClick and the transfer statistics adapter all read
 * that value. Payment steps open WebDialog overlays or AlertDialogs kept in the single dialog
 * field.
 */
package tv.zaltato.android.ui.right.bill

import actions.ActionCenter
import android.content.Context
import android.content.Intent
import android.database.Observable
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.Keep
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import billcard.BillCardData
import billing.BillPoster
import billing.WebDialog as WebFormLayout
import com.google.android.material.snackbar.Snackbar
import com.google.zxing.BarcodeFormat
import com.google.zxing.WriterException
import com.google.zxing.qrcode.QRCodeWriter
import appcore.AppConfig
import forms.BaseFormLayout
import poster.Poster
import forms.PosterAdapter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import card.CardItem as Row
import stats.TransferAdapter as StatAdapter
import stats.TransferView as StatView
import tv.zaltato.android.AppSingleton as App
import tv.zaltato.android.R
import tv.zaltato.android.ui.right.FocusView
import tv.zaltato.android.ui.right.profile.ProfileInputLayout
import tv.zaltato.android.utils.SwitchWithPreCheck
import utils.DensityUtils
import tv.zaltato.android.ui.webview.ZaltatoWebView as FormWebView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Form layout for the account balance and bonuses, bound to BillModel and drawn into the base
 * form's content, button and row driver.
 */
@Keep
class BillLayout(context: Context) : BaseFormLayout<BillModel>(context) {
    /**
     * Created lazily by getStatView. While it is set, this layout observes statData, and
     * setStat(null) drops that observer again.
     */
    private var stat: StatView? = null
    /**
     * The lateinit views are assigned in getData, so using any of them before getData runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var sliderAmount: BillSliderAmount
    private lateinit var billSliders: ViewGroup
    private lateinit var billSwitch: ViewGroup
    private lateinit var billPromos: ViewGroup
    /**
     * The scale slider writes every change into viewModel.sliderScale, and onSliderScaleChanged
     * passes the value on to sliderAmount.
     */
    lateinit var billSliderScale: BillSliderScale
    private lateinit var textScale: TextView
    internal lateinit var autoPay: SwitchWithPreCheck
    private lateinit var promoLayout: ProfileInputLayout
    private lateinit var promoEdit: AppCompatEditText
    /**
     * Holds the one dialog that is currently open. Code that shows a new dialog dismisses this one
     * first, and the button handlers and cancel listeners set it back to null.
     */
    var dialog: AlertDialog? = null
    /**
     * Entry 0 holds the money balance and its lack value, and entry 1 holds the bonus balance. The
     * index matches selectedData and the page selected in the stat adapter.
     */
    private val billData = Array(2) { BillData(it, null) }
    /**
     * Returns promoEdit when selectedData is 1. Any other value, including null, returns
     * sliderAmount.
     */
    override val control: View
        get() = if (viewModel.selectedData.value == 1) formContent.findViewById<View>(R.id.promoEdit)
        else formContent.findViewById<View>(R.id.sliderAmount)
    override val dataResource: Int = R.layout.ui_right_bill
    override val viewModelClass: Class<BillModel> = BillModel::class.java
    override var poster: Poster = BillPoster(context)

    init {
        initialize()
    }

    override fun getData(postFunction: () -> Unit) {
        billSliders = formContent.findViewById(R.id.billSliders)
        billSwitch = formContent.findViewById(R.id.billSwitch)
        billPromos = formContent.findViewById(R.id.billPromos)
        promoLayout = findViewById(R.id.promoLayout)
        promoEdit = findViewById(R.id.promoEdit)
        autoPay = findViewById(R.id.autoPay)
        textScale = findViewById(R.id.textScale)
        sliderAmount = findViewById(R.id.sliderAmount)

        // it is the state the user asks for. Each branch turns autoPay back on, either at once or
        // from its dialog, overlay or request callback.
        autoPay.onPreCheckListener = {
            if (it) {
                // Method 1 is the Privat card row and method 2 is the iPay row, as shown by the
                // Row ids in getRowData.
                when (viewModel.payMethod.value) {
                    2 -> {
                        // Opens the offer page in an overlay, with the app language in the query.
                        // Only an accepted result turns iPay auto-pay on, but either result turns
                        // the switch back on and closes the overlay.
                        val wv =
                            WebFormLayout(context).apply { this.wv.openUrl = "https://provider.example/docs/ipay_public_offer/?redirect_url=android&lang=${getLangCode()}" }
                        wv.setOnResult { accepted, close ->
                            if (accepted) viewModel.setAutoPayIPay(true)
                            autoPay.isEnabled = true
                            close()
                        }
                        // One unit above the form view, so the overlay draws over the form.
                        wv.elevation = this@BillLayout.formView.elevation + 1f
                        addView(wv)
                    }

                    1 -> enableP24AutoDialog()
                    else -> autoPay.isEnabled = true
                }
            } else {
                // Switching off takes effect at once for iPay. For method 1 it waits for
                // disableP24Auto's request, which turns the switch back on afterwards.
                when (viewModel.payMethod.value) {
                    2 -> {
                        viewModel.setAutoPayIPay(false)
                        autoPay.isEnabled = true
                    }

                    1 -> {
                        disableP24Auto()
                    }

                    else -> autoPay.isEnabled = true
                }
            }
        }
        promoLayout.hintToUp = false
        // Copies every edit into promoCode. onPromoCodeChanged writes the value back to the field
        // only when it differs, so the two do not loop.
        promoEdit.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                viewModel.promoCode.value = s.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        billSliderScale = formContent.findViewById<BillSliderScale>(R.id.sliderScale).apply {
            onValueChange = { viewModel.sliderScale.value = it }
        }

        // Every observer uses this layout as the lifecycle owner, so the callbacks stop with its
        // lifecycle.
        viewModel.chargeResult.observe(this, Observer(this::onChargeResult))
        viewModel.promoCode.observe(this, Observer(this::onPromoCodeChanged))
        viewModel.promoError.observe(this, Observer(this::onPromoErrorChanged))
        viewModel.buttonState.observe(this, Observer(this::onButtonStateChanged))
        viewModel.sliderScale.observe(this, Observer(this::onSliderScaleChanged))
        viewModel.p24Auto.observe(this, Observer(this::onP24AutoChanged))
        viewModel.iPayAuto.observe(this, Observer(this::onIPayAutoChanged))
        viewModel.payMethod.observe(this, Observer(this::onPayMethodChanged))
        viewModel.iPayStatus.observe(this, Observer(this::onIPayStatusChanged))

        // Money feeds billData[0], bonuses feed billData[1], and lack feeds both billData[0] and
        // sliderAmount.
        viewModel.money.observe(this, Observer(this::onFirstBillChanged))
        viewModel.bonuses.observe(this, Observer(this::onSecondBillChanged))
        viewModel.lack.observe(this, Observer(this::onLackChanged))
        // postFunction is captured here and runs only from onReady, once ready is true.
        viewModel.ready.observe(this, Observer { onReady(it, postFunction) })
    }

    /**
     * Uses the app language if set, otherwise the device language. Only "uk", "ru" and "en" pass
     * through, so "de", for example, becomes "uk".
     */
    private fun getLangCode(): String {
        return when (AppConfig.language ?: Locale.getDefault().language) {
            "uk" -> "uk"
            "ru" -> "ru"
            "en" -> "en"
            else -> "uk"
        }
    }

    private fun onReady(ready: Boolean, postFunction: () -> Unit) {
        if (ready) {
            // a promo code passed from outside switches the form to the bonus page
            if (ActionCenter.state.action.value?.second is String) {
                viewModel.promoCode.value = ActionCenter.state.action.value?.second as String
                viewModel.selectedData.value = 1
                val action = ActionCenter.state.action
                // Keeps the first slot and clears the code, so a later ready event does not apply
                // it again.
                action.value = Pair(action.value!!.first, null)
            }
            // lack must be non-null by the time ready is true, or the !! throws.
            billSliderScale.lackValue = viewModel.lack.value!!
            val selected = viewModel.selectedData.value!!
            // The poster and the list starter show the selected page, and the other page is added
            // after it. With selected 1, the starter gets billData[1] and billData[0] is added.
            poster.setData(billData[selected])
            val adapter = postersList.adapter as PosterAdapter
            adapter.starter = PosterAdapter.PosterItem(BillPoster::class.java, billData[selected])
            adapter.add(
                arrayOf(
                    PosterAdapter.PosterItem(BillPoster::class.java, billData[if (selected != 0) 0 else 1])
                )
            )
            // Applies the page without the fade, because this is not a user action.
            onChangeSelectedData(billData[selected], false)
            postFunction()
        }
    }

    /**
     * Builds three rows. Row 0 is the bonus row (id 3, selected by bonusPay). Row 1 is Privat (id
     * 1, selected when payMethod is 1). Row 2 is iPay (id 2, selected when payMethod is 2).
     */
    private fun getRowData(): Array<Row?> {
        val rows = arrayOfNulls<Row>(3)
        rows[0] = Row(
            3,
            viewModel.bonusPay,
            BillCardData(
                R.string.bill_account_card_bonus_title,
                AppConfig.values.bonus.titles.get(getLangCode()), R.drawable.bill_bonus
            )
        )
        rows[1] = Row(
            1,
            viewModel.payMethod.value == 1,
            BillCardData(
                R.string.bill_account_card_privat_title,
                context.getString(R.string.bill_account_card_privat_text),
                R.drawable.bill_privat
            )
        ).apply { cardSelectMode = 1 }
        rows[2] = Row(
            2,
            viewModel.payMethod.value == 2,
            BillCardData(
                R.string.bill_account_card_ipay_title,
                null,
                R.drawable.bill_ipay
            ).apply {
                // iPayStatus must be non-null whenever the rows are built, or the !! throws.
                this.status = viewModel.iPayStatus.value!!
                this.cards = viewModel.iPayCards.value
                onInvite = { inviteIpay() }
                onAdd = { onAddIPay(it) }
                onRemove = { onRemoveIPay(it) }
            }
        ).apply { cardSelectMode = 1 }
        return rows
    }

    /**
     * Opens an overlay that POSTs a form body "data=…&signature=…" to url. Any result just closes
     * the overlay.
     */
    fun initP24Auto(url: String, data: String, signature: String) {
        val wv = WebFormLayout(context)
        wv.wv.openPostUrl = FormWebView.PostRequest(url, "data=$data&signature=$signature")
        wv.setOnResult { _, close ->
            close()
        }
        wv.elevation = this@BillLayout.formView.elevation + 1f
        addView(wv)
    }

    /**
     * Starts inviteIpayTask in scope while the overlay is on screen. A true result finishes the
     * invite in a new coroutine, which is handed close. Any other result closes the overlay.
     */
    private fun inviteIpay() {
        val wv = WebFormLayout(context)
        scope.launch {
            wv.inviteIpayTask(this@BillLayout)
        }
        wv.setOnResult { result, close ->
            if (result) scope.launch {
                inviteIpayFinish(close)
            }
            else close()
        }
        wv.elevation = this@BillLayout.formView.elevation + 1f
        addView(wv)
    }

    /**
     * Works like inviteIpay, but a true result passes the caller's callback and close on to
     * addIpayFinish.
     */
    private fun onAddIPay(callback: (BillModel.IPayCard) -> Unit) {
        val wv = WebFormLayout(context)
        scope.launch {
            wv.addIpayTask(this@BillLayout)
        }
        wv.setOnResult { result, close ->
            if (result) scope.launch { addIpayFinish(callback, close) }
            else close()
        }
        wv.elevation = this@BillLayout.formView.elevation + 1f
        addView(wv)
    }

    /**
     * Every row is cast to BillCardData, so a row with other data throws ClassCastException. For
     * each row with at least one card, a confirm dialog is shown for its first card, and each new
     * dialog dismisses the one before it.
     */
    private fun onRemoveIPay(after: () -> Unit) {
        val iterator = rowDriver.rows.iterator()
        while (iterator.hasNext()) {
            val row = iterator.next()
            val data = row.data as BillCardData
            if ((data.cards?.size ?: 0) > 0) {
                dialog?.dismiss()
                val card = data.cards!![0]
                dialog = AlertDialog.Builder(context)
                    .setTitle(R.string.bill_account_ipay_dialog_delete_title)
                    .setMessage(
                        resources.getString(
                            R.string.bill_account_ipay_dialog_delete_message,
                            card.mask
                        )
                    )
                    .setPositiveButton(R.string.bill_account_ipay_dialog_delete_button) { _, _ ->
                        dialog = null
                        // The delete request runs on the IO dispatcher. A failure is posted to
                        // viewModel.error as text.
                        scope.launch {
                            val r = withContext(Dispatchers.IO) { deleteIPayCardRequest(card) }
                            if (!r.success) {
                                viewModel.error.postValue("Error delete card: ${r.error}")
                            }
                        }
                        // after() runs at once, without waiting for the delete request to finish.
                        after()
                    }
                    .setNegativeButton(R.string.cancel) { _, _ ->
                        dialog = null
                        // Cancelling or declining turns the form button back on.
                        formButton.isEnabled = true
                    }
                    .setOnCancelListener {
                        dialog = null
                        formButton.isEnabled = true
                    }
                    .show()

            }
        }
    }

    /**
     * Creates the statistics view on first request, which also starts observing statData.
     */
    override fun getStatView(): View? {
        if (stat == null) {
            setStat(StatView(context))
        }
        return stat
    }

    /**
     * A non-null view adds a statData observer. Null removes every statData observer this layout
     * owns.
     */
    private fun setStat(stat: StatView?) {
        this.stat = stat
        if (stat != null) viewModel.statData.observe(this, Observer { onStatDataChanged(stat, it) })
        else viewModel.statData.removeObservers(this)
    }

    override fun removeStat() {
        setStat(null)
    }

    /**
     * On the first show, marks the adapter as shown and refreshes it if it has items. Before that,
     * onStatDataChanged only stores items and does not notify.
     */
    override fun showStat() {
        stat?.adapter?.let {
            if (!it.shown) {
                it.shown = true
                if (it.items.isNotEmpty()) it.notifyDataSetChanged()
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
    }

    /**
     * Data that is not BillData is ignored. Index 0 selects the card page; any other index selects
     * the bonus page.
     */
    override fun onChangeSelectedData(data: Any, isUserAction: Boolean) {
        if (data is BillData) {
            // Cancels a running button fade, so a quick second switch does not finish the previous
            // page's animation.
            formButton.animate().cancel()
            stat?.adapter?.select(data.index)
            stat?.refresh()
            if (data.index == 0) {
                // For a user action, the button and content fade out over 50 ms, then the show
                // methods set the new page and fade back in over 150 ms.
                if (isUserAction) {
                    formButton.animate().alpha(0f).setDuration(50).withEndAction {
                        showCardButton()
                    }.start()
                    formContent.animate().alpha(0f).setDuration(50).withEndAction {
                        showCardForm()
                    }
                } else {
                    // Without a fade, selectedData changes here. With a fade, it changes only in
                    // showCardForm, so during the fade it still holds the old page.
                    viewModel.selectedData.value = 0
                    formButton.icon =
                        ContextCompat.getDrawable(context, R.drawable.ic_credit_card)
                    formButton.setText(R.string.bill_account_button)
                    billSliders.visibility = View.VISIBLE
                    billSwitch.visibility = View.VISIBLE
                    billPromos.visibility = View.GONE
                }
                // The rows change at once, even while the fade is still running.
                rowDriver.setRows(getRowData(), BillRowCardLayout::class.java)
            } else {
                if (isUserAction) {
                    formButton.animate().setDuration(50).alpha(0f).withEndAction {
                        showBonusButton()
                    }.start()
                    formContent.animate().alpha(0f).setDuration(50).withEndAction {
                        showBonusForm()
                    }
                } else {
                    viewModel.selectedData.value = 1
                    formButton.icon =
                        ContextCompat.getDrawable(context, R.drawable.ic_card_giftcard)
                    formButton.setText(R.string.bill_bonus_button)
                    billSliders.visibility = View.GONE
                    billSwitch.visibility = View.GONE
                    billPromos.visibility = View.VISIBLE
                }
                // The bonus page shows no payment rows.
                rowDriver.setRows(arrayOf(), BillRowCardLayout::class.java)
            }
        }
    }

    /**
     * Sets the card page's icon and text while the button is hidden, then fades the button back
     * in.
     */
    private fun showCardButton() {
        formButton.icon = ContextCompat.getDrawable(context, R.drawable.ic_credit_card)
        formButton.setText(R.string.bill_account_button)
        formButton.animate().setDuration(150).alpha(1f).start()
    }

    /**
     * Runs after the content has faded out. It stores page 0, shows the sliders and switch, hides
     * the promo block, and fades the content back in.
     */
    private fun showCardForm() {
        viewModel.selectedData.value = 0
        billSliders.visibility = View.VISIBLE
        billSwitch.visibility = View.VISIBLE
        billPromos.visibility = View.GONE
        formContent.animate().setDuration(150).alpha(1f).start()
    }

    /**
     * Sets the bonus icon and text while the button is hidden, then fades it back in.
     */
    private fun showBonusButton() {
        formButton.icon = ContextCompat.getDrawable(context, R.drawable.ic_card_giftcard)
        formButton.setText(R.string.bill_bonus_button)
        formButton.animate().setDuration(150).alpha(1f).start()
    }

    /**
     * Runs after the content has faded out. It stores page 1, hides the sliders and switch, shows
     * the promo block, and fades the content back in.
     */
    private fun showBonusForm() {
        viewModel.selectedData.value = 1
        billSliders.visibility = View.GONE
        billSwitch.visibility = View.GONE
        billPromos.visibility = View.VISIBLE
        formContent.animate().setDuration(150).alpha(1f).start()
    }

    /**
     * Any selectedData other than 0, including null, activates the promo code. Page 0 pays by the
     * chosen method, and a payMethod other than 1 or 2 does nothing.
     */
    override fun onButtonClick() {
        dialog?.dismiss()
        if (viewModel.selectedData.value != 0) {
            viewModel.activatePromo()
        } else {
            App.sendEvent("bill", "button", "press")

            var language = getLangCode()
            // Only "ru" stays as it is, so both "uk" and "en" are sent as "ua".
            if (language != "ru") language = "ua"

            // The amount is sent in minor units, and toInt drops any fraction: a slider value of
            // 125.5 gives 12550.
            val summ = (sliderAmount.value * 100).toInt()
            when (viewModel.payMethod.value) {
                1 -> {
                    // The button stays off while the request runs and turns back on once it
                    // returns.
                    formButton.isEnabled = false
                    scope.launch {
                        val r = requestPaymentCall(summ, language)
                        formButton.isEnabled = true
                        if (r.success) {
                            try {
                                // The first result item must be JSON with a qr_code field. Any
                                // failure from parsing through to showing the dialog is posted to
                                // viewModel.error.
                                showPrivateDialog(JSONObject(r.items[0].value).getString("qr_code"))
                            } catch (e: Exception) {
                                viewModel.error.postValue("Error Private ${e.javaClass.simpleName}: ${e.message}")
                            }
                        } else {
                            viewModel.error.postValue("Error get Private Link: ${r.error}")
                            formButton.isEnabled = true
                        }
                    }
                }

                2 -> {
                    formButton.isEnabled = false
                    // iPayCards must be non-null and non-empty here, or the !! or [0] throws.
                    val card = viewModel.iPayCards.value!![0]
                    dialog = AlertDialog.Builder(context)
                        .setTitle(R.string.bill_account_ipay_dialog_title)
                        .setMessage(
                            resources.getString(
                                R.string.bill_account_ipay_dialog_message,
                                summ / 100f, card.mask
                            )
                        )
                        .setPositiveButton(R.string.bill_account_dialog_button) { _, _ ->
                            dialog = null
                            // After confirming, the button stays off. Only cancelling or declining
                            // turns it back on here.
                            viewModel.iPay(card, language, summ)
                        }
                        .setNegativeButton(R.string.cancel) { _, _ ->
                            dialog = null
                            formButton.isEnabled = true
                        }
                        .setOnCancelListener {
                            dialog = null
                            formButton.isEnabled = true
                        }
                        .show()
                }
            }
        }
    }

    /**
     * Shows the payment link as a QR code, with an optional button that opens it in another app.
     * Closing the dialog in any way refreshes the balance.
     */
    private fun showPrivateDialog(url: String) {
        val intent = Intent("android.intent.action.VIEW", Uri.parse(url))
        dialog?.dismiss()
        val builder = AlertDialog.Builder(context)
        builder.setTitle(R.string.bill_account_ipay_dialog_title)
        // The code is a square half the parent's height, so a parent 1080 px tall gives a 540 px
        // code. The parent must be a ViewGroup, or the cast throws.
        val size = (parent as ViewGroup).height / 2
        val layout = FrameLayout(context)
        layout.layoutParams = FrameLayout.LayoutParams(size, size)
        val image = ImageView(layout.context)
        val params = FrameLayout.LayoutParams(-1, -1)
        // Adds 16 dp above and below the image, converted to pixels by the screen density.
        params.bottomMargin = (image.resources.displayMetrics.density * 16).toInt()
        params.topMargin = (image.resources.displayMetrics.density * 16).toInt()
        image.layoutParams = params
        val bitmap: Bitmap? = try {
            // Encodes at the target size, so each bitmap pixel maps to one matrix cell.
            val matrix = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, size, size, null)
            Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565).also {
                for (x in 0 until size) {
                    for (y in 0 until size) {
                        // Set cells are black and the rest are white, drawn one pixel at a time.
                        it.setPixel(x, y, if (matrix.get(x, y)) Color.BLACK else Color.WHITE)
                    }
                }
            }
        } catch (e: WriterException) {
            // If encoding fails, the bitmap is null and the dialog shows an empty image.
            e.printStackTrace()
            null
        }
        image.setImageBitmap(bitmap)
        layout.addView(image)
        builder.setView(layout)
        // offer the link only if a real app (not a framework stub) can open it
        val canOpen = context.packageManager.queryIntentActivities(intent, 0).any {
            !it.activityInfo.packageName.contains("frameworkpackagestubs")
        }
        if (canOpen) {
            builder.setPositiveButton(R.string.bill_account_dialog_button) { _, _ ->
                try {
                    // A failed launch shows a short toast instead of crashing.
                    context.startActivity(intent)
                } catch (e: Exception) {
                    Toast.makeText(context, "Can't open link on this device", Toast.LENGTH_SHORT).show()
                }
                dialog = null
            }
        }
        builder.setNegativeButton(R.string.cancel, null)
        // Dismissing and cancelling both clear dialog and ask the model for a new balance.
        builder.setOnDismissListener {
            dialog = null
            viewModel.updateBalance()
        }
        builder.setOnCancelListener {
            dialog = null
            viewModel.updateBalance()
        }
        dialog = builder.show()
    }

    override fun onDetachedFromWindow() {
        // Closes any open dialog, so none stays on screen after the layout leaves the window.
        dialog?.dismiss()
        super.onDetachedFromWindow()
    }

    private fun onPromoErrorChanged(error: Int) {
        // error is a string resource id, and 0 or below clears the message.
        promoLayout.error = if (error > 0) context.getString(error) else ""
    }

    private fun onPromoCodeChanged(promo: String?) {
        // A value that came from the text watcher already matches the field, so setText is
        // skipped. For example, typing "A" sets promoCode to "A", the observer sees "A" == "A",
        // and the loop stops.
        if ((promoEdit.text?.toString() ?: "") != promo) {
            promoEdit.setText(promo)
        }
    }

    private fun onSliderScaleChanged(scale: Float) {
        // Shows the formatted scale and passes it on to the amount slider.
        textScale.text = resources.getString(R.string.bill_account_form_scale, DensityUtils.formatScale(scale))
        sliderAmount.scale = scale
    }

    /**
     * Balance data for one page, which listeners such as posters observe through
     * android.database.Observable's mObservers list.
     */
    class BillData(val index: Int, var bitmap: Bitmap? = null) : Observable<BillDataListener>() {
        var amount: Int? = null
        var lack: Int? = null

        /**
         * Notifies only on a real change, so setting the same amount twice, or null twice,
         * notifies once.
         */
        fun setPrimaryValue(value: Int?) {
            if (amount != value) {
                amount = value
                for (o in this.mObservers) {
                    o.onPrimaryChanged(value)
                }
            }
        }

        /**
         * Like setPrimaryValue, but for the lack value and onLackChanged.
         */
        fun setLackValue(value: Int?) {
            if (lack != value) {
                lack = value
                for (o in this.mObservers) {
                    o.onLackChanged(value)
                }
            }
        }
    }

    /**
     * Turns the records into adapter entries, marks where the year changes, and shows them newest
     * first. Null data gives an empty list without calling setData.
     */
    private fun onStatDataChanged(statView: StatView, data: BillModel.StatData?) {
        stat?.let { current ->
            val adapter = current.adapter
            adapter.select(viewModel.selectedData.value!!)
            val entries = if (data != null) {
                statView.setData(data.records.isNotEmpty())
                Array(data.records.size) { i ->
                    val item = data.records[i]
                    StatAdapter.Entry(
                        item.type, item.amount, item.direction, item.src,
                        item.dst, item.id, item.date
                    )
                }
            } else {
                arrayOf()
            }
            val calendar = Calendar.getInstance()
            val list = entries.toMutableList()
            // Sorts oldest first so the year breaks can be found in time order.
            list.sortBy { it.date }
            // mark the first entry of every year
            var year = 0
            for (entry in list) {
                // Entry dates are in seconds. They are converted to milliseconds and read in the
                // default time zone.
                calendar.timeInMillis = entry.date * 1000L
                calendar.get(Calendar.MONTH)
                val entryYear = calendar.get(Calendar.YEAR)
                // For dates in 2022, 2022 and 2023, the flags are true, false and true. After the
                // descending sort, each flagged entry is the earliest, and so the last shown, of
                // its year.
                entry.showYear = entryYear != year
                year = entryYear
            }
            val sorted = list.toTypedArray()
            sorted.sortByDescending { it.date }
            adapter.items = sorted
            // Notifies only once showStat has marked the adapter as shown.
            if (adapter.shown) {
                adapter.notifyDataSetChanged()
            }
            current.setTransferSummary(data?.summary)
        }
    }

    /**
     * Gets the changes made by BillData.setPrimaryValue and setLackValue.
     */
    interface BillDataListener {
        fun onPrimaryChanged(v: Int?)
        fun onLackChanged(v: Int?)
    }

    private fun onFirstBillChanged(value: Int?) {
        billData[0].setPrimaryValue(value)
    }

    private fun onSecondBillChanged(value: Int?) {
        billData[1].setPrimaryValue(value)
    }

    /**
     * lack is in minor units, and the slider takes major units: 4550 becomes 45.5.
     */
    private fun onLackChanged(value: Int) {
        billData[0].setLackValue(value)
        sliderAmount.lackValue = value.toFloat() / 100
    }

    /**
     * The first value is the money added and the second is the bonuses added, both in minor units.
     * Money is shown as a float and bonuses by integer division, so 1999 shows as 19. If neither
     * value is positive, nothing is shown.
     */
    private fun onChargeResult(p: Pair<Int, Int>) {
        if (p.first > 0 && p.second > 0) {
            Snackbar.make(
                this,
                resources.getString(R.string.bill_account_charge_result, p.first.toFloat() / 100f, p.second / 100),
                Snackbar.LENGTH_LONG
            ).show()
        } else if (p.first > 0) {
            Snackbar.make(
                this,
                resources.getString(R.string.bill_account_charge_result_money, p.first.toFloat() / 100f),
                Snackbar.LENGTH_LONG
            ).show()
        } else if (p.second > 0) {
            Snackbar.make(
                this,
                resources.getString(R.string.bill_account_charge_result_bonus, p.second / 100),
                Snackbar.LENGTH_LONG
            ).show()
        }
    }

    private fun onButtonStateChanged(value: Boolean?) {
        // A null button state throws here.
        formButton.isEnabled = value!!
    }

    /**
     * Refreshes the auto-pay display for the new method. Any method other than 0, including null,
     * fades the switch block in from alpha 0; method 0 hides it.
     */
    private fun onPayMethodChanged(method: Int?) {
        setSwitchIPay(if (method == 2) viewModel.iPayStatus.value else null)
        if (method != 0) {
            if (billSwitch.visibility != View.VISIBLE) {
                billSwitch.animate().cancel()
                billSwitch.alpha = 0f
                billSwitch.visibility = View.VISIBLE
                billSwitch.animate().alpha(1f).start()
            }
        } else {
            if (billSwitch.visibility != View.GONE) {
                billSwitch.animate().cancel()
                billSwitch.visibility = View.GONE
                billSwitch.animate().alpha(0f).start()
            }
        }
    }

    /**
     * Only method 2 uses the iPay status.
     */
    private fun onIPayStatusChanged(status: BillModel.IPayStatus?) {
        if (viewModel.payMethod.value == 2) {
            setSwitchIPay(status)
        }
    }

    /**
     * Method 1 refreshes from p24Auto, but only when p24Auto is non-null. Method 2 refreshes from
     * iPayAuto, which may be null. Other methods do nothing.
     */
    private fun setSwitchIPay(status: BillModel.IPayStatus?) {
        when (viewModel.payMethod.value) {
            1 -> viewModel.p24Auto.value?.let { updateP24Auto(it) }
            2 -> updateIPayAuto(viewModel.iPayAuto.value)
        }
    }

    /**
     * Runs in lifecycleScope, so the task is tied to this layout's lifecycle.
     */
    private fun enableP24Auto(save: Boolean) {
        lifecycleScope.launch {
            enableP24AutoTask(save)
        }
    }

    /**
     * On success, reloads the auto-pay status. On failure it shows the error, and after an
     * exception it also reloads the status. In every case it turns the switch back on at the end.
     */
    private fun disableP24Auto() {
        lifecycleScope.launch {
            try {
                val r = disableAutoPaymentsCall()
                if (r.success) viewModel.updateP24AutoStatus()
                else Toast.makeText(context, "Error: ${r.error}", Toast.LENGTH_LONG).show()
            } catch (e: Exception) {
                Toast.makeText(context, "Error: ${e.message}", Toast.LENGTH_LONG).show()
                viewModel.updateP24AutoStatus()
            }
            autoPay.isEnabled = true
        }
    }

    /**
     * new defaults to true when no card is stored, whether it is null or empty. It picks the
     * message and button text and is passed to enableP24Auto as save.
     */
    private fun enableP24AutoDialog(new: Boolean = viewModel.p24Auto.value?.card.isNullOrEmpty()) {
        dialog?.dismiss()
        dialog = AlertDialog.Builder(context)
            .setTitle(R.string.bill_account_p24_dialog_auto_title)
            .setMessage(
                if (new) resources.getString(R.string.bill_account_p24_dialog_auto_message_new)
                else
                    resources.getString(
                        R.string.bill_account_p24_dialog_auto_message,
                        viewModel.p24Auto.value?.card ?: ""
                    )
            )
            .setPositiveButton(
                if (new) R.string.bill_account_p24_dialog_btn_continue
                else R.string.bill_account_p24_dialog_btn_enable
            ) { _, _ ->
                dialog = null
                enableP24Auto(new)
            }
            .setNegativeButton(R.string.cancel) { _, _ ->
                dialog = null
                autoPay.isEnabled = true
            }
            .setOnCancelListener {
                dialog = null
                autoPay.isEnabled = true
            }.apply {
                // With a stored card, a neutral button lets the user use a different card, which
                // reopens the dialog with new set to true.
                if (!new) this.setNeutralButton(R.string.bill_account_p24_dialog_btn_other) { _, _ ->
                    dialog = null
                    enableP24AutoDialog(true)
                }
            }
            .show()
    }

    private fun onP24AutoChanged(value: BillModel.P24Auto?) {
        // Ignores null values and updates only while method 1 is chosen.
        if (value != null && viewModel.payMethod.value == 1) updateP24Auto(value)
    }

    private fun onIPayAutoChanged(value: BillModel.IPayAuto?) {
        // Ignores null values and updates only while method 2 is chosen.
        if (value != null && viewModel.payMethod.value == 2) updateIPayAuto(value)
    }

    /**
     * Shows the switch, hides the error and sets the check from state. The text depends on the
     * date and card.
     */
    private fun updateP24Auto(value: BillModel.P24Auto) {
        val billAutoPay = findViewById<ViewGroup>(R.id.autoPaySwitch)
        val billAutoPayError = findViewById<TextView>(R.id.autoPayError)
        val billAutoPayText = findViewById<TextView>(R.id.autoPayText)
        val autoPay = value

        billAutoPay.apply {
            if (visibility != View.VISIBLE) visibility = View.VISIBLE
        }
        billAutoPayError.apply {
            if (visibility != View.GONE) visibility = View.GONE
        }

        this.autoPay.setCheck(autoPay.state)

        // A date above 0 gives the on or off text, with the date in seconds formatted as "dd MMMM"
        // in the app language and the amount in major units (15000 becomes 150.0). With no date, a
        // card shows the card text only while state is on. With neither, the text is hidden.
        if (autoPay.date > 0 || autoPay.card != null) {
            if (autoPay.date > 0) {
                billAutoPayText.apply {
                    visibility = View.VISIBLE
                    text = if (autoPay.state) resources.getString(
                        R.string.bill_account_form_switch_text_on,
                        SimpleDateFormat("dd MMMM", Locale(getLangCode())).format(Date(autoPay.date * 1000L)),
                        autoPay.amount / 100f, autoPay.card
                    )
                    else resources.getString(
                        R.string.bill_account_form_switch_text_off,
                        SimpleDateFormat("dd MMMM", Locale(getLangCode())).format(Date(autoPay.date * 1000L)),
                        autoPay.amount / 100f
                    )
                }
            } else {
                if (autoPay.state) billAutoPayText.apply {
                    visibility = View.VISIBLE
                    text =
                        resources.getString(R.string.bill_account_form_switch_text_card, autoPay.card)
                }
                else billAutoPayText.visibility = View.GONE
            }
        } else billAutoPayText.visibility = View.GONE
    }

    private fun updateIPayAuto(value: BillModel.IPayAuto?) {
        val billAutoPay = findViewById<ViewGroup>(R.id.autoPaySwitch)
        val billAutoPayError = findViewById<TextView>(R.id.autoPayError)

        // With no auto-pay data the status decides which error to show. SUCCESS with no iPayAuto
        // shows the literal "NULL", and an unlisted status leaves the views as they are.
        if (value == null) {
            when (viewModel.iPayStatus.value) {
                BillModel.IPayStatus.WAIT -> {
                    billAutoPay.visibility = View.GONE
                    billAutoPayError.text =
                        resources.getString(R.string.bill_account_card_ipay_error_invite)
                    billAutoPayError.visibility = View.VISIBLE
                }

                BillModel.IPayStatus.PHONE -> {
                    billAutoPay.visibility = View.GONE
                    billAutoPayError.text =
                        resources.getString(R.string.bill_account_card_ipay_error_phone)
                    billAutoPayError.visibility = View.VISIBLE
                }

                BillModel.IPayStatus.CARD -> {
                    billAutoPay.visibility = View.GONE
                    billAutoPayError.text =
                        resources.getString(R.string.bill_account_card_ipay_error_card)
                    billAutoPayError.visibility = View.VISIBLE
                }

                BillModel.IPayStatus.SUCCESS -> {
                    if (viewModel.iPayAuto.value != null) {
                        billAutoPay.visibility = View.VISIBLE
                        billAutoPayError.visibility = View.GONE
                    } else {
                        billAutoPay.visibility = View.GONE
                        billAutoPayError.text = "NULL"
                        billAutoPayError.visibility = View.VISIBLE
                    }
                }

                else -> {}
            }
            return
        }

        // From here on, value is non-null.
        val billAutoPayText = findViewById<TextView>(R.id.autoPayText)
        val autoPay = value

        // An available auto-pay shows the switch with the on or off text, or no text when date is
        // 0.
        if (autoPay.available) {
            billAutoPay.apply {
                if (visibility != View.VISIBLE) visibility = View.VISIBLE
            }
            billAutoPayError.apply {
                if (visibility != View.GONE) visibility = View.GONE
            }

            this.autoPay.setCheck(autoPay.state)

            // The date is in seconds and the amount in minor units, the same as in updateP24Auto.
            if (autoPay.date > 0) {
                billAutoPayText.visibility = View.VISIBLE
                resources.getString(R.string.bill_account_form_switch_text_off)
                val locale = Locale(getLangCode())
                val dateFormat = SimpleDateFormat("dd MMMM", locale)
                billAutoPayText.text = if (autoPay.state) resources.getString(
                    R.string.bill_account_form_switch_text_on,
                    dateFormat.format(Date(autoPay.date * 1000L)),
                    autoPay.amount / 100f, autoPay.card
                )
                else resources.getString(
                    R.string.bill_account_form_switch_text_off,
                    dateFormat.format(Date(autoPay.date * 1000L)),
                    autoPay.amount / 100f
                )
            } else {
                billAutoPayText.visibility = View.GONE
            }
        } else {
            // When auto-pay is not available, the switch is hidden. The reason "mail" gets its own
            // message, and any other reason shows fixed text.
            billAutoPay.visibility = View.GONE
            billAutoPayError.text = when (autoPay.notAvailableReason) {
                "mail" -> resources.getString(R.string.bill_account_card_ipay_error_mail)
                else -> "AutoPay not available"
            }
            billAutoPayError.visibility = View.VISIBLE
        }
    }

    /**
     * Fills the description title and text and adds the payment and bonus images.
     */
    override fun setDescription() {
        (formView.findViewById<View>(R.id.formDescriptionTitle) as TextView).setText(R.string.bill_description_title)
        (formView.findViewById<View>(R.id.formDescriptionText) as TextView).setText(R.string.bill_description_text)
        addDescriptionImage(R.drawable.payment)
        addDescriptionImage(R.drawable.bonus)
    }

    /**
     * From the poster, up goes to the statistics view when it exists, and right returns null so
     * focus does not leave. From the scale slider, a default target that is a FocusView is swapped
     * for billSwitch. All other moves keep the default search.
     */
    override fun focusSearch(focused: View, direction: Int): View? {
        val v = super.focusSearch(focused, direction)
        return if (focused == poster) {
            if (direction == FOCUS_UP) {
                stat?.let { return it }
            }
            if (direction == FOCUS_RIGHT) {
                return null
            }
            v
        } else {
            if (focused !is BillSliderScale) v
            else {
                if (v is FocusView) billSwitch else v
            }
        }
    }

}
