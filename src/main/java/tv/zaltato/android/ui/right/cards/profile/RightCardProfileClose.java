/*
 * Implements the compact profile badge: a user picture, a vignette and a heart icon. The picture
 * is reloaded on every layout change of its view, using the stored bitmap when logged in and a
 * default drawable otherwise. The heart and vignette alphas follow focus through setFocus, and
 * follow the parent's open amount through setOpenState. startPulse loops a two-step heart scale
 * animation while it sends a GET request on a background thread, and a delayed handler ends the
 * waiting period after 10 s.
 */
package tv.zaltato.android.ui.right.cards.profile;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.os.Handler;
import androidx.core.view.animation.PathInterpolatorCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import tv.zaltato.android.R;
import tv.zaltato.android.authtv.AuthTv;
import tv.zaltato.android.data.Channel;
import tv.zaltato.android.data.Data;

public class RightCardProfileClose extends FrameLayout {

    private ImageView mUserPic;
    private ImageView mUserVignette;
    private ImageView mHeart;
    /**
     * True from the start of a pulse until the delayed handler clears it; it blocks a second pulse
     * and keeps the animation restarting.
     */
    private boolean mWaiting = false;
    private AnimatorSet set;
    /**
     * Bound to the looper of the thread that constructs the view, so the delayed reset runs there.
     */
    private Handler mHandler = new Handler();

    public RightCardProfileClose(Context context) {
        this(context, null);
    }

    public RightCardProfileClose(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RightCardProfileClose(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mUserPic = findViewById(R.id.userPic);
        mUserVignette = findViewById(R.id.userVignette);
        mHeart = findViewById(R.id.heart);
        // Reloading on each layout of the picture picks up the login state current at that layout.
        mUserPic.addOnLayoutChangeListener(new OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                updateUserPic();
            }
        });
    }


    private void updateUserPic() {
        Picasso.get();

        if (AuthTv.getInstance() != null && AuthTv.getInstance().isLogged(getContext())) {
            mUserPic.setImageBitmap(Data.getInstance().getUserPic());

        } else {
           mUserPic.setImageResource(R.drawable.account_app);
        }

    }


    /**
     * Focused: heart at full alpha and vignette shown. Unfocused: heart at 0.7 and vignette
     * hidden.
     */
    void setFocus(boolean state, boolean animated) {

        if (animated) {
            mHeart.animate().alpha(state ? 1f: 0.7f).start();
            mUserVignette.animate().alpha(state ? 1f: 0).start();
        } else {
            mHeart.setAlpha(state ? 1f : 0.7f);
            mUserVignette.setAlpha(state ? 1f : 0);
        }
    }


    private void startPulse() {

        Channel channel = Data.getInstance().getActiveChannel();
        // Stays 0 when there is no active channel, which the guard below treats the same as a
        // non-positive id.
        int mChannelId = 0;
        if (channel != null)
            mChannelId = channel.id;


        if (AuthTv.getInstance() == null || mChannelId <= 0 || mWaiting) return;

        set = new AnimatorSet();

        // The heart shrinks to 0.75 over 900 ms, then returns to 1 in 100 ms; the second curve's
        // control y of 1.275 overshoots past 1 before it settles.
        ObjectAnimator o1 = ObjectAnimator.ofPropertyValuesHolder(mHeart,
                PropertyValuesHolder.ofFloat("scaleX", 0.75f),
                PropertyValuesHolder.ofFloat("scaleY", 0.75f));
        o1.setDuration(900l);
        o1.setInterpolator(PathInterpolatorCompat.create(0.075f, 0.82f, 0.165f, 1f));


        ObjectAnimator o2 = ObjectAnimator.ofPropertyValuesHolder(mHeart,
                PropertyValuesHolder.ofFloat("scaleX", 1f),
                PropertyValuesHolder.ofFloat("scaleY", 1f));
        o2.setDuration(100l);
        o2.setInterpolator(PathInterpolatorCompat.create(0.175f, 0.885f, 0.32f, 1.275f));

        // Runs the two scale steps in sequence; the end listener restarts the whole set for as
        // long as mWaiting holds.
        set.play(o1).before(o2);
        set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Keep pulsing while the request is pending
                if (mWaiting && set != null) {
                    set.start();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });

        set.start();
        // The flag is set right after start, so the loop continues when the first cycle ends.
        mWaiting = true;

        final String url = "https://user.ott-service.example/action?type=1&key=" + AuthTv.getInstance().getKey() + "&channel=" + mChannelId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                OkHttpClient client = new OkHttpClient();
                Request request = new Request.Builder()
                        .url(url)
                        .build();
                try {
                    // The response is closed unread, and a failure is only logged; neither outcome
                    // affects the animation or mWaiting.
                    client.newCall(request).execute().close();

                } catch (IOException e) {
                    Log.e("Pulse", e.getMessage());
                    e.printStackTrace();
                }
            }
        }).start();

        // After 10 s the flag clears, so the current cycle finishes without restarting and a new
        // pulse is allowed.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mWaiting) {
                    mWaiting = false;
                }
            }
        }, 10000);

    }

    /**
     * Value 0 (closed) makes the overlays opaque and value 1 (open) makes them transparent, which
     * overrides setFocus's alphas. The parent calls this on each frame, and with 0 from closeCard.
     */
    public void setOpenState(float value) {


        mUserVignette.setAlpha(1 - value);
        mHeart.setAlpha(1 - value);
    }
}
