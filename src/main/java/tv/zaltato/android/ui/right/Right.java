/*
 * Slides a side panel in from the right edge of its parent, with its position set by an open
 * fraction from 0 (hidden) to 1 (fully shown). Entering or leaving the right-panel group in
 * UiSelector starts an animation toward 1 or 0. A touch drag moves the panel through changeX and
 * finishes it through endMove. Each fraction change is reported to the registered
 * OnSidePanelChangeListener instances. When a slide ends, the active UiSelector id is brought back
 * in line with the panel's final state. Attaching the view registers the observers and the parent
 * layout listener, and detaching removes them.
 */
package tv.zaltato.android.ui.right;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import java.util.ArrayList;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.ui.OnSidePanelChangeListener;
import tv.zaltato.android.utils.UiSelector;

public class Right extends FrameLayout implements UiSelector.Observer, View.OnTouchListener, View.OnLayoutChangeListener {

    /**
     * Set from the parent's bounds in onLayoutChange, and 0 until the parent reports a layout.
     */
    private int mParentWidth;
    /**
     * Kept within 0..1 by setOpenFraction; it feeds both the x position and the listeners.
     */
    private float mOpenFraction;

    /**
     * Holds the slide that is running, so that starting a new one can cancel it first.
     */
    private ValueAnimator mFractionAnimator;
    private ArrayList<OnSidePanelChangeListener> onChangeListeners;

    public Right(Context context) {
        this(context, null);
    }

    public Right(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Right(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mOpenFraction = 0.0f;
        onChangeListeners = new ArrayList<>();

        OttApplication.getInstance().setDensity(false, context.getResources());
        LayoutInflater.from(context).inflate(R.layout.right, this, true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Wrapping the width makes getWidth the panel's own width, which is the distance it
        // slides.
        getLayoutParams().width = LayoutParams.WRAP_CONTENT;
        getLayoutParams().height = LayoutParams.MATCH_PARENT;
        UiSelector.getInstance().registerObserver(this);
        // onTouch always returns true, so touches on the panel never reach views behind it.
        setOnTouchListener(this);
        // The parent's width decides where the closed and open positions sit, so its layout
        // changes are tracked.
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).addOnLayoutChangeListener(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeOnLayoutChangeListener(this);
        }
        UiSelector.getInstance().unregisterObserver(this);
        // Listeners are not kept across a detach, so callers must add them again after
        // reattaching.
        onChangeListeners.clear();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int old_w, int old_h) {
        super.onSizeChanged(w, h, old_w, old_h);
        // Only the width takes part in the x formula, so a height change needs no repositioning.
        if (w != old_w) {
            setLayoutPosition();
        }
    }

    private void setLayoutPosition() {
        // Example: parent 1920, panel 400, fraction 0.5 gives x = 1920 - 200 = 1720. Fraction 0
        // puts the left edge at the parent's right edge, and fraction 1 puts the right edge flush
        // with it.
        setX(mParentWidth - getWidth() * mOpenFraction);
    }

    /**
     * Out-of-range values recurse with the nearest bound. Listeners and the position update only
     * run on a real change, so repeated values do nothing.
     */
    private void setOpenFraction(float fraction) {
        if (fraction < 0.0f) {
            setOpenFraction(0.0f);
        } else if (fraction > 1.0f) {
            setOpenFraction(1.0f);
        } else if (mOpenFraction != fraction) {
            mOpenFraction = fraction;
            for (OnSidePanelChangeListener listener : onChangeListeners) {
                listener.onXChange(mOpenFraction);
            }
            setLayoutPosition();
        }
    }

    @Override
    public void onChangeActive(int oldId, int id) {
        // The panel opens only when focus enters the right-panel group from outside and closes
        // only when it leaves. Moves within the group start no animation.
        if (UiSelector.getInstance().isRightPanel(id) && !UiSelector.getInstance().isRightPanel(oldId)) {
            animateOpenFraction(1.0f);
        }
        if (!UiSelector.getInstance().isRightPanel(id) && UiSelector.getInstance().isRightPanel(oldId)) {
            animateOpenFraction(0.0f);
        }
    }

    private void animateOpenFraction(float x) {
        if (mFractionAnimator != null) {
            mFractionAnimator.cancel();
        }
        // The slide starts at the current fraction, so reversing direction mid-slide continues
        // from where the panel is now.
        mFractionAnimator = ValueAnimator.ofFloat(mOpenFraction, x);
        mFractionAnimator.setInterpolator(new DecelerateInterpolator(1.5f));
        mFractionAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                setOpenFraction((float) animation.getAnimatedValue());
            }
        });

        mFractionAnimator.addListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animator) {
            }

            public void onAnimationCancel(Animator animator) {
            }

            public void onAnimationRepeat(Animator animator) {
            }

            public void onAnimationEnd(Animator animator) {
                mFractionAnimator.removeAllListeners();
                // The slide may have been started by endMove rather than by a focus change. This
                // step makes the selection match the final state: fully open with focus elsewhere
                // activates the panel, and fully closed with focus still inside returns it to the
                // main ui.
                if (getOpenFraction() == 1.0f && !UiSelector.getInstance().isRightPanel()) {
                    UiSelector.getInstance().setActive(R.id.right);
                } else if (getOpenFraction() == 0.0f && UiSelector.getInstance().isRightPanel()) {
                    UiSelector.getInstance().setActive(R.id.ui);
                }
            }
        });
        mFractionAnimator.start();
    }

    public void addOnChangeListener(OnSidePanelChangeListener listener) {
        onChangeListeners.add(listener);
    }

    public boolean keyDown(int keyCode, KeyEvent event) {
        if (event.getRepeatCount() == 0) {
        }
        // Key-down events are never consumed here.
        return false;
    }

    /**
     * Returns true when the key was handled. LEFT moves from rightRoot to rightContent and
     * otherwise out to ui. RIGHT moves from rightContent to rightRoot. BACK always returns to ui.
     * Any other key returns false.
     */
    public boolean keyUp(int keyCode, KeyEvent event) {
        boolean catched = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (UiSelector.getInstance().getActive() == R.id.rightRoot) {
                    UiSelector.getInstance().setActive(R.id.rightContent);
                } else {
                    UiSelector.getInstance().setActive(R.id.ui);
                }
                break;

            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (UiSelector.getInstance().getActive() == R.id.rightContent) {
                    UiSelector.getInstance().setActive(R.id.rightRoot);
                }
                break;

            case KeyEvent.KEYCODE_BACK:
                UiSelector.getInstance().setActive(R.id.ui);
                break;
            default:
                catched = false;
                break;
        }
        return catched;
    }

    public float getOpenFraction() {
        return mOpenFraction;
    }

    public void changeX(float dx) {
        // Turns a pixel delta into a fraction of the panel's width. Example: width 400 and dx 100
        // add 0.25, and setOpenFraction then clamps the result.
        float dfraction = dx / getWidth();
        setOpenFraction(getOpenFraction() + dfraction);
    }

    public void endMove(Float xVelocity) {
        int tmp_fraction;
        // With no velocity the panel snaps to the nearer end, so below 0.5 it closes. With a
        // velocity, a positive value closes it and zero or a negative value opens it.
        if (xVelocity == null) {
            tmp_fraction = ((mOpenFraction < 0.5f) ? 0 : 1);
        } else {
            tmp_fraction = (xVelocity > 0.0f) ? 0 : 1;
        }
        animateOpenFraction(tmp_fraction);
    }

    public boolean onTouch(View view, MotionEvent event) {
        return true;
    }

    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int width = right - left;
        // The panel is repositioned only when the parent's width actually changes.
        if (mParentWidth != width) {
            mParentWidth = width;
            setLayoutPosition();
        }
    }
}
