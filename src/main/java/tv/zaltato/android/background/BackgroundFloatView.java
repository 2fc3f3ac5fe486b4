/*
 * Shows the shared player's video in a draggable card that floats over other apps, with the active
 * channel's title and current programme beneath it. When the TextureView's surface appears, it is
 * handed to the Player singleton; when the surface is destroyed, it is taken back. A tap reopens
 * the main activity and removes the card. A drag moves the window through WindowManager, and on
 * release the card is animated back inside the screen if needed, with its position saved under
 * FloatWindowX and FloatWindowY. While attached, the card observes the active channel so the
 * programme line follows EPG changes.
 */
package tv.zaltato.android.background;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import androidx.cardview.widget.CardView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Timer;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.activity.MainActivity;
import tv.zaltato.android.data.Channel;
import tv.zaltato.android.data.Data;
import tv.zaltato.android.player.Player;

public class BackgroundFloatView extends CardView implements View.OnTouchListener, Channel.Observer {
    private WindowManager windowManager;
    private Timer mTimer;
    private TextView mTitle, mNow;
    /**
     * Becomes true once the pointer has moved more than twice the touch slop since ACTION_DOWN; at
     * ACTION_UP it separates a drag from a tap.
     */
    private boolean mMove;
    /**
     * Checked by moveTo so no snap animation starts once the view has left the window.
     */
    private boolean mAttached;
    /**
     * The channel registered as observer on attach, kept so the same one is unregistered on detach
     * even if the active channel changed meanwhile.
     */
    private Channel channel;
    /**
     * Screen size in pixels, read on attach and on configuration change; it bounds where the card
     * may rest.
     */
    private int mWindowWidth, mWindowHeight;

    /**
     * Running snap-back animation, or null; a new ACTION_DOWN cancels it so it does not fight the
     * finger.
     */
    private ValueAnimator animator;

    public BackgroundFloatView(Context context) {
        super(context);
    }

    public BackgroundFloatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BackgroundFloatView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The inflated layout must hold a TextureView with this id, or the cast fails.
        TextureView video = (TextureView) findViewById(R.id.screen);
        video.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                // Wraps the texture in a Surface and gives it to the shared Player, so video
                // renders into this card.
                mSurface = new Surface(surface);
                Player.getInstance().setSurface(mSurface);
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                // Releases the Surface and detaches it from the Player; returning true lets the
                // TextureView release the SurfaceTexture itself.
                mSurface.release();
                mSurface = null;
                Player.getInstance().setSurface(null);
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {

            }
        });
        mTitle = (TextView) findViewById(R.id.title);
        mNow = (TextView) findViewById(R.id.now);

        // Precondition: an active channel with a non-null now entry must exist at inflation, since
        // both are dereferenced here.
        Channel channel = Data.getInstance().getActiveChannel();
        mTitle.setText(channel.title);
        mNow.setText(channel.now.title);

        findViewById(R.id.close).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close stops playback and removes the overlay. The click listener is cleared
                // first so a second click cannot call removeView on a view already gone. A host
                // Activity, if any, is finished too.
                Player.getInstance().setFrame(null);
                Player.getInstance().stop();
                view.setOnClickListener(null);
                WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                windowManager.removeView(BackgroundFloatView.this);
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                }
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mAttached = true;
        // Screen metrics taken here are the bounds used by the ACTION_UP snap until the next
        // configuration change.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displaymetrics);
        mWindowHeight = displaymetrics.heightPixels;
        mWindowWidth = displaymetrics.widthPixels;
        setOnTouchListener(this);
        // Registering makes onEpgChange refresh the programme line while the card is on screen.
        if (Data.getInstance() != null) {
            channel = Data.getInstance().getActiveChannel();
            if (channel != null)
                channel.registerObserver(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAttached = false;
        if (channel != null) {
            channel.unregisterObserver(this);
        }
        channel = null;
        windowManager = null;
    }

    /**
     * x and y hold the last raw pointer position and advance on every move; downX and downY keep
     * where the touch began, for the slop test.
     */
    private float x, y, downX, downY;
    private Surface mSurface;
    private Handler handler = new Handler();

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The card is added through WindowManager, so its params are WindowManager.LayoutParams
        // whose x and y are the window offsets from the top-left corner.
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) getLayoutParams();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (animator != null) {
                    animator.cancel();
                    animator = null;
                }
                x = event.getRawX();
                y = event.getRawY();
                downX = x;
                downY = y;
                mMove = false;
                break;

            case MotionEvent.ACTION_UP:
                if (!mMove) {
                    // Tap: finish any host activity, then start MainActivity in a fresh task
                    // (NEW_TASK with CLEAR_TASK) and remove the overlay.
                    if (getContext() instanceof Activity)
                        ((Activity) getContext()).finish();
                    getContext().startActivity(new Intent(getContext(), MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                    ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(this);
                } else {
                    // Drag end: if the window is partly off screen, each axis is clamped into
                    // 0..screen minus view size and animated there; moveTo also saves it. Example:
                    // width 1080, view 400, x 900 > 680, so x becomes 680. Otherwise the position
                    // is saved as it stands.
                    int x = layoutParams.x, y = layoutParams.y;
                    if (x < 0 || y < 0 || x > mWindowWidth - getWidth() || y > mWindowHeight - getHeight()) {
                        if (x < 0) {
                            x = 0;
                        } else if (x > mWindowWidth - getWidth()) {
                            x = mWindowWidth - getWidth();
                        }
                        if (y < 0) {
                            y = 0;
                        } else if (y > mWindowHeight - getHeight()) {
                            y = mWindowHeight - getHeight();
                        }
                        moveTo(x, y, layoutParams);
                    } else
                        OttApplication.getInstance().getPreference().edit().
                                putInt("FloatWindowX", layoutParams.x).putInt("FloatWindowY", layoutParams.y).apply();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (!mMove) {
                    // Example: a system slop of 8 px gives a 16 px threshold on either axis.
                    int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop() * 2;
                    if (Math.abs(downX - event.getRawX()) > slop || Math.abs(downY - event.getRawY()) > slop) {
                        mMove = true;
                    }
                }
                // The window follows the finger by the delta since the previous event, not since
                // ACTION_DOWN, so x and y are updated after each move.
                float dx = x - event.getRawX();
                float dy = y - event.getRawY();
                layoutParams.x = (int) (layoutParams.x - dx);
                layoutParams.y = (int) (layoutParams.y - dy);
                // updateViewLayout throws if the view is not attached to the WindowManager; that
                // is ignored so a late move event does no harm.
                try {
                    windowManager.updateViewLayout(this, layoutParams);
                } catch (Exception ignored) {
                }

                x = event.getRawX();
                y = event.getRawY();

                break;
        }
        // Returning false leaves the event to the view's own onTouchEvent as well.
        return false;
    }

    /**
     * Saves the target first, then animates the fraction 0 to 1 and interpolates from the current
     * offset. Example: fromX 900, x 680, fraction 0.5 gives 790. Does nothing when detached.
     */
    private void moveTo(final int x, final int y, final WindowManager.LayoutParams layoutParams) {
        if (mAttached) {
            OttApplication.getInstance().getPreference().edit().
                    putInt("FloatWindowX", x).putInt("FloatWindowY", y).apply();
            final int fromX = layoutParams.x, fromY = layoutParams.y;
            animator = ValueAnimator.ofFloat(0, 1);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    float value = valueAnimator.getAnimatedFraction();
                    // The params are re-read on each frame so the current window params object is
                    // the one updated.
                    WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) getLayoutParams();
                    layoutParams.x = (int) (fromX + (x - fromX) * value);
                    layoutParams.y = (int) (fromY + (y - fromY) * value);
                    try {
                        windowManager.updateViewLayout(BackgroundFloatView.this, layoutParams);
                    } catch (Exception ignored) {
                    }
                }
            });
            animator.start();
        }
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a configuration change, such as rotation, the screen bounds are re-read and the
        // card is animated back on screen if it now lies outside. Unlike ACTION_UP, nothing is
        // saved when it is already in bounds.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displaymetrics);
        mWindowHeight = displaymetrics.heightPixels;
        mWindowWidth = displaymetrics.widthPixels;
        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) getLayoutParams();
        int x = layoutParams.x, y = layoutParams.y;
        if (x < 0 || y < 0 || x > mWindowWidth - getWidth() || y > mWindowHeight - getHeight()) {
            if (x < 0) {
                x = 0;
            } else if (x > mWindowWidth - getWidth()) {
                x = mWindowWidth - getWidth();
            }
            if (y < 0) {
                y = 0;
            } else if (y > mWindowHeight - getHeight()) {
                y = mWindowHeight - getHeight();
            }
            moveTo(x, y, layoutParams);
        }
    }

    /**
     * mTitle and mNow are set in onFinishInflate, so these setters work only after inflation.
     */
    public void setTitle(String text) {
        mTitle.setText(text);
    }

    public void setNow(String text) {
        mNow.setText(text);
    }

    /**
     * Called by PlayerServiceWindow after it removes the view; detaches the touch listener and
     * cancels the timer if one exists.
     */
    public void onDestroy() {
        setOnTouchListener(null);
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void onChangeLogo() {

    }

    public interface SurfaceListener {
        void onChangeSurface(Surface surface);
    }

    public interface BackgroundListener {
        void onClick();

        void onClickClose();
    }

    @Override
    public void onEpgChange() {
        if (this.channel != null)
            mNow.setText(channel.now.title);
    }
}
