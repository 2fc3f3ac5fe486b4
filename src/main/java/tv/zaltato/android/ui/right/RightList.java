/*
 * Shows the cards in mCardId as a vertical pager built from three recycled RightCardHolder views
 * at y = -height, 0 and +height. The middle child is the visible, focusable one. Keys, flings and
 * drags set mActiveCard as the target, and all three holders are offset by mScrollFraction times
 * the height. animatePosition runs the fraction to -1, 0 or 1. At ±1 it moves the off-screen
 * holder to the opposite end, loads the next neighbour into it, resets the fraction to 0, and
 * repeats one card at a time until the middle holder shows mActiveCard. While attached it observes
 * UiSelector and MethodSelector to switch the middle card's focus, and it talks to its owner
 * through OnListListener.
 */
package tv.zaltato.android.ui.right;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.Arrays;

import tv.zaltato.android.R;
import tv.zaltato.android.utils.MethodSelector;
import tv.zaltato.android.utils.UiSelector;

public class RightList extends FrameLayout implements UiSelector.Observer, MethodSelector.Observer {

    private float mTouchDownY, mTouchDownX;
    /**
     * The order sets card positions 0 to 3. Layout ids are inflated by RightCardHolder; the two
     * drawable ids fall back to RightCard images there.
     */
    private int[] mCardId = new int[] {R.layout.right_list_profile, R.layout.right_list_bill,
        R.drawable.right_pay_privat24, R.drawable.right_pay_webmoney};

    /**
     * Offset of the holders as a fraction of the height, kept within [-1, 1]. Negative values move
     * them up toward the next card; positive values move them down toward the previous one.
     */
    private float mScrollFraction;
    /**
     * Position in mCardId the list is heading to. It can run ahead of the middle holder's card
     * while animations catch up.
     */
    private int mActiveCard = 0;
    private ValueAnimator mScrollAnimator;
    private VelocityTracker vTracker;
    OnListListener mListener;

    public RightList(Context context) {
        this(context, null);
    }

    public RightList(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RightList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (!isInEditMode()) {
            // Holder 0 stays empty because nothing comes before card 0; holders 1 and 2 get cards
            // 0 and 1.
            removeAllViews();
            for (int i=0 ; i<3; i++) {
                RightCardHolder root = new RightCardHolder(getContext());
                if (i > 0) {
                    setLayoutId(root, i-1);
                }
                root.setLayoutParams(new LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT));
                addView(root);
            }
        }
    }

    /**
     * Casts every child, relying on onFinishInflate having added only RightCardHolder views.
     */
    public void setRightPadding (int padding) {
        int count = getChildCount();
        for (int i=0; i<count; i++) {
            ((RightCardHolder) getChildAt(i)).setRightPadding(padding);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered only while attached. Both observers are unregistered in onDetachedFromWindow,
        // which also recycles the velocity tracker.
        UiSelector.getInstance().registerObserver(this);
        MethodSelector.getInstance().registerObserver(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        UiSelector.getInstance().unregisterObserver(this);
        MethodSelector.getInstance().unregisterObserver(this);
        if (vTracker != null) {
            vTracker.recycle();
            vTracker = null;
        }
    }

    void setListener(OnListListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Puts the three holders back at their rest positions for the new height.
        if (h != oldh) {
            getChildAt(0).setY(-h);
            getChildAt(1).setY(0);
            getChildAt(2).setY(h);
        }
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = false;
        View selectedCard = getChildAt(1);
        // The middle card may consume the key itself. Otherwise up and down move one card, and
        // they are consumed even at either end.
        if (!selectedCard.onKeyUp(keyCode, event)) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP: {
                    if (mActiveCard > 0) {
                        setActiveCard(mActiveCard - 1);
                        animatePosition(false);
                    }
                    result = true;
                    break;
                }
                case KeyEvent.KEYCODE_DPAD_DOWN: {
                    if (mActiveCard < mCardId.length-1) {
                        setActiveCard(mActiveCard+1);
                        animatePosition(false);
                    }
                    result = true;
                    break;
                }
                default: {
                    result = super.onKeyUp(keyCode, event);
                }
            }
        } else {
            result = true;
        }
        return result;
    }

    @Override
    public void onChangeInputMethod(int method) {
        // The middle card is focused, with animation, only when the method equals 2 and this
        // list's id is the active UiSelector id.
        setFocused(1, method == 2 && UiSelector.getInstance().getActive() == getId(), true);
    }

    @Override
    public void onChangeActive(int oldType, int type) {
        // Only a switch into or out of this list's id changes focus; all other switches are
        // ignored.
        int myId = getId();
        if (type == myId) {
            ((RightCardHolder) getChildAt(1)).setFocused(true, true, MethodSelector.getInstance().isRemote());
        } else if (oldType == myId) {
            ((RightCardHolder) getChildAt(1)).setFocused(false, true, MethodSelector.getInstance().isRemote());
        }

    }

    public void onInvisible() {
        View view = getChildAt(1);
        if (view instanceof RightCardHolder) {
            ((RightCardHolder) view).onInvisible();
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result = true;
        // getAction() is not masked, so secondary-pointer actions go to the default branch.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN : {
                mTouchDownX = event.getRawX();
                mTouchDownY = event.getRawY();

                if (vTracker == null) {
                    vTracker = VelocityTracker.obtain();
                } else {
                    vTracker.clear();
                }
                vTracker.addMovement(event);
            } break;
            case MotionEvent.ACTION_MOVE : {
                vTracker.addMovement(event);
                // dY is measured from the previous move event, not from the down point, because
                // mTouchDownY is updated after each move.
                float dY = event.getRawY() - mTouchDownY;
                ontTouchScroll(dY);
                mTouchDownY = event.getRawY();
            } break;
            case MotionEvent.ACTION_UP : {
                // Velocity is in pixels per second. A downward fling above 5000 targets the
                // previous card and an upward one below -5000 targets the next; slower releases
                // are left to animatePosition's half-height rule.
                vTracker.computeCurrentVelocity(1000);
                long tragY = (long) (vTracker.getYVelocity());

                if (tragY > 5000) {
                    setActiveCard(mActiveCard-1);
                } else if (tragY < -5000) {
                    setActiveCard(mActiveCard+1);
                }

                animatePosition(false);
            } break;
            case MotionEvent.ACTION_CANCEL : {
                animatePosition(false);
            } break;
            default: result = super.onTouchEvent(event);
        }
        return result;
    }

    /**
     * Maps a holder's stored id back to its index in mCardId. An empty holder, such as the top one
     * at start, has id 0 and gives -1 with an error logged.
     */
    private int getPosition(int index) {
        int id = ((RightCardHolder) getChildAt(index)).getLayoutId();
        for(int i=0; i<mCardId.length; i++){
            if (mCardId[i] == id) {
                return i;
            }
        }
        Log.e(getClass().getName(), "Not found position for " + id + "\n" + Arrays.toString(mCardId));
        return -1;
    }

    private void animatePosition(boolean force) {
        // Without force, a running animation is left alone, and its end handler picks up the new
        // target. With force, any running one is cancelled first.
        if (mScrollAnimator != null && mScrollAnimator.isRunning()) {
            if (!force) {
                return;
            } else {
                mScrollAnimator.cancel();
            }
        }
        // 1: cards slide down to show the previous one, -1: cards slide up to show the next one
        int direction;
        // If the target differs from the middle card, it moves toward the target. Otherwise a drag
        // past half a height completes the move and steps the target, and any smaller drag springs
        // back with direction 0. For example, on card 1 with target 1, a fraction of -0.6 gives
        // direction -1 and target 2.
        int activeId = getPosition(1);
        if (activeId < mActiveCard) {
            direction = -1;
        } else if (activeId > mActiveCard) {
            direction = 1;
        } else if (mScrollFraction < -0.5f) {
            direction = -1;
            setActiveCard(mActiveCard+1);
        } else if (mScrollFraction > 0.5f) {
            direction = 1;
            setActiveCard(mActiveCard-1);
        } else if (mScrollFraction == 0f) {
            return;
        } else {
            direction = 0;
        }

        mScrollAnimator = ValueAnimator.ofFloat(mScrollFraction, direction);
        // Deceleration is used when the target is exactly one card away from the middle card; a
        // spring-back (difference 0) keeps the default interpolator.
        if (Math.abs(mActiveCard - activeId) == 1) {
            mScrollAnimator.setInterpolator(new DecelerateInterpolator(1.5f));
        }
        // From rest, a run takes 300 ms for a one-card gap, 200 for two and 100 for three. From a
        // partial drag it takes 100 + 200 × |fraction|; for example, 0.6 gives 220 ms.
        if (mScrollFraction == 0) {
            mScrollAnimator.setDuration(300 - (Math.abs(mActiveCard - activeId) - 1) * 100);
        } else {
            mScrollAnimator.setDuration((long) (100 + Math.abs(mScrollFraction) * 200));
        }

        mScrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float val = (float) valueAnimator.getAnimatedValue();
                setScrollFraction(val);
            }
        });
        final int finalDirection = direction;
        mScrollAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Listeners are removed first because a forced follow-up run puts a new animator
                // into mScrollAnimator.
                mScrollAnimator.removeAllListeners();
                // Direction 1 has brought holder 0 into view. The bottom holder is reused above it
                // with position - 1; at position 0 it keeps its previous content.
                if (finalDirection == 1) {
                    setFocused(1, false, false);
                    RightCardHolder view = (RightCardHolder) getChildAt(2);
                    removeViewAt(2);
                    int position = getPosition(0);
                    if (position > 0) {
                        setLayoutId(view, position - 1);
                    }
                    // Adding it at index 0 makes the visible holder index 1 again before the
                    // fraction resets to 0, so nothing moves on screen.
                    addView(view, 0);
                    setScrollFraction(0);
                    if (position == mActiveCard) {
                        setFocused(1, true, true);
                    } else {
                        animatePosition(true);
                    }
                    return;
                } else if (finalDirection == -1) {
                    setFocused(1, false, false);
                    RightCardHolder view = (RightCardHolder) getChildAt(0);
                    removeViewAt(0);
                    int position = getPosition(1);
                    if (position >=0 && position < mCardId.length-1) {
                        setLayoutId(view, position + 1);
                    }
                    addView(view);
                    setScrollFraction(0);
                    // Example: from card 0, two quick down presses set the target to 2 during the
                    // first run. This end sees position 1 instead of 2 and starts a forced 300 ms
                    // run to card 2.
                    if (position == mActiveCard) {
                        setFocused(1, true, true);
                    } else {
                        animatePosition(true);
                    }
                    return;
                } else if (getPosition(1) != mActiveCard) {
                    animatePosition(true);
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        mScrollAnimator.start();
    }

    private void setFocused(int index, boolean focus, boolean animate) {
        RightCardHolder card = (RightCardHolder) getChildAt(index);
        card.setFocused(focus, animate, MethodSelector.getInstance().isRemote());
    }

    private void setLayoutId(RightCardHolder card, int index) {
        int y = 0;
        if (mListener != null) {
            y = mListener.onGetRootYForItem(index);
        }
        card.setLayoutId(mCardId[index], y);
    }

    private void setActiveCard(int activePosition) {
        // Positions outside mCardId are ignored. The listener is told about every accepted
        // position, even when it is unchanged.
        if (activePosition >= 0 && activePosition <mCardId.length) {
            mActiveCard = activePosition;
            if (mListener != null) {
                mListener.onListSetPosition(mActiveCard);
            }
        }
    }

    private void setScrollFraction(float scroll) {
        // Clamps to [-1, 1] by recursion. All three holders move by the same offset; for example,
        // height 1000 and fraction -0.25 place them at -1250, -250 and 750.
        if (scroll > 1) {
            setScrollFraction(1);
            return;
        } else if (scroll < -1) {
            setScrollFraction(-1);
            return;
        }

        mScrollFraction = scroll;

        int parentH = getHeight();

        int scrollY = (int) (parentH * mScrollFraction);

        getChildAt(0).setY(-parentH + scrollY);
        getChildAt(1).setY(0 + scrollY);
        getChildAt(2).setY(parentH + scrollY);
    }

    private void ontTouchScroll(float dY) {
        // Adds the drag as a fraction of the height. At the first card a downward pull, and at the
        // last an upward one, resets the fraction to 0, so the list never moves past its ends.
        float preScrollFraction = mScrollFraction + (dY / getHeight());
        if ((mActiveCard == 0 && preScrollFraction > 0) ||
                (mActiveCard == mCardId.length-1 && preScrollFraction < 0)) {
            preScrollFraction = 0;
        }
        setScrollFraction(preScrollFraction);
    }

    public void selectItem (int position, int textPosition) {
        // A valid position is animated like a key press; any other position only shows a toast
        // naming it.
        if (position >= 0 && position < mCardId.length) {
            setActiveCard(position);
            animatePosition(false);
        } else {
            Toast.makeText(getContext(), "Item " + position + " ", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * onGetRootYForItem gets a position in mCardId whenever a holder is loaded, and its result is
     * passed to that holder. onListSetPosition gets each accepted target position.
     */
    interface OnListListener {
        int onGetRootYForItem (int id);
        void onListSetPosition (int position);
    }
}
