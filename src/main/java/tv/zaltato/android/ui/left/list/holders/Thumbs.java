/*
 * Shows a channel's preview thumbnail and chart, decoded from PNG files named after the channel id
 * in the THUMBS and CHARTS subdirectories of the app cache. set records the id and active flag,
 * hides the images and starts background loads. getBitmapFromFile decodes each file with a
 * power-of-two sample size matched to the view and reports through a GetBitmapCallback, and
 * results are posted through handler before any view changes. chId is shared by all these stages,
 * and each one checks it so loads for a replaced channel are dropped. updateScreen and updScreen
 * slide a fresh thumbnail in over the old one, and inactive channels get a gray tinted copy.
 */
package tv.zaltato.android.ui.left.list.holders;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;

public class Thumbs extends FrameLayout {
    ImageView nowScreen;
    ImageView nextScreen;
    ImageView graph;

    private boolean active;
    /**
     * Channel currently shown. Every asynchronous stage compares its own id with this value to
     * drop results that arrive after set has switched to another channel. 0 means no channel has
     * been set (see onSizeChanged).
     */
    private int chId;
    /**
     * Created on the thread that constructs the view, so posts run on that thread's looper. Decode
     * results are handed back through it before any view is touched.
     */
    private final android.os.Handler handler = new android.os.Handler();
    private Paint paint;
    /**
     * This saturation-0 filter and the multiply tint below are built once in onFinishInflate and
     * reused by makeInactiveThumb for every inactive thumbnail.
     */
    private ColorMatrixColorFilter cmFilter;
    private PorterDuffColorFilter porterDuffColorFilter;

    public Thumbs(Context context) {
        super(context);
    }

    public Thumbs(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Thumbs(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        nowScreen = (ImageView) findViewById(R.id.nowScreen);
        nextScreen = (ImageView) findViewById(R.id.nextScreen);
        graph = (ImageView) findViewById(R.id.graph);
        paint = new Paint();
        ColorMatrix cm = new ColorMatrix();
        cm.setSaturation(0);
        cmFilter = new ColorMatrixColorFilter(cm);
        porterDuffColorFilter =
                new PorterDuffColorFilter(Color.parseColor("#607d8b"), PorterDuff.Mode.MULTIPLY);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Parks the sliding image one layout width to the left, out of view, so the slide-in in
        // updScreen starts from off-screen.
        nextScreen.setX(-getLayoutParams().width);
    }

    public void set(final int id, final boolean active) {
        // Hides all three images until the new channel's files are decoded. If a file is missing,
        // onError does nothing and that image stays hidden.
        nowScreen.setAlpha(0);
        nextScreen.setAlpha(0);
        graph.setAlpha(0);
        this.active = active;
        chId = id;
        // Decoding runs off the main looper. On the main looper the work goes to
        // OttApplication.addThread; on any other thread setBitmaps runs in place.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            OttApplication.getInstance().addThread(new Runnable() {
                @Override
                public void run() {
                    setBitmaps(id);
                }
            });
        } else {
            setBitmaps(id);
        }
    }

    private void setBitmaps(final int id) {
        // set may have been called again before this runs, so the loads are skipped for a channel
        // that is no longer shown.
        if (chId == id) {
            getBitmapFromFile("THUMBS", id + ".png", new GetBitmapCallback() {
                @Override
                void onBitmap(final Bitmap bitmap) {
                    // Checked on the decoding thread to skip the post, then checked again on the
                    // handler's thread, because chId can change between the two.
                    if (chId == id) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (chId == id) {
                                    // Inactive channels get the gray tinted copy from
                                    // makeInactiveThumb, and that conversion runs here on the
                                    // handler's thread.
                                    nowScreen.setImageBitmap(active ? bitmap : makeInactiveThumb(bitmap));
                                    nowScreen.setAlpha(1);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onError() {
                }
            });

            getBitmapFromFile("CHARTS", id + ".png", new GetBitmapCallback() {
                @Override
                void onBitmap(final Bitmap bitmap) {
                    if (chId == id) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (chId == id) {
                                    graph.setImageBitmap(bitmap);
                                    graph.setAlpha(1);
                                }
                            }
                        });
                    }
                }

                @Override
                public void onError() {

                }
            });
        }
    }

    /**
     * Reads cache/dir/file and hands a bitmap sized for this view to callback on the decoding
     * thread. A missing directory or any IOException, including a missing file, goes to onError. A
     * file BitmapFactory can't decode reaches onBitmap as null.
     */
    private void getBitmapFromFile(final String dir, final String file, final GetBitmapCallback callback) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            OttApplication.getInstance().addThread(new Runnable() {
                @Override
                public void run() {
                    getBitmapFromFile(dir, file, callback);
                }
            });
        } else {
            try {
                File directory = new File(getContext().getCacheDir(), dir);
                if (!directory.exists()) {
                    callback.onError();
                    return;
                }
                File f = new File(directory, file);
                //Decode image size
                BitmapFactory.Options o = new BitmapFactory.Options();
                // The first pass reads only the image dimensions into outWidth and outHeight,
                // without allocating pixels.
                o.inJustDecodeBounds = true;

                FileInputStream stream1 = new FileInputStream(f);
                BitmapFactory.decodeStream(stream1, null, o);
                stream1.close();

                //The new size we want to scale to
                final int REQUIRED_WIDTH = Math.max(1, getWidth());
                final int REQUIRED_HIGHT = Math.max(1, getHeight());
                //Find the correct scale value. It should be the power of 2.
                int scale = 1;
                // Doubles scale while one more halving still covers the view in both directions.
                // Example: an 800x600 image in a 200x150 view steps to 2, then to 4 (200x150 still
                // fits), and stops at 4 because 800/4/2 = 100 < 200.
                while (o.outWidth / scale / 2 >= REQUIRED_WIDTH && o.outHeight / scale / 2 >= REQUIRED_HIGHT) {
                    scale *= 2;
                }

                //Decode with inSampleSize
                BitmapFactory.Options o2 = new BitmapFactory.Options();
                o2.inSampleSize = scale;
                // A second stream is opened because the bounds pass consumed the first one.
                FileInputStream stream2 = new FileInputStream(f);
                Bitmap bitmap = BitmapFactory.decodeStream(stream2, null, o2);
                stream2.close();
                callback.onBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
                callback.onError();
            }
        }
    }

    /**
     * Reloads the current channel's thumbnail and slides it in over the old one. As in set, the
     * file work is moved off the main looper.
     */
    public void updateScreen() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            OttApplication.getInstance().addThread(new Runnable() {
                @Override
                public void run() {
                    updateScreen();
                }
            });
        } else {
            // The id is captured so that a channel change during the load discards this result on
            // the handler's thread.
            final int id = chId;
            getBitmapFromFile("THUMBS", id + ".png", new GetBitmapCallback() {
                @Override
                void onBitmap(final Bitmap bitmap) {
                    // Unlike setBitmaps, the gray conversion happens here on the decoding thread,
                    // before posting.
                    final Bitmap screen = active ? bitmap : makeInactiveThumb(bitmap);
                    handler.post(new Runnable() {
                        public void run() {
                            if (id == chId) {
                                updScreen(screen);
                            }
                        }
                    });
                }

                @Override
                public void onError() {
                }
            });
        }
    }

    /**
     * Must run on the view's thread because it animates views. nextScreen shows the new bitmap and
     * slides from one width to the left into its laid-out spot. At the end, nowScreen takes the
     * bitmap and nextScreen is hidden and parked again, ready for the next update.
     */
    public void updScreen(final Bitmap screen) {
        nextScreen.setX(-getWidth());
        nextScreen.setAlpha(1);
        nextScreen.setImageBitmap(screen);
        nextScreen.animate()
                .translationX(0)
                .withLayer()
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        nowScreen.setImageBitmap(screen);
                        nextScreen.setX(-getWidth());
                        nextScreen.setAlpha(0);
                    }
                })
                .start();
    }

    /**
     * Reloads the chart image for the current channel. The image is replaced in place, with no
     * animation and no alpha change.
     */
    public void updateGraph() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            OttApplication.getInstance().addThread(new Runnable() {
                @Override
                public void run() {
                    updateGraph();
                }
            });
        } else {
            final int id = chId;
            getBitmapFromFile("CHARTS", id + ".png", new GetBitmapCallback() {
                @Override
                void onBitmap(final Bitmap bitmap) {
                    handler.post(new Runnable() {
                        public void run() {
                            if (id == chId) {
                                graph.setImageBitmap(bitmap);
                            }
                        }
                    });
                }

                @Override
                public void onError() {
                }
            });
        }
    }


    /**
     * Both callbacks are invoked on the thread that did the decoding, so implementations post to
     * handler before touching views.
     */
    private abstract class GetBitmapCallback {
        abstract void onBitmap(Bitmap bitmap);

        public abstract void onError();
    }

    /**
     * Returns a grayscale copy multiplied by a fixed tint, or null when the input is null or
     * recycled. It makes two passes into fresh ARGB_8888 bitmaps: first with the saturation-0
     * filter, then with the multiply filter.
     */
    private Bitmap makeInactiveThumb(Bitmap bitmap) {
        Bitmap result = null;
        if (bitmap == null || bitmap.isRecycled()) {
            return result;
        }
        Paint paint = new Paint();
        Bitmap bmpGrayscale = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bmpGrayscale);
        paint.setColorFilter(cmFilter);
        c.drawBitmap(bitmap, 0, 0, paint);
        result =
                Bitmap.createBitmap(bmpGrayscale.getWidth(), bmpGrayscale.getHeight(), Bitmap.Config.ARGB_8888);
        c = new Canvas(result);
        paint.setColorFilter(porterDuffColorFilter);
        c.drawBitmap(bmpGrayscale, 0, 0, paint);

        return result;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a real size change triggers a reload, and only once a channel id above 0 has been
        // set, so decoding is matched to the new dimensions.
        if (w != oldw || h != oldh) {
            if (chId > 0) {
                setBitmaps(chId);
            }
        }
    }
}
