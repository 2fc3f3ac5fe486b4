/*
 * Lays out two bill cards in a row and lets the d-pad move focus between them. onFinishInflate
 * collects the child cards and registers this container as their size listener. Key-ups go to the
 * active card first. Left and right are handled here only when that card does not consume them.
 * Whenever the container resizes, or a card reports a new width (including on every frame of its
 * open or close animation), cardPlace repositions the cards from the right edge. The cards must be
 * collected in onFinishInflate before any focus or key call reaches them.
 */
package tv.zaltato.android.ui.right.cards.bill;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;

import tv.zaltato.android.ui.right.RightCard;

public class RightCardBill extends RightCard implements RightCardBillChild.OnChangeSize{
    /**
     * Cards are stored under their child index; the d-pad handling treats index 0 as the left card
     * and 1 as the right.
     */
    private RightCardBillChild[] mCards = new RightCardBillChild[2];
    /**
     * mActiveCard ends up as the last card found during inflation; mCardDivider is the pixel gap
     * placed between cards.
     */
    private int mActiveCard = 0, mCardDivider;
    private boolean mFocused;


    public RightCardBill(Context context) {
        this(context, null);
    }

    public RightCardBill(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RightCardBill(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 8dp converted to pixels, so at density 2.0 the gap is 16px.
        mCardDivider = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        //Get bill cards
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v instanceof RightCardBillChild) {
                mCards[i] = (RightCardBillChild) v;
                // Registering here is what lets each card's animated width changes trigger
                // cardPlace.
                mCards[i].setOnChangeSizeListener(this);
                mActiveCard = i;
            }
        }
    }

    @Override
    protected void setFocus(boolean focused, boolean animated, boolean remoteControl) {
        // Acts only on a real change, so repeated calls with the same value do not restart the
        // card's focus animation; without remoteControl only mFocused changes.
        if (focused != mFocused) {
            mFocused = focused;
            if (animated) {
                if (remoteControl)
                    mCards[mActiveCard].setFocused(focused, true);
            } else {
                if (remoteControl)
                    mCards[mActiveCard].setFocused(focused, false);
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean res = true;

        // The active card sees the key first, and the container interprets it only if that card is
        // absent or returns false.
        if (mCards[mActiveCard] == null || !mCards[mActiveCard].onKeyUp(keyCode, event)) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (mActiveCard == 1) {
                        setActiveCard(0);
                    } else res = false;
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    if (mActiveCard == 0) {
                        setActiveCard(1);
                    } else res = false;
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                // Center and Enter are consumed here even when the card did not handle them.
                case KeyEvent.KEYCODE_ENTER:
                    break;
                default:
                    res = super.onKeyUp(keyCode, event);
                    break;
            }
        }
        return res;

    }

    private void setActiveCard(int i) {
        // The old card unfocuses before the new one focuses, both animated, so the highlight moves
        // across.
        mCards[mActiveCard].setFocused(false, true);
        mActiveCard = i;
        mCards[mActiveCard].setFocused(true, true);
    }

    @Override
    public void onCardSize(RightCardBillChild card, int newWidth, int newHeight) {
        cardPlace();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh)
            cardPlace();
    }

    protected void cardPlace(){
        // Places cards right to left by their animated width: with width 1000, card widths 300 and
        // 200 and a 16px divider, card 1 goes to x=800 and card 0 to x=484.
        int right = getWidth();
        int index = mCards.length - 1;
        for (; index >= 0; index--) {
            RightCardBillChild crd = mCards[index];
            right -= crd.getCurrentWidth();
            crd.setX(right);
            right -= mCardDivider;
        }
    }
}
