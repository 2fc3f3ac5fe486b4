/*
 * Turns one-finger touch sequences on a view into taps, double taps and directional drags with
 * fling detection, and reports each one to a UiMainTouchListener. ACTION_DOWN asks the listener
 * for an active id, and a negative id makes the class ignore the rest of that gesture. ACTION_MOVE
 * fixes a direction once movement passes the touch slop, then reports per-event deltas. ACTION_UP
 * reports onTouchUp followed by a delayed tap, a double tap, or the end of the move with a fling
 * flag. Gesture state sits in fields, so only one gesture is tracked at a time, and because
 * getAction is not masked, secondary-pointer actions match no case.
 */
package tv.zaltato.android.ui;

import android.content.Context;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

import tv.zaltato.android.OttApplication;

class UiMainTouch implements View.OnTouchListener {

    UiMainTouchListener listener;
    /**
     * The threshold is in pixels per millisecond because velocity is computed with units of 1
     * below, so 1 corresponds to 1000 px/s.
     */
    private static float FLING = 1;
    /**
     * The system touch slop, scaled for the display, used as the distance a finger must travel
     * before a drag direction is fixed.
     */
    private final int mSlope;

    UiMainTouch(UiMainTouchListener listener, Context context) {
        this.listener = listener;
        OttApplication.getInstance().setDensity(true, context.getResources());
        mSlope = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private int mActiveId;
    /**
     * Time of the previous stationary release, compared against the double-tap timeout.
     */
    private long mLastUp;
    private float mDownX;
    private float mDownY;
    /**
     * Stays NONE until the slop is crossed. After that it is fixed for the rest of the gesture.
     */
    private int mDirection;
    /**
     * True when the down point lies within the slop distance of any edge of the view.
     */
    private boolean mSideTouch;
    private boolean mQuickMenu;

    static final int NONE = 0;
    static final int RIGHT = 1;
    static final int LEFT = 2;
    static final int TOP = 3;
    static final int BOTTOM = 4;


    private final Handler mHandler = new Handler();
    private VelocityTracker vTracker = null;

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mHandler.removeCallbacksAndMessages(null);
                if (vTracker == null) {
                    vTracker = VelocityTracker.obtain();
                } else {
                    vTracker.clear();
                }
                vTracker.addMovement(event);
                OttApplication.getInstance().setDensity(true, view.getResources());
                int edge = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                int touchX = (int)event.getX();
                int touchY = (int)event.getY();
                // Example: with a slop of 16 px on a view 1080 px wide, any touch with x below 16
                // or above 1064 counts as a side touch.
                mSideTouch = touchX < edge || touchY < edge || touchX > view.getWidth() - edge || touchY > view.getHeight() - edge;
                mQuickMenu = listener.isQuickMenu();
                // The listener decides whether to track this gesture. A negative id makes MOVE and
                // UP ignore everything until the next down.
                mActiveId = listener.onTouchDown(mSideTouch);
                if (mActiveId < 0) {
                    break;
                }
                mDownX = event.getX();
                mDownY = event.getY();
                mDirection = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (mActiveId < 0) {
                    break;
                }
                if (vTracker != null) {
                    vTracker.addMovement(event);
                }
                // Before the direction is fixed, the differences add up from the down point. After
                // that, mDownX and mDownY are reset on each move, so onTouchMove receives
                // per-event deltas. Example: with a slop of 16, moving from x=100 to x=120 gives
                // xDiff 20, the direction becomes RIGHT and 20 is reported; a following move to
                // 125 reports 5.
                float xDiff = event.getX() - mDownX;
                float yDiff = event.getY() - mDownY;
                if (mDirection == NONE) {
                    if (Math.abs(xDiff) > mSlope || Math.abs(yDiff) > mSlope) {
                        // A tie between the horizontal and vertical distances resolves to a
                        // vertical direction.
                        if (Math.abs(xDiff) > Math.abs(yDiff)) {
                            mDirection = xDiff > 0 ? RIGHT : LEFT;
                        } else {
                            mDirection = yDiff > 0 ? BOTTOM : TOP;
                        }
                        listener.onTouchStartMove(mActiveId, mDirection, mSideTouch, mQuickMenu);
                    }
                }
                if (mDirection != NONE) {
                    mDownX = event.getX();
                    mDownY = event.getY();
                    listener.onTouchMove(mActiveId, mDirection, xDiff, yDiff, mSideTouch, mQuickMenu);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mActiveId >= 0) {
                    // vTracker is non-null here, because ACTION_DOWN always obtains one before
                    // mActiveId can become non-negative.
                    vTracker.computeCurrentVelocity(1);
                    listener.onTouchUp(mActiveId, mSideTouch);
                    if (mDirection == NONE) {
                        long time = System.currentTimeMillis();
                        // Example with a 300 ms timeout: the first release posts a tap for 300 ms
                        // later. A second down at 150 ms cancels it, and a release at 200 ms
                        // reports a double tap instead. mLastUp then becomes 200, so a quick third
                        // tap also counts as a double tap.
                        if (time - mLastUp < ViewConfiguration.getDoubleTapTimeout()) {
                            listener.onTouchDoubleTap(mActiveId, mSideTouch);
                        } else {
                            mHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Reads mActiveId and mSideTouch when it runs, not when it was
                                    // posted. Any new down cancels it before those fields change.
                                    listener.onTouchTap(mActiveId, mSideTouch);
                                }
                            }, ViewConfiguration.getDoubleTapTimeout());
                        }
                        mLastUp = time;
                    } else {
                        boolean fling = false;
                        // Only velocity along the fixed direction and with the matching sign
                        // counts. A drag to the left released with a rightward velocity is not a
                        // fling.
                        switch (mDirection) {
                            case UiMainTouch.BOTTOM:
                                fling = vTracker.getYVelocity() > FLING;
                                break;
                            case UiMainTouch.LEFT:
                                fling = vTracker.getXVelocity() < -FLING;
                                break;
                            case UiMainTouch.NONE:
                                break;
                            case UiMainTouch.RIGHT:
                                fling = vTracker.getXVelocity() > FLING;
                                break;
                            case UiMainTouch.TOP:
                                fling = vTracker.getYVelocity() < -FLING;
                                break;
                        }
                        listener.onTouchEndMove(mActiveId, mDirection, fling, mSideTouch);
                    }
                }
                break;
        }
        // Returns true for every event, so the view consumes the whole gesture.
        return true;
    }

    interface UiMainTouchListener {
        boolean isQuickMenu();

        void onTouchTap(int mActiveId, boolean mSideTouch);

        void onTouchDoubleTap(int mActiveId, boolean mSideTouch);

        void onTouchEndMove(int mActiveId, int mDirection, boolean b, boolean sideTouch);

        void onTouchMove(int mActiveId, int mDirection, float x, float y, boolean sideTouch, boolean mQuickMenu);

        void onTouchStartMove(int mActiveId, int mDirection, boolean sideTouch, boolean quickMenu);

        int onTouchDown(boolean isEdgeTouch);

        void onTouchUp(int active, boolean sideTouch);
    }
}
