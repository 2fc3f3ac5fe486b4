/*
 * Crops a source bitmap to a fixed size and cuts it to the shape of a raster mask, for use as a
 * Picasso transformation. The source is scaled so that it covers the target area, centred, and
 * drawn first. The mask from getBitmap is then drawn over it in DST_IN mode. The source bitmap is
 * recycled once it has been replaced.
 */
package tv.zaltato.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.squareup.picasso.Transformation;
import com.svgandroid.SVG;
import com.svgandroid.SVGParser;

import tv.zaltato.android.R;

public class MaskTransform implements Transformation {
    private final Context ctx;
    private final int width;
    private final int height;

    public MaskTransform(Context ctx, int width, int height) {
        this.ctx = ctx;
        this.width = width;
        this.height = height;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap result = source;
        // With a zero or negative target size nothing is drawn and the source is returned as it
        // is, not recycled.
        if(width > 0 && height > 0) {
            Bitmap mask = getBitmap(R.raw.pulse_mask, width, height, ctx);
            result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas mCanvas = new Canvas(result);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // DST_IN keeps the pixels already on the canvas only where the mask is opaque, so the
            // photo has to be drawn before the mask.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            float scaleX = (float) width / source.getWidth();
            float scaleY = (float) height / source.getHeight();
            // Taking the larger scale covers the target and crops the overflow. Example: a 200x100
            // source into 100x100 gives scaleX 0.5 and scaleY 1, so it is drawn at 200x100 with x
            // offset (100-200)/2 = -50.
            float scale = Math.max(scaleX, scaleY);
            int scaledHeight = (int) (source.getHeight() * (scale));
            int scaledWidth = (int) (source.getWidth() * (scale));
            mCanvas.drawBitmap(Bitmap.createScaledBitmap(source, scaledWidth, scaledHeight, false), (width - scaledWidth) / 2, (height - scaledHeight) / 2, null);
            if (mask != null) {
                mCanvas.drawBitmap(mask, 0, 0, paint);
            }
            paint.setXfermode(null);
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        // Picasso caches by this key, so the size is part of it and results for different sizes
        // are kept apart.
        return "tv_mask_" + width + "x" + height;
    }

    /**
     * Returns null if either size is zero.
     */
    public static Bitmap getBitmap(int resId, int width, int height, Context context) {
        Bitmap bitmap = null;
        if(width != 0 && height != 0) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xff000000);
            // A non-positive id fills the whole bitmap with opaque black, so DST_IN lets the whole
            // photo through; the black paint is used only in this branch.
            if (resId > 0) {
                SVG svg = SVGParser.getSVGFromInputStream(context.getResources().openRawResource(resId), width, height);
                canvas.drawPicture(svg.getPicture());
            } else {
                canvas.drawRect(new RectF(0, 0, width, height), paint);
            }

        }
        return bitmap;
    }
}
