/*
 * Runs a full-screen overlay above playback that holds a vignette, an app bar, a left panel and a
 * right panel, and routes remote keys and touch gestures among them. A shared UiSelector records
 * which region has focus: the overlay itself (R.id.ui), the app bar, the left panel or the right
 * panel. Key handlers first offer each event to the focused region and then apply their own
 * navigation. Panels open and close through one ValueAnimator that drives mAnimateFraction from 0
 * (closed) to 1 (open), and setAnimateFraction pushes each value to the vignette and the affected
 * panels; drags set the same fraction directly and on release either finish opening or close. With
 * nothing open, up/down steps a local channel position that is committed to Data shortly after the
 * key is released, and a tap toggles a quick menu showing both panels in compact form.
 */
package tv.zaltato.android.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.authtv.AuthTv;
import tv.zaltato.android.data.Channel;
import tv.zaltato.android.data.Data;
import tv.zaltato.android.player.Player;
import tv.zaltato.android.ui.views.UiView;
import tv.zaltato.android.ui.views.VignetteView;
import tv.zaltato.android.ui.views.left.LeftView;
import tv.zaltato.android.ui.views.right.RightView;
import tv.zaltato.android.ui.views.top.AppBar;
import tv.zaltato.android.utils.ActionAnalytics;
import tv.zaltato.android.utils.UiSelector;
import tv.zaltato.android.view.MessageBar;

/**
 * Acts as the listener for its own panels' fraction changes, for the UiMainTouch gesture helper
 * and for side-panel width and position changes, so every callback below lands in the same focus
 * and fraction state.
 */
public class UiMain extends FrameLayout implements UiView.UiViewListener, UiMainTouch.UiMainTouchListener, OnSidePanelChangeListener {
    /**
     * Multiplies both animation durations (295 ms to open, 245 ms to close at factor 1); being
     * public and static, changing it affects every instance.
     */
    public static int ANIMATE_DELAY_FACTOR = 1;
    private final VignetteView mVignette;
    /**
     * Index into mCurrentList, kept apart from Data's active position so key-down can step through
     * channels before onKeyUp commits the result.
     */
    private int mCurrentPosition = -1;
    private ValueAnimator mAnimator;
    /**
     * Current openness from 0 to 1; animate() always starts from this value, so an interrupted
     * animation resumes from wherever it stopped.
     */
    private float mAnimateFraction;
    /**
     * Snapshot, taken at touch down, of whether an animation was running; while true, taps and
     * drags in that gesture are ignored.
     */
    private boolean mTouchDisable;
    /**
     * True while the tap-opened quick menu is up; during it the selector stays at R.id.ui, and the
     * first key or move decides which panel takes over.
     */
    private boolean mQuickMenuShow;
    private AppBar mAppBar;
    private LeftView mLeftView;
    private RightView mRightView;
    /**
     * Double-press state for enter/center: press count and time of the first press in the current
     * window.
     */
    private int mKeyDownCount;
    private long mLastKeyDown;
    /**
     * Holds only the pending single-press action, so removeCallbacksAndMessages(null) cancels
     * exactly that action.
     */
    private final Handler mKeyHandler = new Handler();
    private int[] mCurrentList;
    /**
     * True from animate() until the running animator reports its end, including an end that
     * follows a cancel.
     */
    private boolean mAnimatorWork;

    public UiMain(@NonNull Context context) {
        this(context, null);
    }

    public UiMain(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The vignette is added before refresh() adds the panels, so it sits beneath them in drawing
     * order.
     */
    public UiMain(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        mVignette = new VignetteView(getContext());
        addView(mVignette);
        mCurrentList = Data.getInstance().getActiveList();
        mCurrentPosition = Data.getInstance().getActivePosition();
        refresh();
    }

    /**
     * Resets focus to the overlay, reloads UI settings and builds a new app bar and new left and
     * right panels. Before each panel is added, any child tagged "APPBAR", "LEFT" or "RIGHT" is
     * removed, so a repeated refresh does not stack a second copy of a panel that carries one of
     * those tags.
     */
    public void refresh() {
        UiSelector.getInstance().setActive(R.id.ui);
        OttApplication.getInstance().readUiSettings();
        mAppBar = new AppBar(getContext());
        // Vignette alpha changes are forwarded to the new app bar's alpha listener.
        mVignette.setVignetteListener(mAppBar.getAlphaListener());
        View view = findViewWithTag("APPBAR");
        if (view != null)
            removeView(view);
        addView(mAppBar);
        mLeftView = new LeftView(getContext());
        mLeftView.addOnChangeListener(this);
        view = findViewWithTag("LEFT");
        if (view != null)
            removeView(view);
        addView(mLeftView);

        mRightView = new RightView(getContext());
        mRightView.setClipChildren(false);
        view = findViewWithTag("RIGHT");
        if (view != null)
            removeView(view);
        addView(mRightView);
        // Children may draw outside their bounds, which lets sliding panels render past the
        // overlay's edges.
        setClipChildren(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The touch helper exists only while the view is attached; detach clears it again.
        setOnTouchListener(new UiMainTouch(this, getContext()));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.e(getClass().getName(), "UI Deatch");
        // The pending single-press action and the running animation are stopped before the panel
        // references are cleared below, so their callbacks cannot reach the panels afterwards.
        mKeyHandler.removeCallbacksAndMessages(null);
        if (mAnimator != null)
            mAnimator.cancel();
        setOnTouchListener(null);
        mVignette.setVignetteListener(null);
        if (mAppBar != null) {
            mAppBar = null;
        }
        if (mLeftView != null) {
            mLeftView.removeOnChangeListener(this);
            mLeftView = null;
        }
        if (mRightView != null) {
            mRightView = null;
        }
    }

    /**
     * Shows or hides the UI's own vignette (a fragment with a vignette of its own hides it).
     */
    public void setUseVignette(boolean useVignette) {
        mVignette.setVisibility(useVignette ? VISIBLE : GONE);
    }

    /**
     * Closes only when something is open (fraction above 0). After a completed close it runs the
     * runnable, clears the quick menu, unfocuses the app bar if it had focus and returns focus to
     * the overlay. If the close is cancelled by another animate() call, none of this runs, because
     * animate() skips the end callback after a cancel. When already closed, the runnable runs at
     * once and focus is left alone.
     */
    public void closeUi(boolean leaveVignette, Runnable runnable) {
        if (mAnimateFraction > 0) {
            animate(0, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (runnable != null)
                        runnable.run();
                    mQuickMenuShow = false;
                    if (UiSelector.getInstance().getActive() == R.id.appBar)
                        mAppBar.setFocused(false);
                    UiSelector.getInstance().setActive(R.id.ui);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        } else {
            if (runnable != null)
                runnable.run();
        }
    }

    public void onThumbsUpdated(int position) {
        if (mLeftView != null)
            mLeftView.onThumbsUpdated(position);
    }

    public void onListCreatedStart(boolean firstLoad) {
        mLeftView.onListCreatedStart(firstLoad);
    }

    /**
     * Stores the new list and position so later up/down steps and swipes are bounded by the new
     * list's length.
     */
    public void onChannelListCreate(int[] activeList, int activePosition, boolean mute) {
        mCurrentList = activeList;
        mCurrentPosition = activePosition;
        mLeftView.onChannelListCreate(activeList, activePosition, mute);
    }

    /**
     * A null channel is ignored entirely; otherwise both panels and the app bar follow the new
     * channel by its id.
     */
    public void changeActivePosition(int position, Channel ch) {
        if (ch != null) {
            mCurrentPosition = position;
            mLeftView.changeActivePosition(ch.id);
            mRightView.changeActivePosition(ch.id);
            mAppBar.setChannel(ch);
        }
    }

    public void onRemoveListPosition(int position) {

    }

    public View getView(int id) {
        return null;
    }

    public void readSettings() {

    }

    public void setEducationMode(boolean enable) {

    }

    public void onUpdatedEntry(int type) {

    }

    /**
     * Key release is where most panel navigation happens, because onKeyDown has already done
     * channel stepping and enter/center timing.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handle = true;

        int active = UiSelector.getInstance().getActive();
        // While the quick menu is up, any key except right or back ends it. Enter/center closes
        // everything; any other key makes the left panel the focused full panel and hides the
        // right one. onKeyDown swallows these keys' down events in the same state, so only the
        // release acts.
        if (active == R.id.ui && mQuickMenuShow && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT && keyCode != KeyEvent.KEYCODE_BACK) {
            mQuickMenuShow = false;
            if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
                closeViews();
            } else {
                UiSelector.getInstance().setActive(R.id.left);
                mLeftView.setFocused(true);
                mRightView.hide();
            }
        } else {
            // The focused region gets the first chance; if it consumes the key, nothing else
            // happens.
            if (active != R.id.ui) {
                switch (active) {
                    case R.id.appBar:
                        if (mAppBar.onKeyUp(keyCode, event))
                            return handle;
                        break;
                    case R.id.left:
                        if (mLeftView.onKeyUp(keyCode, event))
                            return handle;
                        break;
                    case R.id.right:
                        if (mRightView.onKeyUp(keyCode, event))
                            return handle;
                        break;
                }
            }
            switch (keyCode) {
                // Back with the overlay focused closes an open quick menu; otherwise it returns
                // false so the key is not consumed here.
                case KeyEvent.KEYCODE_BACK:
                    if (UiSelector.getInstance().getActive() == R.id.ui) {
                        if (mQuickMenuShow) {
                            mQuickMenuShow = false;
                            closeViews();
                            return handle;
                        }
                        return false;
                    }
                    // Back from a panel or the app bar drops that region's focus, then closes.
                    // Focus returns to the overlay once the close animation completes.
                    if (active == R.id.left) {
                        mLeftView.setFocused(false);
                    } else if (active == R.id.right) {
                        mRightView.setFocused(false);
                    } else if (active == R.id.appBar) {
                        mAppBar.setFocused(false);
                    }
                    closeViews();
                    return handle;
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // onKeyDown has already moved mCurrentPosition, and repeated downs while the
                    // key is held move it further. The switch is committed 200 ms after release,
                    // and the runnable reads mCurrentPosition when it runs, so a held key produces
                    // one channel change at the final position.
                    if (UiSelector.getInstance().getActive() == R.id.ui) {
                        // Apply the channel chosen on key down shortly after the key is released
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Data.getInstance().setActiveChannelPosition(mCurrentPosition);
                            }
                        }, 200);
                        return handle;
                    } else {
                        // Up or down from the left panel moves focus to the app bar logo and from
                        // the right panel to the app bar user item. From the app bar, only down
                        // returns focus: to the left panel if it is active, otherwise to the right
                        // panel when logged in, otherwise everything closes.
                        if (UiSelector.getInstance().getActive() == R.id.left) {
                            UiSelector.getInstance().setActive(R.id.appBar);
                            mLeftView.setFocused(false);
                            mAppBar.setFocusedLogo(true);
                            return handle;
                        } else if (UiSelector.getInstance().getActive() == R.id.right) {
                            UiSelector.getInstance().setActive(R.id.appBar);
                            mRightView.setFocused(false);
                            mAppBar.setFocusedUser(true);
                            return handle;
                        } else if (UiSelector.getInstance().getActive() == R.id.appBar) {
                            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                                mAppBar.setFocused(false);
                                if (isActiveLeft()) {
                                    UiSelector.getInstance().setActive(R.id.left);
                                    mLeftView.setFocusedToRoot();
                                } else {
                                    if (AuthTv.getInstance().isLogged(getContext())) {
                                        UiSelector.getInstance().setActive(R.id.right);
                                        mRightView.setFocusedToRoot();
                                    } else {
                                        closeViews();
                                    }
                                }
                            }
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // Without the quick menu, right opens full panels (the right panel when logged
                    // in, otherwise the app bar user item takes focus). With the quick menu, a
                    // logged-in user gets the right panel alone and the quick menu ends; a user
                    // who is not logged in sees nothing happen.
                    if (UiSelector.getInstance().getActive() == R.id.ui) {
                        if (!mQuickMenuShow) {
                            createRight();
                            animate(1, null);
                            // createRight has set the selector to R.id.right only when logged in,
                            // so this check decides whether the right panel takes focus.
                            if (UiSelector.getInstance().getActive() == R.id.right)
                                mRightView.setFocused(true);
                        } else {
                            if (AuthTv.getInstance().isLogged(getContext())) {
                                UiSelector.getInstance().setActive(R.id.right);
                                mLeftView.hide();
                                mRightView.setFocused(true);
                                mQuickMenuShow = false;
                            }
                        }
                        return handle;
                    } else if (active == R.id.left) {
                        mLeftView.setFocused(false);
                        closeViews();
                    } else if (active == R.id.right) {
                        UiSelector.getInstance().setActive(R.id.appBar);
                        mRightView.setFocused(false);
                        mAppBar.setFocusedUser(true);
                        return handle;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Left opens the left panel unless the quick menu is showing, in which case
                    // the key is only consumed.
                    if (UiSelector.getInstance().getActive() == R.id.ui) {
                        if (!mQuickMenuShow) {
                            showLeft();
                        }
                        return handle;
                    } else if (active == R.id.right) {
                        mRightView.setFocused(false);
                        closeViews();
                        return handle;
                    } else if (active == R.id.left) {
                        UiSelector.getInstance().setActive(R.id.appBar);
                        mLeftView.setFocused(false);
                        mAppBar.setFocusedLogo(true);
                        return handle;
                    }
                    break;
                case KeyEvent.KEYCODE_ENTER:
                // The release of enter/center is consumed because the press is handled in
                // onKeyDown.
                case KeyEvent.KEYCODE_DPAD_CENTER: {
                    return true;
                }
            }
            // Keys not consumed above fall through to FrameLayout's default handling.
            handle = super.onKeyUp(keyCode, event);
        }
        return handle;
    }

    public void showLeft() {
        createLeft();
        animate(1, null);
    }

    /**
     * Touch down with the left panel focused passes raw screen coordinates to it. During the quick
     * menu, the first move over the left panel's visible area keeps the left panel and hides the
     * right one, and a move over the right panel does the opposite. The event is still dispatched
     * normally afterwards.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (UiSelector.getInstance().getActive() == R.id.left) {
                if (mLeftView != null)
                    mLeftView.onDispatchTouchDown(ev.getRawX(), ev.getRawY());
            }
        }
        if (mQuickMenuShow) {
            if (ev.getAction() == MotionEvent.ACTION_MOVE) {
                int x = (int) ev.getRawX();
                int y = (int) ev.getRawY();
                if (mLeftView.getVisibleRect().contains(x, y)) {
                    mRightView.hide();
                    UiSelector.getInstance().setActive(R.id.left);
                    mQuickMenuShow = false;
                } else if (mRightView.isContains(x, y)) {
                    mLeftView.hide();
                    UiSelector.getInstance().setActive(R.id.right);
                    mQuickMenuShow = false;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * Only the left and right panels receive long presses; the app bar and the overlay itself fall
     * through to the default.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean handle = true;

        int active = UiSelector.getInstance().getActive();
        if (active != R.id.ui) {
            switch (active) {
                case R.id.left:
                    if (mLeftView.onKeyLongPress(keyCode, event))
                        return handle;
                    break;
                case R.id.right:
                    if (mRightView.onKeyLongPress(keyCode, event))
                        return handle;
                    break;
            }
        }
        handle = super.onKeyLongPress(keyCode, event);
        return handle;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handle = true;

        int active = UiSelector.getInstance().getActive();
        // Down events for keys that end the quick menu are swallowed so that only onKeyUp acts on
        // them.
        if (active == R.id.ui && mQuickMenuShow && keyCode != KeyEvent.KEYCODE_DPAD_RIGHT && keyCode != KeyEvent.KEYCODE_BACK) {
            return handle;
        } else {
            if (active != R.id.ui) {
                switch (active) {
                    case R.id.appBar:
                        if (mAppBar.onKeyDown(keyCode, event))
                            return true;
                        break;
                    case R.id.left:
                        if (mLeftView.onKeyDown(keyCode, event))
                            return true;
                        break;
                    case R.id.right:
                        if (mRightView.onKeyDown(keyCode, event))
                            return true;
                        break;
                }
            }
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    if (UiSelector.getInstance().getActive() == R.id.ui) {
                        // The "setting.system.dpad" preference (default "true") sets direction:
                        // "true" makes up decrease the index and down increase it, and any other
                        // value reverses this.
                        int pos = mCurrentPosition;
                        if (OttApplication.getInstance().getPreference().getString("setting.system.dpad", "true").equals("true"))
                            pos--;
                        else
                            pos++;
                        // Wrap-around happens only on the first press (repeatCount 0), so holding
                        // the key stops at the list ends. Example with 5 entries at position 0: a
                        // single up gives -1, which wraps to 4; if up is held from position 1, the
                        // step to 0 succeeds and the next repeat's -1 fails in setPosition,
                        // leaving 0.
                        if (event.getRepeatCount() == 0 && mCurrentList != null && pos < 0)
                            pos = mCurrentList.length - 1;
                        else if (event.getRepeatCount() == 0 && mCurrentList != null && pos >= mCurrentList.length)
                                pos = 0;
                        // The error appears only when the step failed and fewer than two channels
                        // exist; a failed step at a list end while the key is held is silent.
                        if (!setPosition(pos) && Data.getInstance().getChannelsCount() < 2) {
                            showMessage((String) getResources().getText(R.string.error_channel_change));
                        }
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (UiSelector.getInstance().getActive() == R.id.ui) {
                        int pos = mCurrentPosition;
                        if (OttApplication.getInstance().getPreference().getString("setting.system.dpad", "true").equals("true"))
                            pos++;
                        else
                            pos--;
                        if (event.getRepeatCount() == 0 && mCurrentList != null && pos < 0)
                            pos = mCurrentList.length - 1;
                        else if (event.getRepeatCount() == 0 && mCurrentList != null && pos >= mCurrentList.length)
                                pos = 0;
                        if (!setPosition(pos) && Data.getInstance().getChannelsCount() < 2) {
                            showMessage((String) getResources().getText(R.string.error_channel_change));
                        }
                        return true;
                    }
                    break;
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_DPAD_CENTER: {
                    // A single press acts after the double-tap timeout; a second press within it changes the zoom
                    mKeyHandler.removeCallbacksAndMessages(null);
                    if (event.getRepeatCount() == 0) {
                        // The window is the system double-tap timeout plus 100 ms. A press after
                        // the window starts a new one and schedules the single-press action for
                        // the window's end. A press inside it has already cancelled that action
                        // above and, if it is the second press, changes the zoom. The count is
                        // then reset to 0 and mLastKeyDown is not moved, so a third press inside
                        // the same window does nothing.
                        int doubleClick = ViewConfiguration.getDoubleTapTimeout() + 100;
                        long keyDown = System.currentTimeMillis();
                        if (keyDown - mLastKeyDown > doubleClick) {
                            mKeyDownCount = 1;
                            mLastKeyDown = keyDown;
                            mKeyHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    OttApplication.getInstance().sendEvent("fullscreen", "ok", "one");
                                    ActionAnalytics.getInstance().onAction(ActionAnalytics.Actions.SCREEN_CLICK, null);
                                    onScreenClick();
                                }
                            }, doubleClick);
                        } else {
                            if (mKeyDownCount == 1) {
                                onScreenDoubleClick();
                                mKeyDownCount = 0;
                            }
                        }
                    }
                    return true;
                }
            }
            handle = super.onKeyDown(keyCode, event);
        }
        return handle;
    }

    private boolean setPosition(int position) {
        return setPosition(position, true);
    }

    /**
     * Accepts only a position that differs from the current one, with a list present and an index
     * within its bounds; a duplicate, out-of-range or list-less request returns false and changes
     * nothing. It updates the app bar at most and never commits to Data, which callers do
     * themselves.
     */
    private boolean setPosition(int position, boolean setBar) {
        if (mCurrentPosition != position && mCurrentList != null && position >= 0 && position < mCurrentList.length) {
            mCurrentPosition = position;
            if (setBar) {
                mAppBar.setChannel(Data.getInstance().getChannelByPosition(mCurrentPosition));
            }
            return true;
        }
        return false;
    }

    /**
     * The right panel takes focus only for a logged-in user; otherwise focus goes to the app bar's
     * user item. Either way both panels switch to full, non-compact form.
     */
    private void createRight() {
        if (AuthTv.getInstance().isLogged(getContext())) {
            UiSelector.getInstance().setActive(R.id.right);
        } else {
            UiSelector.getInstance().setActive(R.id.appBar);
            mAppBar.setFocusedUser(true);
        }
        mRightView.setCompact(false);
        mLeftView.setCompact(false);
    }

    /**
     * Both panels become compact and unfocused (the right one only when logged in); the selector
     * is not changed, so it stays at R.id.ui for the quick menu.
     */
    private void createQuick() {
        mLeftView.setCompact(true);
        mLeftView.setFocused(false);
        if (AuthTv.getInstance() != null && AuthTv.getInstance().isLogged(getContext())) {
            mRightView.setCompact(true);
            mRightView.setFocused(false);
        }
    }

    private void createLeft() {
        UiSelector.getInstance().setActive(R.id.left);
        mLeftView.setCompact(false);
        if (mRightView != null)
            mRightView.setCompact(false);
    }

    /**
     * A tap with a panel or the app bar focused closes everything. With the overlay focused, it
     * toggles the quick menu: it opens both compact panels or closes them.
     */
    public void onScreenClick() {
        int active = UiSelector.getInstance().getActive();
        if (active != R.id.ui) {
            closeViews();
        } else {
            if (mQuickMenuShow) {
                mQuickMenuShow = false;
                closeViews();
            } else {
                mQuickMenuShow = true;
                createQuick();
                animate(1, null);
            }
        }
    }

    /**
     * With no active channel it does nothing; otherwise it shows the message text returned by
     * Player's ChangeZoom.
     */
    private void onScreenDoubleClick() {
        Channel active = Data.getInstance().getActiveChannel();
        if (active != null) {
            OttApplication.getInstance().sendEvent("fullscreen", "ok", "double");
            ActionAnalytics.getInstance().onAction(ActionAnalytics.Actions.SCREEN_CLICK_DOUBLE, null);
            showMessage(Player.getInstance().ChangeZoom(getContext().getResources()));
        }
    }

    /**
     * Focus goes back to the overlay only when the close animation completes. If a new animate()
     * call interrupts it, focus stays where it was and the new animation continues from the
     * current fraction.
     */
    private void closeViews() {
        animate(0, new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                UiSelector.getInstance().setActive(R.id.ui);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
    }

    /**
     * Cancelling the old animator makes its wrapper skip the caller's end callback and set
     * mAnimatorWork to false. mAnimatorWork is set to true only after that, which keeps it true
     * for the new run. Closing (target below the current fraction) is flagged for vignette
     * handling. The duration does not depend on distance: going from 0.6 to 1 still takes 295 ms
     * at factor 1.
     */
    private void animate(float newFraction, Animator.AnimatorListener listener) {
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimatorWork = true;
        final boolean withVignette = mAnimateFraction > newFraction;
        mAnimator = ValueAnimator.ofFloat(mAnimateFraction, newFraction);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setAnimateFraction((float) animation.getAnimatedValue(), withVignette);
            }
        });
        mAnimator.addListener(new Animator.AnimatorListener() {
            boolean cancel;

            @Override
            public void onAnimationStart(Animator animation) {
                if (listener != null)
                    listener.onAnimationStart(animation);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // mAnimator still refers to this animator here, because the end fires during
                // cancel() in a later animate() before mAnimator is reassigned, or after this
                // animator completes.
                mAnimator.removeAllUpdateListeners();
                mAnimator.removeAllListeners();
                if (!cancel && listener != null)
                    listener.onAnimationEnd(animation);
                mAnimatorWork = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                cancel = true;
                if (listener != null)
                    listener.onAnimationCancel(animation);
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                if (listener != null)
                    listener.onAnimationRepeat(animation);
            }
        });
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.setDuration(newFraction == 0 ? ANIMATE_DELAY_FACTOR * 245 : ANIMATE_DELAY_FACTOR * 295);
        mAnimator.start();
    }

    /**
     * While opening, or when withVignette is false, the vignette alpha simply follows the
     * fraction. While closing, alpha is set only when the fraction drops below the current alpha;
     * otherwise the value goes to notifyAlpha instead. For example, alpha 0.5 and fraction 0.8
     * while closing calls notifyAlpha(0.8).
     */
    private void setAnimateFraction(float fraction, boolean withVignette) {
        float old = mAnimateFraction;
        mAnimateFraction = fraction;
        if (!withVignette || fraction < mVignette.getAlpha())
            mVignette.setAlpha(fraction);
        else
            mVignette.notifyAlpha(fraction);
        // Which panels move depends on focus. With the overlay focused, the left panel moves and
        // the right one moves when logged in. With the app bar focused, each active panel moves.
        // With a panel focused, only that panel moves. The old value is passed along with the new
        // one.
        int active = UiSelector.getInstance().getActive();
        switch (active) {
            case R.id.ui:
                if (mLeftView != null)
                    mLeftView.setFraction(old, fraction);
                if (AuthTv.getInstance() != null && AuthTv.getInstance().isLogged(getContext())) {
                    if (mRightView != null)
                        mRightView.setFraction(old, fraction);
                }
                break;
            case R.id.appBar:
                if (isActiveLeft()) {
                    mLeftView.setFraction(old, fraction);
                }
                if (isActiveRight()) {
                    mRightView.setFraction(old, fraction);
                }
                break;
            case R.id.left:
                if (mLeftView != null)
                    mLeftView.setFraction(old, fraction);
                break;
            case R.id.right:
                if (mRightView != null)
                    mRightView.setFraction(old, fraction);
                break;
        }
    }

    /**
     * Each panel's own fraction is mirrored onto the app bar.
     */
    @Override
    public void onFractionChange(UiView view, float fraction) {
        mAppBar.setPanelFraction(view, fraction);
    }

    /**
     * Returns the focused region's id for the gesture helper, or -1 when the focused right panel
     * claims the touch; the left panel is told about the touch when it has focus.
     */
    @Override
    public int onTouchDown(boolean sideTouch) {
        mTouchDisable = mAnimatorWork;
        int active = UiSelector.getInstance().getActive();
        if (active == R.id.right && mRightView.onTouchDown())
            active = -1;
        if (active == R.id.left)
            mLeftView.onTouchDown();
        return active;
    }

    @Override
    public void onTouchUp(int activeId, boolean sideTouch) {

    }

    /**
     * Taps on the side area, and taps that began during an animation, are ignored.
     */
    @Override
    public void onTouchTap(int activeId, boolean sideTouch) {
        if (!sideTouch && !mTouchDisable) {
            onScreenClick();
        }
    }

    /**
     * Unlike taps, double taps are not blocked by a running animation.
     */
    @Override
    public void onTouchDoubleTap(int activeId, boolean sideTouch) {
        if (!sideTouch) {
            onScreenDoubleClick();
        }
    }

    @Override
    public boolean isQuickMenu() {
        return mQuickMenuShow;
    }

    /**
     * Direction 1 prepares the left panel and direction 2 the right panel (logged in only), and
     * only from the overlay outside the quick menu; the drag itself is applied in onTouchMove.
     */
    @Override
    public void onTouchStartMove(int activeId, int directionView, boolean sideTouch, boolean quickMenu) {
        if (!sideTouch && !mTouchDisable && activeId == R.id.ui && !quickMenu) {
            if (directionView == 1) {
                createLeft();
            } else if (directionView == 2) {
                if (AuthTv.getInstance().isLogged(getContext())) {
                    createRight();
                }
            }
        }
    }

    /**
     * The fraction moves by dX divided by the panel's visible width and is clamped to 0..1. The
     * left panel adds dX and the right panel subtracts it. For example, fraction 0 and dX 100 on a
     * 400 px left panel gives 0.25. Vignette close handling applies only once the fraction reaches
     * 0.
     */
    @Override
    public void onTouchMove(int activeId, int directionView, float dX, float dY, boolean sideTouch, boolean quickMenu) {
        if (sideTouch || mTouchDisable)
            return;
        if (activeId == R.id.ui && !quickMenu) {
            if (directionView == 1) {
                float fraction = mAnimateFraction + dX / mLeftView.getVisibleWidth();
                if (fraction < 0)
                    fraction = 0;
                if (fraction > 1)
                    fraction = 1;
                setAnimateFraction(fraction, fraction == 0);
            } else if (directionView == 2) {
                if (AuthTv.getInstance().isLogged(getContext())) {
                    float fraction = mAnimateFraction - dX / mRightView.getVisibleWidth();
                    if (fraction < 0)
                        fraction = 0;
                    if (fraction > 1)
                        fraction = 1;
                    setAnimateFraction(fraction, fraction == 0);
                }
            }
        } else if (activeId == R.id.left) {
            if (directionView == 2) {
                float fraction = mAnimateFraction + dX / mLeftView.getVisibleWidth();
                if (fraction < 0)
                    fraction = 0;
                if (fraction > 1)
                    fraction = 1;
                setAnimateFraction(fraction, fraction == 0);
            }
        } else if (activeId == R.id.right) {
            if (directionView == 1) {
                float fraction = mAnimateFraction - dX / mRightView.getVisibleWidth();
                if (fraction < 0)
                    fraction = 0;
                if (fraction > 1)
                    fraction = 1;
                setAnimateFraction(fraction, fraction == 0);
            }
        }
    }

    /**
     * For panel drags, a fast fling or a fraction past 0.4 finishes opening from the overlay,
     * while a fast fling or a fraction under 0.4 closes a focused panel. Directions 3 and 4 change
     * the channel no matter which region has focus, and commit to Data at once instead of after a
     * delay.
     */
    @Override
    public void onTouchEndMove(int activeId, int directionView, boolean fast, boolean sideTouch) {
        if (sideTouch || mTouchDisable)
            return;

        switch (directionView) {
            case 1:
                if (activeId == R.id.ui) {
                    if (fast || mAnimateFraction > 0.4f) {
                        animate(1, null);
                    } else {
                        closeViews();
                    }
                } else if (activeId == R.id.right) {
                    if (fast || mAnimateFraction < 0.4f) {
                        closeViews();
                    } else {
                        animate(1, null);
                    }
                }
                break;
            case 2:
                if (activeId == R.id.ui) {
                    if (AuthTv.getInstance().isLogged(getContext())) {
                        if (fast || mAnimateFraction > 0.4f) {
                            animate(1, null);
                        } else {
                            closeViews();
                        }
                    }
                } else if (activeId == R.id.left) {
                    if (fast || mAnimateFraction < 0.4f) {
                        closeViews();
                    } else {
                        animate(1, null);
                    }
                }
                break;
            case 3:
                // This steps to the next position; at the last entry, with at least two channels,
                // it wraps to 0. With fewer than two channels it shows the error.
                if (setPosition(mCurrentPosition + 1)) {
                    Data.getInstance().setActiveChannelPosition(mCurrentPosition);
                } else if (Data.getInstance().getChannelsCount() < 2) {
                    showMessage((String) getResources().getText(R.string.error_channel_change));
                } else if (mCurrentList != null && mCurrentList.length > 0 && mCurrentPosition > 0) {
                    if (setPosition(0)) {
                        Data.getInstance().setActiveChannelPosition(mCurrentPosition);
                    }
                }
                break;
            case 4:
                // This steps to the previous position; at 0, with at least two channels, it wraps
                // to the last entry.
                if (setPosition(mCurrentPosition - 1)) {
                    Data.getInstance().setActiveChannelPosition(mCurrentPosition);
                } else if (Data.getInstance().getChannelsCount() < 2) {
                    showMessage((String) getResources().getText(R.string.error_channel_change));
                } else if (mCurrentPosition == 0 && mCurrentList != null && mCurrentList.length > 0) {
                    if (setPosition(mCurrentList.length - 1)) {
                        Data.getInstance().setActiveChannelPosition(mCurrentPosition);
                    }
                }
                break;
        }
    }

    /**
     * The message bar is inflated once, after updating density, and reused later. If the view with
     * that id is not a MessageBar, it is removed and this message is not shown.
     */
    private void showMessage(String text) {
        View view = findViewById(R.id.messageBar);
        if (view == null) {
            OttApplication.getInstance().setDensity(false, getResources());
            view = LayoutInflater.from(getContext()).inflate(R.layout.main_message, this, false);
            ((MessageBar) view).showMessage(text);
            addView(view);
        } else {
            if (view instanceof MessageBar) {
                ((MessageBar) view).showMessage(text);
            } else {
                removeView(view);
            }
        }
    }

    /**
     * Only logs the value.
     */
    @Override
    public void onXChange(float x) {
        Log.e(getClass().getName(), "OnX " + x);
    }

    /**
     * The side panel's root width and x position are forwarded to the app bar for its EPG
     * placement.
     */
    @Override
    public void onChangeRootWidth(int width, float x) {
        mAppBar.setEpgX(width, x);
    }

    public void onAvatarChange() {
        mAppBar.onAvatarChange();
        mRightView.onAvatarChange();
    }

    /**
     * Toggles the left panel between compact and full form, except while the quick menu is up.
     */
    public void changeLeftMode() {
        if (!mQuickMenuShow) {
            mLeftView.setCompact(!mLeftView.isCompact());
        }
    }

    /**
     * Used to decide which panel moves and which takes focus when the app bar is focused.
     */
    public boolean isActiveLeft() {
        return mLeftView.isActive();
    }

    public boolean isActiveRight() {
        return mRightView.isActive();
    }

    /**
     * The right panel is shown and the left one hidden; focus moves only if the left panel held
     * it, so focus on the app bar or the overlay is kept.
     */
    public void setActiveRight() {
        mRightView.show();
        mLeftView.hide();
        if (UiSelector.getInstance().getActive() == R.id.left) {
            UiSelector.getInstance().setActive(R.id.right);
        }
    }

    /**
     * This mirrors setActiveRight: the left panel is shown and the right one hidden, and focus
     * moves only if the right panel held it.
     */
    public void setActiveLeft() {
        mLeftView.show();
        mRightView.hide();
        if (UiSelector.getInstance().getActive() == R.id.right) {
            UiSelector.getInstance().setActive(R.id.left);
        }
    }
}
