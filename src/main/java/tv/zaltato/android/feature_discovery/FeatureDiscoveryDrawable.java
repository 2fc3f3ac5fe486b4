/*
 * Draws and animates the highlight for FeatureDiscovery: a large accent circle and a smaller
 * blue-grey center circle, both centered on mCenter, with a bitmap on top. The drawable state
 * drives it. Pressed opens with a grow-in and then loops pulse stages, while empty closes by
 * shrinking everything and fading the attached text view. The drawable is its own frame Runnable
 * and reschedules itself every FRAME_DURATION ms while mRunning. Each run turns elapsed time into
 * mFraction, which draw uses to size the circles for the current stage.
 */
package tv.zaltato.android.feature_discovery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import androidx.core.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;

class FeatureDiscoveryDrawable extends Drawable implements Animatable, Runnable, Drawable.Callback {
    /**
     * Length in ms of each animation stage. FeatureDiscovery also uses it to delay removing the
     * overlay.
     */
    static final long DURATION = 500;
    /**
     * Integer division gives 8 ms between frames, about 125 frames per second.
     */
    private static final long FRAME_DURATION = 1000 / 125;
    /**
     * These are sizes in px set by the constructor. mCenterClose is the center circle's resting
     * radius, mCenterOpen is how far it swells in a pulse, and mCenterBorder is how far the fading
     * ring spreads beyond the swollen circle.
     */
    private final float mCenterClose;
    private final float mCenterOpen;
    private final float mCenterBorder;
    private final float mBorder;
    private final Point mCenter = new Point();
    private DecelerateInterpolator interpolator = new DecelerateInterpolator();
    /**
     * Eased progress of the current stage, from 0 to 1. At 0, draw paints nothing.
     */
    private float mFraction = 0f;
    /**
     * Opening stages: 0 grows in, 1 holds, 2 swells, 3 spreads a fading ring while shrinking back,
     * and 4 holds. Stages 2 to 4 then repeat.
     */
    int stage = 0;
    private long mStartTime;
    private boolean mRunning;
    private Paint mPaintCenter;
    private Paint mPaintBorder;
    private Paint mPaintCircle;
    /**
     * Radius of the accent circle: 300 dp until setRadius replaces it.
     */
    private float mCircleMax;
    private Paint mPaintBitmap;
    private float mRadius;
    private float mRadiusBorder;
    private Rect mBounds;
    /**
     * Set true by pressed and false by empty. It chooses between the staged opening drawing and
     * the closing shrink.
     */
    private boolean mOpened;
    private int color = Color.parseColor("#f50057");
    private Bitmap mBitmap;
    private View mTextView;
    private float mProgress;

    FeatureDiscoveryDrawable(Context context) {
        OttApplication.getInstance().setDensity(true, context.getResources());
        mCenterClose = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 72, context.getResources().getDisplayMetrics());
        mCenterOpen = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, context.getResources().getDisplayMetrics());
        mCenterBorder = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, context.getResources().getDisplayMetrics());
        mCircleMax = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, context.getResources().getDisplayMetrics());
        mBounds = new Rect(0, 0, 0, 0);
        mPaintBitmap = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintCenter = new Paint();
        mPaintCenter.setColor(ContextCompat.getColor(context, R.color.blue_grey_800));
        mPaintCenter.setAntiAlias(true);
        // mPaintBorder and mPaintCircle start as copies of mPaintCenter, so they share its
        // anti-aliasing and color; only mPaintCircle is then recolored.
        mPaintBorder = new Paint(mPaintCenter);
        mBorder = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, context.getResources().getDisplayMetrics());
        mPaintCircle = new Paint(mPaintCenter);
        mPaintCircle.setColor(ContextCompat.getColor(context, R.color.accent));
    }

    @Override
    protected boolean onStateChange(int[] state) {
        // Returning true tells setState that the look changed, so the drawable is redrawn. For
        // empty, mRunning is cleared before start(), which forces the clock to restart. The close
        // therefore lasts a full DURATION from now even if a pulse was part-way through.
        for (int s : state) {
            if (s == android.R.attr.state_pressed) {
                mFraction = 0;
                mOpened = true;
                start();
                // The text fade starts halfway through the first stage and lasts DURATION.
                mTextView.animate().alpha(1).setStartDelay(DURATION / 2).setDuration(DURATION).start();
                return true;
            } else if (s == android.R.attr.state_empty) {
                mOpened = false;
                mRunning = false;
                start();
                return true;
            }
        }
        return false;
    }

    @Override
    public void draw(Canvas canvas) {
        // At mFraction 0, as before the first start, nothing is drawn.
        if (mFraction != 0f) {
            if (mOpened) {
                switch (stage) {
                    case 0:
                        canvas.drawCircle(mCenter.x, mCenter.y, mCircleMax * mFraction, mPaintCircle);
                        canvas.drawCircle(mCenter.x, mCenter.y, mCenterClose * mFraction, mPaintCenter);
                        break;
                    case 1:
                        canvas.drawCircle(mCenter.x, mCenter.y, mCircleMax, mPaintCircle);
                        canvas.drawCircle(mCenter.x, mCenter.y, mCenterClose, mPaintCenter);
                        break;
                    case 2:
                        canvas.drawCircle(mCenter.x, mCenter.y, mCircleMax, mPaintCircle);
                        canvas.drawCircle(mCenter.x, mCenter.y, mCenterClose + mCenterOpen * mFraction, mPaintCenter);
                        break;
                    case 3:
                        canvas.drawCircle(mCenter.x, mCenter.y, mCircleMax, mPaintCircle);
                        // At mFraction 0.5, the ring's alpha is 64 of 128 and its radius is 72 +
                        // 16 + 10 = 98 dp, while the center circle is back down to 72 + 8 = 80 dp.
                        mPaintBorder.setAlpha((int) (128 * (1 - mFraction)));
                        canvas.drawCircle(mCenter.x, mCenter.y, mCenterClose + mCenterOpen + mCenterBorder * mFraction, mPaintBorder);
                        canvas.drawCircle(mCenter.x, mCenter.y, mCenterClose + mCenterOpen * (1 - mFraction), mPaintCenter);
                        break;
                    case 4:
                        canvas.drawCircle(mCenter.x, mCenter.y, mCircleMax, mPaintCircle);
                        canvas.drawCircle(mCenter.x, mCenter.y, mCenterClose, mPaintCenter);
                        break;
                    default:
                        Log.e(getClass().getName(), "St " + stage);
                        break;
                }
            } else {
                // Closing ignores stage and shrinks both circles and the text block toward zero
                // together.
                canvas.drawCircle(mCenter.x, mCenter.y, mCircleMax * (1f - mFraction), mPaintCircle);
                canvas.drawCircle(mCenter.x, mCenter.y, mCenterClose * (1f - mFraction), mPaintCenter);
                mTextView.setAlpha(1f - mFraction);
                mTextView.setScaleY(1f - mFraction);
                mTextView.setScaleX(1f - mFraction);
            }
            // The bitmap is drawn last, unscaled and centered on mCenter, so it sits on top of the
            // circles.
            canvas.drawBitmap(mBitmap, mCenter.x - mBitmap.getWidth() / 2, mCenter.y - mBitmap.getHeight() / 2, mPaintBitmap);
        }
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        // Translucent because only circles are painted, and the rest of the bounds stays
        // see-through.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        mBounds = bounds;
        // For example, center (400, 300) gives mRadius 300 and mRadiusBorder about 85.7.
        mRadius = Math.min(mCenter.x, mCenter.y);
        mRadiusBorder = mRadius / 3.5f;
    }

    @Override
    public void start() {
        // The guard stops a running animation from being restarted, so callers clear mRunning
        // first when they want a fresh start. mFraction starts just above 0 so that draw paints
        // from the first frame.
        if (!mRunning) {
            mFraction = 0.01f;
            mStartTime = SystemClock.uptimeMillis();
            mRunning = true;
            nextFrame();
        }
    }

    private void resetAnimation() {
        mStartTime = SystemClock.uptimeMillis();
    }

    @Override
    public void stop() {
        mRunning = false;
        unscheduleSelf(this);
    }

    @Override
    public boolean isRunning() {
        return mRunning;
    }

    @Override
    public void scheduleSelf(Runnable what, long when) {
        // Any self-scheduled callback marks the animation as running.
        mRunning = true;
        super.scheduleSelf(what, when);
    }

    public void nextFrame() {
        // Removing the pending callback first stops frames from piling up.
        unscheduleSelf(this);
        if (mRunning) {
            scheduleSelf(this, SystemClock.uptimeMillis() + FRAME_DURATION);
        }
    }

    @Override
    public void run() {
        // Elapsed time over DURATION is clamped to 1 and then eased. For example, 250 ms in gives
        // t = 0.5 and, with the default decelerate curve 1 - (1 - t)^2, an mFraction of 0.75.
        mFraction = interpolator.getInterpolation(Math.min(1.0f, (SystemClock.uptimeMillis() - mStartTime) / (float) DURATION));
        invalidateDrawable(this);
        nextFrame();
        // The curve returns exactly 1 at t = 1, so this test is reached. It advances stage only
        // while opened.
        if (mOpened && mFraction == 1) {
            // after the opening stages, keep cycling the pulse stages 2..4
            if (stage == 4) {
                stage = 2;
            } else {
                stage++;
            }
            // Clearing mRunning lets start() reset the clock and mFraction for the next stage.
            mRunning = false;
            start();
        }
    }

    @Override
    public void invalidateDrawable(Drawable who) {
        super.invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        // A child's scheduling request only triggers a redraw here; its runnable is not queued.
        invalidateDrawable(who);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        super.unscheduleSelf(what);
    }

    public void setXY(int x, int y) {
        mCenter.x = x;
        mCenter.y = y;
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /**
     * Replaces the 300 dp default with the distance FeatureDiscovery measures to the text block.
     */
    public void setRadius(double radius) {
        mCircleMax = (float) radius;
    }

    public void setTextLayout(View viewById) {
        mTextView = viewById;
    }

    /**
     * True when the point lies inside or on the accent circle. With center (100, 100) and radius
     * 50, the point (130, 140) gives 900 + 1600 = 2500 ≤ 2500, so it counts.
     */
    public boolean isCyanBounds(float x, float y) {
        return Math.pow(x - mCenter.x, 2) + Math.pow(y - mCenter.y, 2) <= Math.pow(mCircleMax, 2);
    }
}
