/*
 * Turns touch sequences on a view into directional moves, taps and double taps, and remembers
 * whether the gesture began in an edge band. ACTION_DOWN classifies the edge, ACTION_MOVE fixes a
 * direction once movement exceeds twice the touch slop and then reports per-event deltas, and
 * ACTION_UP reports a tap or double tap only for interior touches that never moved. Every other
 * release goes to up() with velocities in px/ms, and a velocity whose magnitude is below 1 is
 * replaced by null.
 */
package tv.zaltato.android.ui;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

public class UiTouchListener implements View.OnTouchListener {

    OnTouchEvents onTouchEvents;
    private float downY;
    private float downX;
    private float lastX;
    private float lastY;
    private Handler handler = new Handler();
    /**
     * Time of the previous interior tap release, used to detect double taps.
     */
    private long lastUp;
    private VelocityTracker vTracker = null;

    interface OnTouchEvents {
        void move(float dx, float dy, int direction, int edgeTouch);

        void doubleTap();

        void up(int edgeTouch, int moveDirection, Float vx, Float vy);

        void tap();
    }

    public static final int LEFT = 1;
    public static final int RIGHT = 2;
    public static final int TOP = 3;
    public static final int BOTTOM = 4;
    /**
     * 0 means the down point was outside every edge band. Otherwise it holds LEFT, RIGHT, TOP or
     * BOTTOM.
     */
    private int edgeTouch;
    private int moveDirection;

    public UiTouchListener(OnTouchEvents onTouchEvents) {
        this.onTouchEvents = onTouchEvents;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                handler.removeCallbacksAndMessages(null);
                if (vTracker == null) {
                    vTracker = VelocityTracker.obtain();
                } else {
                    vTracker.clear();
                }
                vTracker.addMovement(event);
                moveDirection = 0;
                // The edge band is three times the scaled edge slop, e.g. 36 px for a slop of 12.
                // Left and right are checked before top and bottom, so a touch in a corner counts
                // as LEFT or RIGHT.
                int del = ViewConfiguration.get(view.getContext()).getScaledEdgeSlop();
                del *= 3;
                lastX = downX = event.getX();
                lastY = downY = event.getY();

                if (downX <= del) edgeTouch = LEFT;
                else if (downX >= view.getWidth() - del) edgeTouch = RIGHT;
                else if (downY <= del) edgeTouch = TOP;
                else if (downY >= view.getHeight() - del) edgeTouch = BOTTOM;
                else edgeTouch = 0;

                break;
            case MotionEvent.ACTION_MOVE:
                if (vTracker != null) {
                    vTracker.addMovement(event);
                }
                float xDiff = event.getX() - downX;
                float yDiff = event.getY() - downY;
                if (moveDirection == 0) {
                    // Reuses del for the touch slop, and the threshold is twice that value.
                    del = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
                    if (Math.abs(xDiff) > del * 2 || Math.abs(yDiff) > del * 2) {
                        if (Math.abs(xDiff) > Math.abs(yDiff)) {
                            moveDirection = xDiff > 0 ? RIGHT : LEFT;
                        } else {
                            moveDirection = yDiff > 0 ? BOTTOM : TOP;
                        }
                    }
                }
                if (moveDirection != 0) {
                    // The delta is the last point minus the current one, so its sign is inverted:
                    // a finger moving 10 px to the right gives dx -10. lastX starts at the down
                    // point, so the first report after the direction is fixed covers all movement
                    // since the down.
                    onTouchEvents.move(lastX - event.getX(), lastY - event.getY(), moveDirection, edgeTouch);
                    lastX = event.getX();
                    lastY = event.getY();
                }
                break;

            case MotionEvent.ACTION_UP:
                // An edge touch that never moved still goes to up() rather than tap().
                if (edgeTouch == 0 && moveDirection == 0) {
                    long time = System.currentTimeMillis();
                    if (time - lastUp < ViewConfiguration.getDoubleTapTimeout()) {
                        onTouchEvents.doubleTap();
                    } else {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onTouchEvents.tap();
                            }
                        }, ViewConfiguration.getDoubleTapTimeout());
                    }
                    lastUp = time;
                } else {
                    // In px/ms. Example: an X velocity of 0.4 becomes null, while -2.5 is passed
                    // on unchanged.
                    vTracker.computeCurrentVelocity(1);
                    onTouchEvents.up(edgeTouch, moveDirection, Math.abs(vTracker.getXVelocity()) < 1 ? null : vTracker.getXVelocity(), Math.abs(vTracker.getYVelocity()) < 1 ? null : vTracker.getYVelocity());
                }
                break;
        }
        return true;
    }
}
