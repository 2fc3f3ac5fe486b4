/*
 * Draws a column on the right whose width animates between a closed width and an open width, both
 * read from styled attributes, as the rightRoot id gains or loses the UiSelector selection. After
 * inflation, RightRootItem children are moved into an inner holder and stacked top to bottom, and
 * the stack is rebuilt whenever an item's layout changes. A focus view fades with the open
 * fraction, except while MethodSelector reports touch input. A tap toggles the selection between
 * rightRoot and right, which in turn drives the width animation.
 */
package tv.zaltato.android.ui.right;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import tv.zaltato.android.R;
import tv.zaltato.android.utils.MethodSelector;
import tv.zaltato.android.utils.UiSelector;

public class RightRoot extends FrameLayout implements UiSelector.Observer, View.OnLayoutChangeListener, MethodSelector.Observer {

    /**
     * Its alpha follows the open fraction only outside touch mode.
     */
    private View mFocusView;
    private boolean mTouchMode;
    /**
     * Pixel widths for fully open and fully closed; each is -1 when its attribute is absent.
     */
    private int mWidthOpen, mWidthClose;
    private float mFractionOpen;
    /**
     * Holds the stacked items; its height is the sum of their heights.
     */
    private FrameLayout mHolder;

    private ValueAnimator mAnimatorOpen;

    public RightRoot(Context context) {
        this(context, null);
    }

    public RightRoot(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RightRoot(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mFractionOpen = 0;
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.RightRoot, 0, 0);
        try {
            // Index 0 is the open width and index 1 is the closed width.
            mWidthOpen = (int) a.getDimension(0, -1);
            mWidthClose = (int) a.getDimension(1, -1);
            if (mWidthClose < 0 || mWidthOpen < 0) {
                // Caught just below, so the constructor only logs and the missing width stays -1.
                throw new Exception("Must defined RightRootCloseWidth and RightRootOpenWidth");
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), "Exception: " + e.getMessage());
        } finally {
            a.recycle();
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mFocusView = findViewById(R.id.focus);

        mHolder = new FrameLayout(getContext());
        // Starts at height 0 and takes its real height from placeChilds.
        mHolder.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));

        // The index only advances when a child stays, because removing a child shifts the next one
        // into position i.
        for (int i = 0; i < getChildCount(); ) {
            View view = getChildAt(i);
            if (view instanceof RightRootItem) {
                removeView(view);
                mHolder.addView(view);
                // An item's height is 0 until it is laid out, so each item layout triggers a new
                // stacking pass.
                view.addOnLayoutChangeListener(this);
            } else {
                i++;
            }
        }
        addView(mHolder);
        placeChilds();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        UiSelector.getInstance().registerObserver(this);
        MethodSelector.getInstance().registerObserver(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        UiSelector.getInstance().unregisterObserver(this);
        MethodSelector.getInstance().unregisterObserver(this);
        super.onDetachedFromWindow();
    }

    @Override
    public void onChangeActive(int oldId, int id) {
        // Opens when rightRoot becomes active and closes when it stops being active; other changes
        // are ignored.
        if (id == R.id.rightRoot) {
            animateSetOpenFraction(1.0f);
        } else if (oldId == R.id.rightRoot) {
            animateSetOpenFraction(0.0f);
        }
    }

    private void animateSetOpenFraction(float x) {
        if (mAnimatorOpen != null) {
            mAnimatorOpen.cancel();
        }
        // Starts from the current fraction, so an interrupted animation resumes smoothly.
        mAnimatorOpen = ValueAnimator.ofFloat(mFractionOpen, x);
        mAnimatorOpen.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                setOpenFraction((float) animation.getAnimatedValue());
            }
        });
        mAnimatorOpen.start();
    }

    /**
     * Clamps to 0..1 the same way as the panel, and only a real change resizes the view.
     */
    private void setOpenFraction(float fraction) {
        if (fraction < 0.0f) {
            setOpenFraction(0.0f);
        } else if (fraction > 1.0f) {
            setOpenFraction(1.0f);
        } else if (mFractionOpen != fraction) {
            mFractionOpen = fraction;
            setFractionWidth();
        }
    }

    private void setFractionWidth() {
        if (!mTouchMode && mFocusView != null) {
            mFocusView.setAlpha(mFractionOpen);
        }
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp != null) {
            // Example: closed 80, open 300, fraction 0.5 gives 80 + 220 * 0.5 = 190 px. The cast
            // truncates any fraction of a pixel.
            lp.width = (int) ((mWidthClose + (mWidthOpen - mWidthClose) * (mFractionOpen)));
            // Setting the params again makes the view lay out at the new width.
            setLayoutParams(lp);
        }
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        placeChilds();
    }

    private void placeChilds() {
        int cnt = mHolder.getChildCount();
        int sumHeight = 0;
        for (int i = 0; i < cnt; i++) {
            View tmp = mHolder.getChildAt(i);
            if (tmp instanceof RightRootItem) {
                // Each item sits right below the previous one. Example: heights 60, 80 and 40 give
                // y = 0, 60 and 140, and the holder is 180 high.
                tmp.setY(sumHeight);
                sumHeight += tmp.getHeight();
            }
        }
        ViewGroup.LayoutParams lp = mHolder.getLayoutParams();
        // Layout is only requested when the total height changes.
        if (lp.height != sumHeight) {
            lp.height = sumHeight;
            mHolder.setLayoutParams(lp);
        }
    }

    @Override
    public void onChangeInputMethod(int method) {
        // 1 is the touch input method
        if (method == 1) {
            mTouchMode = true;
            if (mFocusView != null) {
                mFocusView.animate().alpha(0).start();
            }
        } else {
            // When leaving touch mode, the focus view comes back only if rightRoot is selected;
            // otherwise it stays hidden until the open animation sets its alpha.
            if (mFocusView != null && UiSelector.getInstance().getActive() == R.id.rightRoot) {
                mFocusView.animate().alpha(1).start();
            }
            mTouchMode = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // Every touch is consumed, and only the release toggles the selection.
            case MotionEvent.ACTION_UP:
                if (UiSelector.getInstance().getActive() == R.id.rightRoot) {
                    UiSelector.getInstance().setActive(R.id.right);
                } else {
                    UiSelector.getInstance().setActive(R.id.rightRoot);
                }
                break;
        }
        return true;
    }
}
