/*
 * Draws a padded text button whose rounded, initially transparent background fades in while it is
 * pressed and fades out on release or cancel. Touch events drive setFocused, which reuses one
 * ValueAnimator to move a 0..1 fraction that becomes the background's alpha. Compound drawables
 * come from a custom styleable, and setEnabled tints both the text and those drawables. The
 * baseline setters position the view by its center, and onSizeChanged re-centers it whenever its
 * size changes.
 */
package tv.zaltato.android.ui.views.right;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import androidx.core.content.ContextCompat;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;

import tv.zaltato.android.R;

public class CardButton extends AppCompatTextView {
    private boolean mFocused;
    private final GradientDrawable mDrawable;
    /**
     * Current highlight level from 0 to 1, updated on each animation frame; the next animation
     * starts from it, so a reversal mid-fade carries on from where the fade stopped.
     */
    private float mFocusFraction;
    private ValueAnimator mFocusAnimator;
    /**
     * Center coordinates set by the baseline setters; onSizeChanged reapplies only positive
     * values, so 0 acts as not set.
     */
    private float mBaselineY;
    private float mBaselineX;

    public CardButton(Context context) {
        this(context, null);
    }

    public CardButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // 16dp is the default side padding, and half of it is used for top and bottom.
        int left = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16f, getResources().getDisplayMetrics());
        final int mColor = ContextCompat.getColor(context, R.color.hover_light);

        // Padding given in XML is kept; only sides that are zero get defaults, e.g. at density 2
        // that is 32 px on the sides and 16 px on top and bottom.
        setPadding(
                getPaddingLeft() != 0 ? getPaddingLeft() : left,
                getPaddingTop() != 0 ? getPaddingTop() : left / 2,
                getPaddingRight() != 0 ? getPaddingRight() : left,
                getPaddingBottom() != 0 ? getPaddingBottom() : left / 2
        );
        mDrawable = new GradientDrawable();
        mDrawable.setColor(mColor);
        mDrawable.setAlpha(0);
        mDrawable.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                2f, getResources().getDisplayMetrics()));
        setBackground(mDrawable);

        if (attrs != null) {
            TypedArray attributeArray = context.obtainStyledAttributes(attrs, R.styleable.BalanceCardButtom);
            Drawable left1 = null;
            Drawable right = null;
            Drawable bottom = null;
            Drawable top = null;

            // On Lollipop and later the drawables are read directly; older versions resolve
            // resource ids through AppCompatResources, with -1 meaning the attribute is absent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                left1 = attributeArray.getDrawable(0);
                right = attributeArray.getDrawable(1);
                bottom = attributeArray.getDrawable(3);
                top = attributeArray.getDrawable(2);
            } else {
                int leftId = attributeArray.getResourceId(0, -1);
                int rightId = attributeArray.getResourceId(1, -1);
                int bottomId = attributeArray.getResourceId(3, -1);
                int topId = attributeArray.getResourceId(2, -1);

                if (leftId != -1)
                    left1 = AppCompatResources.getDrawable(context, leftId);
                if (rightId != -1)
                    right = AppCompatResources.getDrawable(context, rightId);
                if (bottomId != -1)
                    bottom = AppCompatResources.getDrawable(context, bottomId);
                if (topId != -1)
                    top = AppCompatResources.getDrawable(context, topId);

            }

            // Arguments go left, top, right, bottom, so styleable index 2 fills the top slot and
            // index 3 the bottom.
            setCompoundDrawablesWithIntrinsicBounds(left1, top, right, bottom);
            attributeArray.recycle();
        }
    }

    @Override
    public boolean isFocused() {
        return mFocused;
    }

    public void setFocused(final boolean state) {
        this.mFocused = state;

        if (mFocusAnimator != null && mFocusAnimator.isRunning())
            mFocusAnimator.cancel();

        if (mFocusAnimator == null) {
            mFocusAnimator = new ValueAnimator();
            mFocusAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    mFocusFraction = (float) valueAnimator.getAnimatedValue();
                    mDrawable.setAlpha((int) (255f * mFocusFraction));
                }
            });
        }

        // E.g. released while the fraction is 0.4, it animates from 0.4 to 0 over the animator's
        // default duration.
        mFocusAnimator.setFloatValues(mFocusFraction, state ? 1f : 0f);
        mFocusAnimator.start();
    }

    public void setBaselineY(float baseline) {
        mBaselineY = baseline;
        // Half the height uses integer division: a baseline of 200 with height 41 puts the top at
        // 180.
        setY(mBaselineY - getHeight() / 2);
    }

    public float getBaselineY() {
        return mBaselineY;
    }

    public void setBaselineX(float baseline) {
        mBaselineX = baseline;
        setX(mBaselineX - getWidth() / 2);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (mBaselineY > 0)
            setY(mBaselineY - h / 2);
        if (mBaselineX > 0)
            setX(mBaselineX - w / 2);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only toggles the highlight; every event still reaches the superclass, so clicks behave
        // normally.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setFocused(true);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setFocused(false);
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // 0x55 is 85 of 255, so disabled text is drawn at one third opacity.
        int color = enabled ? Color.WHITE : 0x55ffffff;
        setTextColor(color);

        Drawable[] drawables = getCompoundDrawables();
        for (Drawable d : drawables) {
            if (d == null)
                continue;

            // MULTIPLY by white leaves the icon colors as they are, while the disabled color also
            // cuts the icons' alpha to a third.
            d.setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        }
    }
}
