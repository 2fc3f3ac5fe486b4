/*
 * A container that lets the user drag its ViewGroup child vertically and fling it with inertia,
 * while a rightward horizontal swipe reports a back action. Touch arrives through two paths.
 * onInterceptTouchEvent takes the gesture from children once its direction is decided, and
 * onTouchEvent handles gestures that nothing below consumed. Both paths feed touchMove, which
 * classifies the gesture after the touch slop is crossed. Drags are clamped in scroll, and flings
 * run on the Scroller through computeScroll; both use the bounds from getMinY and getMaxY.
 */
package tv.zaltato.android.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Scroller;

public class ActionPanel extends FrameLayout {

    public interface OnAction {
        void onBack();
    }

    /**
     * Obtained on the first down event, cleared on later ones, and recycled on detach.
     */
    private VelocityTracker vTracker = null;
    private final Scroller scroller;
    /**
     * Gesture state: 0 means undecided, 1 a horizontal swipe (ignored afterwards), 2 a vertical
     * drag.
     */
    private int mMove;
    private float mDownX;
    private float mDownY;
    /**
     * Last ViewGroup child found at inflation; it is the only child this panel moves.
     */
    private ViewGroup childLayout;
    OnAction onAction;

    public ActionPanel(Context context) {
        super(context);
        this.scroller = new Scroller(context);
    }

    public ActionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.scroller = new Scroller(context);

    }

    public ActionPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.scroller = new Scroller(context);
    }


    public void setOnAction(OnAction onAction) {
        this.onAction = onAction;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops the listener and returns the tracker to its pool; the next down event obtains a
        // new tracker.
        this.onAction = null;
        if (vTracker != null) {
            vTracker.recycle();
            vTracker = null;
        }
    }

    @Override
    public void computeScroll() {
        // Runs during drawing. While a fling is active, each frame moves the child to the
        // scroller's current Y and requests another frame.
        if (scroller.computeScrollOffset()) {
            childLayout.setY(scroller.getCurrY());
            postInvalidate();
        }
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // If several children are ViewGroups, the last one wins.
            if (child instanceof ViewGroup) {
                childLayout = (ViewGroup) child;
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
            int childHeight = lp.height;
            int childWidthSpec;
            int childHeightSpec;
            if (child instanceof ViewGroup) {
                // ViewGroup children get the full width but an unbounded height, so all their
                // content is laid out and can extend past the panel's edges. Other children fill
                // the panel exactly.
                childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                childHeightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.UNSPECIFIED);
            } else {
                childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
                childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            }
            child.measure(childWidthSpec, childHeightSpec);
        }

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                touchMove(event);
                return true;
            }
            case MotionEvent.ACTION_DOWN: {
                // Stops any running fling so that the new touch grabs the child where it currently
                // is.
                scroller.forceFinished(true);
                mDownX = event.getX();
                mDownY = event.getY();
                mMove = 0;
                if (vTracker == null) {
                    vTracker = VelocityTracker.obtain();
                } else {
                    vTracker.clear();
                }
                vTracker.addMovement(event);
                return true;
            }
            case MotionEvent.ACTION_UP: {
                // Only a vertical drag ends in a fling. The unit 1000 makes the velocity pixels
                // per second.
                if (mMove == 2) {
                    // Half the panel height is the middle line that both bounds are measured from.
                    int childHeight = getHeight() / 2;
                    vTracker.computeCurrentVelocity(1000);
                    // Four times the default friction makes flings stop sooner.
                    scroller.setFriction(ViewConfiguration.getScrollFriction() * 4);
                    // The fling stays within the same limits as dragging, and X stays 0.
                    scroller.fling(0, (int) childLayout.getY(), 0, (int) vTracker.getYVelocity(), 0, 0, getMinY(childHeight), getMaxY(childHeight));
                    postInvalidate();
                }
                return true;
            }
        }

        return super.onTouchEvent(event);
    }


    private boolean touchMove(MotionEvent event) {
        vTracker.addMovement(event);
        if (mMove == 0) {
            final int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            float x = event.getX() - mDownX;
            float y = event.getY() - mDownY;

            if (Math.abs(x) >= slop || Math.abs(y) >= slop) {
                // Ties count as horizontal: with a slop of 24, dx 30 and dy 30 give a horizontal
                // swipe. A rightward swipe fires onBack once; a leftward one is only marked.
                if (Math.abs(x) >= Math.abs(y)) {
                    if (x > 0 && onAction != null)onAction.onBack();
                    mMove = 1;
                    return true;
                }
                // Moves the drag origin to the oldest sample in this batch, so the distance
                // covered before the slop was crossed does not jump the child.
                if (event.getHistorySize() > 0) {
                    mDownY = event.getHistoricalY(0);
                } else {
                    mDownY = event.getY();
                }
                mMove = 2;
            }
        }

        if (mMove == 2) {
            // Moving the finger up gives a positive difference, which moves the child up.
            scroll(mDownY - event.getY());
            mDownY = event.getY();
            return true;
        }
        return false;
    }


    private void scroll(float dif) {
        int childHeight = getHeight() / 2;
        // Only the bound in the direction of motion is enforced.
        float toPos = childLayout.getY() - dif;
        if (dif > 0) { //move up
            int minY = getMinY(childHeight);
            if (toPos < minY) toPos = minY;
        } else if (dif < 0) { //move down
            int maxY = getMaxY(childHeight);
            if (toPos > maxY) toPos = maxY;
        }
        childLayout.setY(toPos);
    }

    /**
     * Highest allowed child Y, where the first item's centre sits on the middle line. Example: a
     * panel 1000 tall with a first item 200 tall gives 500 - 100 = 400.
     */
    private int getMaxY(int childHeight) {
        return childHeight - childLayout.getChildAt(0).getHeight() / 2;
    }

    /**
     * Lowest allowed child Y, where the last item's centre, measured from the child's bottom, sits
     * on the middle line. Example: panel 1000, child 3000 tall, last item 200 tall gives 500 -
     * (3000 - 100) = -2400.
     */
    private int getMinY(int childHeight) {
        return childHeight - (childLayout.getHeight() - childLayout.getChildAt(childLayout.getChildCount() - 1).getHeight() / 2);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            // Same reset as in onTouchEvent, so the state is fresh even when a child ends up
            // consuming the gesture.
            case MotionEvent.ACTION_DOWN: {
                scroller.forceFinished(true);
                mDownX = event.getX();
                mDownY = event.getY();
                mMove = 0;
                if (vTracker == null) {
                    vTracker = VelocityTracker.obtain();
                } else {
                    vTracker.clear();
                }
                vTracker.addMovement(event);
            }
            break;
            case MotionEvent.ACTION_MOVE: {
                // touchMove returns true on the move that decides either direction and on every
                // vertical drag move; that is when the gesture is taken from the children.
                if (touchMove(event)) return true;
            }
            break;
        }
        return super.onInterceptTouchEvent(event);
    }
}
