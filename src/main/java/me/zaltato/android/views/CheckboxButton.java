/*
 * An image button that shows a checkbox-circle icon and marks focus with an animated rounded
 * background and elevation. Its color comes from a ColorDrawable background set at construction.
 * Focus changes animate mFocusFraction between 0 and 1, and updateBackground scales that color's
 * alpha and a 4dp elevation by it. A disabled button passes focus to a left or right neighbour and
 * is drawn at 30% alpha; an enabled one dims to 70% while pressed.
 */
package me.zaltato.android.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import tv.zaltato.android.R;

public class CheckboxButton extends AppCompatImageView{
    private ValueAnimator mFocusAnimator;
    private float mFocusFraction;
    private final GradientDrawable mBackgroung;
    /**
     * Full-strength focus color taken from the background; stays 0, which is transparent, when the
     * background is not a ColorDrawable.
     */
    private int mFocusColor;
    private final float mElevation;

    public CheckboxButton(Context context) {
        this(context, null);
    }

    public CheckboxButton(Context context, @Nullable android.util.AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CheckboxButton(Context context, @Nullable android.util.AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setImageResource(R.drawable.ic_checkbox_marked_circle_outline);
        mBackgroung = new GradientDrawable();
        mBackgroung.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
        mElevation = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        final Drawable background = getBackground();
        // When the background is a plain color, the rounded gradient replaces it at once, fully
        // transparent at fraction 0. Otherwise the first focus change replaces the original
        // background with a transparent gradient.
        if (background instanceof ColorDrawable){
            mFocusColor = ((ColorDrawable)background).getColor();
            updateBackground();
        }
    }

    private void updateBackground(){
        // Scales only the alpha: a color with alpha 255 at fraction 0.5 gets alpha 127, and its
        // red, green and blue stay as they are.
        mBackgroung.setColor(Color.argb((int) (Color.alpha(mFocusColor)*mFocusFraction), Color.red(mFocusColor), Color.green(mFocusColor), Color.blue(mFocusColor)));
        setBackground(mBackgroung);
        // setElevation exists only from Lollipop on, so older versions get the color change
        // without the shadow.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setElevation(mElevation*mFocusFraction);
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, @Nullable Rect previouslyFocusedRect) {
        // A disabled button skips both the highlight and super. It looks up the view named by
        // nextFocusRight when moving right, and by nextFocusLeft for any other direction, within
        // the parent and hands focus to it.
        if (gainFocus && !isEnabled()) {
            ViewParent parent = getParent();
            if (parent instanceof ViewGroup) {
                View next = ((ViewGroup) parent).findViewById(
                        direction == View.FOCUS_RIGHT? getNextFocusRightId()
                                : getNextFocusLeftId());
                if (next != null) {
                    next.requestFocus();
                }
            }
            return;
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // Cancelling leaves mFocusFraction at its last value, which becomes the start of the new
        // animation.
        if (mFocusAnimator!=null&&mFocusAnimator.isRunning()){
            mFocusAnimator.cancel();
        }
        // A single animator is created on first use and reused; each focus change only resets its
        // start and end values.
        if (mFocusAnimator==null){
            mFocusAnimator = new ValueAnimator();
            mFocusAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mFocusFraction = (Float)animation.getAnimatedValue();
                    updateBackground();
                }
            });
        }

        mFocusAnimator.setFloatValues(mFocusFraction, gainFocus?1f:0f);
        mFocusAnimator.start();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Insets the icon by a sixth of each side: a 60x60 view gets 10px of padding and draws the
        // icon in the central 40x40.
        final int paddingX = w/6;
        final int paddingY = h/6;
        setPadding(paddingX, paddingY, paddingX, paddingY);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Cancels any press-alpha animation so it can't overwrite the alpha set next.
        animate().cancel();
        setAlpha(enabled?1:0.3f);
        if (enabled){
            // Enabling always switches back to the outline icon; disabling leaves the current
            // icon.
            setFillIcon(false);
        }
    }

    public void setFillIcon(boolean enabled){
        setImageResource(enabled?R.drawable.ic_checkbox_marked_circle: R.drawable.ic_checkbox_marked_circle_outline);
    }

    @Override
    public void onScreenStateChanged(int screenState) {
        Log.e(getClass().getName(), ""+screenState);
        super.onScreenStateChanged(screenState);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Looks for state_pressed in the current state set; this runs on every drawable state
        // change.
        final int[] drawableState = getDrawableState();
        boolean pressed = false;
        for (int state : drawableState) {
            if (state == android.R.attr.state_pressed) {
                pressed = true;
            }
        }

        // A disabled button keeps its fixed 0.3 alpha; an enabled one fades over 150 ms to 0.7
        // while pressed and back to 1 on release.
        if (isEnabled()){
            animate().cancel();
            animate().alpha(pressed?0.7f:1f).setDuration(150).start();
        }


    }
}
