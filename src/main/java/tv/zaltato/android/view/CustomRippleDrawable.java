/*
 * A drawable that animates a filled circle growing from a fixed point (x, y) while a background
 * rectangle fades in over its bounds. start() records the start time and schedules mUpdater, which
 * calls update() about every 16 ms to recompute mProgress through a decelerating curve. draw()
 * reads mProgress to scale the circle's radius and both paints' alpha. The scheduleSelf override
 * sets mRunning, and update() clears it once progress reaches 1, which ends the frame loop. Bounds
 * must be set before the circle can grow, because mMaxRadius stays 0 until onBoundsChange runs.
 */
package tv.zaltato.android.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.animation.DecelerateInterpolator;

public class CustomRippleDrawable extends Drawable implements Animatable {

    private static final long DURATION = 1000;
    /**
     * Integer division gives 16 ms per frame, close to 60 frames per second.
     */
    private static final long FRAME_DURATION = 1000 / 60;

    private boolean mRunning = false;

    private int mMaxRadius = 0;
    private long mStartTime;
    /**
     * Ranges from 0 to 1 and starts at 0, so nothing is visible before the first update.
     */
    private float mProgress = 0;

    int mPrevColor;
    int mCurColor;
    int mMiddleColor;
    boolean test;

    private final Runnable mUpdater = new Runnable() {
        @Override
        public void run() {
            update();
        }
    };
    private final float x;
    private final float y;
    DecelerateInterpolator interpolator;
    private Rect mBounds;
    Paint mPaint;
    Paint mPaintBg;
    private final int mAlpha;
    private final int mBgAlpha;
    private int mDrawableAlpha = 255;
    Path mPath;
    RectF mRect;
    int mBorderRadius;
    int mBorderWidth;

    public CustomRippleDrawable(float x, float y, int rippleColor, int bgColor) {
        this.x = x;
        this.y = y;
        interpolator = new DecelerateInterpolator();
        mBounds = new Rect();
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setStyle(Paint.Style.FILL); //задаем стиль заливки (внутри, по контуру)
        mPaint.setColor(rippleColor);

        mPaintBg = new Paint();
        mPaintBg.setStyle(Paint.Style.FILL); //задаем стиль заливки (внутри, по контуру)
        mPaintBg.setColor(bgColor);
        mAlpha = Color.alpha(rippleColor);
        mBgAlpha = Color.alpha(bgColor);
        mRect = new RectF();
        mPrevColor = mCurColor;
        mBorderWidth = 200;
        mBorderRadius = 20;
    }

    @Override
    protected boolean onStateChange(int[] state) {
        // Any state set containing state_pressed restarts the timer and requests a redraw; other
        // sets return false.
        for (int attr : state) {
            switch (attr) {
                case android.R.attr.state_pressed:
                    start();
                    return true;
            }
        }
        return false;
    }

    @Override
    public void jumpToCurrentState() {
        super.jumpToCurrentState();
        // Stopping keeps mProgress at its last value, so the drawable stays frozen at that frame.
        stop();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        mBounds = bounds;
        // The larger side becomes the full radius; for example, bounds of 300x120 give 300.
        mMaxRadius = Math.max(mBounds.width(), mBounds.height());

    }

    @Override
    public void draw(Canvas canvas) {
        // The alpha is scaled by progress and by the drawable alpha; for example, progress 0.5,
        // background alpha 128 and drawable alpha 255 give 64.
        mPaintBg.setAlpha((int)(mProgress * mBgAlpha * mDrawableAlpha / 255));
        mPaint.setAlpha((int)(mProgress * mAlpha * mDrawableAlpha / 255));
        canvas.drawRect(mBounds, mPaintBg);
        canvas.drawCircle(x, y, mMaxRadius * mProgress, mPaint);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int i) {
        mDrawableAlpha = i;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mPaint.setColorFilter(colorFilter);
    }

    private void resetAnimation() {
        mStartTime = SystemClock.uptimeMillis();
        mMiddleColor = mPrevColor;
    }

    @Override
    public void start() {
        resetAnimation();
        scheduleSelf(mUpdater, SystemClock.uptimeMillis() + FRAME_DURATION);
        invalidateSelf();
    }

    @Override
    public void stop() {
        mRunning = false;
        unscheduleSelf(mUpdater);
        invalidateSelf();
    }

    @Override
    public void scheduleSelf(Runnable what, long when) {
        mRunning = true;
        super.scheduleSelf(what, when);
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    private void update() {
        final long curTime = SystemClock.uptimeMillis();
        // The elapsed fraction is clamped to 1. After 500 ms it is 0.5, which the decelerate curve
        // 1-(1-t)^2 maps to 0.75.
        mProgress = interpolator.getInterpolation(
                Math.min(1, (curTime - mStartTime) / (float) DURATION));

        // The clamp makes the curve return exactly 1 at the end, so this equality check ends the
        // loop.
        if (mProgress == 1) mRunning = false;
        if (isRunning()) {
            scheduleSelf(mUpdater, SystemClock.uptimeMillis() + FRAME_DURATION);
        }
        invalidateSelf();
    }

    private int getMiddleValue(int prevValue, int curValue, float percent) {
        // Linear blend with rounding; for example, 0 to 255 at 0.5 gives 127.5, which rounds to
        // 128.
        return Math.round(prevValue + ((curValue - prevValue) * percent));
    }

    public int getMiddleColor(int prevColor, int curColor, float progress){
        // Equal colors and the endpoints 0 and 1 return early without per-channel math.
        if(prevColor == curColor) return curColor;
        if(progress == 0) return prevColor;
        if(progress == 1) return curColor;
        int middleC = Color.argb(
                getMiddleValue(Color.alpha(prevColor), Color.alpha(curColor), progress),
                getMiddleValue(Color.red(prevColor), Color.red(curColor), progress),
                getMiddleValue(Color.green(prevColor), Color.green(curColor), progress),
                getMiddleValue(Color.blue(prevColor), Color.blue(curColor), progress));
        return middleC;
    }

    @Override
    public boolean isStateful() {
        return true;
    }
}
