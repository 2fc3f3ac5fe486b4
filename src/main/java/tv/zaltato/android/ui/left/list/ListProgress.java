/*
 * Draws a time-progress bar along the bottom edge of the view: the part elapsed between start and
 * stop is filled with the attribute color and the rest with the color taken from the original
 * background. set(start, stop, active) supplies the interval and onSizeChanged rescales it to the
 * width. A Handler tick invalidates the view every 5000 ms, so the bar advances only while the
 * view is attached. The active flag, changed by set or select, switches between the two bar
 * heights.
 */
package tv.zaltato.android.ui.left.list;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import tv.zaltato.android.R;

public class ListProgress extends View {
    /**
     * Interval bounds in seconds, the same unit as System.currentTimeMillis() / 1000, which onDraw
     * compares with stop.
     */
    private long start, stop;
    Paint paint = new Paint();
    int color, bgColor;
    private float activeHeigth, inactiveHeigth;
    private boolean active, enable;
    /**
     * Pixels per second: the width divided by (stop - start), recomputed in set and on every size
     * change.
     */
    private double quantum;
    private boolean attached;
    private final Handler mHandler = new Handler();
    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            invalidate();
            if (attached)
                mHandler.postDelayed(this,5000);
        }
    };

    public ListProgress(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public ListProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        getAttr(context, attrs);
    }

    public ListProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        getAttr(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        attached = true;
        // Re-posts itself every 5000 ms while attached. Detaching clears it; set() and
        // onSizeChanged restart it.
        mHandler.postDelayed(mTick, 5000);
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        mHandler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    /** Starts the redraw tick again from now, while attached. */
    private void restartTick() {
        mHandler.removeCallbacksAndMessages(null);
        if (attached) mHandler.postDelayed(mTick, 5000);
    }

    private void getAttr(Context context, AttributeSet attrs) {
        // Attribute indexes used: 0 for the bar color, 1 for the inactive height and 2 for the
        // active height.
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ListProgress, 0, 0);
        try {
            activeHeigth = a.getDimension(2, 0);
            inactiveHeigth = a.getDimension(1, 0);
            color = a.getColor(0, 0);
            paint.setColor(color);
            // The XML background is remembered as bgColor only when it is a plain color; it is
            // then cleared below, and set(true) puts it back.
            Drawable bg = getBackground();
            if (bg instanceof ColorDrawable) {
                bgColor = ((ColorDrawable)bg).getColor();
            }

        } finally {
            a.recycle();
        }
        setBackgroundColor(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (enable && attached) {
            // The top is the view height minus the active or inactive thickness, so the bar sits
            // on the bottom edge.
            int top = (int) (getHeight() - (active ? activeHeigth : inactiveHeigth));
            // line divides elapsed from remaining: the width minus remaining seconds times
            // quantum. Example: width 300, start 1000 and stop 1600 give quantum 0.5; at second
            // 1300, line = 300 - 300*0.5 = 150, so the bar is half filled.
            int line = (int) (getWidth() - (stop - System.currentTimeMillis() / 1000) * quantum);
            paint.setColor(color);
            canvas.drawRect(0, top, line, getHeight(), paint);
            paint.setColor(bgColor);
            canvas.drawRect(line, top, getWidth(), getHeight(), paint);
        }
    }

    public void set(long start, long stop, boolean active) {
        this.active = active;
        requestLayout();
        restartTick();
        enable = true;
        this.start = start;
        this.stop = stop;
        // getWidth() may still be 0 before layout, which makes quantum 0; onSizeChanged recomputes
        // it from the real width.
        this.quantum = ((double) getWidth()) / (stop - start);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.quantum = ((double) w) / (stop - start);
        restartTick();
        invalidate();
    }

    public void set(boolean enable) {
        restartTick();
        this.enable = enable;
        // A disabled bar also loses its background color, and onDraw skips drawing, so the view
        // stays blank.
        setBackgroundColor(enable ? bgColor : 0);
        invalidate();
    }

    public void select(boolean select) {
        active = select;
        invalidate();
    }
}
