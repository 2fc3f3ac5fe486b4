package tv.zaltato.android.utils;

import android.graphics.PointF;
import android.view.animation.Interpolator;

/**
 * Timing curve of a cubic Bezier from (0,0) to (1,1) with control points (x1,y1) and (x2,y2), as
 * in CSS cubic-bezier(). getInterpolation solves x(t) = input for t by Newton's method and returns
 * y(t).
 */
public class CubicBezierInterpolator implements Interpolator {

    private final PointF start;
    private final PointF end;
    private final PointF a = new PointF();
    private final PointF b = new PointF();
    private final PointF c = new PointF();

    public CubicBezierInterpolator(float x1, float y1, float x2, float y2) {
        start = new PointF(x1, y1);
        end = new PointF(x2, y2);
    }

    @Override
    public float getInterpolation(float time) {
        return getBezierCoordinateY(getXForTime(time));
    }

    private float getBezierCoordinateY(float time) {
        c.y = 3 * start.y;
        b.y = 3 * (end.y - start.y) - c.y;
        a.y = 1 - c.y - b.y;
        return time * (c.y + time * (b.y + time * a.y));
    }

    private float getXForTime(float time) {
        float x = time;
        float error;
        for (int i = 1; i < 14; i++) {
            error = getBezierCoordinateX(x) - time;
            if (Math.abs(error) < 1e-3) {
                break;
            }
            float d = getXDerivate(x);
            if (d == 0) break;
            x -= error / d;
        }
        return x;
    }

    private float getXDerivate(float t) {
        return c.x + t * (2 * b.x + 3 * a.x * t);
    }

    private float getBezierCoordinateX(float time) {
        c.x = 3 * start.x;
        b.x = 3 * (end.x - start.x) - c.x;
        a.x = 1 - c.x - b.x;
        return time * (c.x + time * (b.x + time * a.x));
    }
}
