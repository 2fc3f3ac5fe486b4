/*
 * Handles the animation that adds a new payment card to a BalanceCardPay. On start it locks
 * clicks, fades the buttons out and puts the new card at the front of the card array. On end it
 * detaches from the animator and restores clicks. When the view is fully open it fades the buttons
 * back in, then calls showAddedCard.
 */
package tv.zaltato.android.v2.ui.right.balance

import android.animation.Animator
import android.animation.ValueAnimator
import kotlin.jvm.internal.Ref
import tv.zaltato.android.R
import tv.zaltato.android.v2.data.MeData
import tv.zaltato.android.v2.ui.common.MyImageButton
import tv.zaltato.android.v2.ui.right.RightData

class ShowAddedCardListener(internal val pay: BalanceCardPay, private val animFirst: ValueAnimator, private val newCard: Ref.ObjectRef<MeData.PayData.IPayCard>) : Animator.AnimatorListener
{
    override fun onAnimationRepeat(animation: Animator?)
    {

    }

    override fun onAnimationEnd(animation: Animator?)
    {
        // Clearing the animator's listeners stops this listener from firing again if the same
        // animator is started later.
        animFirst.removeAllUpdateListeners()
        animFirst.removeAllListeners()

        // A change-card button is only created when none exists and there are at least two cards
        // to switch between.
        if (pay.mButton === null && pay.mCards != null && pay.mCards!!.size > 1)
        {
            val context = pay.context
            pay.mButton = MyImageButton(context).apply()
            {
                setText(R.string.pay_card_btn_change)
                setOnClickListener(ChangeCardClickListener(this@ShowAddedCardListener))
                alpha = 0f
            }
        }

        pay.isClickable = true

        // Buttons become clickable and fade in only when the view is fully open; otherwise they
        // stay hidden.
        if (pay.mOpenFraction == 1f)
        {
            pay.mButton?.isClickable = true
            pay.mButtonPlus?.isClickable = true
            pay.mButtonMinus?.isClickable = true
            pay.mButton?.alpha = 0f
            pay.mButtonPlus?.alpha = 0f
            pay.mButtonMinus?.alpha = 0f

            pay.mButton?.animate()?.setDuration(150)?.alpha(1f)?.start()
            pay.mButtonPlus?.animate()?.setDuration(150)?.alpha(1f)?.start()
            pay.mButtonMinus?.animate()?.setDuration(150)?.alpha(1f)?.start()

            if (pay.mIsFocus)
            {
                pay.mButtonPlus?.mFocused = true
            }
        }

        pay.showAddedCard()
    }

    override fun onAnimationCancel(animation: Animator?)
    {

    }

    override fun onAnimationStart(animation: Animator?)
    {
        pay.mButton?.isClickable = false
        pay.mButtonPlus?.isClickable = false
        pay.mButtonMinus?.isClickable = false
        pay.isClickable = false

        pay.mButton?.animate()?.cancel()
        pay.mButtonPlus?.animate()?.cancel()
        pay.mButtonMinus?.animate()?.cancel()
        pay.mButton?.animate()?.setDuration(150)?.alpha(0f)?.start()
        pay.mButtonPlus?.animate()?.setDuration(150)?.alpha(0f)?.start()
        pay.mButtonMinus?.animate()?.setDuration(150)?.alpha(0f)?.start()

        // Each existing card is moved back by the negated slot-1 offset, so it starts one position
        // behind the inserted card.
        val offset = -pay.getOffset(1)
        // The new card goes first; existing cards shift behind it
        pay.mCards = Array<BalanceCardPay.Card>(1 + if (pay.mCards != null) pay.mCards!!.size else 0) { i -> if (i == 0) BalanceCardPay.Card(newCard.element, if (newCard.element.bank != null) RightData.getBankLogoBitmap(newCard.element.bank!!.bankId.toString(), pay, -1, (32 * pay.mDp).toInt(), "https://static.media.example/tv/bank/${newCard.element.bank!!.bankId}.svg") else null, 0f, 0f) else pay.mCards!![i - 1].apply { this.offset = offset } }

        // On entering CARDS mode, only the mode changes and the buttons are hidden. When the view
        // is already in CARDS mode, the width is recomputed from the last card's offset. For
        // example, a 300 wide card with a max offset of 40 gives a layout width of 340.
        if (pay.mShowMode != BalanceCardPay.Modes.CARDS)
        {
            pay.mShowMode = BalanceCardPay.Modes.CARDS
            pay.mButton?.alpha = 0f
            pay.mButtonPlus?.alpha = 0f
            pay.mButtonMinus?.alpha = 0f
        }
        else
        {
            pay.mMaxOffset = pay.getOffset(pay.mCards!!.lastIndex)
            pay.mSizeOpen = Pair((pay.mCardWidth + pay.mMaxOffset).toInt(), pay.mCardHeight)
            pay.layoutParams.width = pay.mSizeOpen.first
            pay.layoutParams.height = pay.mSizeOpen.second
            pay.requestLayout()

            pay.mShowMode = BalanceCardPay.Modes.CARDS
        }
    }
}
