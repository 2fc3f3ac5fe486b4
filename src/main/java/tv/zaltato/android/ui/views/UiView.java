/*
 * Abstract FrameLayout panel whose visibility is a fraction from 0 (hidden) to 1 (fully shown).
 * show and hide animate that fraction from its current value. Every animation frame goes through
 * setFraction, which stores the value, notifies the listener and then lets the subclass lay itself
 * out in onFraction. While the view is attached under a UiMain parent, that parent is the
 * listener. The current fraction is reapplied on attach and on size change, so the position
 * follows the new size.
 */
package tv.zaltato.android.ui.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import androidx.annotation.NonNull;
import android.view.ViewParent;
import android.widget.FrameLayout;

import tv.zaltato.android.ui.UiMain;

public abstract class UiView extends FrameLayout {
    /**
     * Current visibility fraction, read by subclasses in onFraction; 0 means hidden.
     */
    protected float mFraction;
    private UiViewListener mListener;
    private ValueAnimator mAnimator;

    public interface UiViewListener {
        void onFractionChange(UiView uiView, float fraction);
    }

    public void hide() {
        ValueAnimator animation = ValueAnimator.ofFloat(mFraction, 0.0F);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setFraction(mFraction, (Float) animation.getAnimatedValue());
            }
        });
        animation.setDuration(195 * UiMain.ANIMATE_DELAY_FACTOR);
        // Only one animator runs at a time, and cancelling the old one first stops two animations
        // from writing the fraction in turn. Because the new one starts from mFraction, reversing
        // midway continues from where the panel is.
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = animation;
        animation.start();
    }

    public void show() {
        ValueAnimator animation = ValueAnimator.ofFloat(mFraction, 1.0F);
        animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setFraction(mFraction, (Float) animation.getAnimatedValue());
            }
        });
        animation.setDuration(255 * UiMain.ANIMATE_DELAY_FACTOR);
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = animation;
        animation.start();
    }

    public abstract Rect getVisibleRect();

    public abstract int getVisibleWidth();

    public boolean isActive() {
        // True for any fraction above 0, so a panel still sliding out counts as active until it
        // reaches 0.
        return mFraction > 0.0F;
    }

    public UiView(@NonNull Context context) {
        super(context);
    }

    public void setFraction(float lastFraction, float fraction) {
        mFraction = fraction;
        if (mListener != null) {
            mListener.onFractionChange(this, mFraction);
        }
        // The subclass runs last, after the listener, and gets the previous fraction while
        // mFraction already holds the new one.
        onFraction(lastFraction);
    }

    public abstract void setCompact(boolean state);

    public abstract void setFocused(boolean state);

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        onFraction(mFraction);
    }

    protected abstract void onFraction(float lastFraction);

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        onFraction(mFraction);
        ViewParent parent = getParent();
        if (parent instanceof UiMain) {
            mListener = (UiMain) parent;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mListener = null;
    }
}
