/*
 * Draws an image button whose rounded, tinted background fades in and out with focus, and which
 * can be placed by its centre point. setFocused animates a shared fraction that drives the
 * background alpha. The baseline setters store a centre point and offset the view by half its
 * size. onSizeChanged applies that offset again once real dimensions arrive, so a baseline set
 * before layout still ends up centred.
 */
package tv.zaltato.android.ui.views.right.balance;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import androidx.annotation.Px;
import androidx.core.content.ContextCompat;
import androidx.appcompat.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;

import tv.zaltato.android.R;

public class BalanceCardButtonImage extends AppCompatImageView {
    /**
     * Centre coordinates in the parent, kept so onSizeChanged can re-centre the view after its
     * size changes; a value of zero counts as unset there.
     */
    private float mBaselineY;
    private float mBaselineX;
    private final GradientDrawable mDrawable;
    /**
     * Created on the first setFocused call and reused for every later call.
     */
    private ValueAnimator mFocusAnimator;
    /**
     * Current focus progress from 0 to 1; the next animation starts from here, so a reversal
     * midway continues without a jump.
     */
    private float mFocusFraction;
    private final int mColor;


    public BalanceCardButtonImage(Context context) {
        this(context, null);
    }

    public BalanceCardButtonImage(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BalanceCardButtonImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());

        mColor = ContextCompat.getColor(context, R.color.hover_light);

        // Only sides left at zero by attributes or style get the 4dp default, so explicit padding
        // is kept.
        setPadding(
                getPaddingLeft() == 0 ? pad : getPaddingLeft(),
                getPaddingTop() == 0 ? pad : getPaddingTop(),
                getPaddingRight() == 0 ? pad : getPaddingRight(),
                getPaddingBottom() == 0 ? pad : getPaddingBottom());

        mDrawable = new GradientDrawable();
        mDrawable.setColor(mColor);
        // Starts fully transparent, matching the unfocused state where mFocusFraction is 0.
        mDrawable.setAlpha(0);
        mDrawable.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        setBackground(mDrawable);
    }

    public void setFocused(boolean focused) {
        // Cancelling first stops the old run from writing mFocusFraction while the new range is
        // set.
        if (mFocusAnimator != null && mFocusAnimator.isRunning()) {
            mFocusAnimator.cancel();
        }
        if (mFocusAnimator == null) {
            mFocusAnimator = new ValueAnimator();
            mFocusAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    mFocusFraction = (float) valueAnimator.getAnimatedValue();
                    // Maps the fraction to alpha, e.g. 0.5 gives (int) 127.5 = 127.
                    mDrawable.setAlpha((int) (255f * mFocusFraction));
                }
            });
        }
        // Animates from wherever the previous run left the fraction, e.g. from 0.4 down to 0 when
        // focus is lost midway.
        mFocusAnimator.setFloatValues(mFocusFraction, focused ? 1 : 0);
        mFocusAnimator.start();
    }

    public void setBaselineY(float y) {
        mBaselineY = y;
        // Centres vertically on y using integer half height; before layout getHeight is 0, so
        // onSizeChanged corrects the position later.
        setY(mBaselineY - getHeight() / 2);
    }
    public void setBaselineX(float x) {
        mBaselineX = x;
        setX(mBaselineX - getWidth() / 2);
    }
    public float getBaselineX() {
        return mBaselineX;
    }

    @Override
    public void setY(@SuppressLint("SupportAnnotationUsage") @Px float y) {
        super.setY(y);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A baseline of 0 or below is treated as unset and is not applied again.
        if (mBaselineY > 0)
            setY(mBaselineY - h / 2);
        if (mBaselineX > 0)
            setX(mBaselineX - w / 2);
    }
}
