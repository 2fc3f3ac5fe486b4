/*
 * Draws a rounded rectangle of one color inside the rectangle set through setPosition, using a
 * GradientDrawable that is given new bounds on every draw. The fill is the base color darkened by
 * mBrightness steps and is recomputed whenever setColor or setBrightness runs.
 */
package tv.zaltato.android.ui.views.right.balance;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.view.View;

class CardBackground extends Drawable{

    private Paint paint;
    private final GradientDrawable mDrawable;
    private float mRadius;
    private final RectF mRectf = new RectF();
    private int mColor;
    private float mElevation;
    private final RectF mDrawRectF = new RectF();
    private int mBrightness;

    CardBackground(int color, float radius, View view) {
        mColor = color;
        mRadius = radius;

        if (Build.VERSION.SDK_INT < 21) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        }

        mDrawable = new GradientDrawable();
        mDrawable.setColor(color);
        mDrawable.setCornerRadius(radius);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        mDrawRectF.set(mRectf);
        // The float edges are truncated to whole pixels for the drawable's bounds.
        mDrawable.setBounds((int) mDrawRectF.left, (int) mDrawRectF.top, (int) mDrawRectF.right, (int) mDrawRectF.bottom);

        mDrawable.draw(canvas);
    }

    @Override
    public void setAlpha(@IntRange(from = 0, to = 255) int alpha) {
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    private void setPosition(int left, int top, int right, int bottom){

        // A negative left is clamped to 0 and its overhang is added to the right edge. For
        // example, left -10 and right 90 give a span from 0 to 100.
        mRectf.set(left > 0 ? left : 0, top, left > 0 ? right : right - left, bottom);

        invalidateSelf();
    }

    public void setPosition(Rect rect){
        setPosition(rect.left, rect.top, rect.right, rect.bottom);
    }

    public void setColor(int color){
        mColor = color;

        mDrawable.setColor(getBrightnessColor());

        invalidateSelf();
    }

    public void setElevation(float elevation){
        mElevation = elevation;

        invalidateSelf();
    }

    void setBrightness(int brightness) {
        mBrightness = brightness;

        mDrawable.setColor(getBrightnessColor());

        invalidateSelf();
    }

    /**
     * Each brightness step removes 10% of the HSV value, so brightness 3 scales a value of 0.8 to
     * 0.56. The HSV round trip drops alpha, so the returned color is always opaque.
     */
    private int getBrightnessColor(){
        float[] hsv = new float[3];

        Color.colorToHSV(mColor, hsv);

        hsv[2] -= hsv[2] * (0.10f * mBrightness);

        return Color.HSVToColor(hsv);
    }
}
