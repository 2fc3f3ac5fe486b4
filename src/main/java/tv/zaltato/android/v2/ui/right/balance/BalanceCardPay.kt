/*
 * A payment-card panel for the right-side balance area that picks one of five display modes from
 * the user's profile and pay data and draws either one placeholder card or a stack of saved cards.
 * The mode setter builds the action buttons for that mode. addCard, showAddedCard, removeCard and
 * changeCard animate the stack by changing each Card's offset, colorPercent and alpha, and onDraw
 * reads those values on every frame. While the panel is open, MeData observer callbacks
 * re-evaluate the mode, bank-logo loads update card bitmaps, and D-pad keys move a focus flag
 * across up to three buttons and click the focused one.
 */
package tv.zaltato.android.v2.ui.right.balance

import android.animation.Animator
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.view.KeyEvent
import android.view.View

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import me.zaltato.android.ZaltatoMeSdk
import me.zaltato.android.classes.ZaltatoMeCallback
import me.zaltato.android.classes.ZaltatoMeProfile

import org.json.JSONObject

import tv.zaltato.android.AppSingleton
import tv.zaltato.android.R
import tv.zaltato.android.data.Auth
import tv.zaltato.android.v2.UiDriver
import tv.zaltato.android.v2.data.MeData
import tv.zaltato.android.v2.ui.common.MyImageButton
import tv.zaltato.android.v2.ui.right.RightData
import tv.zaltato.android.v2.utils.V2Helper

class BalanceCardPay @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    BalanceCardMini(context, attrs, defStyleAttr), RightData.BitmapLoadCallback, MeData.Observer {

    // Brand logo drawn in the lower right of every card; its bounds are set once in init and only
    // moved with offsetTo when drawing.
    private val mDrawable: Drawable
    // Monospace paint used only for the card mask, so its characters line up in columns.
    private val mPaintMono: Paint

    val mCardWidth: Int
    val mCardHeight: Int
    private val mTextTitle: String
    private var mRectF = RectF()

    // Setter detaches the old button and its click listener before adding the new one. The new
    // button starts non-clickable with alpha equal to the open progress, so it is hidden and inert
    // while the panel is closed. It also inherits the old button's focus flag, so replacing a
    // focused button keeps D-pad focus in place.
    var mButton: MyImageButton? = null
        set(value) {
            var focused = false
            field?.let {
                focused = it.mFocused
                it.setOnClickListener(null)
                removeView(it)
            }
            field = value

            if (value != null) {
                val padding = (mDp * 8).toInt()
                value.isClickable = false
                value.setPadding(padding, padding, padding, padding)
                value.focusModeFraction = mSelectedFraction
                value.alpha = mOpenFraction
                // the new button takes over the focus of the replaced one
                if (focused) {
                    value.mFocused = true
                }
                addView(value)
            }
        }

    // Add-card button, shown only in CARDS mode; unlike mButton it does not carry over the focus
    // of the button it replaces.
    internal var mButtonPlus: MyImageButton? = null
        set(value) {
            field?.let {
                it.setOnClickListener(null)
                removeView(it)
            }
            field = value

            if (value != null) {
                value.setDrawable(R.drawable.ic_credit_card_plus)
                value.isClickable = false
                value.focusModeFraction = mSelectedFraction
                value.alpha = mOpenFraction
                addView(value)
            }
        }
    // Remove-card button; the mode setter creates it only when at least one card exists, and it
    // opens a confirmation dialog before anything is removed.
    internal var mButtonMinus: MyImageButton? = null
        set(value) {
            field?.let {
                it.setOnClickListener(null)
                removeView(it)
            }
            field = value

            if (value != null) {
                value.isClickable = false
                value.setDrawable(R.drawable.ic_credit_card_off)
                value.focusModeFraction = mSelectedFraction
                value.alpha = mOpenFraction
                addView(value)
            }
        }
    // Index 0 is the front card, so every assignment copies that card's alias into
    // RightData.selectedIPayCard; a null or empty array clears the selection.
    var mCards: Array<Card>? = null
        set(value) {
            field = value
            if (!field.isNullOrEmpty()) {
                RightData.selectedIPayCard = field!![0].card.cardAlias
            } else {
                RightData.selectedIPayCard = null
            }
        }
    // Horizontal distance of the rearmost card, getOffset(lastIndex); the open width is mCardWidth
    // plus this value.
    var mMaxOffset = 0f
    // Remembered from onOpen so that removeCard can focus the new add button when the last card
    // disappears.
    internal var mIsFocus = false

    // Assigning the current mode does nothing. Any real change drops the plus and minus buttons
    // and rebuilds the buttons for the new mode, so callers switch modes by assignment alone.
    var mShowMode = Modes.NULL
        set(value) {
            if (value == field) return
            field = value

            mButtonMinus = null
            mButtonPlus = null

            when (value) {
                Modes.NULL -> mButton = null
                Modes.PHONE -> {
                    mButton = MyImageButton(context)
                    mButton!!.setText(R.string.pay_card_btn_add_phone)
                    mButton!!.setOnClickListener { addCard(it) }
                }
                Modes.INVITE -> {
                    mButton = MyImageButton(context)
                    mButton!!.setText(R.string.pay_card_btn_invite)
                    mButton!!.setOnClickListener {
                        AppSingleton.sendEvent("pays", "ipay", "permission")
                        addCard(it)
                    }
                }
                Modes.EMPTY -> {
                    mButton = MyImageButton(context)
                    mButton!!.setText(R.string.pay_card_btn_add)
                    mButton!!.setOnClickListener {
                        AppSingleton.sendEvent("pays", "ipay", "add_card")
                        addCard(it)
                    }
                }
                Modes.CARDS -> {
                    // The card array is built only the first time CARDS mode is entered; later
                    // switches back to CARDS reuse it together with any animation-driven changes.
                    if (mCards == null) {
                        val cards = MeData.payData.cards
                        // the auto-pay card, if any, is shown first
                        var autoIndex = -1
                        if (MeData.payData.autoPay.auto) {
                            for (i in 0 until (cards?.size ?: 0)) {
                                if (cards!![i].cardAlias == MeData.payData.autoPay.card) {
                                    autoIndex = i
                                    break
                                }
                            }
                        }
                        // With no cards, lastIndex is -1 and getOffset returns 0, so the open
                        // width is just the card width.
                        mMaxOffset = getOffset(MeData.payData.cards?.lastIndex ?: 0)
                        mCards = Array(cards?.size ?: 0) { i ->
                            val index = if (autoIndex >= 0) {
                                when {
                                    i == 0 -> autoIndex
                                    i <= autoIndex -> i - 1
                                    else -> i
                                }
                            } else i
                            val card = cards!![index]
                            // Bank logos load asynchronously keyed by bank id; this view is the
                            // callback, and onLoadBitmap fills in the logo if it was not ready
                            // here.
                            val bitmap = card.bank?.let {
                                RightData.getBankLogoBitmap(
                                    it.bankId.toString(),
                                    this@BalanceCardPay,
                                    -1,
                                    (mDp * 32).toInt(),
                                    "https://static.cdn.example/tv/bank/" + it.bankId + ".svg"
                                )
                            }
                            // Each card further back gets 0.05 more negative colorPercent (index 2
                            // gets -0.1), which onDraw passes with backColor to
                            // V2Helper.getColorValue.
                            Card(card, bitmap, 0f, i * -0.05f)
                        }
                        mSizeOpen = Pair((mCardWidth + mMaxOffset).toInt(), mCardHeight)
                    }

                    // The change button only makes sense with two or more cards; all buttons stay
                    // non-clickable until the panel is fully open, and onOpen enables them.
                    if ((mCards?.size ?: 0) > 1) {
                        mButton = makeChangeButton()
                        if (mOpenFraction < 1) {
                            mButton!!.isClickable = false
                        }
                    } else {
                        mButton = null
                    }

                    if (mButtonMinus == null && (mCards?.size ?: 0) > 0) {
                        mButtonMinus = MyImageButton(context)
                        mButtonMinus!!.setOnClickListener { requestRemoveCard() }
                        if (mOpenFraction < 1) {
                            mButtonMinus!!.isClickable = false
                        }
                    }

                    if (mButtonPlus == null) {
                        mButtonPlus = MyImageButton(context)
                        mButtonPlus!!.setOnClickListener { addCard(it) }
                        if (mOpenFraction < 1) {
                            mButtonPlus!!.isClickable = false
                        }
                    }
                }
            }
        }

    // offset is an extra shift added to the card's stacked position during animations and reset to
    // 0 when the array is reordered. colorPercent is the shade amount. alpha fades a card in or
    // out.
    data class Card(
        val card: MeData.PayData.IPayCard,
        var logo: Bitmap?, var offset: Float = 0f, var colorPercent: Float = 0f, var alpha: Float = 1f)

    init {
        /**
         * mutate keeps the alpha changes made in drawCard from reaching other users of the same
         * drawable. The scale fixes the height at 32dp and keeps the aspect ratio; for example, a
         * 64x40 image at mDp 2 gives scale 1.6 and bounds of 102x64.
         */
        mDrawable = (V2Helper.getDrawable(context, R.drawable.pay_card_masterpass_logo)!!.mutate()).also {
            val scale = 32 * mDp / it.intrinsicHeight
            it.setBounds(0, 0, (it.intrinsicWidth * scale).toInt(), (32 * mDp).toInt())
        }

        mPaintMono = Paint(Paint.ANTI_ALIAS_FLAG).also {
            it.typeface = Typeface.MONOSPACE
            it.textSize = mDp * 22
        }

        /**
         * The closed card is 296x168dp; in CARDS mode the open width grows by mMaxOffset.
         */
        mCardWidth = (296 * mDp).toInt()
        mCardHeight = (168 * mDp).toInt()

        mTextTitle = resources.getString(R.string.pay_card_masterpass)

        mShowMode = Modes.NULL

        updateMode()
    }

    override fun onBillAccountChange(bAccount: MeData.BillAccount) {
        super.onBillAccountChange(bAccount)
    }

    // The key is the bank id as text. A key that does not parse as an Int throws inside the try
    // and is ignored, as are callbacks that arrive before any cards exist. Every card from that
    // bank gets the bitmap.
    override fun onLoadBitmap(string: String, bitmap: Bitmap) {
        try {
            if (mCards == null) return
            val bankId = string.toInt()
            for (card in mCards!!) {
                if (card.card.bank?.bankId == bankId) {
                    card.logo = bitmap
                    invalidate()
                }
            }
        } catch (e: Exception) {
            // ignore
        }
    }

    // Any profile change can change the phone or pay status, so the mode is recomputed; the setter
    // does nothing if the result is unchanged.
    override fun onMeProfileChanged(profile: ZaltatoMeProfile) {
        updateMode()
    }

    // Shows the global working indicator and requests a page address from the account SDK. The
    // method name depends on the mode: registration for EMPTY, invite for INVITE, add-card
    // otherwise. The call passes two fixed redirect addresses and the app language, mapping "uk"
    // to "ua".
    fun addCard(button: View) {
        UiDriver.setWorking(true)
        var lang = AppSingleton.getLang()
        when(lang) {
            "uk" -> lang = "ua"
        }
        ZaltatoMeSdk.getInstance(context).cabinetTvMethod(
            Auth.getAccountName(), "Purse/IPayCardManager",
            when(mShowMode) {
                Modes.EMPTY -> "getRegisterUrl"
                Modes.INVITE -> "getInviteUrl"
                else -> "getAddCardUrl"
            },
            arrayOf("http://success_android_app", "http://error_android_app", lang),
            object: ZaltatoMeCallback {
                // Success, error and cancel all clear the working indicator. A missing or empty
                // "url" ends the flow silently; otherwise a web dialog opens anchored to the
                // pressed button, and closing it runs showAddedCard.
                override fun onSuccess(result: String?) {
                    val data = result?.let { JSONObject(it) }
                    UiDriver.setWorking(false)
                    val url = data?.optString("url")
                    if (!url.isNullOrEmpty()) {
                        UiDriver.openAddCardWebDialog(url, button) {
                            showAddedCard()
                        }
                    }
                }

                override fun onError(message: String?) {
                    UiDriver.setWorking(false)
                }

                override fun onCancel(info: String?) = onError(info)
            }
        )
    }

    // Finds the new card by taking the first entry of MeData.payData.cards that no Card in mCards
    // wraps, using == on IPayCard; with no stack yet, it takes the first entry. If nothing new is
    // found it logs and stops. Otherwise the new card is placed at the front and faded in.
    fun showAddedCard() {
        val cards = MeData.payData.cards ?: return
        var card: MeData.PayData.IPayCard? = null

        if (cards.isNotEmpty()) {
            if (mCards != null) {
                for (cacheCard in cards) {
                    var add = false
                    for (mCard in mCards!!) {
                        if (mCard.card == cacheCard) {
                            add = true
                            break
                        }
                    }
                    if (!add) {
                        card = cacheCard
                        break
                    }
                }
            } else {
                card = cards[0]
            }
            if (card == null) {
                Log.e(javaClass.simpleName, "Not found card")
                return
            }

            // The animator runs from -getOffset(1) (-56dp) to 0. At the start, the card now at
            // index 1 is drawn at 56 - 56 = 0, where it sat as the front card, so the existing
            // cards slide back one step while the new front card fades in.
            val animFirst = ValueAnimator.ofFloat(-getOffset(1), 0f)
            animFirst.duration = 250
            animFirst.addUpdateListener { anim ->
                mCards?.let {
                    it[0].alpha = anim.animatedFraction
                    for (i in 1 until it.size) {
                        it[i].offset = anim.animatedValue as Float
                        // Shade moves from the card's old index to its new one, for example from 0
                        // to -0.05 for the card now at index 1.
                        it[i].colorPercent = (i - (1 - anim.animatedFraction)) * -0.05f
                    }
                    invalidate()
                }
            }
            animFirst.addListener(object: Animator.AnimatorListener {
                override fun onAnimationRepeat(animation: Animator?) {}
                override fun onAnimationEnd(animation: Animator?) {
                    animFirst.removeAllUpdateListeners()
                    animFirst.removeAllListeners()

                    isClickable = true
                    // The first added card switches the mode to CARDS, and that setter builds all
                    // the buttons. Otherwise the change button is added when the stack has just
                    // grown past one card.
                    if (mShowMode != Modes.CARDS) {
                        mShowMode = Modes.CARDS
                    } else if (mButton == null && (mCards?.size ?: 0) > 1) {
                        mButton = makeChangeButton()
                    }
                    if (mOpenFraction == 1f) {
                        mButton?.isClickable = true
                        mButtonPlus?.isClickable = true
                        mButtonMinus?.isClickable = true
                    }

                    invalidate()
                    mButton?.animate()?.setDuration(150)?.alpha(1f)?.start()
                    mButtonPlus?.animate()?.setDuration(150)?.alpha(1f)?.start()
                    mButtonMinus?.animate()?.setDuration(150)?.alpha(1f)?.start()
                }
                override fun onAnimationCancel(animation: Animator?) {}
                override fun onAnimationStart(animation: Animator?) {
                    // Runs before the first frame so the new card exists with alpha 0 before any
                    // update. The open size and layout params grow by one stack step, and all
                    // input is blocked until the animation ends.
                    mCards = arrayOf(Card(card!!, null, alpha = 0f)).plus(mCards ?: emptyArray())
                    mMaxOffset = getOffset(mCards!!.lastIndex)

                    mSizeOpen = Pair((mCardWidth + mMaxOffset).toInt(), mCardHeight)

                    layoutParams.width = mSizeOpen.first
                    layoutParams.height = mSizeOpen.second
                    requestLayout()

                    mButton?.isClickable = false
                    mButtonPlus?.isClickable = false
                    mButtonMinus?.isClickable = false
                    this@BalanceCardPay.isClickable = false

                    mButton?.animate()?.setDuration(150)?.alpha(0f)?.start()
                    mButtonPlus?.animate()?.setDuration(150)?.alpha(0f)?.start()
                    mButtonMinus?.animate()?.setDuration(150)?.alpha(0f)?.start()
                }
            })
            animFirst.start()
        }
    }

    // Card removal is confirmed with a dialog; only the positive button proceeds to removeCard.
    fun requestRemoveCard() {
        MaterialAlertDialogBuilder(context, R.style.Dialog)
            .setTitle(R.string.ipay_del_dialog)
            .setMessage(R.string.ipay_del_dialog_message)
            .setPositiveButton(R.string.ipay_del_dialog_positive) { _, _ ->
                removeCard()
            }
            .setNegativeButton(R.string.dialog_no, null)
            .show()
    }

    // Mirror of showAddedCard: the front card fades out while the others slide forward by one step
    // (0 to -56dp) and lighten by 0.05. At the end, index 0 is dropped from mCards.
    fun removeCard() {
        val animFirst = ValueAnimator.ofFloat(0f, -getOffset(1))
        animFirst.duration = 250
        animFirst.addUpdateListener { anim ->
            mCards?.let {
                it[0].alpha = 1 - anim.animatedFraction
                for (i in 1 until it.size) {
                    it[i].offset = anim.animatedValue as Float
                    it[i].colorPercent = (i - anim.animatedFraction) * -0.05f
                }
                invalidate()
            }
        }
        animFirst.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {}
            override fun onAnimationEnd(animation: Animator?) {
                animFirst.removeAllUpdateListeners()
                animFirst.removeAllListeners()
                isClickable = true

                if (mOpenFraction == 1f) {
                    mButton?.isClickable = true
                    mButtonPlus?.isClickable = true
                    mButtonMinus?.isClickable = true
                }

                if (mCards != null) {
                    // The initializer reads the old array because the property is assigned only
                    // after Array builds the new one. Offsets return to 0 because each card now
                    // gets its stacked position from its new index.
                    mCards = Array(mCards!!.size - 1) {
                        mCards!![it + 1].offset = 0f
                        mCards!![it + 1]
                    }

                    mMaxOffset = getOffset(mCards!!.lastIndex)

                    mSizeOpen = Pair((mCardWidth + mMaxOffset).toInt(), mCardHeight)

                    layoutParams.width = mSizeOpen.first
                    layoutParams.height = mSizeOpen.second
                    requestLayout()

                    // With one card left there is nothing to switch to, so the change button goes;
                    // the plus and minus buttons stay.
                    if (mCards!!.size == 1) {
                        mButton = null
                    }
                }

                if ((mCards?.size ?: 0) > 0) {
                    invalidate()
                    mButton?.animate()?.setDuration(150)?.alpha(1f)?.start()
                    mButtonPlus?.animate()?.setDuration(150)?.alpha(1f)?.start()
                    mButtonMinus?.animate()?.setDuration(150)?.alpha(1f)?.start()
                } else {
                    // With the last card gone, EMPTY mode builds a fresh add button. It starts
                    // transparent and fades in only if the panel is fully open, and it takes focus
                    // if the panel was opened with focus.
                    mShowMode = Modes.EMPTY
                    mButton?.alpha = 0f
                    if (mOpenFraction == 1f) {
                        mButton?.isClickable = true
                        if (mIsFocus) {
                            mButton?.mFocused = true
                        }
                        invalidate()
                        mButton?.animate()?.setDuration(150)?.alpha(1f)?.start()
                    }
                }
            }

            override fun onAnimationCancel(animation: Animator?) {}
            override fun onAnimationStart(animation: Animator?) {

                mButton?.isClickable = false
                mButtonPlus?.isClickable = false
                mButtonMinus?.isClickable = false
                this@BalanceCardPay.isClickable = false

                mButton?.animate()?.setDuration(150)?.alpha(0f)?.start()
                mButtonPlus?.animate()?.setDuration(150)?.alpha(0f)?.start()
                mButtonMinus?.animate()?.setDuration(150)?.alpha(0f)?.start()
            }
        })
        animFirst.start()
    }

    // The button that brings the next card to the front, shown while there is more than one card.
    private fun makeChangeButton() = MyImageButton(context).apply {
        setText(R.string.pay_card_btn_change)
        setOnClickListener {
            AppSingleton.sendEvent("pays", "ipay", "change")
            changeCard()
        }
    }

    // Brings the rearmost card to the front in two 200ms phases, with onDraw drawing from the last
    // index to 0 so index 0 is on top. With two cards fully open (off = 56dp), phase one slides
    // the back card from 56 to 56 + 184 = 240dp while the front card moves to -56dp. Phase two
    // rotates the array. The card that was at the back is then drawn on top at 240dp and slides to
    // 0, while the other card slides from -56 to 56dp.
    fun changeCard() {
        val off = getOffset(1)

        val animFirst = ValueAnimator.ofFloat(0f, mCardWidth - (2 * off))
        animFirst.duration = 200
        animFirst.addUpdateListener { anim ->
            mCards?.let {
                val last = it.last()
                last.offset = anim.animatedValue as Float
                // The moving card lightens from its rearmost shade to 0, the front shade, during
                // phase one.
                last.colorPercent = -0.05f * it.lastIndex * (1 - anim.animatedFraction)

                val offset = -off * anim.animatedFraction
                for (i in 0 until it.lastIndex) {
                    it[i].offset = offset
                }
                invalidate()
            }
        }

        // Phase two starts where phase one left the moving card, once its offset includes the off
        // that the start listener adds back.
        val animSecond = ValueAnimator.ofFloat(mCardWidth - off, 0f)
        animSecond.duration = 200
        animSecond.addUpdateListener { anim ->
            mCards?.let {
                it[0].offset = anim.animatedValue as Float

                val offset = (-off * 2) * (1 - anim.animatedFraction)
                for (i in 1 until it.size) {
                    it[i].offset = offset
                    // Shade moves from index i-1 to index i, matching the one-step shift back.
                    it[i].colorPercent = (i - (1 - anim.animatedFraction)) * -0.05f
                }
                invalidate()
            }
        }
        animFirst.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {}
            override fun onAnimationEnd(animation: Animator?) {
                animFirst.removeAllUpdateListeners()
                animFirst.removeAllListeners()

                // Phase two runs only after phase one ends, so the array rotation in its start
                // listener happens between the two motions.
                animSecond.start()
            }

            override fun onAnimationCancel(animation: Animator?) {}
            override fun onAnimationStart(animation: Animator?) {

                mButton?.isClickable = false
                mButtonPlus?.isClickable = false
                mButtonMinus?.isClickable = false
                this@BalanceCardPay.isClickable = false

                mButton?.animate()?.setDuration(150)?.alpha(0f)?.start()
                mButtonPlus?.animate()?.setDuration(150)?.alpha(0f)?.start()
                mButtonMinus?.animate()?.setDuration(150)?.alpha(0f)?.start()
            }
        })
        animSecond.addListener(object : Animator.AnimatorListener {
            override fun onAnimationRepeat(animation: Animator?) {}
            override fun onAnimationEnd(animation: Animator?) {
                animSecond.removeAllUpdateListeners()
                animSecond.removeAllListeners()

                isClickable = true

                if (mOpenFraction == 1f) {
                    mButton?.isClickable = true
                    mButtonPlus?.isClickable = true
                    mButtonMinus?.isClickable = true

                    mButton?.animate()?.setDuration(150)?.alpha(1f)?.start()
                    mButtonPlus?.animate()?.setDuration(150)?.alpha(1f)?.start()
                    mButtonMinus?.animate()?.setDuration(150)?.alpha(1f)?.start()
                }
            }

            override fun onAnimationCancel(animation: Animator?) {}
            override fun onAnimationStart(animation: Animator?) {
                // the last card moves to the front
                mCards?.let {
                    // The last card's offset gains off because at index 0 its base position drops
                    // from getOffset(1) to 0. The others lose off to keep their drawn position
                    // after moving one index back.
                    it.last().offset += off
                    mCards = Array(it.size) { ii ->
                        if (ii == 0) it.last()
                        else {
                            (mCards!![ii - 1]).apply {
                                offset -= off
                            }
                        }
                    }
                }
                invalidate()
            }
        })
        animFirst.start()
    }

    // Sums shrinking steps of (64 - 8i) dp: index 1 gives 56dp, index 2 gives 104dp, and index 3
    // gives 144dp. The step for i = 8 is 0 and later steps are negative. Indexes below 1,
    // including -1 for an empty stack, give 0.
    fun getOffset(index: Int): Float {
        if (index < 1) return 0f
        var offset = 0f
        for (i in 1..index) {
            offset += (64 - (i * 8)) * mDp
        }
        return offset
    }

    override var mSelectedFraction: Float
        get() = super.mSelectedFraction
        set(value) {
            super.mSelectedFraction = value

            // The buttons copy the panel's selection progress so that their focus styling follows
            // the card.
            mButton?.focusModeFraction = mSelectedFraction
            mButtonPlus?.focusModeFraction = mSelectedFraction
            mButtonMinus?.focusModeFraction = mSelectedFraction
        }
    public override var mOpenFraction: Float
        get() = super.mOpenFraction
        set(value) {
            // Button alpha follows the open progress, so buttons are transparent when closed and
            // opaque when open; the animation code relies on this when it restores alpha to 1.
            if (mOpenFraction != value) {
                mButton?.alpha = value
                mButtonPlus?.alpha = value
                mButtonMinus?.alpha = value
            }
            super.mOpenFraction = value
        }

    private fun updateMode() {
        // No phone number forces PHONE whatever the pay status. Otherwise "exists" gives CARDS,
        // "invite" gives INVITE, and any other status gives EMPTY.
        mShowMode = if (MeData.meProfile().phone.isEmpty()) Modes.PHONE
            else when(MeData.payData.iPayStatus) {
                "exists" -> Modes.CARDS
                "invite" -> Modes.INVITE
                else -> Modes.EMPTY
            }
    }

    override fun onAttachedToWindow() {
        // The mode is re-synced at once because profile changes may have happened while the view
        // was detached.
        MeData.registerObserver(this)
        onMeProfileChanged(MeData.meProfile())
        super.onAttachedToWindow()
    }

    override fun onDetachedFromWindow() {
        MeData.unregisterObserver(this)
        super.onDetachedFromWindow()
    }

    // RIGHT moves focus from the main button to plus to minus, and LEFT moves it back. At either
    // end the first press is returned as unhandled so focus can leave the panel, while held-key
    // repeats are consumed. Other keys go to the base class.
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            KeyEvent.KEYCODE_DPAD_RIGHT -> {
                if (mButton?.mFocused == true && mButtonPlus != null) {
                    mButton?.mFocused = false
                    mButtonPlus?.mFocused = true
                    return true
                } else if (mButtonPlus?.mFocused == true && mButtonMinus != null) {
                    mButtonPlus?.mFocused = false
                    mButtonMinus?.mFocused = true
                    return true
                }
                return event.repeatCount != 0
            }
            KeyEvent.KEYCODE_DPAD_LEFT -> {
                if (mButtonMinus?.mFocused == true) {
                    mButtonMinus?.mFocused = false
                    mButtonPlus?.mFocused = true
                    return true
                } else if (mButtonPlus?.mFocused == true && mButton != null) {
                    mButtonPlus?.mFocused = false
                    mButton?.mFocused = true
                    return true
                }
                return event.repeatCount != 0
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        when (keyCode) {
            // Confirm keys act on key-up and click the first focused button found, checking main,
            // then plus, then minus.
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                if (mButton?.mFocused == true) {
                    mButton?.callOnClick()
                    return true
                } else if (mButtonPlus?.mFocused == true) {
                    mButtonPlus?.callOnClick()
                    return true
                } else if (mButtonMinus?.mFocused == true) {
                    mButtonMinus?.callOnClick()
                    return true
                }
            }
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun onDraw(canvas: Canvas) {
        // NULL mode draws nothing, including no ripple.
        if (mShowMode == Modes.NULL) return

        // Buttons are placed on every draw: the main button sits 16dp in from the bottom-left. The
        // plus button follows 8dp to its right, or takes that corner itself, and the minus button
        // follows the plus button.
        mButton?.x = mRectVisible.left + (16 * mDp)
        mButton?.y = mRectVisible.bottom - (16 * mDp) - (mButton?.height ?: 0)

        if (mShowMode != Modes.CARDS) {
            drawCard(canvas, mRectVisible.left, mRectVisible.top, mRectVisible.right, mRectVisible.bottom, backColor)
        } else if (mCards != null) {
            if (mButtonPlus != null) {
                mButtonPlus?.x = mButton?.let { it.x + it.width + (8 * mDp) }
                    ?: (mRectVisible.left + (16 * mDp))
                mButtonPlus?.y = (mButton?.y
                    ?: (mRectVisible.bottom - (16 * mDp) - (mButtonPlus?.height ?: 0)))
            }
            mButtonMinus?.x = (mButtonPlus?.x ?: 0f) + (mButtonPlus?.width ?: 0) + (8 * mDp)
            mButtonMinus?.y = mButtonPlus?.y ?: 0f

            for (i in mCards!!.lastIndex downTo 0) {
                val card = mCards!![i]
                // Offsets scale with mOpenFraction, so when closed every card lies in the same
                // rect. The right edge is pulled in by mMaxOffset, so when open, three cards
                // (104dp) give a front card ending 104dp short of the right edge and a rear card
                // ending exactly at it.
                val offset = (getOffset(i) + card.offset) * mOpenFraction
                drawCard(
                    canvas,
                    mRectVisible.left + offset,
                    mRectVisible.top,
                    mRectVisible.right - ((mMaxOffset) * mOpenFraction) + offset,
                    mRectVisible.bottom,
                    V2Helper.getColorValue(backColor, card.colorPercent),
                    card,
                    mCards!!.size == 1
                )
            }
        }

        canvas.save()
        // The ripple is clipped to the visible area.
        canvas.clipRect(mRectVisible)

        drawRipple(canvas)

        canvas.restore()
    }

    // In a multi-card stack, a card with alpha below 1 is drawn into an alpha layer so everything
    // on it fades together. A single card skips the layer and scales only the detail text alpha.
    private fun drawCard(
        canvas: Canvas,
        left: Float,
        top: Float,
        right: Float,
        bottom: Float,
        backgroundColor: Int,
        card: Card? = null,
        singleCard: Boolean = true) {

        val saveCount = canvas.save()

        if (!singleCard && (card?.alpha ?: 0f) < 1) {
            V2Helper.saveLayerAlpha(canvas, left, top, right, bottom, (255f * card!!.alpha).toInt())
        }
        canvas.clipRect(left, top, right, bottom)

        mPaint.color = backgroundColor
        mRectF.set(left, top, right, bottom)
        // Corners grow from 3dp when closed to 7dp when open.
        val cornerRadius = (3 + 4 * mOpenFraction) * mDp
        canvas.drawRoundRect(mRectF, cornerRadius, cornerRadius, mPaint)

        mPaint.textSize = 16 * mDp
        // Title and logo go from 0.87 to full opacity as the panel opens.
        mPaint.color = V2Helper.getColor(0.87f + 0.13f * mOpenFraction, -1)
        canvas.drawText(mTextTitle, left + (16 * mDp), top + (16 * mDp) + mTextHeight16, mPaint)

        val y = bottom - (16 * mDp) - mDrawable.bounds.height()
        mDrawable.alpha = (0.87 + 0.13 * mOpenFraction).let { (255 * it).toInt() }
        mDrawable.bounds.offsetTo((right - (16 * mDp) - mDrawable.bounds.width()).toInt(), y.toInt())
        mDrawable.draw(canvas)

        // Card details appear only past half-open, with alpha ramping from 0 at 0.5 to 255 at 1;
        // for example, 0.75 gives 127.
        if (card != null && mOpenFraction > 0.5) {
            mPaint.alpha = (((255 * (mOpenFraction - 0.5f)) * 2)).toInt()
            if (singleCard && card.alpha < 1) {
                mPaint.alpha = (mPaint.alpha * card.alpha).toInt()
            }

            val textY = y - (16 * mDp)
            // The alias is right-aligned just above the brand logo, and the mask is centred one
            // text line and 16dp higher.
            card.card.cardAlias.let {
                canvas.drawText(it, right - (16 * mDp) - mPaint.measureText(it), textY, mPaint)
            }

            card.card.mask.let {
                mPaintMono.color = mPaint.color
                mPaintMono.alpha = mPaint.alpha
                canvas.drawText(
                    it,
                    left + ((right - left - mPaintMono.measureText(it)) / 2),
                    textY - (mTextHeight16 + (16 * mDp)),
                    mPaintMono
                )
            }

            card.logo?.let {
                canvas.drawBitmap(it, right - (16 * mDp) - it.width, top + (16 * mDp), mPaint)
            }
        }
        // Restoring to the saved count also removes the optional alpha layer.
        canvas.restoreToCount(saveCount)
    }

    // Focus goes to the main button, or to the plus button when there is no main button. The minus
    // button is never focused first.
    override fun onOpen(isFocus: Boolean) {
        mIsFocus = isFocus
        if (isFocus) {
            if (mButton != null) {
                mButton?.mFocused = true
            } else {
                mButtonPlus?.mFocused = true
            }
        }
        mButton?.isClickable = true
        mButtonPlus?.isClickable = true
        mButtonMinus?.isClickable = true
    }

    // Before closing, buttons are disabled and unfocused so key events cannot reach them during
    // the close.
    override fun onPreClose() {
        mButton?.isClickable = false
        mButtonMinus?.isClickable = false
        mButtonPlus?.isClickable = false

        mButton?.mFocused = false
        mButtonMinus?.mFocused = false
        mButtonPlus?.mFocused = false
    }

    enum class Modes {
        /**
         * NULL draws nothing and has no buttons. The other modes match the profile and pay states
         * that updateMode chooses from.
         */
        NULL, PHONE, INVITE, EMPTY, CARDS
    }
}
