/*
 * Implements a right-side profile card that toggles between a compact child at index 0
 * (RightCardProfileClose) and an expanded child at index 1 (RightCardProfileOpen), which exists
 * only while open. A click, or a key-up of center or enter, runs animatedOpenStateChange. Opening
 * inflates and adds the open view, then a ValueAnimator grows the background and moves the compact
 * card onto the open view's picture. Closing fades the open view out first, then runs the same
 * animation in reverse. mOpenState flips only when an animation ends, activeView follows it, and
 * onInvisible snaps the card shut without animation.
 */
package tv.zaltato.android.ui.right.cards.profile;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.ui.right.RightCard;

public class RightCardProfile extends RightCard {


    /**
     * Replaces an inflated ColorDrawable background, keeping its color but starting fully
     * transparent; the animator then drives its alpha and bounds.
     */
    private final GradientDrawable mBackground = new GradientDrawable();
    /**
     * The child that receives remote-control focus: the compact card while closed, and the open
     * view once an opening animation ends.
     */
    private View activeView;
    private ValueAnimator mOpenAnimator;

    public RightCardProfile(Context context) {
        this(context, null);
    }

    public RightCardProfile(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RightCardProfile(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {


        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                animatedOpenStateChange();

            }
        });


        // After a reattach the child order still matches the state, because index 1 exists only
        // while open.
        activeView = getChildAt(mOpenState ? 1 : 0);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();


        // Cancelling releases the animator so no further frames touch children of a detached view.
        activeView = null;
        if (mOpenAnimator != null) {
            mOpenAnimator.cancel();
            mOpenAnimator = null;
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        OttApplication.getInstance().setDensity(false, getResources());
        //Inflate views
        activeView = LayoutInflater.from(getContext()).inflate(R.layout.right_list_profile_close, this, false);
        // The compact layout becomes child 0, which every later getChildAt(0) in this class relies
        // on.
        addView(activeView);

        //Save background
        Drawable background = getBackground();
        // Only a solid-color background is swapped; any other background is kept, and the
        // animator's changes to mBackground are then not drawn.
        if (background instanceof ColorDrawable) {
            int color = ((ColorDrawable) background).getColor();
            mBackground.setColor(color);
            mBackground.setAlpha(0);
            setBackground(mBackground);
        }
    }

    @Override
    protected void setFocus(boolean state, boolean animated, boolean remoteControl) {

        // Only remote-control focus is forwarded, and only while the compact card is active; focus
        // changes while open are ignored.
        if (remoteControl && activeView instanceof RightCardProfileClose) {
            ((RightCardProfileClose)activeView).setFocus(state, animated);

        }
    }



    /**
     * Closes instantly: resets the compact card's overlays and corner position, detaches child 1
     * and hides the background. Child 1 must exist, so this may be called only while open, as
     * onInvisible ensures.
     */
    private void closeCard() {
        final RightCardProfileOpen open = (RightCardProfileOpen) getChildAt(1);
        final RightCardProfileClose close = (RightCardProfileClose) getChildAt(0);

        close.setOpenState(0);
        close.setX(getWidth() - mCloseW);
        close.setY(0);
        removeView(open);
        activeView = close;
        mOpenState = false;
        mBackground.setAlpha(0);


    }

    /**
     * Center and enter are consumed on key-up to toggle the card; other keys go to the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                animatedOpenStateChange();
                result = true;
                break;
            default:
                result = super.onKeyUp(keyCode, event);
                break;
        }
        return result;
    }


    /*
    * Animation open state change
    * */
    private void animatedOpenStateChange() {

        // Cancelling a running animator also fires its onAnimationEnd, so mOpenState flips before
        // the direction below is chosen.
        if (mOpenAnimator != null) {
            mOpenAnimator.cancel();
        }

        final RightCardProfileOpen open;
        final Point from;
        final Point to;
        final RightCardProfileClose close;
        // When opening, the target is the open view's picture center minus half the compact card.
        // For example, a 200x200 picture and an 80x80 card give to = (60, 60).
        if (!mOpenState) {
            OttApplication.getInstance().setDensity(false, getResources());
            open = (RightCardProfileOpen) LayoutInflater
                    .from(getContext())
                    .inflate(R.layout.right_list_profile_open, this, false);
            open.setX(getWidth() - mOpenW);
            to = open.getCenterUserPic();
            close = (RightCardProfileClose) getChildAt(0);

            to.x -= close.getWidth() / 2;
            to.y -= close.getHeight() / 2;
            // from.x is relative to the open view's left edge, so the card's X works out to
            // getWidth() - mOpenW + mOpenW - cardWidth, which is the card's resting place at the
            // right edge.
            from = new Point(mOpenW - close.getWidth(), 0);

            // Added last, so it becomes child 1, which closing and closeCard read back.
            addView(open);
        } else {
            // When closing, the same path is reversed, from the picture center back to the right
            // edge.
            open = (RightCardProfileOpen) getChildAt(1);
            close = (RightCardProfileClose) getChildAt(0);
            from = open.getCenterUserPic();

            from.x -= close.getWidth() / 2;
            from.y -= close.getHeight() / 2;
            to = new Point(mOpenW - close.getWidth(), 0);
        }

        // The value runs 0→1 when opening and 1→0 when closing and tracks how open the card is,
        // while the fraction always runs 0→1 along from→to.
        mOpenAnimator = ValueAnimator.ofFloat(mOpenState ? 1f : 0f, mOpenState ? 0f : 1f);
        mOpenAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float valueFloat = (Float) animation.getAnimatedValue();
                float fraction = animation.getAnimatedFraction();

                mBackground.setAlpha((int) (255 * valueFloat));

                // The left edge moves from getWidth() - mCloseW at value 0 to getWidth() - mOpenW
                // at value 1. For example, with width 1000, mOpenW 400, mCloseW 100 and value 0.5,
                // left = 600 + 300 × 0.5 = 750.
                int left = (int) (getWidth() - mOpenW + (mOpenW - mCloseW) * (1f - valueFloat));
                int right = getWidth();
                int bottom = mCloseH + (int) ((mOpenH - mCloseH) * valueFloat);

                mBackground.setBounds(left, 0, right, bottom);

                // from and to are in the open view's coordinates, so X is offset by that view's
                // left edge, getWidth() - mOpenW.
                close.setX(getWidth() - mOpenW + from.x + (to.x - from.x) * fraction);
                close.setY(from.y + (to.y - from.y) * fraction);
                close.setOpenState(valueFloat);

            }
        });
        mOpenAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Before the first frame of an opening, the card is snapped to its closed corner.
                if (!mOpenState) {
                    close.setX(getWidth() - mCloseW);
                }
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // mOpenState still holds the state from before the animation; it is toggled only
                // after the children are updated.
                if (mOpenState) {
                    removeView(open);
                    activeView = close;
                } else {
                    activeView = open;
                    open.animate().alpha(1).start();
                }
                mOpenState = !mOpenState;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        mOpenAnimator.setDuration(300);
        // Closing starts the animator only from the fade-out's end action. The local copy keeps
        // starting this animator even if mOpenAnimator is replaced meanwhile.
        if (mOpenState) {
            final ValueAnimator animator = mOpenAnimator;
            open.animate().alpha(0).withEndAction(new Runnable() {
                @Override
                public void run() {
                    animator.start();
                }
            }).start();
        } else {
            mOpenAnimator.start();
        }
    }

    @Override
    public void onInvisible() {
        if (mOpenState) {
            closeCard();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // While closed, the compact card is kept pinned to the new right edge; the open layout is
        // not repositioned here.
        if (w != oldw || h != oldh) {
            if (!mOpenState) {
                getChildAt(0).setX(w - mCloseW);
            }
        }
    }
}
