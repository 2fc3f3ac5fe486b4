/*
 * Draws a two-part outline progress animation: a main shape parsed from path data, and a circle,
 * both fitted to the view size. From 0 to 1 the value traces a stroke along each outline over
 * faint tracks. When an animation stops exactly on 1, a sound plays and the value animates on to
 * 2, fading in a fill and thickening a dark border; at 2 the listener's onEnd fires. Targets
 * arrive through setProgress, setValue or animateTo, and a target that arrives during a run is
 * held in mToValue until that run ends.
 */
package tv.zaltato.android.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.animation.OvershootInterpolator;

import androidx.appcompat.widget.AppCompatImageView;

import com.svgandroid.ParserHelper;

import tv.zaltato.android.AppSingleton;
import tv.zaltato.android.utils.CubicBezierInterpolator;

public class ProgressSvgView extends AppCompatImageView {
    private static final float DURATION = 1500;
    private ValueAnimator mAnimator;
    /**
     * Current animated position: 0..1 is the tracing phase and values above 1 are the fill phase;
     * 2 is the finished state.
     */
    private float mValue;
    private float mToValue;
    /**
     * Unit for stroke widths, set to height/480 in onSizeChanged; it stays 0 before the first
     * layout, so strokes drawn earlier are hairlines.
     */
    private float m1dp;
    private Paint mPaint;
    private Path mOutPath = new Path();
    /**
     * Tension-3 overshoot, used only to shift where each traced segment starts.
     */
    OvershootInterpolator mOvershootInterpolator = new OvershootInterpolator(3);
    /**
     * Bound to the looper of the thread that constructs the view; it defers restarts out of the
     * animator's end callback.
     */
    private Handler mHandler = new Handler();

    private Path mPath = new Path(), mPathCircle;

    /**
     * Ignores its argument and heads for 3, with the eased interpolator and a duration of |3 -
     * mValue| * 1500 ms, e.g. 4500 ms from 0.
     */
    public void setIntermediate(boolean intermediate) {
        animateTo(3);
    }

    public boolean isEnd() {
        return mValue == 2;
    }

    public Float getValue() {
        return mValue;
    }

    public void setListener(ProgressSvgViewListener mListener) {
        this.mListener = mListener;
    }

    public interface ProgressSvgViewListener {
        void onEnd(ProgressSvgView progressSvgView);
    }

    ProgressSvgViewListener mListener;

    public ProgressSvgView(Context context) {
        this(context, null);
    }

    public ProgressSvgView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressSvgView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        parse("M143 240c0 50-44 50-13 138 5 13 13 26 31 26 97 0 197-84 259-148 9-9 9-23 0-32-62-64-162-148-259-148-18 0-27 14-31 26-32 88 13 88 13 138z", mPath);
        mPathCircle = new Path();
        parse("M98 240c0-45 35-80 80-80s80 35 80 80-35 80-80 80-80-35-80-80z", mPathCircle);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Fits the main outline into the view, inset 30 px per side; FILL scales x and y
        // independently, so the shape stretches to the view's aspect ratio.
        RectF bounds = new RectF(), out = new RectF(30, 30, w - 30, h - 30);
        mPath.computeBounds(bounds, true);
        Matrix matrix = new Matrix();
        matrix.setRectToRect(bounds, out, Matrix.ScaleToFit.FILL);
        mPath.transform(matrix, mPath);
        // Example: h = 960 gives m1dp = 2, so the track stroke is 4 px and the progress stroke 12
        // px.
        m1dp = h / 480.f;

        mPathCircle.reset();
        // The parsed circle is replaced by one built from the width: radius w/5 centred at (w/4,
        // h/2), e.g. w = 500 gives radius 100 at x = 125.
        float r = w / 5.f;
        // Starting at 180° puts the trace origin at the circle's leftmost point.
        mPathCircle.addArc(new RectF(w/4f - r, h/2f - r, w/4f + r, h/2f + r), 180, 359.99f);
        mPathCircle.close();
    }

    void animateTo(float value) {
        // While a run is active only the target changes; the end listener then continues toward
        // it, so rapid calls collapse into one follow-up run.
        if (mAnimator != null && mAnimator.isRunning()) {
            mToValue = value;
            return;
        }
        mToValue = value;

        if (mAnimator == null) {
            mAnimator = new ValueAnimator();
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    mValue = (Float) animation.getAnimatedValue();
                    update();
                    invalidate();
                }
            });
            mAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Exactly 2 finishes and exactly 1 starts the fill phase; anything else
                    // resumes toward a higher pending target, and a lower one is dropped.
                    if(mValue == 2){
                        if(mListener != null) mListener.onEnd(ProgressSvgView.this);
                    } else if (mValue == 1) {
                        // Posting defers the next start until this end callback has returned.
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                playSound();
                                animateTo(2);
                            }
                        });
                    } else if (mValue < mToValue) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                animateTo(mToValue);
                            }
                        });
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
        // Targets above 1 use the cubic-bezier curve; a null interpolator makes ValueAnimator run
        // linearly.
        if (value > 1) mAnimator.setInterpolator(new CubicBezierInterpolator(1, 0, 1, 1));
        else mAnimator.setInterpolator(null);
        // The fill phase lasts 500 ms. Otherwise time scales with distance, e.g. 0.2 to 0.8 takes
        // 0.6 * 1500 = 900 ms.
        mAnimator.setDuration(value == 2 ? 500 : (long) Math.abs((value - mValue) * DURATION));
        mAnimator.setFloatValues(mValue, value);
        mAnimator.start();
    }

    private void update() {
        mOutPath.reset();
        // Above 1 mOutPath stays empty; onDraw does not draw it in that phase.
        if (mValue <= 1) {
            PathMeasure path = new PathMeasure(mPath, true);
            float len = path.getLength();
            // The segment keeps length mValue * len, but its start slides forward by about 7% of
            // the outline, overshooting on the way. With len = 1000 and mValue = 0.5 the overshoot
            // curve gives 1.25, so pos = 87.5 and end = 587.5.
            float pos = 0.07f * len * mOvershootInterpolator.getInterpolation(mValue);
            {
                float end = mValue*len + pos;
                path.getSegment(pos, end, mOutPath, true);
                // A segment running past the end of the closed outline continues from its start;
                // at mValue = 1, pos = 70 and end = 1070, covering the whole outline.
                if(end > len)
                    path.getSegment(0, end - len, mOutPath, true);
            }
            path = new PathMeasure(mPathCircle, true);
            len = path.getLength();
            pos = 0.16f * len * mOvershootInterpolator.getInterpolation(mValue);
            {
                float end = mValue*len + pos;
                path.getSegment(pos, end, mOutPath, true);
                if(end > len)
                    path.getSegment(0, end - len, mOutPath, true);
            }

        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Tracing phase: both outlines as faint white tracks, then the traced segments in opaque
        // white at three times the width.
        if (mValue <= 1) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(0x26ffffff);
            mPaint.setStrokeWidth(2*m1dp);
            canvas.drawPath(mPath, mPaint);
            canvas.drawPath(mPathCircle, mPaint);

            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(0xffffffff);
            mPaint.setStrokeWidth(6 * m1dp);
            canvas.drawPath(mOutPath, mPaint);
        } else {
            // a = mValue - 1 rises from 0 to 1 while the fill alpha goes from 0x26 to 0x26 + 0xd9
            // = 0xff; e.g. a = 0.5 gives 38 + 108 = 146. The border widens by 12 px over that
            // span, independent of m1dp.
            float a = mValue - 1;
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor((0xffffff | ((0x26 + (int)(0xd9 * a)) << 24)));
            mPaint.setStrokeWidth(0);
            canvas.drawPath(mPath, mPaint);
            canvas.drawPath(mPathCircle, mPaint);
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(0xff455a64);
            mPaint.setStrokeWidth(6 * m1dp + 12*a);
            canvas.drawPath(mPath, mPaint);
            canvas.drawPath(mPathCircle, mPaint);
        }
    }

    private void playSound(){
        AppSingleton.playSound();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    public void setValue(float value) {
        animateTo(value);
    }

    /**
     * Parses SVG path data into out for M, L, C, S, H, V and Z, in absolute and relative form. It
     * tracks the current point, the subpath start for Z, and the last second control point for S.
     */
    public static void parse(String value, Path out) {
        int lastCmd = 0;
        float pointX = 0, pointY = 0, prevCurveX = 0, prevCurveY = 0, moveX = 0, moveY = 0;
        ParserHelper ph = new ParserHelper(value, 0);
        ph.skipWhitespace();
        int length = value.length();
        while (ph.pos < length) {
            char c = value.charAt(ph.pos);
            boolean isNumber = c == '+' || c == '-' || (c >= '0' && c <= '9');
            if (isNumber && (lastCmd == 'm' || lastCmd == 'M')) {
                // coordinates following a moveto are implicit lineto commands
                c = lastCmd == 'm' ? 'l' : 'L';
            } else if (isNumber && (lastCmd == 'c' || lastCmd == 'C'
                    || lastCmd == 'l' || lastCmd == 'L')) {
                // further coordinates repeat the previous command
                c = (char) lastCmd;
            } else {
                ph.advance();
                lastCmd = c;
            }
            boolean wasCurve = false;

            switch (c) {
                case 'm':
                case 'M':
                case 'l':
                case 'L': {
                    // Note: no check done on c and previous c to detect illegal value such as
                    // 'I' or 'm' followed by 'l'
                    float currentX = ph.nextFloat();
                    float currentY = ph.nextFloat();
                    if (c == 'm') {
                        moveX = pointX + currentX;
                        moveY = pointY + currentY;
                        out.rMoveTo(currentX, currentY);
                        pointX += currentX;
                        pointY += currentY;
                    } else if (c == 'M') {
                        moveX = currentX;
                        moveY = currentY;
                        out.moveTo(currentX, currentY);
                        pointX = currentX;
                        pointY = currentY;
                    } else if (c == 'l') {
                        out.rLineTo(currentX, currentY);
                        pointX += currentX;
                        pointY += currentY;
                    } else {
                        out.lineTo(currentX, currentY);
                        pointX = currentX;
                        pointY = currentY;
                    }
                    break;
                }
                case 'c':
                case 'C': {
                    float c1x = ph.nextFloat();
                    float c1y = ph.nextFloat();
                    prevCurveX = ph.nextFloat();
                    prevCurveY = ph.nextFloat();
                    float endX = ph.nextFloat();
                    float endY = ph.nextFloat();

                    // Every relative value is offset from the segment's start point; e.g. current
                    // point (10, 20) with c 0 5 gives a first control point of (10, 25).
                    if (c == 'c') {
                        c1x += pointX;
                        c1y += pointY;
                        prevCurveX += pointX;
                        prevCurveY += pointY;
                        endX += pointX;
                        endY += pointY;
                    }

                    out.cubicTo(c1x, c1y, prevCurveX, prevCurveY, endX, endY);
                    wasCurve = true;
                    pointX = endX;
                    pointY = endY;
                    break;
                }
                case 'h':
                case 'H': {
                    float x = ph.nextFloat();
                    if (c == 'h') {
                        out.rLineTo(x, 0);
                        pointX += x;
                    } else {
                        out.lineTo(x, pointY);
                        pointX = x;
                    }
                    break;
                }
                case 's':
                case 'S': {
                    // Smooth cubic bezier
                    float c2x = ph.nextFloat();
                    float c2y = ph.nextFloat();
                    float endX = ph.nextFloat();
                    float endY = ph.nextFloat();
                    if (c == 's') {
                        c2x += pointX;
                        c2y += pointY;
                        endX += pointX;
                        endY += pointY;
                    }
                    // The first control point is the reflection of the previous one;
                    // after a non-curve command that is the current point itself
                    float c1x = pointX * 2 - prevCurveX;
                    float c1y = pointY * 2 - prevCurveY;
                    prevCurveX = c2x;
                    prevCurveY = c2y;
                    out.cubicTo(c1x, c1y, c2x, c2y, endX, endY);
                    wasCurve = true;
                    pointX = endX;
                    pointY = endY;
                    break;
                }
                case 'v':
                case 'V': {
                    float y = ph.nextFloat();
                    if (c == 'v') {
                        out.rLineTo(0, y);
                        pointY += y;
                    } else {
                        out.lineTo(pointX, y);
                        pointY = y;
                    }
                    break;
                }
                case 'z':
                case 'Z':
                    // Note that Z resets the current point to the start of the current subpath.
                    // Also note that according to the SVG spec, Z and z are semantically
                    // identical
                    out.close();
                    // Need to move back to moveX, moveY for future lineTo commands
                    out.moveTo(moveX, moveY);
                    // Path.close() doesn't reset the point to the start of the path.
                    pointX = moveX;
                    pointY = moveY;
                    break;
                default:
                    break;
            }

            // prevCurve therefore holds a real control point only directly after C or S.
            if (!wasCurve) {
                prevCurveX = pointX;
                prevCurveY = pointY;
            }

            ph.skipWhitespace();
        }
    }

    private int mMaxValue;

    public void setMax(int maxValue){
        mMaxValue = maxValue;
    }

    public int getMax(){
        return mMaxValue;
    }

    /**
     * Maps progress onto 0..1, e.g. 30 of 120 gives 0.25; progress equal to max reaches 1 and so
     * starts the fill phase. With max 0, float division gives Infinity or NaN rather than
     * throwing.
     */
    public void setProgress(int progress){
        setValue((float)progress/(float)mMaxValue);
    }

    /**
     * Jumps to 0 and redraws without touching the animator; a run still in progress overwrites
     * mValue on its next frame.
     */
    public void resetProgress(){
        mValue = 0;
        update();
        invalidate();
    }
}
