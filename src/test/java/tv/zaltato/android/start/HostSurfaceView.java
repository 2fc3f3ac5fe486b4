/*
 * Stand-in for the Android host's window compositor as far as a SurfaceView needs it. Robolectric's
 * ShadowSurfaceView never gives a SurfaceView a surface (its holder's getSurface() is null and no
 * callback is ever called). On a device the system creates the surface once the view is attached
 * to a shown window and destroys it when the view leaves; here the same happens with a Surface on a
 * SurfaceTexture, which a player can render to (nothing of it is composed into the screenshots).
 */
package tv.zaltato.android.start;

import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class HostSurfaceView extends ShadowSurfaceView {
    @RealObject
    private SurfaceView view;
    private final Holder holder = new Holder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    @Implementation
    @Override
    protected void onAttachedToWindow() {
        // after the window's first layout, as the system does
        view.post(holder::create);
    }

    @Implementation
    protected void onDetachedFromWindow() {
        holder.destroy();
    }

    private class Holder implements SurfaceHolder {
        private final List<Callback> callbacks = new ArrayList<>();
        private Surface surface;
        private SurfaceTexture texture;
        private int format = PixelFormat.RGB_565;

        void create() {
            if (surface != null || !view.isAttachedToWindow()) return;
            texture = new SurfaceTexture(false);
            texture.setDefaultBufferSize(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()));
            surface = new Surface(texture);
            for (Callback c : new ArrayList<>(callbacks)) c.surfaceCreated(this);
            for (Callback c : new ArrayList<>(callbacks)) c.surfaceChanged(this, format, view.getWidth(), view.getHeight());
        }

        void destroy() {
            if (surface == null) return;
            for (Callback c : new ArrayList<>(callbacks)) c.surfaceDestroyed(this);
            surface.release();
            texture.release();
            surface = null;
            texture = null;
        }

        @Override
        public void addCallback(Callback callback) {
            if (!callbacks.contains(callback)) callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
            this.format = format;
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Canvas lockCanvas() {
            return null;
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return null;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, view.getWidth(), view.getHeight());
        }

        /** Never null, as on a device: an invalid surface while the system has created none. */
        @Override
        public Surface getSurface() {
            if (surface != null) return surface;
            Surface none = new Surface(new SurfaceTexture(false));
            none.release();
            return none;
        }
    }
}
