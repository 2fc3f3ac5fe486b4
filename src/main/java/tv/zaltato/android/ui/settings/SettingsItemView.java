/*
 * A settings row that shows its selection by changing the alpha of its own ColorDrawable between 0
 * and BACKGROUND_ALPHA, jumping with select or fading over 400 ms with selectSmooth. The
 * input-method type from MethodSelector decides whether that drawable is installed as background:
 * type 1 removes it, other types set it. While attached the row is a MethodSelector observer, so
 * type changes apply at once unless hover is switched off. setType reveals the switch or radio
 * control for types 131 and 132. mAlpha holds the current alpha so a new fade starts where the
 * previous one stopped.
 */
package tv.zaltato.android.ui.settings;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Switch;

import tv.zaltato.android.R;
import tv.zaltato.android.utils.MethodSelector;

public class SettingsItemView extends ConstraintLayout implements MethodSelector.Observer{

    static final int BACKGROUND_ALPHA = 0xFF;

    /**
     * One drawable per row; its alpha keeps changing whether or not it is currently installed as
     * background.
     */
    private final ColorDrawable mBackground;

    private boolean mShowHover = true;
    private boolean mSelected;
    private int mInputMethod;
    private ValueAnimator mBackgroundAnimator;
    private Switch mSwitchView;
    private RadioButton mRadioView;

    private int mAlpha;

    public SettingsItemView(Context context) {
        this(context, null);
    }

    public SettingsItemView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SettingsItemView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mBackground = new ColorDrawable(ContextCompat.getColor(context, R.color.hover_light));
        mBackground.setAlpha(0);
    }


    public void showHover(boolean show) {
        mShowHover = show;
        final Drawable drawable = getBackground();
        // Turning hover on installs the drawable only when no background is set and the last seen
        // input-method type is 2; turning it off removes any background.
        if(show && drawable == null && mInputMethod == 2) {
            setBackground(mBackground);
        } else if(!show && drawable != null) {
            setBackground(null);
        }
    }

    public void select(final boolean state) {
        // Repeating the current state does nothing, so rebinding an unchanged row keeps its look.
        if(mSelected != state) {
            mInputMethod = MethodSelector.getInstance().getType();
            setBackground(mInputMethod == 1 ? null : mBackground);
            mSelected = state;
            if (mBackgroundAnimator != null) {
                // Cancelling runs the old fade's end listener, which writes that fade's own target
                // alpha; assigning mAlpha afterwards makes the new state win.
                mBackgroundAnimator.cancel();
            }
            mAlpha = state ? BACKGROUND_ALPHA : 0;
            mBackground.setAlpha(mAlpha);
        }
    }

    public void selectSmooth(final boolean state) {
        if(mSelected != state) {
            mInputMethod = MethodSelector.getInstance().getType();
            setBackground(mInputMethod == 1 ? null : mBackground);
            mSelected = state;
            if (mBackgroundAnimator != null) {
                // Listeners are removed before cancelling so the old fade's end callback cannot
                // write its target alpha after this fade begins.
                mBackgroundAnimator.removeAllListeners();
                mBackgroundAnimator.cancel();
            }

            // The fade starts from the current alpha, e.g. a fade stopped at 128 and reversed runs
            // from 128 down to 0.
            mBackgroundAnimator = ValueAnimator.ofInt(mAlpha, state ? 0xFF : 0);
            mBackgroundAnimator.setDuration(400);
            mBackgroundAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mAlpha = (int) animation.getAnimatedValue();
                    mBackground.setAlpha(mAlpha);
                }
            });
            mBackgroundAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // At the end the listeners are dropped and the alpha is pinned to the exact
                    // target value.
                    mBackgroundAnimator.removeAllUpdateListeners();
                    mBackgroundAnimator.removeAllListeners();
                    mAlpha = state ? BACKGROUND_ALPHA : 0;
                    mBackground.setAlpha(mAlpha);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            mBackgroundAnimator.start();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSwitchView = (Switch) findViewById(R.id.switchView);
        mRadioView = (RadioButton) findViewById(R.id.radio);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        MethodSelector.getInstance().registerObserver(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MethodSelector.getInstance().unregisterObserver(this);
    }

    public void setType(final int type, final boolean checked) {
        // Only types 131 and 132 reveal a control; any other type changes neither control.
        switch (type) {
            case 131:
                mSwitchView.setVisibility(View.VISIBLE);
                mSwitchView.setChecked(checked);
                break;
            case 132:
                mRadioView.setVisibility(View.VISIBLE);
                mRadioView.setChecked(checked);
                break;
        }
    }

    @Override
    public void onChangeInputMethod(int type) {
        if(mShowHover) {
            mInputMethod = type;
            setBackground(type == 1 ? null : mBackground);
        }
    }
}
