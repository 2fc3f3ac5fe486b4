package tv.zaltato.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;

import tv.zaltato.android.AppSingleton;
import tv.zaltato.android.data.NetHelper;

/**
 * Channel logos at the size they are drawn. getLogo returns a cached bitmap at once; otherwise it
 * returns null and loads the logo in the background (disk cache in the app's cache folder, kept
 * for a week, else the logo server), then hands it to the callback on the main thread. The logo
 * is scaled to fit w x h, keeping its proportions, and centred.
 */
public class Logos {

    /**
     * Receiver of a logo that getLogo could not return at once.
     */
    public interface LogosCallback {
        /** The logo could not be loaded; show the placeholder. */
        void setLogoDummy();

        void setLogoBitmap(Bitmap bitmap, int id, int width, int height);

        void onLogoError(String error);

        /** True when the view no longer wants this logo (it shows another channel or size). */
        boolean isLogoNoActual(int id, int width, int height);
    }

    private static final String TAG = "Logos";
    private static final String URL = "http://static.tvservice.example/tv/logo/";
    private static final long REFRESH_TIME = 7L * 24 * 60 * 60 * 1000; // one week

    private static Logos mInstance;

    private final LruCache<String, Bitmap> mCache;
    private final HashSet<String> mLoading = new HashSet<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private Logos() {
        // An eighth of the heap, counted in kilobytes.
        int size = (int) (Runtime.getRuntime().maxMemory() / 1024 / 8);
        mCache = new LruCache<String, Bitmap>(size) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount() / 1024;
            }
        };
    }

    public static synchronized Logos getInstance() {
        if (mInstance == null) mInstance = new Logos();
        return mInstance;
    }

    public Bitmap getLogo(int id, int width, int height, LogosCallback callback) {
        if (width <= 0 || height <= 0) return null;
        String key = id + "_" + width + "_" + height;
        Bitmap bitmap = mCache.get(key);
        if (bitmap != null) return bitmap;
        synchronized (mLoading) {
            if (!mLoading.add(key)) {
                // Already loading: the first caller's load fills the cache; this caller asks again
                // when it redraws.
                return null;
            }
        }
        AppSingleton.addThread("Logo " + id, () -> load(key, id, width, height, callback));
        return null;
    }

    private void load(String key, int id, int width, int height, LogosCallback callback) {
        try {
            if (callback != null && callback.isLogoNoActual(id, width, height)) return;
            Bitmap original = getOriginal(id);
            if (original == null) {
                if (callback != null) {
                    mHandler.post(() -> {
                        callback.onLogoError("logo " + id + " not loaded");
                        callback.setLogoDummy();
                    });
                }
                return;
            }
            Bitmap logo = fit(original, width, height);
            mCache.put(key, logo);
            if (callback != null) {
                mHandler.post(() -> {
                    if (!callback.isLogoNoActual(id, width, height)) {
                        callback.setLogoBitmap(logo, id, width, height);
                    }
                });
            }
        } finally {
            synchronized (mLoading) {
                mLoading.remove(key);
            }
        }
    }

    private Bitmap getOriginal(int id) {
        File file = new File(AppSingleton.getAppContext().getCacheDir(), "logo" + id);
        if (file.exists()) {
            if (System.currentTimeMillis() - file.lastModified() > REFRESH_TIME) {
                if (!file.delete()) Log.e(TAG, "Error delete logo " + id);
            } else {
                Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
                if (bm != null) return bm;
            }
        }
        Bitmap bm = NetHelper.getBitmap(URL + id + ".png");
        if (bm != null) {
            try (FileOutputStream os = new FileOutputStream(file)) {
                bm.compress(Bitmap.CompressFormat.PNG, 100, os);
            } catch (IOException e) {
                Log.e(TAG, "Error save logo " + id + ": " + e.getMessage());
            }
        }
        return bm;
    }

    private static Bitmap fit(Bitmap src, int width, int height) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        float scale = Math.min((float) width / src.getWidth(), (float) height / src.getHeight());
        float w = src.getWidth() * scale;
        float h = src.getHeight() * scale;
        float left = (width - w) / 2f;
        float top = (height - h) / 2f;
        new Canvas(result).drawBitmap(src, null, new RectF(left, top, left + w, top + h),
                new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG));
        return result;
    }
}
