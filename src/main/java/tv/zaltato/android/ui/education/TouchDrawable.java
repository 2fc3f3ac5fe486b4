/*
 * Draws a pulsing touch marker in one fixed colour: a faint outer disc, a ring and a filled
 * centre, all scaled by a fraction from 0 to 1. Setting state_pressed animates the fraction up and
 * state_empty animates it down, over 300 ms. The drawable schedules itself as a Runnable every 5
 * ms; each run computes the fraction from the elapsed time, redraws and schedules the next frame
 * until the fraction reaches 1.
 */
package tv.zaltato.android.ui.education;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.animation.DecelerateInterpolator;

class TouchDrawable extends Drawable implements Animatable, Runnable, Drawable.Callback {

    /**
     * Delay in ms between self-scheduled frames.
     */
    private static final long FRAME_DURATION = 5;
    /**
     * Length in ms of one open or close animation.
     */
    private static final long DURATION = 300;
    private final float mBorder;
    private final Point mCenter = new Point();
    private DecelerateInterpolator interpolator = new DecelerateInterpolator();
    /**
     * 0 draws nothing, 1 is fully open; draw() reads it and run() writes it.
     */
    private float mFraction = 0;

    private Paint mPaintBorder;
    private Paint mPaintCircle;
    private Paint mPaintCenter;
    private Rect mBounds = new Rect(0, 0, 0, 0);
    private int color = Color.parseColor("#f50057");

    private float mRadius;
    private float mRadiusBorder;

    /**
     * Direction of the current animation: true grows the marker, false shrinks it.
     */
    private boolean mOpened;

    private boolean mRunning;
    private long mStartTime;


    private float mProgress;

    /**
     * The border and outer-circle paints copy the centre paint's colour and anti-aliasing; the
     * border becomes a stroke at alpha 200.
     */
    TouchDrawable(Context context) {
        mPaintCenter = new Paint();
        mPaintCenter.setColor(color);
        mPaintCenter.setAntiAlias(true);

        mPaintBorder = new Paint(mPaintCenter);
        mPaintBorder.setStyle(Paint.Style.STROKE);
        mPaintBorder.setAlpha(200);

        // 4 dp converted to pixels, for example 8 px at density 2; the ring's stroke width grows
        // up to this.
        mBorder = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());

        mPaintCircle = new Paint(mPaintCenter);
    }

    /**
     * Reacts only to state_pressed or state_empty and returns on the first match, so a state array
     * with neither causes no redraw.
     */
    @Override
    protected boolean onStateChange(int[] state) {

        for (int st : state) {
            if (st == android.R.attr.state_pressed) {
                mFraction = 0;
                mOpened = true;
                start();
                return true;
            }
            if(st == android.R.attr.state_empty) {
                mOpened = false;
                mFraction = 1;
                start();
                return true;
            }

        }
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        // At fraction 0 nothing is drawn, so a released marker is invisible.
        if(mFraction != 0) {
            mPaintCircle.setAlpha((int)(70*mFraction));
            // Outer disc grows from the inner radius to the full radius; with 140x140 bounds that
            // is 20 to 70 px, at alpha up to 70.
            canvas.drawCircle(mCenter.x, mCenter.y, mRadiusBorder + (mRadius-mRadiusBorder)*mFraction, mPaintCircle);
            // Second disc grows by a third of the inner radius: 20 to about 26.7 px.
            canvas.drawCircle(mCenter.x, mCenter.y, mRadiusBorder + (mRadiusBorder/3)*mFraction, mPaintCircle);
            // The ring thickens and shrinks to 5/6 of the inner radius, 20 down to about 16.7 px
            // at fraction 1.
            mPaintBorder.setStrokeWidth(mBorder*mFraction);
            float radius = mRadiusBorder-mRadiusBorder/6*mFraction;
            canvas.drawCircle(mCenter.x, mCenter.y, radius, mPaintBorder); // рисуем окружность
            mPaintCenter.setAlpha((int)(150*mFraction));
            canvas.drawCircle(mCenter.x, mCenter.y, radius, mPaintCenter); // рисуем окружность
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        // 0 equals PixelFormat.UNKNOWN.
        return 0;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        this.mBounds = bounds;
        // Centre and radii are relative to the bounds' own width and height, not to their left and
        // top offsets.
        mCenter.x = bounds.width() / 2;
        mCenter.y = bounds.height() / 2;
        mRadius = Math.min(mCenter.x, mCenter.y);
        // Inner radius is the full radius / 3.5: 70 gives 20.
        mRadiusBorder = mRadius/3.5f;
    }

    /**
     * A new start time is set only when not running; a state change mid-animation keeps the old
     * time and only changes direction.
     */
    public void start() {
        if (!mRunning) {
            mStartTime = SystemClock.uptimeMillis();
            mRunning = true;
            nextFrame();
        }
    }

    private void resetAnimation() {
        mStartTime = SystemClock.uptimeMillis();
    }

    /**
     * Clears the flag and removes the pending frame.
     */
    public void stop() {
        mRunning = false;
        unscheduleSelf(this);
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    /**
     * Any self-scheduling marks the animation as running.
     */
    @Override
    public void scheduleSelf(Runnable what, long when) {
        mRunning = true;
        super.scheduleSelf(what, when);
    }

    /**
     * Removes any pending frame first so at most one is queued, then queues the next one only
     * while running.
     */
    public void nextFrame() {
        unscheduleSelf(this);

        if (mRunning) {
            long next = SystemClock.uptimeMillis() + FRAME_DURATION;
            scheduleSelf(this, next);
        }
    }

    /** Advances the press/release fraction and schedules the next frame */
    @Override
    public void run() {
        // Elapsed time over 300 ms, capped at 1 and passed through the decelerate curve: at 150
        // ms, 0.5 becomes 0.75.
        mFraction = interpolator.getInterpolation(Math.min(1f, (float)(SystemClock.uptimeMillis() - mStartTime) / (float) DURATION));
        // Reaching 1 ends the animation; this run still redraws, and nextFrame then schedules
        // nothing more.
        if(mFraction == 1) {
            mRunning = false;
        }
        // Closing reverses the curve so the marker shrinks from 1 to 0.
        if(!mOpened) {
            mFraction = 1 - mFraction;
        }
        invalidateDrawable(this);
        nextFrame();
    }

    /**
     * Ignores which drawable asked and always invalidates this one.
     */
    @Override
    public void invalidateDrawable(Drawable who) {
        super.invalidateSelf();
    }

    /**
     * Does not schedule the given Runnable; it only invalidates.
     */
    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        invalidateDrawable(who);
    }

    /**
     * Removes the given Runnable from this drawable's own schedule.
     */
    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        super.unscheduleSelf(what);
    }

}
