/*
 * Container whose rounded background, in the hover colour, becomes visible as a focus fraction
 * goes from 0 to 1. setFocused stores the flag, which isFocused returns instead of the view's own
 * focus, and animates the fraction toward 1 or 0. Each animator update goes through setFraction,
 * which maps the fraction to alpha 0..255.
 */
package tv.zaltato.android.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import tv.zaltato.android.R;

public class SwitchButton extends LinearLayout {
    int hover_alpha = 26;
    private ValueAnimator mFocusAnimator;
    private GradientDrawable mDrawable;
    private float mFocusFraction;
    private boolean mFocused;

    public SwitchButton(Context context) {
        super(context);
        initHover();
    }

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHover();
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initHover();
    }

    private void initHover() {
        int hover_color = ContextCompat.getColor(getContext(), R.color.hover_light);

        mDrawable = new GradientDrawable();
        mDrawable.setColor(hover_color);
        mDrawable.setAlpha(0);
        // A 2 dp corner radius, converted to pixels for the current display.
        mDrawable.setCornerRadius(
                TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        2f,
                        getResources().getDisplayMetrics()
                )
        );
        setBackground(mDrawable);
    }

    public void setFocused(boolean focused) {
        mFocused = focused;
        if (mFocusAnimator != null && mFocusAnimator.isRunning()) {
            mFocusAnimator.cancel();
        }

        if (mFocusAnimator == null) {
            mFocusAnimator = new ValueAnimator();
            mFocusAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setFraction((float) animation.getAnimatedValue());
                }
            });
        }

        // Starting from the current fraction lets a reversal mid-fade continue from where it is.
        // The animator keeps ValueAnimator's default duration.
        mFocusAnimator.setFloatValues(mFocusFraction, focused ? 1 : 0);
        mFocusAnimator.start();
    }

    private void setFraction(float value){
        mFocusFraction = value;
        // e.g. fraction 0.4 gives alpha 102.
        mDrawable.setAlpha((int) (mFocusFraction*255));
    }

    @Override
    public boolean isFocused() {
        return mFocused;
    }

}
