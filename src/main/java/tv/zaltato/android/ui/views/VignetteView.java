/*
 * Full-size overlay that shows a vignette background with a clock in the bottom-right corner; the
 * clock ticks only while the overlay is visible. setAlpha is the single control point: when alpha
 * leaves 0 a once-per-second timer starts, when it returns to 0 the timer stops, and the
 * registered listener gets the new and previous alpha. The timer task formats the time on a
 * background thread and posts the text to the UI thread. The clock view exists only between attach
 * and detach.
 */
package tv.zaltato.android.ui.views;

import android.content.Context;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.utils.TextViewRoboto;

public class VignetteView extends FrameLayout {
    /**
     * When false, setAlpha and notifyAlpha do nothing at all, which freezes the current alpha.
     */
    private boolean mChangeable = true;
    OnVignetteAlpha onVignetteAlpha;

    private float mOldAlpha;

    public interface OnVignetteAlpha {
        void onAlpha(float alpha, float oldAlpha);
    }

    public VignetteView(@NonNull Context context) {
        super(context);

        setId(R.id.vignette);
        setBackgroundResource(R.drawable.vignette);
        setAlpha(0);
    }

    public void setVignetteListener(OnVignetteAlpha alpha) {
        this.onVignetteAlpha = alpha;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        OttApplication.getInstance().setDensity(false, getResources());

        mClockView = new TextViewRoboto(getContext());
        mClockView.setTextColor(0xffffffff);
        FrameLayout.LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        lp.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        lp.gravity = Gravity.RIGHT | Gravity.BOTTOM;
        mClockView.setCondensed(true);
        mClockView.setLayoutParams(lp);
        mClockView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        addView(mClockView);

        // setAlpha(0) resets the timer and notifies the listener, but it is skipped when
        // mChangeable is false; super.setAlpha(0) then makes the view itself transparent either
        // way.
        setAlpha(0);
        super.setAlpha(0);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopTimer();
        removeAllViews();
        mClockView = null;
    }

    private Timer timer;

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }

    private class ShowTime extends TimerTask {
        @Override
        public void run() {
            // The pattern alternates between "H:mm" and "H mm" on each tick, so the separator
            // blinks once per second.
            final String time = new SimpleDateFormat(dot ? "H:mm" : "H mm", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
            dot = !dot;
            // TimerTask runs off the UI thread, so the text is posted; the null check covers a
            // post that arrives after detach has cleared mClockView.
            post(new Runnable() {
                @Override
                public void run() {
                    if (mClockView != null) {
                        mClockView.setText(time);
                    }
                }
            });
        }
    }

    public void setChangeable(boolean state) {
        mChangeable = state;
    }

    @Override
    public ViewPropertyAnimator animate() {
        return super.animate();
    }

    private boolean dot;
    private TextViewRoboto mClockView;

    @Override
    public void setAlpha(@FloatRange(from = 0.0, to = 1.0) float alpha) {
        // Cancels any running property animation before the value is applied directly.
        animate().cancel();
        if (mChangeable) {
            mOldAlpha = getAlpha();
            super.setAlpha(alpha);
            // Only edge transitions touch the timer: 0 to 0.4 starts it, 0.4 to 0.8 leaves it
            // running, and 0.8 to 0 stops it.
            if (mOldAlpha == 0 && alpha > 0) {
                startTimer();
            } else if (alpha == 0 && mOldAlpha > 0) {
                stopTimer();
            }
            if (onVignetteAlpha != null) {
                onVignetteAlpha.onAlpha(alpha, mOldAlpha);
            }
        }
    }

    public void notifyAlpha(float alpha) {
        if (mChangeable && onVignetteAlpha != null) {
            onVignetteAlpha.onAlpha(alpha, mOldAlpha);
        }
    }

    private void startTimer() {
        // Runs one tick at once so the clock has text immediately, then schedules ticks on
        // whole-second boundaries; at 300 ms past the second the delay is 700 ms.
        new ShowTime().run();

        stopTimer();
        timer = new Timer();
        int delay = 1000 - Calendar.getInstance().get(Calendar.MILLISECOND);
        timer.schedule(new ShowTime(), delay, 1000L);
    }

}
