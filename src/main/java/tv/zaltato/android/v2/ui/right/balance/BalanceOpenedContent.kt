/*
 * Shows an account's transaction log as a horizontal list, with a row of three filter buttons
 * (minus, all, plus) above it, inside a right-side panel. Construction queues a background fetch
 * that asks the SDK for the transfer records and the transfer summary in one batch. The parsed
 * results are posted to the main thread. There, setting mSummary updates the button totals, and
 * setting mData feeds the adapter and redraws the panel if it is showing. mType (money or bonus)
 * and the selected button together decide which transactions are marked active, through
 * updateActiveStates. Focus changes and D-pad keys move a focus marker among the buttons or scroll
 * the list, and they tint the background through the inherited animator.
 */
package tv.zaltato.android.v2.ui.right.balance

import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.snackbar.Snackbar
import me.zaltato.android.ZaltatoMeSdk
import me.zaltato.android.classes.ZaltatoMeCallbackSimple
import me.zaltato.android.classes.ZaltatoMeMethod
import me.zaltato.android.classes.ZaltatoMeNetResult
import org.json.JSONArray
import org.json.JSONObject
import tv.zaltato.android.AppSingleton
import tv.zaltato.android.R
import tv.zaltato.android.data.Auth
import tv.zaltato.android.v2.ui.right.RightOpenedContent
import tv.zaltato.android.v2.utils.MyObservable

/**
 * A panel view that also handles clicks on its own three filter buttons.
 */
class BalanceOpenedContent @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RightOpenedContent(context, attrs, defStyle), View.OnClickListener {

    /**
     * True from show() until hide(). The mData setter calls show() again only while this is set,
     * so data that arrives after the panel opened replaces the spinner.
     */
    private var mShow = false
    private val mTransactionRecycler: RecyclerView
    private val mAdapter: BalanceOpenedAdapter
    private val mButtons: LinearLayout
    private val mButtonPlus: BalanceOpenedButton
    private val mButtonMinus: BalanceOpenedButton
    private val mButtonAll: BalanceOpenedButton
    /**
     * Stays null until the fetch succeeds, and show() uses null to choose the spinner. The setter
     * ignores null; otherwise it hands the list to the adapter and redraws if the panel is shown.
     */
    private var mData: ArrayList<Transaction>? = null
        set(value) {
            field = value
            value?.let {
                mAdapter.setData(it)
                if (mShow) show()
            }
        }
    private val uah: String
    /**
     * Totals are kept in hundredths. For example, a money valueIn of 12345 shows as +123.45 with
     * the currency suffix, while a bonus valueIn of 12345 shows as +123 because Int division drops
     * the remainder. For any mType other than 0 or 1, the button labels are left unchanged.
     */
    private var mSummary: Summary? = null
        set(value) {
            field = value
            value?.let {
                if (mType == 0) {
                    mButtonPlus.setValue(String.format("+%.2f $uah", it.money.valueIn / 100f))
                    mButtonMinus.setValue(String.format("-%.2f $uah", it.money.valueOut / 100f))
                } else if (mType == 1) {
                    mButtonPlus.setValue("+" + it.bonus.valueIn / 100)
                    mButtonMinus.setValue("-" + it.bonus.valueOut / 100)
                }
            }
        }

    // 0 - money, 1 - bonus; a transaction matches when its type is mType + 1
    private var mType: Int = 0
        set(value) {
            field = value
            // Assigning mSummary to itself re-runs its setter, so the button labels switch to the
            // totals of the new type.
            mSummary = mSummary
            updateActiveStates()
        }
    private var mFocusedButton: BalanceOpenedButton? = null
        set(value) {
            // At most one button carries mFocused: the previous one is cleared before the new one
            // is set.
            if (field != value) {
                field?.mFocused = false
                field = value
                field?.mFocused = true
            }
        }

    init {
        // Runs getData off the UI thread through the app's thread helper; the network callback
        // later posts the results back.
        AppSingleton.addThread("getChannels", Runnable { this.getData() })

        mAdapter = BalanceOpenedAdapter()

        mButtonAll = BalanceOpenedButton(context)
        mButtonAll.setOnClickListener(this)
        mButtonAll.setText(mButtonAll.resources.getString(R.string.right_balance_additional_all))
        // All starts selected, so until a click every transaction of the current type counts as
        // active.
        mButtonAll.select = true

        mButtonPlus = BalanceOpenedButton(context)
        mButtonPlus.setOnClickListener(this)
        mButtonPlus.setText(mButtonPlus.resources.getString(R.string.right_balance_additional_pay_plus))

        mButtonMinus = BalanceOpenedButton(context)
        mButtonMinus.setOnClickListener(this)
        mButtonMinus.setText(mButtonMinus.resources.getString(R.string.right_balance_additional_pay_minus))

        mButtons = LinearLayout(context)
        val buttonsHeight = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 32f, mButtons.resources.displayMetrics).toInt()
        val buttonsLayoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, buttonsHeight)
        buttonsLayoutParams.gravity = Gravity.CENTER_HORIZONTAL
        mButtons.layoutParams = buttonsLayoutParams
        mButtons.orientation = LinearLayout.HORIZONTAL
        // Buttons sit in the order minus, all, plus, and the left and right key handling below
        // walks this same order.
        mButtons.addView(mButtonMinus)
        mButtons.addView(mButtonAll)
        mButtons.addView(mButtonPlus)

        mTransactionRecycler = RecyclerView(context)
        mTransactionRecycler.addItemDecoration(BalanceOpenedItemDecorator())
        mTransactionRecycler.adapter = mAdapter
        mTransactionRecycler.layoutManager =
            LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, true)

        uah = resources.getString(R.string.uah_short)
    }

    /**
     * Clicks from other views are ignored. A button click moves the selection and recomputes which
     * transactions are active.
     */
    override fun onClick(v: View?) {
        if (v is BalanceOpenedButton) {
            setSelectedButton(v)
            updateActiveStates()
        }
    }

    data class SummaryValue(val valueIn: Int, val valueOut: Int)

    data class Summary(val money: SummaryValue, val bonus: SummaryValue)

    /**
     * Requests the transfer records with arguments 0 and 10000, plus the summary, in one batch.
     * The callback expects exactly two results in that order.
     */
    private fun getData() {
        val zaltatoMe = ZaltatoMeSdk.getInstance(context)
        zaltatoMe.cabinetTvMethods(Auth.accountName, arrayOf(
            ZaltatoMeMethod("Purse/TransferLog", "getTransferRecords", arrayOf(0, 10000)),
            ZaltatoMeMethod("Purse/TransferLog", "getTransferSummary", null)),
            object : ZaltatoMeCallbackSimple() {

                override fun onSuccess(results: Array<ZaltatoMeNetResult>?) {
                    // A missing, short or failed result aborts the whole update and shows a
                    // message. mData then stays null, so the spinner remains.
                    if (results == null || results.size != 2 || !results[0].status || !results[1].status) {
                        Snackbar.make(this@BalanceOpenedContent, "Error get transactions: NULL",
                            Snackbar.LENGTH_LONG).show()
                        return
                    }
                    try {
                        val summary: BalanceOpenedContent.Summary

                        var jsonResult = results[1].result
                        val summaryObj = JSONObject(jsonResult)
                        val moneyValue = SummaryValue(summaryObj.getInt("money_in"), summaryObj.getInt("money_out"))
                        val bonusValue = SummaryValue(summaryObj.getInt("bonus_in"), summaryObj.getInt("bonus_out"))
                        summary = BalanceOpenedContent.Summary(moneyValue, bonusValue)

                        jsonResult = results[0].result
                        val transactionsArray = JSONArray(jsonResult)

                        val transactions = ArrayList<Transaction>()
                        for (i in 0 until transactionsArray.length()) {
                            val transactionObj = transactionsArray.getJSONObject(i)
                            // Each record is parsed inside its own try, so a bad record is
                            // reported and skipped while the others are kept.
                            try {
                                val direction = transactionObj.getInt("direction")
                                val src = transactionObj.getString("src_code")
                                val dst = transactionObj.getString("dst_code")
                                val type = transactionObj.getInt("unit_type")
                                val amount = transactionObj.getInt("amount")
                                val date = transactionObj.getLong("date")
                                // A null color becomes 0, which is fully transparent. Otherwise
                                // the hex string gets a leading # so that Color.parseColor accepts
                                // it.
                                val color = if (transactionObj.isNull("color")) 0
                                else Color.parseColor("#" + transactionObj.getString("color"))
                                val transaction = Transaction(
                                    direction, src, dst, type, amount, date, color)
                                // Only the type is checked here; the direction filter of the
                                // selected button is applied the next time updateActiveStates
                                // runs.
                                transaction.active = (transaction.type == mType + 1)
                                transactions.add(transaction)
                            } catch (e: Exception) {
                                Snackbar.make(this@BalanceOpenedContent,
                                    "Error parse transactions: " + e.message + "\n" + transactionObj,
                                        Snackbar.LENGTH_LONG).show()
                            }

                        }
                        // Both fields are assigned on the main thread because their setters touch
                        // views. The summary goes first, so the labels are already set when the
                        // mData setter redraws.
                        Handler(Looper.getMainLooper()).post {
                            mSummary = summary
                            mData = transactions
                        }
                    } catch (e: Exception) {
                        Snackbar.make(this@BalanceOpenedContent,
                            "Error parse transactions: " + e.message,
                                Snackbar.LENGTH_LONG).show()
                    }

                }

                override fun onCancel(message: String?) {

                }

                override fun onError(message: String?) {
                    Snackbar.make(this@BalanceOpenedContent,
                        "Error get transactions: $message",
                            Snackbar.LENGTH_LONG).show()
                }
            })
    }

    /**
     * One parsed transfer record, with an active flag whose changes are reported to registered
     * observers.
     */
    class Transaction(
        val direction: Int,
        val src: String,
        val dst: String,
        val type: Int,
        val amount: Int,
        val date: Long,
        val color: Int
    ) : MyObservable<Transaction.TransactionObserver>() {
        var active = false
            set(value) {
                // Observers are notified only when the value actually changes, so a recomputation
                // that gives the same result sends nothing.
                if (value != field) {
                    field = value
                    notifyObserver {
                        for (observer in mObservers)
                            observer.onTransactionActive(value)
                    }
                }
            }

        interface TransactionObserver {
            fun onTransactionActive(state: Boolean)
        }
    }

    /**
     * Leaves exactly one of the three buttons selected: the one passed in.
     */
    private fun setSelectedButton(button: BalanceOpenedButton) {
        mButtonMinus.select = mButtonMinus == button
        mButtonPlus.select = mButtonPlus == button
        mButtonAll.select = mButtonAll == button
    }

    private fun updateActiveStates() {
        mData?.let {
            // Plus maps to direction 1, minus to direction 2, and all (0) accepts every direction.
            // For example, with mType 1 and plus selected, only records with type 2 and direction
            // 1 become active.
            val operation = if (mButtonPlus.select) 1 else if (mButtonMinus.select) 2 else 0
            for (transaction in it) {
                transaction.active = (transaction.type == mType + 1)
                        && (operation == 0 || transaction.direction == operation)
            }
        }
    }

    fun setType(type: Int) {
        mType = type
    }

    /**
     * With data, rebuilds the children as a fading-in button row and list. Without data, it only
     * adds a centered spinner, which the mData setter later replaces by calling show() again.
     */
    override fun show() {
        mShow = true
        mData?.let {
            // Clears the spinner or any earlier children so the same views are not added twice.
            removeAllViews()

            mButtons.animate().cancel()
            mButtons.alpha = 0f
            addView(mButtons)
            mButtons.animate().setDuration(280).alpha(1f).start()

            mTransactionRecycler.layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                height - mButtons.layoutParams.height - padding * 2
            )
            // Places the list directly below the 32dp button row.
            mTransactionRecycler.y = mButtons.layoutParams.height.toFloat()

            val padding = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics
            ).toInt()
            mTransactionRecycler.setPadding(0, padding, 0, padding)

            mTransactionRecycler.animate().cancel()
            mTransactionRecycler.alpha = 0f
            addView(mTransactionRecycler)
            mTransactionRecycler.animate().setDuration(280).alpha(1f).start()
        } ?: run {
            val progress = ProgressBar(context)
            val layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            layoutParams.gravity = Gravity.CENTER
            progress.layoutParams = layoutParams
            addView(progress)
        }
    }

    /**
     * Fades both children out over 100 ms and removes each one when its fade ends. Cancelling
     * first stops a running fade-in from competing with the fade-out.
     */
    override fun hide() {
        mShow = false

        mButtons.animate().cancel()
        mTransactionRecycler.animate().cancel()

        mTransactionRecycler.animate().setDuration(100).alpha(0f).withEndAction {
            removeView(mTransactionRecycler)
        }.start()

        mButtons.animate().setDuration(100).alpha(0f).withEndAction {
            removeView(mButtons)
        }.start()
    }

    override fun setFocused(state: Boolean, x: Float, focusDirection: Int): Boolean {
        // Refuses focus while the panel is hidden or still loading, so the caller keeps focus
        // elsewhere.
        if (state && (!mShow || mData == null)) {
            return false
        }

        mBackgroundAnimator.cancel()

        if (state) {
            // Arriving from below lands on the list, so the background goes fully opaque (0xFF)
            // and no button gets the marker. From any other direction, the marker goes to
            // whichever button is selected.
            if (focusDirection == View.FOCUS_UP) {
                mBackgroundAnimator.setIntValues(mBackgroundAlpha, 0xFF)
                mBackgroundAnimator.start()
            } else {
                if (mButtonAll.select)
                    mFocusedButton = mButtonAll
                else if (mButtonPlus.select)
                    mFocusedButton = mButtonPlus
                else if (mButtonMinus.select)
                    mFocusedButton = mButtonMinus
            }
        } else {
            // Losing focus clears the button marker and fades the background to alpha 0x80.
            mFocusedButton = null
            mBackgroundAnimator.setIntValues(mBackgroundAlpha, 0x80)
            mBackgroundAnimator.start()
        }
        return super.setFocused(state, x, focusDirection)
    }

    /**
     * Returns the horizontal centre of the focused button in this view's coordinates, adding the
     * row's x offset. When no button has focus, it falls back to the inherited value.
     */
    override val focusX: Float get() {
        mFocusedButton?.let {
            return it.x + it.width / 2 + mButtons.x
        }
        return super.focusX
    }

    override fun onKeyUp(
        keyCode: Int,
        event: KeyEvent
    ): Boolean {
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // Centre or Enter clicks the focused button, or does nothing while the list holds
                // focus; the key is consumed either way.
                mFocusedButton?.callOnClick()
                true
            }
            else -> super.onKeyUp(keyCode, event)
        }
    }

    override fun onKeyDown(
        keyCode: Int,
        event: KeyEvent
    ): Boolean {
        when (keyCode) {
            // Up from the list moves the marker onto the selected button and dims the background.
            // Up while a button already has the marker falls through to the inherited handler.
            KeyEvent.KEYCODE_DPAD_UP -> if (mFocusedButton == null) {
                if (mButtonAll.select)
                    mFocusedButton = mButtonAll
                else if (mButtonPlus.select)
                    mFocusedButton = mButtonPlus
                else if (mButtonMinus.select)
                    mFocusedButton = mButtonMinus

                mBackgroundAnimator.setIntValues(mBackgroundAlpha, 0x80)
                mBackgroundAnimator.start()

                return true
            }
            // Down from a button returns focus to the list and makes the background opaque again.
            KeyEvent.KEYCODE_DPAD_DOWN -> {
                if (mFocusedButton != null) {
                    mFocusedButton = null
                    mBackgroundAnimator.setIntValues(mBackgroundAlpha, 0xFF)
                    mBackgroundAnimator.start()

                    return true
                }
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                // While the list has focus, the first press scrolls smoothly by 200 px and each
                // held-down repeat jumps 150 px; negative values move left.
                if (mFocusedButton == null) {
                    if (event.repeatCount == 0)
                        mTransactionRecycler.smoothScrollBy(-ROUND_SCROLL_VALUE2, 0)
                    else
                        mTransactionRecycler.scrollBy(-ROUND_SCROLL_VALUE, 0)
                    return true
                }
                // Left moves the marker from plus to all and from all to minus. On minus, the key
                // falls through to the inherited handler.
                if (mButtonPlus.mFocused) {
                    mFocusedButton = mButtonAll
                    return true
                }
                if (mButtonAll.mFocused) {
                    mFocusedButton = mButtonMinus
                    return true
                }
            }
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (mFocusedButton == null) {
                    if (event.repeatCount == 0)
                        mTransactionRecycler.smoothScrollBy(ROUND_SCROLL_VALUE2, 0)
                    else
                        mTransactionRecycler.scrollBy(ROUND_SCROLL_VALUE, 0)
                    return true
                }
                // Mirrors the left case: minus moves to all and all moves to plus. On plus, the
                // key falls through.
                if (mButtonMinus.mFocused) {
                    mFocusedButton = mButtonAll
                    return true
                }
                if (mButtonAll.mFocused) {
                    mFocusedButton = mButtonPlus
                    return true
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    companion object {
        /**
         * Pixel distances for list scrolling: this value is used for held-key repeats, and the
         * next one for a single press.
         */
        private const val ROUND_SCROLL_VALUE = 150
        private const val ROUND_SCROLL_VALUE2 = 200
    }
}
