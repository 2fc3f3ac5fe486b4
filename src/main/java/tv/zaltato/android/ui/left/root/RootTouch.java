/*
 * Turns raw touches on a view into drag callbacks. Past the system touch slop it locks the gesture
 * as horizontal or vertical. It then reports each move as the change since the previous event. On
 * release it reports the lock tag, the release point and the x and y velocities. onTouch always
 * consumes the event.
 */
package tv.zaltato.android.ui.left.root;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

class RootTouch implements View.OnTouchListener {
    private final Callback mCallback;

    interface Callback {
        void onTouchDown();
        void onTouchMove(int tag, float d);
        void onTouchUp(int tag, float xDown, float yDown, float xVel, float yVel);
    }

    private float mDownX, mDownY;
    private VelocityTracker vTracker;
    private int mMove;
    private final Context mContext;

    RootTouch(Context context, Callback callback) {
        mContext = context;
        mCallback = callback;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mCallback.onTouchDown();
                mDownX = event.getX();
                mDownY = event.getY();
                mMove = 0;
                // One tracker is kept and cleared on each new touch instead of obtaining a new
                // one.
                if (vTracker == null) {
                    vTracker = VelocityTracker.obtain();
                } else {
                    vTracker.clear();
                }
                vTracker.addMovement(event);
                break;
            case MotionEvent.ACTION_MOVE:
                touchMove(event);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A cancelled tap is not a click; only a cancelled drag is settled.
                if (event.getAction() == MotionEvent.ACTION_CANCEL && mMove == 0) break;
                // Units of 1000 give velocities in pixels per second.
                vTracker.computeCurrentVelocity(1000);
                mCallback.onTouchUp(mMove, event.getX(), event.getY(), vTracker.getXVelocity(), vTracker.getYVelocity());
                break;
        }
        return true;
    }

    // mMove: 0 - undecided, 1 - horizontal drag, 2 - vertical drag
    private boolean touchMove(MotionEvent ev) {
        boolean result = false;
        vTracker.addMovement(ev);
        if (mMove == 0) {
            final int slopPixels = ViewConfiguration.get(mContext).getScaledTouchSlop();
            float x = ev.getX() - mDownX;
            float y = ev.getY() - mDownY;
            if (Math.abs(x) >= slopPixels || Math.abs(y) >= slopPixels) {
                // Ties go to horizontal. This branch returns without reporting, so the first
                // horizontal delta, sent on the next move, still includes the slop distance.
                if (Math.abs(x) >= Math.abs(y)) {
                    mMove = 1;
                    return true;
                } else {
                    // The vertical anchor moves to the earliest sample of this event, so the slop
                    // travel before it is not reported as a scroll.
                    if (ev.getHistorySize() > 0) {
                        mDownY = ev.getHistoricalY(0);
                    } else {
                        mDownY = ev.getY();
                    }
                    mMove = 2;
                }
            }
        }
        if (mMove == 2) {
            // Deltas are previous minus current, so they are positive when the finger moves up or
            // left. Example: 500 to 480 reports 20.
            mCallback.onTouchMove(mMove, mDownY - ev.getY());
            mDownY = ev.getY();
            result = true;
        } else if (mMove == 1) {
            mCallback.onTouchMove(mMove, mDownX - ev.getX());
            mDownX = ev.getX();
            result = true;
        }
        return result;
    }
}
