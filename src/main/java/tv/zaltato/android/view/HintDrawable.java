/*
 * Draws a filled rounded rectangle with an upward-pointing triangular arrow on its top edge. The
 * arrow tip sits mStart pixels left of the right bound, at y 0. The body starts mArrow pixels
 * down, and each corner is a 90-degree arc.
 */
package tv.zaltato.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import tv.zaltato.android.R;

public class HintDrawable extends Drawable {

    private int mStart;
    private final int mArrow;
    private final int mRound;

    public HintDrawable(Context context, int start) {
        this.mStart = start;
        paint = new Paint();
        paint.setColor(ContextCompat.getColor(context,R.color.accent_87));
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // mRound is the side of each corner arc's bounding square: twice 2dip, so the corner
        // radius is 2dip. At density 2 that gives 4 px, so mRound is 8.
        mRound = 2*(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
        mArrow = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
    }

    @Override
    public void draw(Canvas canvas) {
        final Rect bounds = getBounds();
        Path path = new Path();
        // Example: with right 200, mStart 100 and mArrow 16, the tip is at (100, 0) and the arrow
        // base spans 76 to 124 at y 16.
        float start = (float)bounds.right - mStart;
        // Only right and bottom are read from the bounds; the left and top edges are drawn at 0.
        path.moveTo(start,0);
        path.lineTo(start+mArrow*1.5f,mArrow);

        // The outline runs clockwise: right half of the arrow base, top edge, then the four corner
        // arcs, back to the left half of the base.
        path.lineTo(bounds.right-mRound,mArrow);
        path.arcTo(new RectF(bounds.right-mRound,mArrow,bounds.right,mArrow+mRound),-90,90);

        path.lineTo(bounds.right,bounds.bottom-mRound);
        path.arcTo(new RectF(bounds.right-mRound,bounds.bottom-mRound,bounds.right,bounds.bottom),0,90);

        path.lineTo(mRound,bounds.bottom);
        path.arcTo(new RectF(0,bounds.bottom-mRound,mRound,bounds.bottom),90,90);

        path.lineTo(0,mArrow);
        path.arcTo(new RectF(0,mArrow,mRound,mArrow+mRound),180,90);

        path.lineTo(start-mArrow*1.5f,mArrow);

        path.close();
        canvas.drawPath(path, paint);
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    Paint paint;
}
