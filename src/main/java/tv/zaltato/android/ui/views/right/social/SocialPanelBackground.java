/*
 * Drawable that draws a wrapped drawable in its own stored rectangle rather than the bounds its
 * view assigns. This lets a panel animate its background size and left inset without relayout.
 * Size setters store the values and invalidate, and draw applies them to the wrapped drawable as
 * bounds. Colour and corner changes apply only when the wrapped drawable is a GradientDrawable.
 */
package tv.zaltato.android.ui.views.right.social;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

class SocialPanelBackground extends Drawable {

    private final Drawable mDrawable;
    /**
     * Offsets of the drawn rectangle from the view's top-left corner.
     */
    private int mPaddingLeft = 0;
    private int mTopPadding = 0;
    private int mWidth;
    private int mHeight;

    SocialPanelBackground(Drawable drawable) {
        mDrawable = drawable;
    }

    SocialPanelBackground(GradientDrawable drawable, float[] radii) {
        drawable.setCornerRadii(radii);
        mDrawable = drawable;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Bounds are rebuilt on every draw from the stored fields, e.g. padding 4, width 200 and
        // height 72 give (4, 0, 204, 72).
        mDrawable.setBounds(mPaddingLeft, mTopPadding, mWidth + mPaddingLeft, mHeight + mTopPadding);
        mDrawable.draw(canvas);
    }

    public void setDrawableCornerRadii(float[] radii) {
        if (mDrawable instanceof GradientDrawable) ((GradientDrawable) mDrawable).setCornerRadii(radii);
    }

    @Override
    public void setAlpha(@IntRange(from = 0, to = 255) int alpha) {

    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {

    }

    @Override
    public int getOpacity() {
        // 0 is PixelFormat.UNKNOWN.
        return 0;
    }

    public void setSize(int width, int height, int leftPadding, int topPadding) {
        mPaddingLeft = leftPadding;
        mTopPadding = topPadding;
        mWidth = width;
        mHeight = height;
        invalidateSelf();
    }

    public void setWidth(int width) {
        mWidth = width;
        invalidateSelf();
    }

    public void setWidth(int width, int paddingLeft) {
        mPaddingLeft = paddingLeft;
        mWidth = width;
        invalidateSelf();
    }

    public void setColor(final int argb) {
        // The colour applies only to a GradientDrawable, but the drawable is invalidated in every
        // case.
        if (mDrawable instanceof GradientDrawable) ((GradientDrawable) mDrawable).setColor(argb);
        invalidateSelf();
    }

    public void setColorAndCorners(final int argb, final float[] radii) {
        // Colour and corners change together, and invalidation happens only for a
        // GradientDrawable.
        if (mDrawable instanceof GradientDrawable) {
            ((GradientDrawable) mDrawable).setColor(argb);
            ((GradientDrawable) mDrawable).setCornerRadii(radii);
            invalidateSelf();
        }
    }
}
