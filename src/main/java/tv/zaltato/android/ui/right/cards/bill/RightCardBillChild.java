/*
 * A card frame that animates between a closed and an open size when Enter or Center is released,
 * with a separate animated focus highlight. mOpenFraction (0 closed, 1 open) drives the background
 * alpha and bounds and the poster's offset. Each frame also reports getCurrentWidth to the
 * listener so the parent can re-place the cards. Focus changes push mFocusFraction to the poster.
 * The focus, open and close transitions share one animator, so starting any of them cancels the
 * others. onFinishInflate has to find the poster before focus or key calls arrive.
 */
package tv.zaltato.android.ui.right.cards.bill;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;

import tv.zaltato.android.R;

public class RightCardBillChild extends FrameLayout {
    private final GradientDrawable mBackground = new GradientDrawable();
    /**
     * Open and closed sizes in pixels, read from styled attributes and defaulting to 0 when
     * absent.
     */
    protected int mOpenH, mOpenW, mCloseH, mCloseW;
    /**
     * Shared by focus, open and close transitions; each new transition cancels the running one.
     */
    private ValueAnimator mAnimator;
    private float mOpenFraction, mFocusFraction;
    protected RightCardBillPoster mPoster;
    OnChangeSize onChangeSize;

    public float getOpenFraction() {
        return mOpenFraction;
    }

    public RightCardBillChild(Context context) {
        this(context, null);
    }

    public RightCardBillChild(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RightCardBillChild(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.RightCardBillChild, 0, 0);

        try {
            // Each size is read by its index within R.styleable.RightCardBillChild, so the
            // attribute order there decides which field gets which value.
            mOpenH = styledAttributes.getDimensionPixelSize(1, 0);
            mOpenW = styledAttributes.getDimensionPixelSize(0, 0);
            mCloseH = styledAttributes.getDimensionPixelSize(3, 0);
            mCloseW = styledAttributes.getDimensionPixelSize(2, 0);
        } catch (Exception e) {
            Log.e(this.getClass().getName(),
                    "Exception: " + e.getMessage());
        } finally {
            // Recycling in finally returns the TypedArray even if reading throws.
            styledAttributes.recycle();
        }
    }

    interface OnChangeSize {
        void onCardSize(RightCardBillChild card, int width, int height);
    }

    void setOnChangeSizeListener(OnChangeSize onChangeSize) {
        this.onChangeSize = onChangeSize;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        Drawable d = getBackground();
        //Get card color background
        if (d instanceof ColorDrawable) {
            int color = ((ColorDrawable) d).getColor();
            mBackground.setColor(color);
            mBackground.setAlpha(0);
            setBackground(mBackground);
        }
        //Get Poster
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v instanceof RightCardBillPoster) {
                mPoster = (RightCardBillPoster) v;
                break;
            }
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Real size changes are forwarded so the parent can reposition the cards.
        if ((w != oldw || h != oldh) && onChangeSize != null) onChangeSize.onCardSize(this, w, h);
    }

    public void setFocused(boolean focus, boolean animated) {
        // The animated path starts from the current mFocusFraction, so reversing focus
        // mid-transition continues from where it was.
        if (mAnimator != null) mAnimator.cancel();
        float newFocusFraction = (focus) ? 1f : 0f;
        if (animated) {
            mAnimator = ValueAnimator.ofFloat(mFocusFraction, newFocusFraction);
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mFocusFraction = (float) animation.getAnimatedValue();
                    mPoster.setFocusFraction(mFocusFraction);
                }
            });
            mAnimator.start();
        } else {
            mFocusFraction = newFocusFraction;
            mPoster.setFocusFraction(mFocusFraction);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean res = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // Only a fully closed card (exactly 0) opens; any partly open state closes, so a
                // press during opening reverses it.
                if (mOpenFraction == 0f) openCard();
                else closeCard();
                break;
            default:
                res = super.onKeyUp(keyCode, event);
                break;
        }
        return res;
    }

    private void closeCard() {
        if (mAnimator != null) mAnimator.cancel();
        // Starts from the current fraction so an interrupted open shrinks smoothly. The layout
        // keeps its open size until the end, and the visible width shrinks through
        // getCurrentWidth.
        mAnimator = ValueAnimator.ofFloat(mOpenFraction, 0f);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOpenFraction((float) animation.getAnimatedValue());
                update();
                if (onChangeSize != null) onChangeSize.onCardSize(RightCardBillChild.this, getCurrentWidth(), RightCardBillChild.this.getHeight());
            }
        });
        mAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The layout shrinks to the closed size only after the animation ends.
                RightCardBillChild.this.getLayoutParams().width = mCloseW;
                RightCardBillChild.this.getLayoutParams().height = mCloseH;
                RightCardBillChild.this.requestLayout();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        mAnimator.start();
    }


    private void openCard() {
        // The layout grows to the open size at once, and the drawn width and reported width then
        // follow the animation.
        RightCardBillChild.this.getLayoutParams().width = mOpenW;
        RightCardBillChild.this.getLayoutParams().height = mOpenH;
        RightCardBillChild.this.requestLayout();

        if (mAnimator != null) mAnimator.cancel();
        mAnimator = ValueAnimator.ofFloat(mOpenFraction, 1f);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOpenFraction((float) animation.getAnimatedValue());
                update();
                if (onChangeSize != null) onChangeSize.onCardSize(RightCardBillChild.this, getCurrentWidth(), RightCardBillChild.this.getHeight());
            }
        });
        mAnimator.start();
    }

    void setOpenFraction(float fraction) {
        mOpenFraction = fraction;
        update();
    }

    private void update() {
        // Alpha follows openness linearly, for example 0.5 gives 127.
        mBackground.setAlpha((int) (255 * mOpenFraction));
        mBackground.setBounds(0, 0, getCurrentWidth(), getHeight());
        mPoster.setOpenFraction(mOpenFraction);
    }

    int getCurrentWidth() {
        // Linear interpolation between sizes: closed 200, open 600 and fraction 0.25 give 200 +
        // 400 * 0.25 = 300.
        return (int) (mCloseW + ((mOpenW - mCloseW) * mOpenFraction));
    }
}
