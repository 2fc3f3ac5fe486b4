/*
 * Watches a RecyclerView's touch events before the list handles them and consumes none of them.
 * Each event over an item first reports a down on that item, then goes to a gesture detector. A
 * single tap reports the item, its adapter position and the tap's offset from the item's top-left
 * corner. A long press reports onLong with no item.
 */
package tv.zaltato.android.ui.left;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Reports a tap on a RecyclerView's item (the item view, its adapter position and the tap's place
 * inside the item), a touch going down on an item, and a long press.
 */
public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    public interface OnItemClickListener {
        void onItemClick(View view, int position, int x, int y);

        void onLong();

        void onItemDown(int position);
    }

    private final OnItemClickListener mListener;
    private final GestureDetector mGestureDetector;

    public RecyclerItemClickListener(Context context, OnItemClickListener listener) {
        mListener = listener;
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Returning true on the up of a single tap is what makes onInterceptTouchEvent
                // report the click below.
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (mListener != null) mListener.onLong();
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent e) {
        View child = view.findChildViewUnder(e.getX(), e.getY());
        if (child != null && mListener != null && e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // getChildAdapterPosition can be RecyclerView.NO_POSITION (-1), for example for an
            // item that is being removed.
            mListener.onItemDown(view.getChildAdapterPosition(child));
        }
        // The detector is fed only events that land on an item while a listener is set.
        if (child != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
            mListener.onItemClick(child, view.getChildAdapterPosition(child), (int) (e.getX() - child.getLeft()), (int) (e.getY() - child.getTop()));
        }
        // Returning false leaves every event to the RecyclerView, so its own scrolling keeps
        // working.
        return false;
    }

    /**
     * Never called, since onInterceptTouchEvent always returns false.
     */
    @Override
    public void onTouchEvent(@NonNull RecyclerView view, @NonNull MotionEvent motionEvent) {
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    }
}
