/*
 * A panel that slides in from the right edge of its parent and shows the user's avatar and a round
 * heart button. The x position is the parent width minus mOpenFraction times the panel's own width
 * and margins. The parent and the avatar report size changes through layout listeners, and the
 * panel is repositioned or the avatar reloaded to match. Focus changes come from UiSelector.
 * Losing focus animates the fraction back to zero. A click pulses the heart, and the heart keeps
 * pulsing until a delayed HTTPS action for the current channel is sent. setChId drops any action
 * still queued.
 */
package tv.zaltato.android.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Handler;
import androidx.core.content.ContextCompat;
import androidx.core.view.animation.PathInterpolatorCompat;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import tv.zaltato.android.R;
import tv.zaltato.android.authtv.AuthTv;
import tv.zaltato.android.data.Channel;
import tv.zaltato.android.data.Data;
import tv.zaltato.android.utils.UiSelector;

public class PulseView extends FrameLayout implements View.OnLayoutChangeListener, UiSelector.Observer, View.OnClickListener {
    private int mParentWidth = 0;
    /**
     * Colour components stored in the order alpha, red, green, blue, at indices 0 to 3.
     */
    private int[] heartColor = new int[4];
    private int[] heartActiveColor = new int[4];
    /**
     * The panel's width plus its left and right margins, which is the distance it moves between
     * closed and fully open.
     */
    private int mWidth = 0;
    /**
     * 0 places the panel just past the parent's right edge and 1 shows all of it.
     */
    private float mOpenFraction = 0;
    private boolean mFocused;
    private ImageView mUserPic;
    ImageView heart;
    private ImageView mUserVignette;
    private Handler mHandler = new Handler();
    /**
     * True from an accepted click until the delayed request starts. While it is set, further
     * clicks are ignored and the heart animation restarts after each beat.
     */
    private boolean mWaiting = false;
    /**
     * Stays 0 until a channel is known, and clicks do nothing while it is not positive.
     */
    private int mChannelId;
    private AnimatorSet set;

    public PulseView(Context context) {
        this(context, null);
    }

    public PulseView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PulseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        int color = ContextCompat.getColor(getContext(), R.color.blue_grey_600);
        heartColor[0] = Color.alpha(color);
        heartColor[1] = Color.red(color);
        heartColor[2] = Color.green(color);
        heartColor[3] = Color.blue(color);

        color = ContextCompat.getColor(getContext(), R.color.accent);
        heartActiveColor[0] = Color.alpha(color);
        heartActiveColor[1] = Color.red(color);
        heartActiveColor[2] = Color.green(color);
        heartActiveColor[3] = Color.blue(color);

        setOnClickListener(this);

        // The active channel is read only once here, and later changes arrive through setChId.
        if(Data.getInstance() != null) {
            Channel channel = Data.getInstance().getActiveChannel();
            if(channel != null) {
                mChannelId = channel.id;
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The inflated layout must contain children with these three ids, or the calls on them
        // below fail with a NullPointerException.
        mUserPic = (ImageView) findViewById(R.id.userPic);
        mUserPic.setAlpha(1f);
        mUserVignette = (ImageView) findViewById(R.id.userVignette);

        heart = (ImageView) findViewById(R.id.heart);
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.getPaint().setColor(Color.argb(heartColor[0], heartColor[1], heartColor[2], heartColor[3]));
        drawable.getPaint().setStyle(Paint.Style.FILL);
        drawable.getPaint().setAntiAlias(true);

        heart.setBackground(drawable);
    }

    private void updateUserPic() {
        Picasso picasso = Picasso.get();
        if(AuthTv.getInstance() != null && AuthTv.getInstance().isLogged(getContext())) {
            // Before layout the avatar view is 0x0, so MaskTransform returns the image unmasked.
            // That is why onLayoutChange calls this again once the view has a size.
            picasso
                    .load("https://auth.streamhost.example/avatar/" + AuthTv.getInstance().getMeUserId(getContext()) + ".png")
                    .transform(new MaskTransform(getContext(), mUserPic.getWidth(), mUserPic.getHeight()))
                    .error(R.drawable.account_app)
                    .into(mUserPic);
        } else {
            picasso
                    .load(R.drawable.account_app)
                    .error(R.drawable.account_app)
                    .into(mUserPic);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The layout params are cast to FrameLayout.LayoutParams. Example: w 300 with margins 16
        // and 24 gives mWidth 340.
        if(oldw != w) {
            mWidth = w + ((LayoutParams) getLayoutParams()).rightMargin + ((LayoutParams) getLayoutParams()).leftMargin;
            setPosition();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        UiSelector.getInstance().registerObserver(this);
        // The parent may not be laid out yet and report 0 here, and the parent's layout listener
        // corrects the value later.
        mParentWidth = ((View) getParent()).getWidth();
        ((ViewGroup) getParent()).addOnLayoutChangeListener(this);
        setPosition();
        mUserPic.addOnLayoutChangeListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mUserPic.removeOnLayoutChangeListener(this);
        ((ViewGroup) getParent()).removeOnLayoutChangeListener(this);
        mParentWidth = 0;
        UiSelector.getInstance().unregisterObserver(this);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if(v == mUserPic) {
            // Only a change in the avatar's width or height reloads it, and a plain move does not.
            if(left - right != oldLeft - oldRight || bottom - top != oldBottom - oldTop) {
                updateUserPic();
            }
        } else {
            // Any view other than the avatar is the parent.
            int w = right - left;
            if (w != mParentWidth) {
                mParentWidth = w;
                setPosition();
            }
        }
    }

    private void setPosition() {
        // Example: with a parent of 1920, mWidth 340 and fraction 0.5, x = 1920 - 170 = 1750, and
        // fraction 0 gives 1920.
        setX(mParentWidth - (mOpenFraction * mWidth));
    }

    public void setFraction(float fraction) {
        // While focused, outside callers cannot move the panel. The closing animator works because
        // mFocused is cleared before it starts.
        if(!mFocused) {
            mOpenFraction = fraction;
            setPosition();
        }
    }

    public void setMode(int mode) {
        // Mode 2 is the only mode that is clickable and visible, and every other mode drops the
        // listener and goes to alpha 0. An open panel fades over 150 ms, and a closed one changes
        // at once.
        if(mode == 2) {
            setOnClickListener(this);
        } else {
            setOnClickListener(null);
        }

        if(mOpenFraction > 0) {
            animate()
                    .alpha(mode == 2 ? 1 : 0)
                    .setDuration(150)
                    .start();
        } else {
            setAlpha(mode == 2 ? 1 : 0);
        }
    }

    public boolean keyUp(int keyCode, KeyEvent event) {
        // Back and the arrow keys give focus to R.id.ui and report the key as consumed. Centre and
        // Enter act as a click but return false.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                UiSelector.getInstance().setActive(R.id.ui);
                return true;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                onClick(this);
                break;
        }
        return false;
    }

    public boolean keyDown(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Реализация Observer`а
     * */

    @Override
    public void onChangeActive(int old, int active) {
        // Gaining focus fades the heart from 0.7 to 1 and the vignette from 0 to 1 over 300 ms,
        // and the fraction is left unchanged.
        if(active == R.id.pulseView) {
            mFocused = true;
            ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float fraction = (Float) valueAnimator.getAnimatedValue();
                    heart.setAlpha(0.7f + fraction * 0.3f);
                    float scale = 1 - fraction * 0.07f;
                    mUserVignette.setAlpha(fraction);
                }
            });
            animator.setDuration(300);
            animator.start();
        } else {
            heart.animate().alpha(0.7f).start();
            mFocused = false;
            // Only the view that had focus slides shut, from its current fraction down to 0 over
            // 250 ms, after which the alphas are reset.
            if(old == R.id.pulseView) {
                ValueAnimator animator = ValueAnimator.ofFloat(mOpenFraction, 0);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        float fraction = (Float) valueAnimator.getAnimatedValue();
                        setFraction(fraction);
                    }
                });
                animator.setInterpolator(new DecelerateInterpolator(1.2f));
                animator.setDuration(250);
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        heart.setAlpha(0.7f);
                        mUserPic.setAlpha(1f);
                        mUserVignette.setAlpha(0f);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {

                    }
                });
                animator.start();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // The click is accepted only with auth present, a positive channel and no request already
        // waiting.
        if(AuthTv.getInstance() != null && mChannelId > 0 && !mWaiting) {
            set = new AnimatorSet();
            // The heart shrinks to 75% over 900 ms and then returns to full size in 100 ms, which
            // makes one 1-second beat.
            ObjectAnimator anim1 = ObjectAnimator.ofPropertyValuesHolder(heart,
                    PropertyValuesHolder.ofFloat("scaleX", 0.75f),
                    PropertyValuesHolder.ofFloat("scaleY", 0.75f));
            anim1.setDuration(900);
            anim1.setInterpolator(PathInterpolatorCompat.create(0.075f,0.82f,0.165f,1));
            ObjectAnimator anim2 = ObjectAnimator.ofPropertyValuesHolder(heart,
                    PropertyValuesHolder.ofFloat("scaleX", 1f),
                    PropertyValuesHolder.ofFloat("scaleY", 1f));
            anim2.setDuration(100);
            anim2.setInterpolator(PathInterpolatorCompat.create(0.175f,0.885f,0.32f,1.275f));
            set.play(anim1).before(anim2);
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // The same set is restarted at the end of each beat while mWaiting holds, so
                    // the pulse stops at the end of the first beat that finishes after the flag is
                    // cleared.
                    if(mWaiting && set != null) {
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
            mWaiting = true;
            // The key and channel are fixed when the click happens, so a later setChId does not
            // alter this URL.
            final String url = "https://user.streamhost.example/action?type=1&key=" + AuthTv.getInstance().getKey() + "&channel=" + mChannelId;

            // The request is sent 10 seconds after the click, about ten beats. It runs on its own
            // thread because Android does not allow network calls on the main thread. Only the
            // response code is read and the body is not.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The send is skipped if the wait was already cleared.
                    if(mWaiting) {
                        (new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    HttpsURLConnection c = (HttpsURLConnection)(new URL(url).openConnection());
                                    c.connect();
                                    c.getResponseCode();
                                    c.disconnect();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        })).start();
                        // The flag is cleared on the main thread as soon as the thread starts,
                        // whatever the request's outcome, so new clicks are accepted again.
                        mWaiting = false;
                    }
                }
            }, 10000);
        }
    }

    public void setChId(int cid) {
        // Every pending runnable on this handler is removed, so an action queued for the previous
        // channel is never sent, and the pulse ends after its current beat.
        mHandler.removeCallbacksAndMessages(null);
        if(mWaiting) {
            mWaiting = false;
        }
        mChannelId = cid;
    }
}
