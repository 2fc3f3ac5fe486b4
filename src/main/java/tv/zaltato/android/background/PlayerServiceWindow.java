/*
 * Shows the floating player as an overlay window for as long as this unbound service runs.
 * onCreate does nothing without an active channel. With one, it inflates the float layout, sizes
 * the window to the layout's natural size and places it at the position saved in preferences,
 * clamped to the screen. onDestroy removes the window, if still present, and calls the view's
 * onDestroy.
 */
package tv.zaltato.android.background;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import androidx.annotation.Nullable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.data.Channel;
import tv.zaltato.android.data.Data;
import tv.zaltato.android.player.Player;

public class PlayerServiceWindow extends Service{

    /**
     * Cleared when the view detaches, for example after the card removes itself on tap or close,
     * so onDestroy never calls removeView on a view already gone.
     */
    private View mBackgroundViewView;

    @Override
    public void onCreate() {
        super.onCreate();
        OttApplication.getInstance().setDensity(true, getResources());
        Channel channel = Data.getInstance().getActiveChannel();
        Log.e(getClass().getName(), Data.getInstance().getActiveChannel() + " " + Player.getInstance());
        if (channel != null) {
            WindowManager.LayoutParams params;
            DisplayMetrics displaymetrics;
            WindowManager wm = (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            OttApplication.getInstance().setDensity(true, getResources());
            // The root of this layout must be a BackgroundFloatView, since onDestroy casts to it.
            mBackgroundViewView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.background_float, null, false);
            mBackgroundViewView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {

                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    mBackgroundViewView = null;
                }
            });
            // measure(0, 0) uses UNSPECIFIED specs, so the measured size is the layout's natural
            // size, used as the window size.
            mBackgroundViewView.measure(0, 0);
            params = new WindowManager.LayoutParams(mBackgroundViewView.getMeasuredWidth(), mBackgroundViewView.getMeasuredHeight(),
                    WindowManager.LayoutParams.TYPE_PHONE, 17040136, -3);
            params.gravity = Gravity.LEFT | Gravity.TOP;
            // Without a saved position the window starts at x 0, y 100.
            params.x = OttApplication.getInstance().getPreference().getInt("FloatWindowX", 0);
            params.y = OttApplication.getInstance().getPreference().getInt("FloatWindowY", 100);
            // keep the floating window inside the screen bounds
            if(params.x<0) params.x=0;
            if(params.y<0) params.y=0;
            displaymetrics = new DisplayMetrics();
            wm.getDefaultDisplay().getMetrics(displaymetrics);
            // Example: screen width 1080, view width 400 and saved x 900 give x 680, so the right
            // edge stays visible.
            if(params.x>displaymetrics.widthPixels - mBackgroundViewView.getMeasuredWidth())
                params.x = displaymetrics.widthPixels - mBackgroundViewView.getMeasuredWidth();
            if(params.y>displaymetrics.heightPixels - mBackgroundViewView.getMeasuredHeight())
                params.y = displaymetrics.heightPixels - mBackgroundViewView.getMeasuredHeight();
            wm.addView(mBackgroundViewView, params);
        }
    }

    @Override
    public void onDestroy() {
        // Removal must precede the view's onDestroy, which only detaches listeners and timers.
        if (mBackgroundViewView != null) {
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).removeView(mBackgroundViewView);
            ((BackgroundFloatView) mBackgroundViewView).onDestroy();
            mBackgroundViewView = null;
        }
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
