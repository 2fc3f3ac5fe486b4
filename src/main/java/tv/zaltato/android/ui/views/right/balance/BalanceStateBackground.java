/*
 * Paints the balance panel's background. It draws a rounded top strip in the accent color covered
 * by a pattern bitmap, two slanted bottom bands in darker blue-grey, and a thin bar along the
 * bottom edge showing how much of a threshold the money covers. The pattern is clipped to rounded
 * corners once in the constructor and reused on every draw. setBalance stores money and the
 * remaining deficit, then calls invalidateSelf, so the next draw rebuilds the bar from those two
 * fields.
 */
package tv.zaltato.android.ui.views.right.balance;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import android.util.TypedValue;

import tv.zaltato.android.R;

class BalanceStateBackground extends Drawable{

    private final float mHeightElem;
    private final float mBevelElem;
    private final float m2dp;
    private final float m8dp;
    private final int mColorTop;
    private final int mColorCenter;
    private final int mColorBottom;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Bitmap mBitmap;
    private final RectF mRectF = new RectF();

    private int mMoney;
    private int mDeficit;

    BalanceStateBackground(Context context){
        super();

        mHeightElem = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 88, context.getResources().getDisplayMetrics());
        mBevelElem = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, context.getResources().getDisplayMetrics());
        m2dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, context.getResources().getDisplayMetrics());
        m8dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());

        mColorTop = ContextCompat.getColor(context, R.color.accent);
        mColorCenter = ContextCompat.getColor(context, R.color.blue_grey_800);
        mColorBottom = ContextCompat.getColor(context, R.color.blue_grey_900);

        // The corner radius matches the 8dp radius of the accent strip drawn underneath, so the
        // bitmap fits exactly inside it.
        mBitmap = createRoundedRectBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.bill_pattern), m8dp, m8dp, m8dp, m8dp);
    }

    @Override
    public void draw(@NonNull  Canvas canvas) {

        final int w = canvas.getWidth();
        final int h = canvas.getHeight();

        mRectF.set(m2dp * 2, 0, w - m2dp * 2, mHeightElem);

        mPaint.setColor(mColorTop);
        canvas.drawRoundRect(mRectF, m8dp, m8dp, mPaint);

        canvas.drawBitmap(mBitmap, null, mRectF, mPaint);

        // With an 88dp height and a 24dp bevel, the upper band runs from 152dp above the bottom at
        // the left edge, slopes down to 128dp at the right edge, and ends 64dp above the bottom.
        Path path = new Path();
        path.moveTo(0, canvas.getHeight() - (mHeightElem * 2 - mBevelElem));
        path.rLineTo(w, mBevelElem);
        path.rLineTo(0, mHeightElem - mBevelElem);
        path.rLineTo(-w, 0);
        path.close();
        mPaint.setColor(mColorCenter);
        canvas.drawPath(path, mPaint);

        // The lower band starts 88dp above the bottom on the left and 64dp on the right, and it
        // reaches the bottom edge. Because it is drawn after the upper band, it covers the upper
        // band's lower-left part.
        path.reset();
        path.moveTo(0, canvas.getHeight() - mHeightElem);
        path.rLineTo(w, mBevelElem);
        path.rLineTo(0, mHeightElem - mBevelElem);
        path.rLineTo(-w, 0);
        path.close();
        mPaint.setColor(mColorBottom);
        canvas.drawPath(path, mPaint);

        // The bar is split only while money is below the threshold. When money equals or exceeds
        // the threshold, the whole bottom bar is drawn in the accent color.
        if (mDeficit > 0) {
            // draw deficit / deposit
            float wPercent = w / 100f;
            // Example: money 1280 and threshold 5100 give a deficit of 3820 and a pPercent of 51.
            // On a 1000 px canvas wPercent is 10, so the accent part is 1280 / 51 * 10, about 251
            // px wide.
            float pPercent = (mMoney + mDeficit) / 100f;

            mPaint.setColor(mColorTop);
            float money = (mMoney / pPercent) * wPercent;
            mPaint.setColor(mColorTop);
            mRectF.set(m2dp, h - m2dp * 2, m2dp + money, h - m2dp);
            canvas.drawRect(mRectF, mPaint);
            mPaint.setColor(0xAAFFFFFF);
            mRectF.set(m2dp * 2 + money, h - m2dp * 2, w - m2dp, h - m2dp);
            canvas.drawRect(mRectF, mPaint);
        } else {
            mPaint.setColor(mColorTop);
            mRectF.set(m2dp, h - m2dp * 2, w - m2dp, h - m2dp);
            canvas.drawRect(mRectF, mPaint);
        }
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

    /**
     * Returns a copy of the bitmap in which everything outside a rounded rectangle is transparent.
     * A white rounded shape is drawn first, then SRC_IN keeps source pixels only where that shape
     * is opaque.
     */
    private static Bitmap createRoundedRectBitmap(@NonNull Bitmap bitmap, float topLeftCorner, float topRightCorner, float bottomRightCorner, float bottomLeftCorner) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        final Path path = new Path();
        final float roundPx[] = {topLeftCorner, bottomLeftCorner, topRightCorner, topRightCorner, bottomRightCorner, bottomRightCorner, bottomLeftCorner, bottomLeftCorner};

        paint.setAntiAlias(true);

        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xFFFFFFFF);

        path.addRoundRect(rectF, roundPx, Path.Direction.CW);

        canvas.drawPath(path, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Money and threshold use the same units. The deficit is threshold minus money, and a zero or
     * negative deficit makes draw show the full bar.
     */
    void setBalance(int money, int threshold) {
        // Set money and deficit
        mMoney = money;
        mDeficit = threshold - money;

        invalidateSelf();
    }
}
