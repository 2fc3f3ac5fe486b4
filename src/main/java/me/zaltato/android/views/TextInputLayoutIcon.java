/*
 * Extends the material text field so that the EditText's left compound drawable becomes a separate
 * icon in the input frame, tinted from white toward the EditText's highlight color as the field
 * gains focus and back as it loses it. onFinishInflate moves the drawable and registers the layout
 * as the EditText's text watcher; afterTextChanged then swaps between the two resources given to
 * setIcons when the text turns empty or non-empty. drawableStateChanged drives one reused animator
 * whose progress is kept in mAnimateValue, so a reversed animation starts from the tint shown.
 */
package me.zaltato.android.views;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import androidx.annotation.Nullable;
import com.google.android.material.internal.CheckableImageButton;
import com.google.android.material.textfield.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import me.zaltato.android.R;

public class TextInputLayoutIcon extends TextInputLayout
                                 implements TextWatcher {
    private static final long ANIMATION_DURATION = 200L;

    private ValueAnimator mAnimator;
    /**
     * Tint progress, 0 for white and 1 for mHintColor; each new animation starts from it.
     */
    private float mAnimateValue = 0.0f;
    /**
     * Read from the EditText's highlight color at inflation and used as the focused tint.
     */
    private int mHintColor;

    private ImageView imageView;
    /**
     * Index 0 holds the icon for non-empty text and index 1 the one for empty text.
     */
    private int[] mDrawables;
    /**
     * Icon width plus compound padding, e.g. 24 + 8 = 32 px; stays 0 when no drawable was moved.
     */
    private int mMargin;
    /**
     * 30 dp in pixels, e.g. 90 px at density 3.0.
     */
    private final int mSize28dp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
    private boolean mEmptyText;

    public TextInputLayoutIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public TextInputLayoutIcon(Context context) {
        this(context, null);
    }

    public TextInputLayoutIcon(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        EditText editText = getEditText();
        if (editText != null ) {
            editText.addTextChangedListener(this);
            mEmptyText = editText.getText().length() == 0;
            mHintColor = editText.getHighlightColor();
            Drawable[] drawables = editText.getCompoundDrawables();
            Drawable imageDrawable = drawables[0];
            // Move the left compound drawable out of the EditText into a separate ImageView
            if (imageDrawable != null) {
                // The first child is taken to be the frame holding the EditText; anything else
                // leaves the drawable where it was.
                View inputFrame = getChildAt(0);
                if (inputFrame instanceof FrameLayout) {
                    editText.setCompoundDrawables(null,
                            drawables[1],
                            drawables[2],
                            drawables[3]);

                    int padding = editText.getCompoundDrawablePadding();
                    imageView = new ImageView(getContext());
                    imageView.setLayoutParams(new ViewGroup.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
                    imageView.setImageDrawable(imageDrawable);
                    FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(imageView.getLayoutParams());
                    flp.gravity = (flp.gravity & ~Gravity.VERTICAL_GRAVITY_MASK) | Gravity.CENTER_VERTICAL;
                    ((FrameLayout) inputFrame).addView(imageView, flp);
                    // The EditText's left margin grows by the same amount so its text starts past
                    // the icon.
                    mMargin = imageDrawable.getBounds().width() + padding;
                    ((FrameLayout.LayoutParams) editText.getLayoutParams()).leftMargin += mMargin;
                }
            }
        }
    }

    @Override
    public void setErrorEnabled(boolean enabled) {
        super.setErrorEnabled(enabled);
        // The second child gets the same left margin as the EditText so it lines up with the typed
        // text; its layout parameters must be LinearLayout ones.
        if (getChildCount() > 1) {
            if (mMargin > 0) {
                ((LinearLayout.LayoutParams) getChildAt(1).getLayoutParams()).leftMargin = mMargin;
            }
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        int[] state = getDrawableState();
        boolean focused = false;
        for (int aState: state) {
            if (aState == android.R.attr.state_focused) {
                focused = true;
                break;
            }
        }
        animateImage(focused);
    }

    private void animateImage(boolean focused) {
        // Cancelling first leaves mAnimateValue at the point reached, which becomes the new start
        // value.
        if (mAnimator != null && mAnimator.isRunning()) {
            mAnimator.cancel();
        }
        if (mAnimator == null) {
            mAnimator = new ValueAnimator();
            mAnimator.setInterpolator(new LinearInterpolator());
            mAnimator.setDuration(ANIMATION_DURATION);
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    setImageAnimatedValue((Float)valueAnimator.getAnimatedValue());
                }
            });
        }
        // Runs from the current value to the target, e.g. 0.4 to 1.0 on focus, always over the
        // full 200 ms.
        mAnimator.setFloatValues(mAnimateValue, focused ? 1.0f : 0.0f);
        mAnimator.start();
    }

    private void setImageAnimatedValue(float animatedValue) {
        mAnimateValue = animatedValue;
        if (imageView != null) {
            ArgbEvaluator evaluator = new ArgbEvaluator();
            int color = (int) evaluator.evaluate(animatedValue, Color.WHITE, mHintColor);
            imageView.setColorFilter(color);
        }
    }

    @Override
    public void setError(@Nullable CharSequence error) {
        // setError and setInfo show text in the same error slot; only the text appearance set
        // first differs.
        setErrorTextAppearance(R.style.MeCabinetError);
        super.setError(error);
    }

    public void setInfo(String info) {
        // Calls super.setError directly so this class's setError does not replace the info style
        // with the error style.
        setErrorTextAppearance(R.style.MeCabinetInfo);
        super.setError(info);
    }

    public void setIcons(int drawableResource, int drawableResourceEmpty) {
        mDrawables = new int[]{drawableResource, drawableResourceEmpty};
        setDrawable();
    }

    private void setDrawable() {
        // Picks by the empty flag; with no icons set the id is 0 and nothing changes, as also
        // before the image view exists.
        int drawable = mDrawables != null ? mDrawables[mEmptyText ? 1 : 0] : 0;
        if (drawable > 0 && imageView != null) {
            imageView.setImageResource(drawable);
            setImageAnimatedValue(mAnimateValue);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        boolean empty = editable.length() == 0;
        // Only a change between empty and non-empty swaps the icon, not every keystroke.
        if (mEmptyText != empty) {
            mEmptyText = empty;
            setDrawable();
        }
    }

    /**
     * Sizes the first CheckableImageButton beside the EditText to a 30 dp square and returns it,
     * or null when none is found.
     */
    public View setPasswordVisibilityToggleEnabledCustom(boolean enabled) {
        super.setPasswordVisibilityToggleEnabled(enabled);
        EditText editText = getEditText();
        if (editText != null) {
            ViewParent parent = editText.getParent();
            if (parent instanceof ViewGroup) {
                for (int i=0; i<((ViewGroup)parent).getChildCount(); i++) {
                    View view = ((ViewGroup)parent).getChildAt(i);
                    if (view instanceof CheckableImageButton) {
                        view.setMinimumHeight(mSize28dp);
                        view.setMinimumWidth(mSize28dp);
                        view.getLayoutParams().height = mSize28dp;
                        view.getLayoutParams().width = mSize28dp;
                        view.requestLayout();
                        return view;
                    }
                }
            }
        }
        return null;
    }
}
