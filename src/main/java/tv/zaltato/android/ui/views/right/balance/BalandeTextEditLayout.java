/*
 * Extends the material text input layout with two extras. The first is a rounded highlight
 * drawable whose alpha fades in and out on setFocused. The second is a currency label added as a
 * sibling in the parent, placed just right of this layout and bottom-aligned with the edit text.
 * The label is attached and placed in onAttachedToWindow and moved again on every layout change of
 * the edit text, because its position comes from current coordinates.
 */
package tv.zaltato.android.ui.views.right.balance;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import com.google.android.material.textfield.TextInputLayout;
import androidx.core.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;

import tv.zaltato.android.R;
import tv.zaltato.android.utils.TextViewRoboto;

public class BalandeTextEditLayout extends TextInputLayout implements View.OnLayoutChangeListener{

    private final GradientDrawable mDrawable;
    private TextViewRoboto mUah;
    private float mFocusFraction;
    private boolean mFocused;
    private ValueAnimator mFocusAnimator;

    public BalandeTextEditLayout(Context context) {
        this(context, null);
    }

    public BalandeTextEditLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BalandeTextEditLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mDrawable = new GradientDrawable();
        mDrawable.setColor(ContextCompat.getColor(context, R.color.hover_light));
        mDrawable.setAlpha(0);
        mDrawable.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));

        mUah = new TextViewRoboto(getContext());
        mUah.setText("грн");
        mUah.setCondensed(true);
        mUah.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        mUah.setAllCaps(true);
        mUah.setAlpha(0.7f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        EditText editText = getEditText();

        if(editText != null){
            editText.setTextColor(Color.WHITE);
            editText.addOnLayoutChangeListener(this);

            ViewParent parent = getParent();

            if(parent instanceof ViewGroup) {

                mUah.setLayoutParams(new ViewGroup.LayoutParams(getWidth(), editText.getHeight()));
                // A view can have only one parent, so the label is removed from any earlier parent
                // before it is added to the current one. Re-attaching under the same parent skips
                // both steps.
                if (mUah.getParent() != parent) {
                    if (mUah.getParent() instanceof ViewGroup) {
                        ((ViewGroup) mUah.getParent()).removeView(mUah);
                    }
                    ((ViewGroup) parent).addView(mUah);
                }

                mUah.setX(getX() + editText.getX() + getWidth());
                // position the currency label next to the edit text
                mUah.measure(0, 0);
                // measure(0, 0) asks for the label's unconstrained size, and its measured height
                // is subtracted so the label's bottom meets the edit text's bottom. For example, Y
                // 100, an edit text offset of 20, a height of 48 and a label height of 22 place
                // the label at 146.
                mUah.setY(getY() + getViewY(editText) + editText.getHeight() - mUah.getMeasuredHeight());
                mUah.setTextColor(Color.WHITE);
            }
        }
    }

    /**
     * Returns the view's top relative to this layout by adding the Y of the view and of each
     * ancestor below this layout.
     */
    private float getViewY(View view){
        float result;

        if(view.equals(this)) {
            result = getY();
        }else{
            result = view.getY();

            ViewParent parent = view.getParent();
            while (parent != null && !parent.equals(this)){
                result += ((View) parent).getY();
                parent = ((View) parent).getParent();
            }
        }

        return result;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void setFocused(boolean state) {

        mFocused = state;

        if(mFocusAnimator != null && mFocusAnimator.isRunning()){
            mFocusAnimator.cancel();
        }

        if(mFocusAnimator == null) {
            mFocusAnimator = new ValueAnimator();
            mFocusAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {

                    mFocusFraction = (Float) valueAnimator.getAnimatedValue();

                    mDrawable.setAlpha((int) (255 * mFocusFraction));
                }
            });
        }

        // Starting from the current fraction lets a reversal in mid-fade continue from the current
        // alpha. At fraction 0.4, losing focus runs from 0.4 to 0, so alpha goes from 102 to 0.
        mFocusAnimator.setFloatValues(mFocusFraction, state ? 1 : 0);
        mFocusAnimator.start();
    }

    @Override
    public boolean isFocused() {
        return mFocused;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if(view instanceof EditText) {

            ViewGroup.LayoutParams layoutParams = mUah.getLayoutParams();
            layoutParams.width = getWidth();
            layoutParams.height = view.getHeight();

            mUah.setX(getX() + view.getX() + getWidth());
            // Copying the edit text's vertical padding keeps the label's text at the same inset as
            // the typed text.
            mUah.setPadding(0, view.getPaddingTop(), 0, view.getPaddingBottom());
            mUah.measure(0, 0);
            mUah.setY(getY() + getViewY(view) + view.getHeight() - mUah.getMeasuredHeight());
        }
    }
}
