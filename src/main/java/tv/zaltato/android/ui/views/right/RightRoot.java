/*
 * Root menu of the right panel: a column of RootItem views that slides in from the parent's right
 * edge. An open fraction from 0 to 1 sets the visible width between the closed and open widths,
 * and setPosition turns that into an x offset. Horizontal drags, flings, release, focus changes
 * and setOpen's animator all change the fraction through setFraction, which also fades the focus
 * marker and tells the listener. Taps and D-pad keys pick an item through setFocusedItem, which
 * moves the marker and reports the new index. onFinishInflate must collect the items first, and
 * attaching to a window hooks the parent's layout changes to track its width.
 */
package tv.zaltato.android.ui.views.right;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.view.GestureDetectorCompat;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.lang.ref.SoftReference;

import tv.zaltato.android.R;
import tv.zaltato.android.ui.views.right.root.RootItem;

public class RightRoot extends FrameLayout implements View.OnLayoutChangeListener {

    /**
     * Pixel widths read from XML; both must be set, otherwise the error is only logged and
     * construction continues with -1.
     */
    private int mWidthOpen;
    private int mWidthClose;

    private final GestureDetectorCompat mGestureDetector;

    private SoftReference<RightRootInterface> mRootInterface;

    private boolean mHide;
    /**
     * 0 means closed at mWidthClose and 1 means fully open at mWidthOpen; setFraction keeps it
     * within this range.
     */
    private float mOpenedFraction = 0f;

    private RootItem[] mItems = new RootItem[0];
    private View mFocusView;
    private int mFocusedItem = 0;

    private ValueAnimator mAnimator;

    public RightRoot(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        /**
         * Reading attrs from xml
         */
        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.RightRoot,
                0, 0);

        try {
            mWidthOpen = (int) a.getDimension(0, -1);
            mWidthClose = (int) a.getDimension(1, -1);

            if (mWidthClose < 0 || mWidthOpen < 0)
                throw new Exception("Must defined RightRootCloseWidth and RightRootOpenWidth");
        } catch (Exception e) {
            Log.e(getClass().getName(), "Exception: " + e.getMessage());
        } finally {
            a.recycle();
        }

        mGestureDetector = new GestureDetectorCompat(context, new GestureDetector.OnGestureListener() {
            // Last raw x of the drag, and the axis fixed for the current gesture: 0 undecided, 1
            // horizontal, 2 vertical.
            float lastRawX;
            int direction = 0;

            @Override
            public boolean onDown(MotionEvent motionEvent) {
                direction = 0;

                lastRawX = motionEvent.getRawX();
                return true;
            }

            @Override
            public void onShowPress(MotionEvent motionEvent) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent motionEvent) {
                // Taps off every item are ignored; the tap is not reported as consumed.
                int i = findItemIndex(motionEvent.getY());
                if (i >= 0)
                    RightRoot.this.setFocusedItem(i);
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // The first scroll step of a gesture fixes its axis, so a mostly vertical drag
                // never changes the fraction; onDown resets it.
                if (direction == 0)
                    direction = (Math.abs(distanceX) > Math.abs(distanceY)) ? 1 : 2;

                if (direction == 1) {
                    // E.g. with widths 80 and 300, moving the finger 44 px left gives 44/220 = 0.2
                    // more open.
                    float x = lastRawX - e2.getRawX();
                    lastRawX = e2.getRawX();
                    float delta = x / (float) (mWidthOpen - mWidthClose);
                    RightRoot.this.setFraction(mOpenedFraction + delta);
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent motionEvent) {
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // A leftward fling (negative velocity) opens, any other fling closes.
                RightRoot.this.setOpen(velocityX < 0);
                return true;
            }
        });
    }

    public void setActivePage(int itemPosition) {
        // Skips the listener call and animation when the page is already selected.
        if (mFocusedItem != itemPosition)
            setFocusedItem(itemPosition);
    }

    public RightRoot(@NonNull Context context) {
        this(context, null);
    }

    public RightRoot(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private int findItemIndex(float y) {
        int i = 0;
        while (i < mItems.length) {
            RootItem item = mItems[i];
            float itemY = item.getY();
            // Bounds are inclusive at both ends, so a y on a shared edge goes to the earlier item;
            // -1 means no match.
            if (y >= itemY && y <= itemY + (float) item.getHeight()) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout must contain views with ids focus and itemHolder, and each child of
        // itemHolder must be a RootItem.
        mFocusView = findViewById(R.id.focus);

        LinearLayout itemHolder = findViewById(R.id.itemHolder);
        mItems = new RootItem[itemHolder.getChildCount()];
        for (int i = 0; i < itemHolder.getChildCount(); i++)
            mItems[i] = (RootItem) itemHolder.getChildAt(i);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean touched = true;
        // When the detector does not take an event, a release snaps to the nearer end: fraction
        // 0.6 opens and 0.5 closes.
        if (!mGestureDetector.onTouchEvent(event)) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                setOpen(mOpenedFraction > 0.5f);
            } else
                touched = super.onTouchEvent(event);
        }
        return touched;
    }

    void setListener(RightRootInterface listener) {
        // Held softly, so the listener can be reclaimed if nothing else keeps a reference to it.
        if (listener != null)
            mRootInterface = new SoftReference<>(listener);
        else
            mRootInterface.clear();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        ViewParent parent = getParent();
        // Takes the parent's width and listens for its later changes, since position depends on
        // it.
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).addOnLayoutChangeListener(this);
            mParentWidth = ((ViewGroup) parent).getWidth();
            setPosition();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        ViewParent parent = getParent();
        // Removes the listener before detaching so the parent stops calling this view.
        if (parent instanceof ViewGroup)
            ((ViewGroup) parent).removeOnLayoutChangeListener(this);

        super.onDetachedFromWindow();
    }

    private int mParentWidth;

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        int oldW = oldRight - oldLeft;
        int w = right - left;

        // Only width changes matter; a height-only change leaves the position as it is.
        if (w != oldW) {
            mParentWidth = w;
            setPosition();
        }
    }

    private void setPosition() {
        // E.g. parent 1920 and visible width 190 gives x 1730; hidden puts the panel just past the
        // right edge at 1920.
        float x = mHide ? mParentWidth : mParentWidth - getVisibleWidth();
        if (x != getX())
            setX(x);
    }

    public int getVisibleWidth() {
        // E.g. widths 80 and 300 at fraction 0.5 give 80 + 220 × 0.5 = 190.
        return (int) (mWidthClose + (float) (mWidthOpen - mWidthClose) * mOpenedFraction);
    }

    public void hide(boolean hide) {
        if (mHide != hide) {
            mHide = hide;
            setPosition();
        }
    }

    public void setOpen(boolean state) {
        setOpen(state, true);
    }

    public void setOpen(boolean state, boolean animated) {

        // Cancelling first makes the new animation start from the current fraction rather than
        // from where the old one was heading.
        if (mAnimator != null && mAnimator.isRunning())
            mAnimator.cancel();

        if (animated) {
            if (mAnimator == null) {
                mAnimator = new ValueAnimator();
                mAnimator.setInterpolator(new LinearOutSlowInInterpolator());
                mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        RightRoot.this.setFraction((float) valueAnimator.getAnimatedValue());
                    }
                });
            }

            // Opening takes 255 ms and closing 195 ms.
            mAnimator.setDuration((state) ? 255L : 195L);
            mAnimator.setFloatValues(mOpenedFraction, (state) ? 1f : 0f);
            mAnimator.start();
        } else {
            setFraction((state) ? 1f : 0f);
        }
    }

    private void setFraction(float fraction) {
        if (fraction > 1f)
            fraction = 1f;
        else if (fraction < 0f)
            fraction = 0f;

        // Updates only on a real change, so repeated values after clamping cause no repositioning
        // or listener calls.
        if (fraction != mOpenedFraction) {
            mOpenedFraction = fraction;
            setPosition();

            if (mFocusView != null) {
                // The focus marker's opacity follows the fraction, so it is invisible when closed.
                mFocusView.setAlpha(fraction);
            }

            if (mRootInterface.get() != null)
                mRootInterface.get().onRootChangeOpenFraction(fraction);
        }
    }

    public void setFocused(boolean focused) {
        // Opens on gaining focus unless already fully open, and closes on losing it if at all
        // open.
        if (!focused && mOpenedFraction > 0)
            setOpen(false);
        else if (focused && mOpenedFraction < 1)
            setOpen(true);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result = true;
        // DOWN moves to the next item and is consumed even at the last one; UP and RIGHT move
        // back, and only at item 0 go to the superclass, e.g. item 2 then UP selects item 1.
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                setFocusedItem(mFocusedItem + 1);
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (mFocusedItem == 0)
                    result = super.onKeyUp(keyCode, event);
                else
                    setFocusedItem(mFocusedItem - 1);
                break;
            default:
                result = super.onKeyUp(keyCode, event);
        }

        return result;


    }

    private void setFocusedItem(int newFocusedItem) {
        // Out-of-range or unchanged indices are ignored, which keeps key navigation inside the
        // list.
        if (mFocusedItem != newFocusedItem && newFocusedItem >= 0 && newFocusedItem < mItems.length) {
            if (mFocusedItem >= 0 && mFocusedItem < mItems.length)
                mItems[mFocusedItem].animate().alpha(0.7f).start();

            mFocusedItem = newFocusedItem;

            if (mRootInterface.get() != null)
                mRootInterface.get().onChangeRootPosition(mFocusedItem);

            // The marker slides to the new item's y over 150 ms while the old item dims to 0.7 and
            // the new one rises to full opacity.
            mFocusView.animate().y(mItems[newFocusedItem].getY()).setDuration(150).start();

            if (mFocusedItem >= 0 && mFocusedItem < mItems.length)
                mItems[mFocusedItem].animate().alpha(1f).start();
        }
    }

    /**
     * Callbacks for selection changes and for every open-fraction change, including each animation
     * frame.
     */
    interface RightRootInterface {
        public void onChangeRootPosition(int position);

        public void onRootChangeOpenFraction(float fraction);

    }
}
