/*
 * An expandable balance card that toggles whether subscription payments spend bonuses. Init scales
 * a certificate sticker, wraps a description to the open width and adds a select button whose
 * label follows the mSelectedFraction setter. The button is clickable only between onOpen and
 * onPreClose. Its click, or center/enter on the card, runs tryChange: the SDK is sent the inverted
 * MeData.payData.bonusPay flag. On success the select listener is notified, the local flag is
 * flipped, and after a one-second wait the balance is reloaded. UiDriver's working state is set on
 * at the start and cleared when the reload or the SDK call ends. onDraw positions the button and
 * fades the title, description, button and sticker by mOpenFraction.
 */
package tv.zaltato.android.v2.ui.right.balance

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.util.AttributeSet
import android.view.KeyEvent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.google.android.material.snackbar.Snackbar
import me.zaltato.android.ZaltatoMeSdk
import me.zaltato.android.classes.ZaltatoMeCallback2
import me.zaltato.android.classes.ZaltatoMeCallbackSimple
import tv.zaltato.android.R
import tv.zaltato.android.data.Auth
import tv.zaltato.android.utils.Typefaces
import tv.zaltato.android.v2.UiDriver
import tv.zaltato.android.v2.data.MeData
import tv.zaltato.android.v2.ui.common.MyImageButton
import tv.zaltato.android.v2.utils.V2Helper

class BalanceCardBonus @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BalanceCardMini(context, attrs, defStyleAttr) {
    private val mDrawable: Drawable
    private val mPaintText: TextPaint
    private var mRectF: RectF
    private val mTextTitle: String
    private val mTextDescription: Array<String>
    private var mButton: MyImageButton

    init {
        // mutate() keeps the alpha changes in onDraw from reaching other users of this drawable.
        // The sticker is scaled to 32dp tall while keeping its aspect ratio: with mDp 2 and an
        // intrinsic size of 64×48, k = 64/48 ≈ 1.33, so the bounds become 85×64.
        mDrawable = V2Helper.getDrawable(context, R.drawable.certificate)!!.mutate().apply {
            val k = 32 * mDp / this.intrinsicHeight
            setBounds(0, 0, (this.intrinsicWidth * k).toInt(), (32 * mDp).toInt())
        }

        mPaintText = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            typeface = Typefaces.getTypefase(true)
            textSize = 16 * mDp
        }

        mRectF = RectF()

        mTextTitle = resources.getString(R.string.pay_card_bonuses)

        val textDescription = resources.getString(R.string.pay_card_bonus_text)
        // The wrap width leaves 16dp on each side, matching the x offset used for these lines in
        // onDraw.
        mTextDescription = V2Helper.getStaticLayout(textDescription,
            (mSizeOpen.first.toFloat() - 32 * mDp).toInt(), mPaintText, 3)

        mButton = MyImageButton(context).apply {
            val p = (8 *mDp).toInt()
            // Sets only the initial label; later changes come from the mSelectedFraction setter.
            setText(if (!mSelected) R.string.pay_card_bonus_select else R.string.pay_card_bonus_selected)
            setPadding(p, p, p, p)
            focusModeFraction = mSelectedFraction
            setOnClickListener {
                tryChange()
            }
            // Stays unclickable until onOpen enables it.
            isClickable = false
        }
        addView(mButton)
    }

    private fun tryChange() {
        UiDriver.setWorking(true)

        // Sends the negation of the current flag; the local flag is flipped only after the server
        // accepts it.
        ZaltatoMeSdk.getInstance(context).cabinetTvMethod(Auth.getAccountName(), "Purse/BonusManager", "setSubscriptionBonusSpending",
            arrayOf(!MeData.payData.bonusPay), object : ZaltatoMeCallbackSimple() {
                override fun onSuccess(message: String?) {
                    Handler(Looper.getMainLooper()).post {
                        onSelectCardListener?.onSelectCard()
                    }

                    MeData.payData.bonusPay = !MeData.payData.bonusPay

                    // Blocks the callback's thread for one second before the balance is requested.
                    SystemClock.sleep(1000)

                    MeData.getBalance(object : MeData.Callback {
                        override fun success() {
                            // The working state is cleared on both balance outcomes; the bonus
                            // flag has already been flipped by then.
                            UiDriver.setWorking(false)
                        }

                        override fun error(message: String?) {
                            UiDriver.setWorking(false)
                            Handler(Looper.getMainLooper()).post {
                                Snackbar.make(this@BalanceCardBonus, "Error update Balance: $message",
                                    Snackbar.LENGTH_LONG).show()
                            }
                        }
                    })
                }

                // On failure the local flag is left unchanged and only the error text is shown.
                override fun onError(error: ZaltatoMeCallback2.ZaltatoMeCallbackError?) {
                    UiDriver.setWorking(false)
                    Handler(Looper.getMainLooper()).post {
                        Snackbar.make(this@BalanceCardBonus, "Error set BonusPay: ${error?.error}",
                            Snackbar.LENGTH_LONG).show()
                    }
                }
            })
    }

    override var mSelectedFraction: Float
        get() = super.mSelectedFraction
        set(value) {
            // The label changes only when the fraction crosses 0.5. For example, 0.4 → 0.6
            // switches it to "selected", while 0.6 → 0.8 leaves it alone. The getter still returns
            // the old value here because super is updated below.
            if ((value >= 0.5) && (mSelectedFraction < 0.5)) {
                mButton.setText(R.string.pay_card_bonus_selected)
            }

            if ((value <= 0.5) && (mSelectedFraction > 0.5)) {
                mButton.setText(R.string.pay_card_bonus_select)
            }

            super.mSelectedFraction = value

            mButton.focusModeFraction = mSelectedFraction
        }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Keys other than center and enter keep the base card's handling.
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) {
            return super.onKeyDown(keyCode, event)
        }
        // Only the first press triggers the button; auto-repeats are still consumed so holding the
        // key does not toggle repeatedly.
        if (event.repeatCount == 0) {
            mButton.callOnClick()
        }
        return true
    }

    override fun onDraw(canvas: Canvas) {
        canvas.clipRect(mRectVisible)

        // The button is re-anchored 16dp inside the bottom-left corner of the visible area on
        // every draw and fades with the card's opening.
        mButton.x = mRectVisible.left + 16 * mDp
        mButton.y = mRectVisible.bottom - 16 * mDp - mButton.height
        mButton.alpha = mOpenFraction

        mPaint.color = backColor

        mRectF.set(mRectVisible)
        // Corner radius grows from 4dp closed to 8dp fully open.
        canvas.drawRoundRect(mRectF, (4 + mOpenFraction * 4) * mDp, (4 + mOpenFraction * 4) * mDp, mPaint)

        drawRipple(canvas)

        mPaint.textSize = 16 * mDp
        // Title alpha goes from 87% closed to 100% open.
        mPaint.color = V2Helper.getColor(0.87f + 0.13f * mOpenFraction, 0xffffffff.toInt())
        canvas.drawText(mTextTitle,
            mRectF.left + 16 * mDp,
            mRectF.top + 16 * mDp + mTextHeight16, mPaint)

        // Description is invisible when closed and reaches 70% opacity when open; lines step down
        // by one text height plus 4dp.
        mPaintText.alpha = (0.7f * 255 * mOpenFraction).toInt()
        var y = mRectF.top + 32 * mDp + 2 * mTextHeight16
        mTextDescription.forEach {
            canvas.drawText(it, mRectF.left + 16 * mDp, y, mPaintText)
            y += 4 * mDp + mTextHeight16
        }

        mDrawable.alpha = (255 * (mOpenFraction * 0.13 + 0.87)).toInt()

        // стикер в правый нижний угол / sticker in bottom right
        val x = mRectVisible.right - 16 * mDp - mDrawable.bounds.width()
        val stickerY = mRectVisible.bottom - 16 * mDp - mDrawable.bounds.height()
        // offsetTo moves the drawable's bounds permanently, so the sticker's position is
        // recomputed from the visible rect on each draw.
        mDrawable.bounds.offsetTo(x.toInt(), stickerY.toInt())
        mDrawable.draw(canvas)
    }

    override fun onOpen(isFocus: Boolean) {
        // The button takes focus only when the card opens with focus, but it becomes clickable on
        // any open.
        if (isFocus) mButton.mFocused = true
        mButton.isClickable = true
    }

    /**
     * Undoes onOpen before closing so the hidden button cannot be clicked.
     */
    override fun onPreClose() {
        mButton.isClickable = false
        mButton.mFocused = false
    }
}
