/*
 * Shows an androidsvg SVG by rendering it to a Picture on a new background thread at the view's
 * size, keeping the view invisible (alpha 0) until a render lands. setSVG stores the image behind
 * a SoftReference and starts a render, and onSizeChanged starts another when the size changes. A
 * render is dropped once the stored SVG no longer equals the one it began with or the size has
 * changed. Only a matching render reaches setImageDrawable on the main thread.
 */
package tv.zaltato.android.view;

import android.content.Context;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.caverock.androidsvg.SVG;

import java.lang.ref.SoftReference;

public class SVGImageView2 extends AppCompatImageView {
    private AsyncTask<Void, Void, PictureDrawable> mSetTask;
    /**
     * If the collector clears this reference, setImageSVG finds nothing and no render starts.
     */
    private SoftReference<SVG> svg;

    public SVGImageView2(Context context) {
        super(context);
    }

    public SVGImageView2(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SVGImageView2(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setSVG(SVG svg) {
        // end current operations
        this.animate().cancel();
        this.setAlpha(0f);
        this.svg = new SoftReference<>(svg);
        // A null SVG still replaces the reference, so pending renders of the old image fail their
        // checks.
        if (svg==null) {
            setImageBitmap(null);
        } else {
            this.setImageSVG(this.getWidth(), this.getHeight());
        }
    }

    private void setImageSVG(int width, int height) {
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        if (this.svg.get()!=null) {
            this.asyncSetSvg(this.svg.get(), width, height);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The null check covers size changes before the first setSVG. A render begun at 0×0 before
        // layout fails the size checks and is superseded by this one.
        if ((oldh != h || oldw != w) && this.svg != null) {
            this.setImageSVG(w,h);
        }
    }

    private void asyncSetSvg(final SVG svgSet, final int w, final int h) {
        if (svgSet==null) {
            return;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                // the SVG may have been replaced in the meantime
                if (!svgSet.equals(SVGImageView2.this.svg.get())) {
                    return;
                }
                final Picture picture = svgSet.renderToPicture(w, h);
                if (!svgSet.equals(SVGImageView2.this.svg.get())) {
                    return;
                }
                final PictureDrawable pictureDrawable = new PictureDrawable(picture);
                if (!svgSet.equals(SVGImageView2.this.svg.get()) || w!=SVGImageView2.this.getWidth() || h!=SVGImageView2.this.getHeight()) {
                    return;
                }
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // check again on the main thread
                        if (!svgSet.equals(SVGImageView2.this.svg.get()) || w!=SVGImageView2.this.getWidth() || h!=SVGImageView2.this.getHeight()) {
                            return;
                        }
                        SVGImageView2.this.setImageDrawable(pictureDrawable);
                        SVGImageView2.this.setAlpha(1f);
                    }
                });
            }
        });
        t.start();
    }
}
