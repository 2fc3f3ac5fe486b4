/*
 * A horizontal progress bar drawn in onDraw as a track rectangle with a filled rectangle over it,
 * whose width is value divided by max times the view width. When inactive, both are drawn as a
 * thin strip of the styled height, centred vertically; when active, they fill the whole height.
 * The background colour is read once at construction, copied to the track paint and then cleared,
 * so the track takes the place of the usual background.
 */
package tv.zaltato.android.ui.views.right.social;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import tv.zaltato.android.R;

public class ProgressView extends View {

    private int value;
    private int max = 100;
    private final float inactiveHeigth;
    private boolean mActive;
    private final Paint mPaint = new Paint();
    private final Paint mPaintBg = new Paint();

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setWillNotDraw(false);

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ProgressView,
                0, 0
        );

        try {
            // The styleable entries are read by index; both default to 0, so an unset colour is
            // transparent and an unset height draws no inactive strip.
            inactiveHeigth = typedArray.getDimension(0, 0);
            mPaint.setColor(typedArray.getColor(2, 0));

            Drawable background = getBackground();
            if (background instanceof ColorDrawable) {
                mPaintBg.setColor(((ColorDrawable)background).getColor());
            }
        } finally {
            typedArray.recycle();
        }

        setBackgroundColor(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Example: with a view height of 20 and an inactive height of 4, the inactive strip runs
        // from 8 to 12, while the active bar runs from 0 to 20.
        int top = mActive?0: (int) ((getHeight() - inactiveHeigth)/2);
        int bottom = mActive? getHeight(): (int) (top +inactiveHeigth);

        canvas.drawRect(0, top, getWidth(), bottom, mPaintBg);

        float width = getWidth();

        // The float cast avoids integer division. Value 25 of max 100 on a 400-pixel view fills to
        // x = 100; max stays 100 because nothing here changes it.
        canvas.drawRect(0, top, (float) value/max * width, bottom, mPaint);
    }

    /**
     * Setting the flag first lets the single invalidate in setProgress redraw both changes.
     */
    public void setProgress(int value, boolean active) {
        mActive = active;
        setProgress(value);
    }

    public void setActive(boolean active) {
        mActive = active;
        invalidate();
    }

    public void setProgress(int value) {
        this.value = value;
        invalidate();
    }
}
