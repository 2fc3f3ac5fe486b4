/*
 * Shows a bill's payment cards as a fanned stack, with a main button and add and remove action
 * buttons beside it. Setting data rebuilds the card children from a BillCardData: one empty-stack
 * view when there are no cards, or one IPayCardLayout per card. Each add, remove or rotate first
 * changes the cards list and then animates the card views. AddCardRunnable and the companion
 * functions finish these animations by reordering or removing children. The companion functions
 * also clear blockButton, which keeps the main button inert while a remove or rotate runs.
 */
package tv.zaltato.android.ui.right.bill

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import androidx.annotation.Keep
import androidx.core.content.ContextCompat
import androidx.core.view.OneShotPreDrawListener
import androidx.core.view.children
import billcard.BillCardData
import widget.CardActionButton
import billcard.CardStackLayout
import billcard.IPayCardLayout
import card.BaseCardLayout
import card.CardChild
import tv.zaltato.android.AppSingleton as App
import tv.zaltato.android.R
import kotlin.math.roundToInt

@Keep
class BillRowCardLayout : BaseCardLayout {

    /**
     * Set true when a remove or rotate animation starts and cleared by finishCardRemoval or
     * finishCardMove; onButtonClick returns early while it is true.
     */
    var blockButton: Boolean = false

    /**
     * Any value other than BillCardData is stored but leaves the child views untouched.
     */
    override var data: Any? = null
        set(value) {
            field = value

            if (value is BillCardData) {
                val cardData = value
                // addAfterLast is turned off only when the title is the bonus-card string
                // resource.
                addAfterLast = cardData.title != R.string.bill_account_card_bonus_title
                // Walks from the last index down, so removing a child does not shift the indices
                // still to be visited.
                for (i in childCount - 1 downTo 0) {
                    val child = getChildAt(i)
                    if (child is CardChild || child is CardActionButton) {
                        removeViewAt(i)
                    }
                }
                val cards = cardData.cards
                if (cards.isNullOrEmpty()) {
                    // With no cards the open row is exactly one card wide.
                    openWidth = cardWidth
                    val stack = CardStackLayout(context)
                    // Uses the open card size if the row is at all open, otherwise the closed
                    // size; every card view built in this class follows the same rule.
                    stack.layoutParams = FrameLayout.LayoutParams(
                        if (openFraction > 0f) cardWidth else closeWidth,
                        if (openFraction > 0f) openHeight else closeHeight
                    )
                    stack.data = cardData
                    addView(stack, 0)
                    // The second label is the invite text while the status is WAIT, otherwise the
                    // cancel text.
                    button!!.setLabels(
                        resources.getString(R.string.select),
                        if (cardData.status == BillModel.IPayStatus.WAIT)
                            resources.getString(R.string.bill_account_ipay_button_invite)
                        else
                            resources.getString(R.string.cancel)
                    )
                    // True only for an empty list, so a null cards list gets no add button.
                    if (cardData.cards != null) {
                        val addButton = CardActionButton(context)
                        // Hidden until onOpenAndSelect(true) positions and shows it.
                        addButton.visibility = View.GONE
                        addButton.drawable = ContextCompat.getDrawable(addButton.context, R.drawable.credit_card_plus_outline)!!.mutate()
                        addButton.setOnClickListener {
                            // The size is read before addIPayCard inserts the new card, so one or
                            // more existing cards means two or more after the add, which is when
                            // the change label applies.
                            cardData.onAdd!!.invoke {
                                if ((cardData.cards?.size ?: 0) >= 1) {
                                    button!!.setLabels(
                                        addButton.resources.getString(R.string.select),
                                        addButton.resources.getString(R.string.change)
                                    )
                                }
                                App.sendEvent("pays", "ipay", "add_card")
                                addIPayCard(it)
                            }
                        }
                        addView(addButton)
                    }
                } else {
                    // Each card after the first widens the open row by cardOffset, rounded to
                    // whole pixels; for example cardWidth 300, cardOffset 20 and three cards give
                    // 300 + 40 = 340.
                    openWidth = cardWidth + (cardOffset * (cardData.cards!!.size - 1)).roundToInt()
                    cards.forEach {
                        val cardView = IPayCardLayout(context)
                        cardView.cardWidth = cardWidth
                        cardView.layoutParams = FrameLayout.LayoutParams(
                            if (openFraction > 0f) cardWidth else closeWidth,
                            if (openFraction > 0f) openHeight else closeHeight
                        )
                        cardView.ipay = it
                        cardView.data = cardData
                        // Each view goes in at index 0, so for cards A, B, C the card views end up
                        // in child order C, B, A, and the list's first card comes last.
                        addView(cardView, 0)
                    }
                    // The change label is offered only when there is another card to rotate to,
                    // matching the rotate branch of onButtonClick.
                    button!!.setLabels(
                        resources.getString(R.string.select),
                        if (cardData.cards!!.size > 1) resources.getString(R.string.change) else resources.getString(
                            R.string.cancel
                        )
                    )

                    val addButton = CardActionButton(context)
                    addButton.visibility = View.GONE
                    addButton.drawable = ContextCompat.getDrawable(addButton.context, R.drawable.credit_card_plus_outline)!!.mutate()
                    addButton.setOnClickListener {
                        cardData.onAdd!!.invoke {
                            if ((cardData.cards?.size ?: 0) >= 1) {
                                button!!.setLabels(
                                    addButton.resources.getString(R.string.select),
                                    addButton.resources.getString(R.string.change)
                                )
                            }
                            App.sendEvent("pays", "ipay", "add_card")
                            addIPayCard(it)
                        }
                    }
                    addView(addButton)

                    val removeButton = CardActionButton(context)
                    removeButton.visibility = View.GONE
                    removeButton.drawable = ContextCompat.getDrawable(removeButton.context, R.drawable.credit_card_minus_outline)!!.mutate()
                    removeButton.setOnClickListener {
                        // Inside this callback the size is still the count before deleteIPayCard
                        // removes the first card.
                        cardData.onRemove!!.invoke {
                            // The last card is going away, so nothing is left to remove
                            if ((cardData.cards?.size ?: 0) <= 1) {
                                removeButton.visibility = View.GONE
                                button!!.requestFocus()
                            }
                            // Two or fewer cards before the removal leaves at most one, so there
                            // is nothing to rotate and the label goes back to cancel.
                            if ((cardData.cards?.size ?: 0) <= 2) {
                                button!!.setLabels(
                                    removeButton.resources.getString(R.string.select),
                                    removeButton.resources.getString(R.string.cancel)
                                )
                            }
                            App.sendEvent("pays", "ipay", "deactivate")
                            deleteIPayCard()
                        }
                    }
                    addView(removeButton)
                }

                updateBounds()
                updateCardsX()
            }
        }

    override var openFraction: Float
        get() = super.openFraction
        set(value) {
            super.openFraction = value
        }

    constructor(context: Context) : super(context)

    constructor(context: Context, set: AttributeSet?) : super(context, set)

    constructor(context: Context, set: AttributeSet?, i: Int) : super(context, set, i)

    /**
     * Runs only while data is BillCardData and reverseFraction is zero; otherwise the card is
     * dropped without touching the list or the views.
     */
    private fun addIPayCard(card: BillModel.IPayCard) {
        val d = data
        if (d is BillCardData && reverseFraction == 0f) {
            // The new card becomes the list's first entry, and its view is placed after the
            // current topmost card view in child order.
            d.cards!!.add(0, card)
            val w = IPayCardLayout(context).apply {
                cardWidth = this@BillRowCardLayout.cardWidth
                layoutParams = FrameLayout.LayoutParams(
                    if (this@BillRowCardLayout.openFraction > 0f) this@BillRowCardLayout.cardWidth else this@BillRowCardLayout.closeWidth,
                    if (this@BillRowCardLayout.openFraction > 0f) this@BillRowCardLayout.openHeight else this@BillRowCardLayout.closeHeight
                )
                ipay = card
                data = d
            }

            // Position of the topmost card; the new card is inserted right above it
            var index = 0
            // Scans from the last child back; if no card or stack view is found, index stays 0 and
            // the new view is added at index 1.
            var i = childCount - 1
            while (i > -1) {
                when (val v = getChildAt(i)) {
                    is IPayCardLayout -> {
                        w.syncWith(v.drawBounds, v.openFraction, v.reverseFraction)
                        index = i
                        break
                    }
                    is CardStackLayout -> {
                        w.syncWith(v.drawBounds, v.openFraction, v.reverseFraction)
                        index = i
                        break
                    }
                }
                i--
            }

            // The new view is not a child yet, so only the existing cards shift right by
            // cardOffset to make room.
            children.forEach {
                if (it is IPayCardLayout) {
                    it.animate().setDuration(250L)
                        .setInterpolator(DecelerateInterpolator())
                        .translationXBy(cardOffset.toFloat())
                        .start()
                }
            }

            // Registered before addView, so AddCardRunnable runs on the first pre-draw after
            // layout, when the new view has a width to slide in from.
            OneShotPreDrawListener.add(w, AddCardRunnable(w, this))
            addView(w, index + 1)
        }
    }

    /**
     * Same guard as addIPayCard; with an empty or null list nothing is removed or animated.
     */
    private fun deleteIPayCard() {
        val d = data
        if (d is BillCardData && reverseFraction == 0f) {
            val size = d.cards?.size ?: 0
            if (size > 0) {
                if (size == 1) {
                    // When the last card goes, an empty-stack view is put beneath it at index 0,
                    // so the row still shows a stack once the card has slid out.
                    val stack = CardStackLayout(context)
                    stack.layoutParams = FrameLayout.LayoutParams(
                        if (openFraction > 0f) cardWidth else closeWidth,
                        if (openFraction > 0f) openHeight else closeHeight
                    )
                    stack.data = d
                    addView(stack, 0)

                    children.forEach {
                        if (it is IPayCardLayout) {
                            stack.syncWith(it.drawBounds, it.openFraction, it.reverseFraction)
                        }
                    }
                }

                d.cards!!.removeAt(0)

                // Cleared in finishCardRemoval after the slide-out ends.
                blockButton = true

                children.forEach {
                    if (it is IPayCardLayout) {
                        // Cards right of x 0 step left by one offset; a card at x 0 or less slides
                        // out by its own width and is then removed from the layout.
                        if (it.x > 0f) {
                            it.animate().setDuration(250L)
                                .setInterpolator(DecelerateInterpolator())
                                .translationXBy(-cardOffset.toFloat())
                                .start()
                        } else {
                            it.animate().setDuration(250L)
                                .setInterpolator(AccelerateInterpolator())
                                .translationX(-it.width.toFloat())
                                .withEndAction { finishCardRemoval(this, it) }
                                .start()
                        }
                    }
                }
            }
        }
    }

    /**
     * Left and right move focus by child order rather than by geometry, picking the nearest
     * visible, focusable sibling; other directions and misses fall back to the default search. If
     * v is not a direct child, indexOfChild gives -1, so a left search checks nothing and a right
     * search starts from child 0.
     */
    override fun focusSearch(v: View?, direction: Int): View? {
        if (v != null) {
            when (direction) {
                View.FOCUS_LEFT -> {
                    var i = indexOfChild(v) - 1
                    while (-1 < i) {
                        val child = getChildAt(i)
                        if (child.visibility == View.VISIBLE && child.isFocusable) {
                            return child
                        }
                        i--
                    }
                }
                View.FOCUS_RIGHT -> {
                    var i = indexOfChild(v) + 1
                    val last = childCount
                    while (i < last) {
                        val child = getChildAt(i)
                        if (child.visibility == View.VISIBLE && child.isFocusable) {
                            return child
                        }
                        i++
                    }
                }
            }
        }
        return super.focusSearch(v, direction)
    }

    /**
     * Lines up every action button after the main button at the button's y, with a 4 dp gap. At
     * density 2 the gap is 8 px, so with the button at x 100 and btnWidth 200 the first action
     * button sits at 308 and the next at 308 plus its currentWidth plus 8.
     */
    override fun onOpenAndSelect(forward: Boolean) {
        val m = 4 * resources.displayMetrics.density
        val y = button!!.y
        var x = button!!.x + button!!.btnWidth + m
        children.forEach {
            if (it is CardActionButton) {
                it.x = x
                x += it.currentWidth + m
                it.y = y
                it.visibility = if (forward) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * WAIT status sends an invite and two or more cards rotate the stack. Any other case,
     * including data that is not BillCardData or a nonzero reverseFraction, goes to the base
     * behaviour.
     */
    override fun onButtonClick() {
        if (blockButton) {
            return
        }

        val d = data

        if (d is BillCardData && reverseFraction == 0f) {
            if (d.status == BillModel.IPayStatus.WAIT) {
                iPayInvite()
                return
            } else if ((d.cards?.size ?: 0) > 1) {
                // Rotate the first card to the end of the list
                val cards = d.cards!!
                val first = cards[0]
                cards.removeAt(0)
                cards.add(first)
                blockButton = true
                children.forEach {
                    if (it is IPayCardLayout) {
                        // Cards right of x 0 step left by one offset. The card at x 0 or less
                        // slides out to width minus cardOffset, then animateCardToFront moves it
                        // behind the others.
                        if (it.x > 0f) {
                            it.animate().setDuration(250L)
                                .setInterpolator(DecelerateInterpolator())
                                .translationXBy(-cardOffset.toFloat())
                                .start()
                        } else {
                            it.animate().setDuration(250L)
                                .setInterpolator(AccelerateInterpolator())
                                .translationX((width - cardOffset).toFloat())
                                .withEndAction { animateCardToFront(this, it) }
                                .start()
                        }
                    }
                }
                return
            }
        }
        super.onButtonClick()
    }

    private fun iPayInvite() {
        val d = data
        if (d is BillCardData && reverseFraction == 0f) {
            // onInvite is optional; when it is null the click does nothing.
            d.onInvite?.invoke()
        }
    }

    companion object {
        /**
         * Re-adding at index 0 puts the view first in child order, beneath the other cards. The
         * second slide is relative to the first: with width 340, cardWidth 300 and cardOffset 20,
         * translationX reaches 320 and then moves by -280 to 40.
         */
        private fun animateCardToFront(layout: BillRowCardLayout, view: View) {
            layout.removeView(view)
            layout.addView(view, 0)
            view.animate()
                .setDuration(200L)
                .setInterpolator(DecelerateInterpolator())
                    .translationXBy(-(layout.cardWidth - layout.cardOffset).toFloat())
                .withEndAction { finishCardMove(layout) }
                .start()
        }

        /**
         * Calls updateCardsX on the reordered children before re-enabling the main button.
         */
        private fun finishCardMove(layout: BillRowCardLayout) {
            layout.updateCardsX()
            layout.blockButton = false
        }

        /**
         * Drops the slid-out card view and re-enables the main button.
         */
        private fun finishCardRemoval(layout: BillRowCardLayout, view: View) {
            layout.removeView(view)
            layout.blockButton = false
        }
    }
}
