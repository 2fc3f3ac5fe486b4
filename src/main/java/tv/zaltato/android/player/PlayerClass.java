/*
 * Plays a live channel or a bare stream URL into a video surface. The surface is either a
 * SurfaceView built inside a host FrameLayout or one handed in from outside. startPlay is the
 * single entry that starts playback, and it runs only once a surface and a URL both exist and the
 * current device is not blocked. It reuses or lazily creates a PlayerExo/PlayerStd engine, or it
 * sends the URL to CastClass while a cast session is connected. Network, channel, cast and engine
 * callbacks all feed the same mutable fields on this instance. The mobile-network preference and
 * mAcceptPlay decide whether play and playUrl may start. Engine state changes toggle the overlay
 * stub and rescale the video, and video size and auth error codes go out to PlayerObserver
 * listeners.
 */
package tv.zaltato.android.player;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.jetbrains.annotations.NotNull;

import tv.zaltato.android.AppSingleton;
import tv.zaltato.android.R;
import tv.zaltato.android.data.Auth;
import tv.zaltato.android.data.Channel;
import tv.zaltato.android.data.Data;
import tv.zaltato.android.data.NetworkManager;
import tv.zaltato.android.utils.UiSelector;
import tv.zaltato.android.v2.cast.CastClass;
import tv.zaltato.android.v2.data.Devices;
import tv.zaltato.android.v2.utils.MyObservable;
import tv.zaltato.android.v2.utils.V2Helper;

public class PlayerClass extends MyObservable<PlayerClass.PlayerObserver> implements Channel.Observer,
        NetworkManager.Observer, View.OnLayoutChangeListener, PlayerCommon.PlayerListener, CastClass.CastObserver {
    /**
     * Gates only the extra Log.e lines in onStateChanged. The on-screen and logcat player log is
     * controlled separately by the logging flag.
     */
    private static boolean DEBUG = false;

    /**
     * Static, so every PlayerExo created by any instance shares one bandwidth estimate.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();
    /**
     * These codes go to showMessage. messageType holds a code that could not be shown yet, or -1
     * when none is pending.
     */
    private static final int MESSAGE_HIDE = 0;
    private static final int MESSAGE_NO_NET = 1;
    private static final int MESSAGE_DISABLE_MOBILE = 2;
    private static final int MESSAGE_MOBILE_REQUEST_FALSE = 3;

    private int messageType = -1;
    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private SurfaceView mVideoView;
    private CardView mMessage;
    private PlayerCommon mPlayer;
    /**
     * The URL that is playing or will be played next. startPlay returns early while this is null.
     * stop and stopPlayWithoutClear clear it, which keeps later start calls from restarting
     * playback.
     */
    private String mCurrentSteram;
    /**
     * The mobile-network preference: "request" asks the user, "no" refuses, and "allways" (spelled
     * as in the stored value) plays without asking.
     */
    private String mSettingsMobile;
    private Channel mActiveChannel;
    private Surface mSurface;
    /**
     * Set by the network callbacks. play and playUrl start playback only while this is true, and
     * it stays false until onChangeNetwork or onMobileRequestResult allows playback.
     */
    private boolean mAcceptPlay;
    private LogView mVideoLog;
    private PlayerStub mStub;
    private final DefaultTrackSelector trackSelector;
    /**
     * Together with mReadyTime, this records which channel reached STATE_READY and when. Both
     * reset to 0 as soon as any other state arrives.
     */
    private int mReadyChannelId;
    private long mReadyTime;
    /**
     * Kept so an engine created later starts at the last requested volume.
     */
    private float mVolume = 1f;

    private boolean useExo = true;
    /**
     * True only while the cast state is CONNECTED. startPlay then sends the stream to CastClass
     * instead of a local engine.
     */
    private boolean mCast = false;
    /**
     * Holds at most one pending block re-check, because isPlayBlocked clears it before it
     * schedules a new one.
     */
    private Handler mBlockHandler = new Handler();

    /**
     * The value is stored even when no engine exists, and startPlay applies it when it creates
     * one.
     */
    public void setVolume(float mVolume) {
        this.mVolume = mVolume;
        if(mPlayer != null) {
            mPlayer.setVolume(mVolume);
        }
    }

    public DefaultTrackSelector getTrackSelector() {
        return trackSelector;
    }

    /** The engine playing now (PlayerExo or the platform player), or null before the first. */
    public PlayerCommon getPlayer() {
        return mPlayer;
    }

    public void setSpeed(float speed) {
        if(mPlayer != null) {
            mPlayer.setSpeed(speed);
        }
    }

    /**
     * Both methods have empty defaults, so an observer overrides only the callbacks it needs.
     */
    public interface PlayerObserver {
        default void onPlayerErrorCode(int error){};
        default void onVideoSizeChanged(int width, int height){};
    }

    /**
     * The mobile preference is read before setFrame runs, because setFrame calls onChangeNetwork,
     * which reads mSettingsMobile.
     */
    PlayerClass(FrameLayout frame, Context context) {
        CastClass.INSTANCE.registerObserver(this);
        trackSelector = new DefaultTrackSelector(new AdaptiveTrackSelection.Factory());
        trackSelector.setParameters(new DefaultTrackSelector.ParametersBuilder().build());
        mContext = context;
        mSettingsMobile = AppSingleton.getPreference().getString("setting.mobile.network", "request");

        setUsePlayer();

        NetworkManager.getInstance().registerObserver(context, this);

        if (frame != null) {
            setFrame(frame);
        }
    }

    @SuppressLint("ObsoleteSdkInt")
    public void setUsePlayer() {
        setUseExo(true);
    }

    /**
     * Restarts through startPlay only when the flag actually changes while something is playing.
     * startPlay re-prepares an existing engine rather than building a new one.
     */
    private void setUseExo(boolean value) {
        if (useExo != value) {
            useExo = value;
            if (mPlayer != null && mPlayer.isPlaying()) {
                startPlay();
            }
        }
    }

    /**
     * Removes every child of the host frame, which includes the stub, the log, and the cast and
     * block images. It detaches the surface from the engine but keeps the engine alive, so a later
     * frame or surface can resume it.
     */
    private void clearFrame() {
        if (mVideoView != null) {
            ViewParent parent = mVideoView.getParent();
            if (parent instanceof FrameLayout) {
                FrameLayout frame = (FrameLayout) parent;
                frame.removeOnLayoutChangeListener(this);
                frame.removeAllViews();
            }
        }

        if (mPlayer != null) {
            mPlayer.setSurface(null);
        }

        mVideoView = null;
        mStub = null;
        mVideoLog = null;
        mMessage = null;
    }

    /**
     * Plays into a surface given from outside (the floating window's TextureView) the way a
     * frame's SurfaceView does; null takes it back.
     */
    public void setSurface(Surface surface) {
        // With no engine yet, a non-null surface starts playback, though startPlay still needs a
        // URL.
        mSurface = surface;
        if (mPlayer != null) {
            mPlayer.setSurface(surface);
        } else if (surface != null) {
            startPlay();
        }
    }

    /**
     * Does nothing unless this frame is the one currently holding the video.
     */
    public void removeFrame(FrameLayout frame) {
        if (mVideoView != null && mVideoView.getParent().equals(frame)) {
            setFrame(null);
        }
    }

    public void setFrame(FrameLayout frame) {
        // Moves the video into a new host frame. Passing the frame that already hosts it returns
        // early, and passing null tears down through clearFrame.
        if(mVideoView == null && frame == null) {
            return;
        }
        if (mVideoView != null) {
            ViewParent parent = mVideoView.getParent();
            if (parent != null && parent.equals(frame)) {
                return;
            }
            if(parent instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) parent;
                viewGroup.removeOnLayoutChangeListener(this);
                viewGroup.removeView(mVideoView);
                mVideoView = null;
            }
        }

        if(frame == null) {
            clearFrame();
            return;
        }

        // The engine is detached first because the old SurfaceView's surface is being destroyed.
        // surfaceCreated on the new view reattaches the engine, or starts playback when no engine
        // exists yet.
        if(mPlayer != null) {
            mPlayer.setSurface(null);
        }

        frame.removeAllViews();
        frame.addOnLayoutChangeListener(this);
        // The frame is cleaned up when it leaves the window while it still holds the video. The
        // listener removes itself, so it runs only once per frame.
        frame.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {

            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                if (mVideoView != null && v.equals(mVideoView.getParent())) {
                    clearFrame();
                }
            }
        });

        mVideoView = new SurfaceView(frame.getContext());
        mVideoView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder surfaceHolder) {
                // Starting playback here is deferred until the surface really exists, because
                // startPlay returns early without one.
                mSurface = surfaceHolder.getSurface();
                if (mPlayer != null) {
                    mPlayer.setSurface(mSurface);
                    setVideoScale();
                } else {
                    startPlay();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
                // The engine must drop this surface before it is released, or it would keep
                // rendering into a dead buffer.
                if(mPlayer != null) {
                    mPlayer.removeSurface(surfaceHolder.getSurface());
                }

                if(mSurface != null && mSurface.equals(surfaceHolder.getSurface())) {
                    mSurface.release();
                    mSurface = null;
                } else {
                    surfaceHolder.getSurface().release();
                }

                // Removing the callback stops this destroyed holder from calling back again if the
                // view gets a surface later.
                surfaceHolder.removeCallback(this);
            }
        });
        // Index 0 places the video under the stub and under every overlay added after it.
        frame.addView(mVideoView, 0);

        mStub = new PlayerStub(frame.getContext());
        mStub.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        frame.addView(mStub);

        // A blocked device shows the lock state on the stub. Otherwise a running engine shows the
        // stub right away instead of waiting for the next STATE_READY.
        if(isPlayBlocked(mActiveChannel)) {
            mStub.setBlock(true);
        } else if(mPlayer != null && mPlayer.isPlaying()) {
            mStub.setShow(true);
        }

        if(messageType >= 0) {
            showMessage(messageType);
        }

        // Network rules are applied again for the new frame with isBackground false. This can
        // start playback, show the mobile dialog, or stop the engine.
        onChangeNetwork(mVideoView.getContext(),
                NetworkManager.getInstance().isMobile(), NetworkManager.getInstance().isAvailable(), false);

        setLogging();
    }

    public void play(Channel channel) {
        if (channel == null) {
            return;
        }

        // Removes the lock image tagged BLOCK_IMG, if the frame holds one, before switching
        // channels.
        if(mVideoView != null) {
            ViewParent parent = mVideoView.getParent();
            if (parent instanceof ViewGroup) {
                View view = ((ViewGroup) parent).findViewWithTag("BLOCK_IMG");
                if (view != null) {
                    ((ViewGroup) parent).removeView(view);
                }
            }
        }

        // The same URL with an active channel only swaps the channel object, so playback is not
        // interrupted. updateBlockStatus and onError set mActiveChannel to null to force a full
        // restart past this shortcut.
        if (mActiveChannel != null && mCurrentSteram != null && mCurrentSteram.equals(channel.getUrl(mContext))) {
            mActiveChannel = channel;
            return;
        }

        if (mPlayer != null) {
            // The engine is stopped but kept, so startPlay later re-prepares it with the new URL.
            mPlayer.stop();
        }

        if (mActiveChannel != null) {
            mActiveChannel.unregisterObserver(this);
        }
        mActiveChannel = channel;
        mActiveChannel.registerObserver(this);

        mCurrentSteram = mActiveChannel.getUrl(mContext);
        // The log view is cleared on the main looper because it is a view.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mVideoLog != null) {
                    mVideoLog.clear();
                }
            }
        });
        if (mAcceptPlay) {
            startPlay();
        }
    }

    /**
     * Plays a stream of no channel, such as a video of a VOD queue, in place of the current one.
     */
    public void playUrl(String url) {
        // Ignores null, empty and repeated URLs. mActiveChannel is left unchanged, so zoom, ratio
        // and block checks still use the previous channel.
        if (url == null || url.isEmpty() || url.equals(mCurrentSteram)) {
            return;
        }
        if (mPlayer != null) {
            mPlayer.stop();
        }
        mCurrentSteram = url;
        if (mAcceptPlay) {
            startPlay();
        }
    }

    public void updateBlockStatus() {
        // There are three outcomes. A blocked device stops a playing stream while keeping the
        // frame, and a blocked device that is not playing is left alone. An unblocked device that
        // is playing stays as it is. An unblocked device that is not playing restarts Data's
        // active channel when a frame exists, after dropping mActiveChannel so play skips its
        // same-URL shortcut.
        if(isPlayBlocked(mActiveChannel)) {
            if(isPlaying()) {
                stopPlayWithoutClear();
            }
        } else if(mPlayer != null && isPlaying()) {
            return;
        } else {
            if(mVideoView != null) {
                if(mActiveChannel != null) {
                    mActiveChannel.unregisterObserver(this);
                    mActiveChannel = null;
                }
                play(Data.getInstance().getActiveChannel());
            }
        }
    }

    /**
     * The block comes from the device flag and is lifted for child channels when child control is
     * on. As a side effect, any earlier re-check is cancelled and a new one is scheduled for the
     * device's time-block change. For example, a change time 60000 ms ahead runs updateBlockStatus
     * in 60 s. A null device or channel returns false and schedules nothing.
     */
    private boolean isPlayBlocked(Channel channel) {
        mBlockHandler.removeCallbacksAndMessages(null);

        Devices.Device dev = Devices.INSTANCE.getCurrentDevice();

        if(dev == null || channel == null) {
            return false;
        }

        boolean block = dev.getBlocked();

        if(block && dev.getChildControl() && channel.isChild) {
            block = false;
        }

        long delta = dev.getTimeBlock().getChangeTime() - System.currentTimeMillis();

        if(delta > 0) {
            mBlockHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    updateBlockStatus();
                }
            }, delta);
        }

        return block;
    }

    /**
     * Runs only with both a surface and a URL. The stub is hidden until onStateChanged sees
     * STATE_READY.
     */
    final void startPlay() {
        if (mSurface == null) {
            return;
        }
        if (mCurrentSteram == null) {
            return;
        }

        if(mStub != null) {
            mStub.setShow(false);
        }

        // Blocked playback stops without clearing the frame and nulls the URL, so repeated calls
        // return at the URL check until play supplies a URL again.
        if(isPlayBlocked(mActiveChannel)) {
            stopPlayWithoutClear();
            return;
        } else if(mStub != null) {
            mStub.setBlock(false);
        }

        if(mCast) {
            // The title is empty when a bare URL is playing with no channel.
            CastClass.INSTANCE.play(mCurrentSteram, mActiveChannel != null ? mActiveChannel.title : "");
        } else {
            // An existing engine keeps its listener, volume and surface, so only the stream is
            // prepared again.
            if (mPlayer != null) {
                mPlayer.prepare(mCurrentSteram);
            } else {
                mPlayer = useExo ? new PlayerExo(mContext, trackSelector, BANDWIDTH_METER) : new PlayerStd(mContext, mCurrentSteram);
                mPlayer.addListener(this);
                mPlayer.setVolume(mVolume);
                // The surface is attached before prepare, so the first decoded frames have
                // somewhere to render.
                mPlayer.setSurface(mSurface);
                mPlayer.prepare(mCurrentSteram);
            }
        }
    }

    /**
     * Resizes and centres the SurfaceView inside its container according to the channel's zoom and
     * aspect ratio.
     */
    public void setVideoScale() {
        if (mVideoView == null || mActiveChannel == null) {
            return;
        }

        ViewParent parent = mVideoView.getParent();
        if(!(parent instanceof ViewGroup)) {
            return;
        }
        ViewGroup container = (ViewGroup) parent;

        float containerHeight = container.getHeight();
        float containerWidth = container.getWidth();

        // A container that has not been laid out yet is skipped. onLayoutChange calls this again
        // once the size changes.
        if (containerHeight == 0 || containerWidth == 0) {
            return;
        }

        float containerRatio = 0f;
        if(containerHeight > 0) {
            containerRatio = containerWidth / containerHeight;
        }

        float newHeight = containerHeight;
        float newWidth = containerWidth;

        Matrix matrix = new Matrix();
        matrix.setScale(1.01f, 1.01f, containerWidth / 2, containerHeight / 2);

        // zoom 0 fits the video inside the container, zoom 1 fills it; other modes stretch to the container
        if (mActiveChannel.zoom == 0) {
            // Take a 1920x1080 container (ratio 1.78) and a channel ratio of 1.33. Zoom 0 gives
            // newWidth 1080*1.33 = 1440, so the view is 1440x1080 at x = 240. Zoom 1 gives
            // newHeight 1920/1.33 = 1440, so the view is 1920x1440 at y = -180, and its top and
            // bottom overflow the container.
            if (containerRatio < mActiveChannel.ratio) {
                newHeight = containerWidth / mActiveChannel.ratio;
            } else if (containerRatio > mActiveChannel.ratio) {
                newWidth = containerHeight * mActiveChannel.ratio;
            }
        } else if (mActiveChannel.zoom == 1) {
            if (containerRatio > mActiveChannel.ratio) {
                newHeight = containerWidth / mActiveChannel.ratio;
            } else if (containerRatio < mActiveChannel.ratio) {
                newWidth = containerHeight * mActiveChannel.ratio;
            }
        }

        float mScaleX = newWidth/containerWidth;
        float mScaleY = newHeight/containerHeight;
        // The layout change is posted to the main looper because this can be reached from engine
        // callbacks.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mVideoView != null) {
                    if (mVideoView instanceof SurfaceView) {
                        int width = (int) (containerWidth * mScaleX);
                        int height = (int) (containerHeight * mScaleY);
                        mVideoView.getLayoutParams().height = height;
                        mVideoView.getLayoutParams().width = width;
                        mVideoView.requestLayout();
                        // Negative offsets occur when the view is larger than the container, which
                        // happens in fill mode, and they keep the view centred.
                        mVideoView.setX((containerWidth - width) / 2f);
                        mVideoView.setY((containerHeight - height) / 2f);
                    } else {
                        if (mVideoView.getAlpha() == 0) {
                            mVideoView.setScaleX(mScaleX);
                            mVideoView.setScaleY(mScaleY);
                        } else {
                            mVideoView.animate().scaleY(mScaleY).scaleX(mScaleX).withLayer().setDuration(200).start();
                        }
                    }
                }
            }
        });
    }

    private boolean logging = false;

    private boolean showLog(String log) {
        return showLog(Log.INFO, log);
    }

    /**
     * "screen" adds a LogView overlay with 16dp margins, but only once a frame holds the video.
     * "log" writes to logcat only. Any other value turns logging off, and both of these modes
     * remove the overlay.
     */
    private void setLogging() {
        String mode = AppSingleton.getPreference().getString("settings.debug.player", "no");
        switch (mode) {
            case "screen":
                logging = true;
                if(mVideoLog == null && mVideoView != null && mVideoView.getParent() != null) {
                    LogView logView = new LogView(mVideoView.getContext());
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                    int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, mVideoView.getContext().getResources().getDisplayMetrics());
                    layoutParams.setMargins(px, px, px, px);
                    logView.setLayoutParams(layoutParams);
                    ((ViewGroup) mVideoView.getParent()).addView(logView);
                    mVideoLog = logView;
                }
                break;
            case "log":
                logging = true;
                if (mVideoLog != null) {
                    ViewParent parent = mVideoLog.getParent();
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(mVideoLog);
                    }
                    mVideoLog = null;
                }
                break;
            default:
                logging = false;
                if (mVideoLog != null) {
                    ViewParent parent = mVideoLog.getParent();
                    if (parent instanceof ViewGroup) {
                        ((ViewGroup) parent).removeView(mVideoLog);
                    }
                    mVideoLog = null;
                }
        }
    }

    /**
     * Returns true only when the line went to the on-screen log. Logcat output and disabled
     * logging both return false, and onError uses this result to decide whether to restart.
     */
    private boolean showLog(int type, String log) {
        if (logging) {
            if (mVideoLog == null) {
                Log.e("ZALTATO_PLAYER", log);
            } else {
                // Each on-screen line is prefixed with the local time to the millisecond and added
                // on the main looper.
                String time = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
                final String  msg = time + " -> " + log;
                mHandler.post(new Runnable() {
                    @SuppressLint("SetTextI18n")
                    @Override
                    public void run() {
                        if(mVideoLog != null) {
                            mVideoLog.add(type, msg);
                        }
                    }
                });
                return true;
            }
        }
        return false;
    }

    private void showMessage(int message) {
        // With no message view, the code is kept in messageType for setFrame to replay. Otherwise
        // the pending code is cleared, and only MESSAGE_HIDE changes the view.
        if(mMessage == null) {
            messageType = message;
            return;
        }

        messageType = -1;

        if(message == MESSAGE_HIDE) {
            mMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Cycles the channel's zoom 0 -> 1 -> 2 -> 0 and applies it at once. It stores the new value
     * per channel id in Data and returns the matching label: 0 is zoom_screen, 1 is zoom_def and 2
     * is zoom_fit. For example, zoom 2 becomes 0 and returns zoom_screen. With no active channel
     * it returns an empty string.
     */
    public String ChangeZoom(Resources resources) {
        String result = "";
        if (mActiveChannel != null) {
            mActiveChannel.zoom = mActiveChannel.zoom == 2 ? 0 : mActiveChannel.zoom + 1;
            result = mActiveChannel.zoom == 0 ? resources.getString(R.string.zoom_screen) : resources.getString(mActiveChannel.zoom == 2 ? R.string.zoom_fit : R.string.zoom_def);
            setVideoScale();
            Data.getInstance().setChannelZoom(mActiveChannel.id, mActiveChannel.zoom);
        }
        return result;
    }

    @Override
    public void onChangeLogo() {
    }

    @Override
    public void onEpgChange() {
    }

    @Override
    public void onStateChanged(int playbackState) {

        // The ready markers are reset at once on the calling thread, while the view work below is
        // posted to the main looper.
        if(playbackState != Player.STATE_READY && mReadyTime != 0 && mReadyChannelId != 0) {
            mReadyTime = 0;
            mReadyChannelId = 0;
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                switch (playbackState) {
                    case Player.STATE_IDLE: {
                        showLog("STATE_IDLE");
                        if(DEBUG)Log.e(getClass().getName(), "STATE_IDLE");
                        if(mStub != null) {
                            mStub.setShow(false);
                        }
                    }
                    break;
                    case Player.STATE_ENDED: {
                        showLog("STATE_ENDED");
                        if(DEBUG)Log.e(getClass().getName(), "STATE_ENDED");
                        if(mPlayer != null) {
                            // An ended stream is rewound to 0 rather than released.
                            mPlayer.seekTo(0);
                        }
                    }
                    break;
                    // Engine state 5, logged as STATE_PREPARING, sits outside Player's state
                    // constants and hides the stub like buffering does.
                    case 5: {
                        showLog("STATE_PREPARING");
                        if(DEBUG)Log.e(getClass().getName(), "STATE_PREPARING");
                        if(mStub != null) {
                            mStub.setShow(false);
                        }
                    }
                    break;
                    case Player.STATE_BUFFERING: {
                        showLog("STATE_BUFFERING");
                        if(DEBUG)Log.e(getClass().getName(), "STATE_BUFFERING");
                        if(mStub != null) {
                            mStub.setShow(false);
                        }
                    }
                    break;
                    // The stub becomes visible and the video is rescaled only once the engine
                    // reports ready. The ready channel and time are recorded only when a channel
                    // is active.
                    case Player.STATE_READY: {
                        if(DEBUG)Log.e(getClass().getName(), "STATE_READY");
                        showLog("STATE_READY");
                        if(mActiveChannel != null) {
                            mReadyChannelId = mActiveChannel.id;
                            mReadyTime = System.currentTimeMillis();
                        }
                        setVideoScale();
                        if(mStub != null) {
                            mStub.setShow(true);
                        }
                    }
                    break;
                }
            }
        });
    }

    @Override
    public void onLog(int type, String text) {
        showLog(type, text);
    }

    @Override
    public void onChangeSize(final int width, final int height) {

        // The size is forwarded unchanged to every registered PlayerObserver.
        notifyObserver(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                for (PlayerObserver observer : mObservers) {
                    observer.onVideoSizeChanged(width, height);
                }
                return null;
            }
        });
    }

    private int errorCode = -1;

    @Override
    public void onErrorCode(final String error) {
        // Calls made off the main looper are re-posted to it, so observers are notified on the
        // main thread.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> onErrorCode(error));
            return;
        }

        // Only "401" and "453" are handled, and every other code is ignored. For example, "453"
        // stores 453 in errorCode, asks Auth about a key update and notifies observers.
        if (error.equals("401") || error.equals("453")) {
            errorCode = Integer.parseInt(error);
            Auth.getInstance().isNeedKeyUpdate();

            notifyObserver(new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    for (PlayerObserver observer : mObservers) {
                        observer.onPlayerErrorCode(errorCode);
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Holds the last handled auth error, or -1 before one arrives. setErrorCode lets callers reset
     * it.
     */
    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int code) {
        this.errorCode = code;
    }

    @Override
    public void onError(Exception exception) {
        // When the on-screen log shows the exception, playback is left as it is so it can be read.
        // Otherwise the channel is restarted by nulling mActiveChannel, so play skips its same-URL
        // shortcut. That restart happens only while mAcceptPlay is true.
        if (!showLog(Log.ERROR, exception != null ? ("General exception: " + exception.getMessage() + "\n" + UiSelector.getStackTrace(exception)) : "Unknown general exception")) {
            if (mActiveChannel != null) {
                mActiveChannel.unregisterObserver(this);
                Channel channel = mActiveChannel;
                mActiveChannel = null;

                play(channel);
            }
        }
    }

    public void stopPlay() {
        stop();
    }

    /**
     * Full teardown: it cancels block re-checks, stops network updates, releases the engine, drops
     * the channel and URL, and clears the frame. After this, onChangeNetwork no longer reaches
     * this instance.
     */
    public void stop() {
        mBlockHandler.removeCallbacksAndMessages(null);
        NetworkManager.getInstance().unregisterObserver(this);
        if (mPlayer != null) {
            mPlayer.setSurface(null);
            mPlayer.release();
            mPlayer = null;
        }
        if (mActiveChannel != null) {
            mActiveChannel.unregisterObserver(this);
            mActiveChannel = null;
        }
        mCurrentSteram = null;
        clearFrame();
    }

    public void setPlayPause() {
        if (mPlayer != null) {
            mPlayer.PlayPause();
        }
    }

    /**
     * Releases the engine instead of pausing it. setPlay and restartPlay build a fresh engine
     * through startPlay.
     */
    public void setPause() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    public void setPlay() {
        startPlay();
    }

    /**
     * Rebuilds the player for the current stream, as after a key update: the old player is
     * released and playback starts again.
     */
    public void restartPlay() {
        setPause();
        startPlay();
    }

    public boolean isPlaying() {
        return mPlayer != null && mPlayer.isPlaying();
    }

    @Override
    public void onChangeNetwork(Context context, boolean mobileNetwork, boolean availableNetwork, boolean isBackground) {

        // With no network, only an engine that is playing is released, and any other engine is
        // kept. Playback is then refused.
        if(!availableNetwork) {
            if(mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
            }
            mAcceptPlay = false;
            showMessage(MESSAGE_NO_NET);
        } else if(mobileNetwork && !mSettingsMobile.equals("allways")) {
            mAcceptPlay = false;
            boolean pause = false;
            if(mPlayer != null && mPlayer.isPlaying()) {
                mPlayer.stop();
                mPlayer.release();
                mPlayer = null;
                pause = true;
            }
            if(mSettingsMobile.equals("no")) {
                showMessage(MESSAGE_DISABLE_MOBILE);
            } else if(!pause && mVideoView == null) {
                mAcceptPlay = false;
            } else if(mVideoView != null) {
                showDialog(mVideoView.getContext());
            }
        } else {
            // On an acceptable network, a missing engine is rebuilt for the current URL. startPlay
            // still returns early if there is no surface.
            if(mPlayer == null && mCurrentSteram != null) {
                startPlay();
            }
            mAcceptPlay = true;
            showMessage(MESSAGE_HIDE);
        }
    }

    private void showDialog(Context context) {
        // The dialog opens only for an Activity that is not finishing. The answer goes to
        // NetworkManager.acceptMobile.
        if(context instanceof Activity) {
            if(!((Activity)context).isFinishing()) {
                MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(context, R.style.Dialog);

                dialog.setTitle(R.string.dialog_mobile_title);
                dialog.setMessage(R.string.dialog_mobile_subhead);
                dialog.setPositiveButton(R.string.dialog_mobile_yes, (dialogInterface, which) -> NetworkManager.getInstance().acceptMobile(true));

                dialog.setNegativeButton(R.string.dialog_mobile_no, (dialogInterface, which) -> NetworkManager.getInstance().acceptMobile(false));

                dialog.show();
            }
        }
    }

    private void makeAndShowDialog(AlertDialog dialog) {
        dialog.show();
    }

    private void showKeyDialog(Context context) {
        // Returns without showing anything when called off the main looper.
        if(Looper.myLooper() != Looper.getMainLooper()) return;

        MaterialAlertDialogBuilder dialog = new MaterialAlertDialogBuilder(context, R.style.Dialog);
        dialog.setTitle(R.string.dialog_key_title);
        dialog.setMessage(R.string.dialog_key_message);

        dialog.setPositiveButton(R.string.dialog_key_yes, (dialogInterface, which) -> {
            // The engine is released before the key update, and on success startPlay builds a new
            // engine. A failed update leaves playback stopped.
            mPlayer.release();
            mPlayer = null;
            Auth.getInstance().updateKey(new Auth.KeyCallback() {
                @Override
                public void onSuccess() {
                    startPlay();
                }

                @Override
                public void onError() {
                }
            });
        });

        dialog.setNegativeButton(R.string.dialog_key_no, null);

        dialog.show();
    }

    @Override
    public void onMobileRequestResult(boolean result) {
        // Once the user accepts, a missing engine is rebuilt and playback is allowed. A refusal
        // only sets the refusal message and leaves mAcceptPlay unchanged.
        if(result) {
            if (mPlayer == null) {
                startPlay();
            }
            mAcceptPlay = true;
            showMessage(MESSAGE_HIDE);
        } else {
            showMessage(MESSAGE_MOBILE_REQUEST_FALSE);
        }
    }

    /**
     * Acts only when the stored preference differs from the cached one and the current network is
     * mobile. On Wi-Fi the new value is cached and takes effect at the next network change.
     */
    public void updateSettings() {
        String settings = AppSingleton.getPreference().getString("setting.mobile.network", "request");
        if(!mSettingsMobile.equals(settings)) {
            mSettingsMobile = settings;
            if(NetworkManager.getInstance().isMobile()) {
                if(mSettingsMobile.equals("allways")) {
                    mAcceptPlay = true;
                    showMessage(MESSAGE_HIDE);
                    if(mPlayer == null) {
                        startPlay();
                    }
                } else {
                    mAcceptPlay = false;
                    if(mPlayer != null && mPlayer.isPlaying()) {
                        mPlayer.stop();
                        mPlayer.release();
                        mPlayer = null;
                    }
                    if(mSettingsMobile.equals("no")) {
                        showMessage(MESSAGE_DISABLE_MOBILE);
                    } else if(mVideoView != null) {
                        showDialog(mVideoView.getContext());
                    }
                }
            }
        }

    }

    /**
     * Shows the animated cast image while connecting. It reuses the CAST_IMG overlay when one
     * exists and creates one otherwise. This assumes the video's parent is a FrameLayout.
     */
    public void castConnect() {
        if(mVideoView != null) {
            FrameLayout frame = (FrameLayout) mVideoView.getParent();
            View imageView = frame.findViewWithTag("CAST_IMG");

            AnimatedVectorDrawableCompat d = AnimatedVectorDrawableCompat.create(frame.getContext(), R.drawable.cast_anim);
            if(d != null) {
                if(imageView instanceof ImageView) {
                    ((ImageView)imageView).setImageDrawable(d);
                } else {
                    imageView = createCastImg(frame);
                    ((ImageView)imageView).setImageDrawable(d);
                }

                d.start();
            }
        }
    }

    /**
     * The image height is half the frame height. On a frame that is not laid out yet this is 0,
     * and onLayoutChange fills it in later.
     */
    private ImageView createCastImg(FrameLayout frame) {
        ImageView imageView = new ImageView(frame.getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, frame.getHeight()/2);
        params.gravity = Gravity.CENTER;
        imageView.setLayoutParams(params);
        imageView.setImageResource(R.drawable.cast_anim);
        imageView.setTag("CAST_IMG");
        frame.addView(imageView);
        return imageView;
    }

    /**
     * Replaces whatever cast image is present with a fresh overlay showing the connected icon.
     */
    public void castConnectOk() {
        if(mVideoView != null) {
            FrameLayout frame = (FrameLayout) mVideoView.getParent();
            View imageView = frame.findViewWithTag("CAST_IMG");

            if(imageView instanceof ImageView) {
                frame.removeView(imageView);
            }

            imageView = createCastImg(frame);
            ((ImageView)imageView).setImageDrawable(V2Helper.Companion.getDrawable(frame.getContext(), R.drawable.cast_conn));

        }
    }

    public void castDisConnect() {
        if(mVideoView != null) {
            FrameLayout frame = (FrameLayout) mVideoView.getParent();
            View imageView = frame.findViewWithTag("CAST_IMG");

            if(imageView instanceof ImageView) {
                frame.removeView(imageView);
            }
        }
    }


    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // A size change rescales the video and keeps the cast image at half the new height, for
        // example 540 for a 1080-pixel-tall frame. An unchanged size only fills in a cast image
        // whose height is still 0.
        if (!(view instanceof FrameLayout)) {
            return;
        }

        if(bottom - top != oldBottom - oldTop || right - left != oldRight - oldLeft) {
            setVideoScale();

            View v = view.findViewWithTag("CAST_IMG");

            if(v instanceof ImageView) {
                v.getLayoutParams().height = (bottom - top)/2;
                v.requestLayout();
            }
        } else {
            View v = view.findViewWithTag("CAST_IMG");

            if(v instanceof ImageView && v.getLayoutParams().height == 0) {
                v.getLayoutParams().height = (bottom - top) / 2;
                v.requestLayout();
            }
        }
    }

    /**
     * Switches Data's active channel between its eco URL and its normal URL, and restarts only
     * when the URL changes. Nothing happens while no stream is loaded.
     */
    public void playEco(Context context, boolean play) {
        Channel channel = Data.getInstance().getActiveChannel();
        if(channel != null && mCurrentSteram != null) {
            String steram = play ? channel.getEcoUrl() : channel.getUrl(context);

            if (!mCurrentSteram.equals(steram)) {
                mCurrentSteram = steram;
                startPlay();
            }
        }
    }

    public void stopPlayWithoutClear() {
        // Nulling the URL stops playback from restarting until play, playUrl or another caller
        // sets a new one. The stub shows the lock state.
        mCurrentSteram = null;

        if(mPlayer != null) {
            mPlayer.stopWithoutClear();
        }

        if(mStub != null) {
            mStub.setBlock(true);
        }
    }

    /**
     * Adds a centred lock icon tagged BLOCK_IMG, which play removes before it switches channels.
     */
    private void createBlockImg(FrameLayout frame) {
        ImageView imageView = new ImageView(frame.getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        imageView.setLayoutParams(params);
        imageView.setImageResource(R.drawable.ic_baseline_lock_96px);
        imageView.setTag("BLOCK_IMG");
        frame.addView(imageView);
    }

    @Override
    public void onCastAvailable(boolean connect) {

    }

    @Override
    public void onCastConnect(int state) {
        // CONNECTED releases the local engine, shows the connected icon and sends the current
        // stream to the cast device. CONNECTING shows the animation. Any other state removes the
        // cast image and resumes local playback when a URL is loaded.
        mCast = state == CastState.CONNECTED;

        if(mCast) {
            if(mPlayer != null) {
                setPause();
            }
            castConnectOk();
            if(mCurrentSteram != null) {
                CastClass.INSTANCE.play(mCurrentSteram, mActiveChannel.title);
            }
        } else if(state == CastState.CONNECTING) {
            castConnect();
        } else {
            castDisConnect();
            if(mCurrentSteram != null) {
                startPlay();
            }
        }
    }

    @Override
    public void onCastError(@NotNull String message) {

    }

    /**
     * Recomputes the active channel's URL and restarts only when it differs from the one loaded. A
     * null URL from the channel is not handled.
     */
    public void updateUrl() {
        if(mActiveChannel != null && mCurrentSteram != null) {
            String url = mActiveChannel.getUrl(AppSingleton.getAppContext());
            if(!url.equals(mCurrentSteram)) {
                mCurrentSteram = url;
                startPlay();
            }
        }
    }
}
