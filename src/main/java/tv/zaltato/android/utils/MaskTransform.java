/*
 * Picasso transformation that scales the source so it covers a fixed width by height canvas,
 * centres it over a solid background colour, then cuts the result to the shape of a raw SVG mask
 * using DST_IN compositing. getBitmap renders that SVG, or a plain black rectangle when the
 * resource id is not positive, into a bitmap of the target size. key() encodes size and colour so
 * Picasso caches each configuration separately.
 */
package tv.zaltato.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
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
    private final int color;

    public MaskTransform(Context context, int w, int h, int background) {
        ctx = context;
        width = w;
        height = h;
        color = background;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        Bitmap bitmap = source;
        // A non-positive width or height skips all work and returns the source bitmap as it is,
        // unrecycled.
        if (width > 0 && height > 0) {
            // Returns null when either size is zero, in which case no mask is drawn below and the
            // image keeps its full rectangle.
            Bitmap mask = getBitmap(R.raw.pulse_mask, width, height, ctx);

//  APPLYING MASK
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            Canvas mCanvas = new Canvas(bitmap);

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

            // The larger of the two ratios makes the scaled image cover the target, cropping any
            // overflow: a 200x100 source into 100x100 gives x=0.5, y=1, d=1, so it stays 200x100
            // and is drawn at left -50, trimming 50 pixels from each side.
            float x = (float) width / (float) source.getWidth();
            float y = (float) height / (float) source.getHeight();
            float d = Math.max(x, y);

            int newH = (int) ((float) source.getHeight() * d);
            int newW = (int) ((float) source.getWidth() * d);

            // Filled first so transparent parts of the source show this colour before masking.
            mCanvas.drawColor(color);

            mCanvas.drawBitmap(Bitmap.createScaledBitmap(source, newW, newH, false), (width-newW) / 2, (height-newH) / 2, null);

            if (mask != null) {
                // DST_IN keeps canvas pixels only where the mask is opaque and scales them by the
                // mask's alpha, so the background colour is cut as well.
                mCanvas.drawBitmap(mask, 0, 0, paint);
            }

            paint.setXfermode(null);
            // Picasso requires the source to be recycled when a different bitmap is returned.
            source.recycle();
        }

        return bitmap;
    }

    @Override
    public String key() {
        return "tv_mask_" + width + "x" + height + "_" + color;
    }

    public static Bitmap getBitmap(int rawId, int w, int h, Context context) {
        Bitmap bitmap = null;
        if (w != 0 && h != 0) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

            Canvas canvas;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.BLACK);
            // A solid black rectangle is fully opaque, so under DST_IN it leaves the whole image
            // visible.
            if (rawId > 0) {
                SVG svg = SVGParser.getSVGFromInputStream(context.getResources().openRawResource(rawId), w, h);
                canvas = new Canvas(bitmap);
                canvas.drawPicture(svg.getPicture());
            } else {
                canvas = new Canvas(bitmap);
                canvas.drawRect(new RectF(0, 0, w, h), paint);
            }
        }

        return bitmap;
    }
}
