/*
 * Holds one card: either a view inflated from the given id or, when inflation throws, a RightCard
 * showing that id as an image. The child is sized to the holder's width minus an 8dp right gap and
 * to its full height. This sizing is redone when the holder's size changes or its parent lays out
 * again, which replaces the width computed at inflation time. Focus, invisibility and key-up
 * events are passed to the child; focus and invisibility only when it is a RightCard. getLayoutId
 * returns the last id given, and RightList uses it to find the card's position.
 */
package tv.zaltato.android.ui.right;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import tv.zaltato.android.OttApplication;

public class RightCardHolder extends FrameLayout {

    private int mId;
    /**
     * Stored by setRightPadding; the visible shift itself is applied through setX.
     */
    private int mRightOffset;

    private int mParentHeight, mParentWidth;

    /**
     * Gap in pixels between the child's right edge and the holder's: 8dp converted with the
     * current display density.
     */
    private int mRightPadding;

    public RightCardHolder(Context context) {
        this(context, null);
    }

    public RightCardHolder(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RightCardHolder(Context context, AttributeSet attr, int def) {
        super(context, attr, def);
        mRightPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                getResources().getDisplayMetrics());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewParent parent = getParent();
        OttApplication.getInstance().setDensity(false, getResources());
        if (parent instanceof ViewGroup) {
            ViewGroup parentLayout = (ViewGroup) parent;
            // Each layout pass of the parent also resizes the child. The listener is removed in
            // onDetachedFromWindow, so the parent keeps no reference to a detached holder.
            parentLayout.addOnLayoutChangeListener(parentListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Reads the parent before super, so the listener comes off the same parent it was added
        // to.
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup) {
            ViewGroup parentLayout = (ViewGroup) parent;
            parentLayout.removeOnLayoutChangeListener(parentListener);
        }
        super.onDetachedFromWindow();
    }

    View.OnLayoutChangeListener parentListener = new OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                   int oldLeft, int oldTop, int oldRight, int oldBottom) {
            setChildSize();
        }
    };

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            setChildSize();
        }
    }

    /**
     * mId is set before inflating so getLayoutId returns it for either kind of card.
     * removeAllViewsInLayout drops the previous card without requesting a layout; the addView that
     * follows requests one.
     */
    public void setLayoutId(int id, int rootY) {
        mId = id;
        if (getChildCount() > 0) {
            removeAllViewsInLayout();
        }
        try {
            OttApplication.getInstance().setDensity(false, getResources());

            // Not attached to the root, so its params can be replaced before addView.
            View view = LayoutInflater.from(getContext()).inflate(id, this, false);
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The width follows the holder's current width less the gap; setChildSize recomputes
            // it once the holder is resized.
            lp.width = getWidth()-mRightPadding;
            view.setLayoutParams(lp);

            addView(view);
        } catch (Exception e) {
            // Not a layout resource: show it as an image card instead
            RightCard view = new RightCard(getContext());
            addView(view);
            // The image id is applied after the card is in the holder, and rootY is passed through
            // unchanged.
            view.setImg(mId, rootY);
        }
    }


    int getLayoutId() {
        return mId;
    }

    void setFocused(boolean focused, boolean animate, boolean remote) {
        if (getChildCount() > 0) {
            View v = getChildAt(0);
            if (v instanceof RightCard) {
                ((RightCard) v).setFocus(focused, animate, remote);
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        View itemView = getChildAt(0);
        // The child sees the event first; the holder's default handling runs only when the child
        // does not consume it.
        boolean itemIsHandle = itemView.onKeyUp(keyCode, event);
        return itemIsHandle || super.onKeyUp(keyCode, event);
    }

    @Override
    public void setY(float y) {
        super.setY(y);
        // Once the holder is moved at least mParentHeight away from the top, a RightCard child is
        // told it is off screen.
        if (Math.abs(y) >= mParentHeight && getChildCount() > 0) {
            View v = getChildAt(0);
            if (v instanceof RightCard) {
                ((RightCard) v).onInvisible();
            }
        }
    }

    public void onInvisible() {
        if (getChildCount() > 0) {
            View v = getChildAt(0);
            if (v instanceof RightCard) {
                ((RightCard) v).onInvisible();
            }
        }
    }

    /**
     * Moves the holder left by the given pixels; for example, 20 gives x = -20.
     */
    public void setRightPadding (int padding) {
        mRightOffset = padding;
        setX(-padding);
    }

    /**
     * Changes the child's existing params in place and requests a layout. Does nothing while the
     * holder is empty.
     */
    private void setChildSize() {
        View child = getChildAt(0);
        if (child != null) {
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            lp.width = getWidth()-mRightPadding;
            lp.height = getHeight();
            child.requestLayout();
        }
    }
}
