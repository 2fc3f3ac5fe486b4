/*
 * Hosts the full-screen TV interface as one frame: a top app bar, a left side panel built from a
 * pulse view, a root menu and a channel list, and a right panel, all rebuilt by refresh(). Touch
 * gestures arrive through a UiTouchListener and key events through KeyDown, KeyUp and
 * KeyLongPress. Each key press goes to whichever area UiSelector marked active when the key first
 * went down. When the ui area itself is active, up and down keys preview channels in the app bar
 * and commit on release. OK opens the compact list on a single press and changes player zoom on a
 * double press. Side panel movement reaches onXChange, which drives the app bar and a vignette
 * overlay that must first be supplied through setVignette.
 */
package tv.zaltato.android.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.activity.MainActivity;
import tv.zaltato.android.authtv.AuthTv;
import tv.zaltato.android.data.Channel;
import tv.zaltato.android.data.Data;
import tv.zaltato.android.player.Player;
import tv.zaltato.android.ui.left.Left;
import tv.zaltato.android.ui.left.list.ChannelList;
import tv.zaltato.android.ui.left.root.Root;
import tv.zaltato.android.ui.right.Right;
import tv.zaltato.android.ui.top.AppBar;
import tv.zaltato.android.ui.top.CastPanel;
import tv.zaltato.android.ui.top.LikePanel;
import tv.zaltato.android.utils.UiSelector;
import tv.zaltato.android.view.MessageBar;
import tv.zaltato.android.view.PulseView;

public class UiLayout extends FrameLayout implements OnSidePanelChangeListener {
    /**
     * Returned by getInterfaceType; createContent compares against the literal 1, which equals
     * this value.
     */
    public static final int INTERFACE_NORMAL = 1;
    public static final int INTERFACE_BIG = 2;
    /**
     * While false, onXChange leaves the vignette alone; hideVignette and closeUi flip it so a
     * fixed vignette is not disturbed by panel movement.
     */
    private boolean mUseVignette = true;
    /**
     * Forwarded to the app bar when it is created and on each change in setEducationMode.
     */
    private boolean mEducation;
    public AppBar appBar;
    public Left left;
    private Right right;
    private View mVignette;
    /**
     * Id of the area that was active at the first, non-repeat key down; KeyUp and KeyLongPress
     * route by this value, so a press and its release reach the same panel even if focus moved
     * meanwhile.
     */
    private int keyView;
    /**
     * Channel position previewed while up or down is pressed in the ui area; written to Data only
     * on key release.
     */
    private int keyChannelPosition;
    /**
     * Time in ms at which the current OK double-press window started; 0 until the first press.
     */
    private long lastKeyDown;
    /**
     * Holds the delayed single-press OK action; every OK press clears it before deciding what to
     * do.
     */
    private Handler keyHandler = new Handler();
    private MessageBar mMessageBar;
    /**
     * 1 after an OK press that opened a window, reset to 0 once the double-press action runs.
     */
    private int keyDownCount = 0;
    /**
     * Nulled on detach and recreated on attach, so it exists before createContent reads into it.
     */
    private UiSettings settings = new UiSettings();

    public UiLayout(Context context) {
        super(context);
    }

    public UiLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UiLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Kept so createContent can re-add the message bar after removeAllViews strips every
        // child.
        mMessageBar = (MessageBar) findViewById(R.id.messageBar);
    }

    /**
     * Rebuilds every child view; does nothing until the message bar has been found. Settings are
     * read before the Left is built because it receives the channel list mode.
     */
    private void createContent() {
        if (mMessageBar == null) return;

        if (left != null) left.clear();
        // removeAllViews also drops the message bar, so it is added back first, below all later
        // children in drawing order.
        removeAllViews();
        addView(mMessageBar);
        readSettings();

        int interfaceType = getInterfaceType();

        OttApplication.getInstance().setDensity(false, getResources());

        // Inflated without attaching so the returned view is the AppBar itself, which is then
        // added explicitly.
        appBar = (AppBar) LayoutInflater.from(getContext()).inflate((interfaceType == 1) ? R.layout.app_bar : (R.layout.app_bar_big), this, false);
        appBar.setEducationMode(mEducation);
        addView(appBar);
        appBar.setOnAction(new AppBar.OnAction() {
            @Override
            public void onPressLogo() {
                // Three states: a fully closed left panel only gets focus on its channel list; an
                // open panel not in mode 2 switches to mode 2; one already in mode 2 is reset with
                // a null mode.
                if (left.getOpenFraction() == 0f) {
                    UiSelector.getInstance().setActive(R.id.channelList);
                } else if (left.getShowMode() != 2) {
                    left.setShowMode(2, null);
                } else {
                    left.setShowMode(null, null);
                }
            }

            @Override
            public void onPressUser() {
                // AuthTv is initialised lazily with the application context before its instance is
                // used; the cast below requires the host context to be a MainActivity.
                if (AuthTv.getInstance() == null) {
                    AuthTv.init(getContext().getApplicationContext());
                }
                if (AuthTv.getInstance().isLogged(getContext())) {
                    ((MainActivity) getContext()).startLogin();
                } else {
                    ((MainActivity) getContext()).startLogin();
                }
            }

            @Override
            public void onLikePanel(LikePanel likePanel, boolean show) {
                if (show) {
                    addView(likePanel);
                } else {
                    removeView(likePanel);
                }
            }

            @Override
            public void onCastPanel(CastPanel castPanel, boolean show) {
                if (show) {
                    addView(castPanel);
                } else {
                    removeView(castPanel);
                }
            }
        });
        // Attached directly, so the inflated left views become children and can be found by id
        // below.
        LayoutInflater.from(getContext()).inflate((interfaceType == 1) ? R.layout.left : R.layout.left_big, this, true);
        if (left != null) left.clear();
        left = new Left((PulseView) findViewById(R.id.pulseView),
                (Root) findViewById(R.id.root),
                (ChannelList) findViewById(R.id.channelList),
                settings.channelListMode
        );

        // This layout receives slide progress and root width changes from both panels.
        left.addOnChangeListener(this);

        // Built in code and added after the left views, so it draws above them.
        right = new Right(getContext());
        addView(right);
        right.addOnChangeListener(this);
    }

    @Override
    public void onXChange(float x) {
        appBar.setOpen(x);

        if (x == 0f && (mVignette.getVisibility() != GONE)) {
            if (mUseVignette) mVignette.setVisibility(GONE);
        } else if (mVignette.getVisibility() != VISIBLE) {
            if (mUseVignette) mVignette.setAlpha(x);
            if (mUseVignette) mVignette.setVisibility(VISIBLE);
        } else {
            if (mUseVignette) mVignette.setAlpha(x);
        }
    }

    @Override
    public void onChangeRootWidth(int width, float percent) {
        // Passes the root panel width and its fraction to the app bar so its programme guide area
        // can follow.
        appBar.setEpgX(width, percent);
    }

    private int getInterfaceType() {
        String type = OttApplication.getInstance().getPreference().getString("settings.display.listType", "normal");

        // Any stored value other than "normal" gives the big interface.
        return (type.equals("normal")) ? INTERFACE_NORMAL : INTERFACE_BIG;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (mMessageBar == null) mMessageBar = (MessageBar) findViewById(R.id.messageBar);
        if (settings == null) settings = new UiSettings();

        setOnTouchListener(new UiTouchListener(new UiTouchListener.OnTouchEvents() {
            @Override
            public void up(int pressAt, int moveDirection, Float vX, Float vY) {
                // With pressAt 0, direction 3 steps to the next channel and direction 4 to the
                // previous one, both wrapping: with 5 channels, position 4 goes to 0 and position
                // 0 goes to 4. With one channel or none, an error message is shown instead.
                if (pressAt == 0) {
                    if (moveDirection == 3) {
                        int count = Data.getInstance().getChannelsCount();
                        int activePosition = Data.getInstance().getActivePosition();

                        if (count > 1) {
                            activePosition++;

                            if (activePosition >= count) activePosition = 0;

                            Data.getInstance().setActiveChannelPosition(activePosition);
                        } else {
                            showMessage((String) getResources().getText(R.string.error_channel_change));
                        }
                    } else if (moveDirection == 4) {
                        int count = Data.getInstance().getChannelsCount();
                        int activePosition = Data.getInstance().getActivePosition();

                        if (count > 1) {
                            activePosition--;

                            if (activePosition < 0) activePosition = count - 1;

                            Data.getInstance().setActiveChannelPosition(activePosition);
                        } else {
                            showMessage((String) getResources().getText(R.string.error_channel_change));
                        }
                    } else if (moveDirection == 1) {
                        // A left panel drag is finished only while focus is in the left panel
                        // areas or the app bar.
                        if (UiSelector.getInstance().getActive() == R.id.channelList ||
                                UiSelector.getInstance().getActive() == R.id.root || UiSelector.getInstance().getActive() == R.id.toolBar ||
                                UiSelector.getInstance().getActive() == R.id.appBar) {
                            left.endMove(vX);
                        }
                    } else if (moveDirection == 2) {
                        if (UiSelector.getInstance().isRightPanel()) {
                            right.endMove(vX);
                        }
                    }
                } else if (pressAt == 1) {
                    // Drags that start at pressAt 1 or 2 finish a panel only while the opposite
                    // panel is fully closed, so the two panels never move together.
                    if (moveDirection == 2) {
                        if (right == null || right.getOpenFraction() == 0f) {
                            if (left != null) left.endMove(vX);
                        }
                    }
                } else if (right != null && pressAt == 2) {
                    if (moveDirection == 1) {
                        if (left == null || left.getOpenFraction() == 0f) {
                            if (right != null) right.endMove(vX);
                        }
                    }
                }
            }

            @Override
            public void doubleTap() {
                // Zoom changes only with an active channel; the text ChangeZoom returns is shown
                // in the message bar.
                if (Data.getInstance().getActiveChannel() != null) {
                    showMessage(Player.getInstance().ChangeZoom(getContext().getResources()));
                    OttApplication.getInstance().sendEvent("fullscreen", "tap", "double");
                }
            }

            @Override
            public void tap() {
                // While the ui area has focus and the right panel is closed, a tap opens the
                // compact list; otherwise the tap only returns focus to the ui area.
                if (UiSelector.getInstance().getActive() == R.id.ui) {
                    if (right == null || right.getOpenFraction() == 0f) {
                        OttApplication.getInstance().sendEvent("fullscreen", "tap", "one");

                        showCompact();
                    }
                } else {
                    UiSelector.getInstance().setActive(R.id.ui);
                }
            }

            @Override
            public void move(float dX, float dY, int moveDirection, int pressAt) {
                // Every branch below may touch the left panel, so no drag is handled before it
                // exists.
                if (left == null) return;

                if (pressAt == 1) {
                    if (moveDirection == 2) {
                        if (right == null || right.getOpenFraction() == 0f) {
                            // Resets the show mode before following the finger, so the panel drags
                            // from whatever mode it was in.
                            left.setShowMode(null, null);
                            left.changeX(dX);
                        }
                    }
                } else if (pressAt == 0) {
                    if (moveDirection == 1) {
                        if (UiSelector.getInstance().getActive() == R.id.channelList ||
                                UiSelector.getInstance().getActive() == R.id.root || UiSelector.getInstance().getActive() == R.id.toolBar ||
                                UiSelector.getInstance().getActive() == R.id.appBar) {
                            left.changeX(dX);
                        }
                    } else if (moveDirection == 2) {
                        if (UiSelector.getInstance().isRightPanel())
                            right.changeX(dX);
                    }
                } else if (right != null && pressAt == 2) {
                    if (moveDirection == 1) {
                        // left is non-null here because of the guard at the top of this method.
                        if (left.getOpenFraction() == 0f)
                            right.changeX(dX);
                    }
                }
            }


        }));
    }

    private void showMessage(String message) {
        // Requires the message bar, which is null after detach.
        mMessageBar.showMessage(message);
    }

    /**
     * Opens the left panel in mode 2 with a callback that moves focus to the channel list; nothing
     * happens before the panel exists.
     */
    public void showCompact() {
        if (left != null) {
            left.setShowMode(2, new Runnable() {
                @Override
                public void run() {
                    UiSelector.getInstance().setActive(R.id.channelList);
                }
            });
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (appBar != null) {
            appBar.setOnAction(null);

            appBar = null;
        }

        setOnTouchListener(null);

        if (left != null) {
            left.clear();

            left = null;
        }
        settings = null;

        if (mMessageBar != null) {
            mMessageBar = null;
        }
    }

    /**
     * The only entry point that runs createContent.
     */
    public void refresh() {
        createContent();
    }

    /**
     * Maps two preferences, both true by default, to the list mode: both give 1, graph only 4,
     * text only 3, neither 2. A change affects the left panel only after the next refresh.
     */
    public void readSettings() {
        SharedPreferences preferences = OttApplication.getInstance().getPreference();
        boolean showText = preferences.getBoolean("setting.chList.text", true);
        boolean showGraph = preferences.getBoolean("setting.chList.graph", true);

        if (showGraph && showText) settings.channelListMode = 1;
        else if (showGraph) settings.channelListMode = 4;
        else if (showText) settings.channelListMode = 3;
        else settings.channelListMode = 2;
    }

    public void hideVignette(boolean state, boolean isTouch) {
        // Acts only while the ui area has focus. A true state hides the vignette and lets panel
        // movement drive it again; false shows it and stops onXChange from changing it.
        if (UiSelector.getInstance().getActive() != R.id.ui) return;

        mUseVignette = state;

        if (state) {
            if (mVignette.getVisibility() != GONE) {
                if (isTouch) {
                    // Visibility becomes GONE only after the fade has finished, so the fade stays
                    // visible.
                    mVignette.animate().alpha(0.0f).withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            mVignette.setVisibility(GONE);
                        }
                    }).start();
                } else {
                    mVignette.setVisibility(GONE);
                    mVignette.setAlpha(0.0f);
                }
            }
        } else {
            if (mVignette.getVisibility() != VISIBLE) {
                // Alpha is zeroed before the view becomes visible, so the fade-in starts fully
                // transparent.
                mVignette.setAlpha(0.0f);

                mVignette.setVisibility(VISIBLE);

                if (isTouch) {
                    mVignette.animate().alpha(1.0f).start();
                } else {
                    mVignette.setAlpha(1.0f);
                }
            }
        }
    }

    /**
     * Must run before onXChange, hideVignette or closeUi, which all use the vignette. It is synced
     * with the left panel when one exists: an open fraction of 0.6 gives alpha 0.6 and a visible
     * vignette, while 0 hides it.
     */
    public void setVignette(View vignette) {
        mVignette = vignette;

        if (left != null) {
            if (left.getOpenFraction() > 0f) {
                vignette.setAlpha(left.getOpenFraction());

                mVignette.setVisibility(VISIBLE);
            } else {
                vignette.setAlpha(0f);

                mVignette.setVisibility(GONE);
            }
        }
    }

    /**
     * Forwarded only when the left panel exists, like the other pass-through methods below.
     */
    public void spriteUpdated(final int width) {
        if (left != null) left.spriteUpdated(width);
    }

    public void changeOrientation(int newOrientation) {
        if (appBar != null) appBar.setOrientation(newOrientation);
    }

    public void setUseVignette(boolean useVignette) {
        this.mUseVignette = useVignette;
    }

    public void onRemoveListPosition(int position) {
        if (left != null) left.onRemoveListPosition(position);
    }

    /**
     * Forwards to the app bar only on an actual change.
     */
    public void setEducationMode(boolean education) {
        if (mEducation != education) {
            mEducation = education;

            if (appBar != null) appBar.setEducationMode(mEducation);
        }
    }

    public void onEpgChange(int channelId) {
        if (appBar != null) appBar.onEpgChange(channelId);
        if (left != null) left.onEpgChange(channelId);
    }

    public void onChannelListCreate(ArrayList<Channel> channels, int position) {
        if (left != null) left.onListCreateFinish(channels, position);
        if (appBar != null) appBar.onListCreateFinish(channels, position);
    }

    public void changeActivePosition(int position, Channel channel) {
        // The app bar is shown only when setChannel reports true; a null channel changes neither
        // view.
        if (appBar != null && channel != null && appBar.setChannel(channel)) appBar.show();

        if (left != null && channel != null) left.changeActivePosition(position, channel.id);
    }

    /**
     * The target is captured only on the first event of a press, so auto-repeats of a held key
     * keep going to the same area. Ids not listed return false and leave the key unhandled.
     */
    public boolean KeyDown(int keyCode, KeyEvent event) {
        if (event.getRepeatCount() == 0) {
            keyView = UiSelector.getInstance().getActive();
        }

        boolean result = false;

        switch (keyView) {
            case R.id.channelList:
            case R.id.root:
            case R.id.pulseView:
            case R.id.toolBar: {
                result = left.keyDown(keyCode, event);
                break;
            }
            case R.id.appBar: {
                result = appBar.keyDown(keyCode, event);
                break;
            }
            case R.id.rightRoot:
            case R.id.rightContent: {
                result = right.keyDown(keyCode, event);
                break;
            }
            case R.id.ui:
                result = keyDown(keyCode, event);
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Handles keys while the ui area itself has focus. With the default "true" for the dpad
     * preference, up steps to the previous channel and down to the next; otherwise the directions
     * are swapped.
     */
    private boolean keyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (OttApplication.getInstance().getPreference().getString("setting.system.dpad", "true").equals("true")) {
                    dpadDown(event);
                } else {
                    dpadUp(event);
                }

                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (OttApplication.getInstance().getPreference().getString("setting.system.dpad", "true").equals("true")) {
                    dpadUp(event);
                } else {
                    dpadDown(event);
                }

                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                // Only the first event opens a panel; auto-repeats break out and return false.
                if (event.getRepeatCount() == 0) {
                    if (left != null)
                        left.setShowMode(null, new Runnable() {
                            @Override
                            public void run() {
                                UiSelector.getInstance().setActive(R.id.channelList);
                            }
                        });

                    return true;
                }

                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                if (event.getRepeatCount() == 0) {
                    UiSelector.getInstance().setActive(R.id.rightRoot);

                    return true;
                }

                break;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER: {
                // Double-press detection. The window is the double-tap timeout plus 100 ms; with a
                // 300 ms timeout, a press at 1000 schedules the single action for 1400, and a
                // second press at 1250 cancels it and changes zoom instead. A third press inside
                // the window, with the count back at 0, only cancels and does nothing.
                long eTime = System.currentTimeMillis();
                int deltaTime = ViewConfiguration.getDoubleTapTimeout() + 100;

                keyHandler.removeCallbacksAndMessages(null);
                if ((eTime - lastKeyDown) > deltaTime) {
                    keyDownCount = 1;
                    lastKeyDown = eTime;
                    keyHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            OttApplication.getInstance().sendEvent("fullscreen", "ok", "one");

                            if (left != null)
                                left.setShowMode(2, new Runnable() {
                                    @Override
                                    public void run() {
                                        UiSelector.getInstance().setActive(R.id.channelList);
                                    }
                                });
                        }
                    }, deltaTime);
                } else if (keyDownCount == 1) {
                    Channel channel = Data.getInstance().getActiveChannel();

                    if (channel != null) {
                        OttApplication.getInstance().sendEvent("fullscreen", "ok", "double");

                        showMessage(Player.getInstance().ChangeZoom(getContext().getResources()));
                    }

                    keyDownCount = 0;
                }
                return true;
            }
            default:
                break;
        }

        return false;
    }

    /**
     * Moves the preview one position back. A new press starts from the active position, and
     * position 0 starts from the channel count, so with 10 channels it wraps to 9. Repeats step
     * from the current preview and stop at 0 without wrapping.
     */
    private void dpadDown(KeyEvent event) {
        if (event.getRepeatCount() == 0) {
            int active_position = Data.getInstance().getActivePosition();

            if (active_position == (0)) {
                prevKeyChannel(Data.getInstance().getChannelsCount());
            } else {
                prevKeyChannel(active_position);
            }
        } else {
            prevKeyChannel(keyChannelPosition);
        }

        // The app bar shows the previewed channel only while that position lies inside the current
        // list.
        if (appBar != null && Data.getInstance().getChannelsCount() > 0) {
            if (keyChannelPosition < Data.getInstance().getChannelsCount()) {
                appBar.setChannel(Data.getInstance().getChannelByPosition(keyChannelPosition));
            }

            appBar.show();
        }
    }

    /**
     * Moves the preview one position forward. On a new press the last position starts from -1, so
     * with 10 channels position 9 wraps to 0; repeats stop at the last position.
     */
    private void dpadUp(KeyEvent event) {
        if (event.getRepeatCount() == 0) {
            int active_position = Data.getInstance().getActivePosition();

            if (active_position == (Data.getInstance().getChannelsCount() - 1)) {
                nextKeyChannel(-1);
            } else {
                nextKeyChannel(active_position);
            }
        } else {
            nextKeyChannel(keyChannelPosition);
        }

        if (appBar != null) {
            if (keyChannelPosition >= 0 && Data.getInstance().getChannelsCount() > 0) {
                appBar.setChannel(Data.getInstance().getChannelByPosition(keyChannelPosition));

                appBar.show();
            }
        }
    }

    /**
     * Lowers the preview by one only when the start is above 0; otherwise the previous preview is
     * kept.
     */
    private void prevKeyChannel(int start_position) {
        if (start_position > 0) {
            if (start_position - 1 >= 0) {
                keyChannelPosition = start_position - 1;
            }
        }
    }

    /**
     * Raises the preview only when the result stays below the channel count; otherwise the
     * previous preview is kept.
     */
    private void nextKeyChannel(int start_position) {
        int channels_count = Data.getInstance().getChannelsCount();

        if (channels_count > 0 && start_position + 1 < channels_count) {
            keyChannelPosition = start_position + 1;
        }
    }

    /**
     * Routes by the area captured at key down, not by the current focus.
     */
    public boolean KeyUp(int keyCode, KeyEvent event) {
        boolean result = false;

        switch (keyView) {
            case R.id.root:
            case R.id.pulseView:
            case R.id.toolBar:
            case R.id.channelList: {
                result = left.keyUp(keyCode, event);
                break;
            }
            case R.id.appBar: {
                result = appBar.keyUp(keyCode, event);
                break;
            }
            case R.id.rightContent:
            case R.id.rightRoot:
            {
                result = right.keyUp(keyCode, event);
                break;
            }
            case R.id.ui:
                result = keyUp(keyCode, event);
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Up falls through into down, so both commit the previewed position; the event label follows
     * the physical key, not the swapped direction.
     */
    private boolean keyUp(int keyCode, KeyEvent event) {
        boolean result = false;

        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                result = true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                OttApplication.getInstance().sendEvent("fullscreen", "channel", (keyCode == KeyEvent.KEYCODE_DPAD_UP) ? "up" : "down");

                // With several channels the preview is committed. With exactly one, it is
                // committed only if none is active yet; otherwise the error message is shown.
                if (Data.getInstance().getChannelsCount() > 1) {
                    Data.getInstance().setActiveChannelPosition(keyChannelPosition);
                } else if (Data.getInstance().getChannelsCount() == 1 && Data.getInstance().getActivePosition() < 0) {
                    Data.getInstance().setActiveChannelPosition(keyChannelPosition);
                } else {
                    showMessage((String) getResources().getText(R.string.error_channel_change));
                }

                result = true;

                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Long presses reach the left panel only from these three areas; the ui area delegates to
     * keyLongPress, which always returns false.
     */
    public boolean KeyLongPress(int keyCode, KeyEvent event) {
        boolean result = false;

        switch (keyView) {
            case R.id.root:
            case R.id.toolBar:
            case R.id.channelList: {
                result = left.keyLongPress(keyCode, event);
                break;
            }
            case R.id.ui:
                result = keyLongPress(keyCode, event);
                break;
            default:
                break;
        }

        return result;
    }

    private boolean keyLongPress(int keyCode, KeyEvent event) {
        return false;
    }

    /**
     * Holds the channel list mode that readSettings computes and createContent passes to the left
     * panel.
     */
    private class UiSettings {
        int channelListMode;
    }

    /**
     * The left panel closes and then runs finishAction; without a panel the action runs at once.
     * Keeping the vignette fades it to opaque and stops panel movement from changing it. Otherwise
     * it fades out, then hides, and panel movement drives it again.
     */
    public void closeUi(boolean leaveVignette, final Runnable finishAction) {
        if (left != null) {
            left.close(finishAction);
        } else if (finishAction != null) {
            finishAction.run();
        }

        if (leaveVignette) {
            mVignette.animate().withStartAction(new Runnable() {
                @Override
                public void run() {
                    mUseVignette = false;

                    if (mVignette.getVisibility() != VISIBLE) mVignette.setVisibility(VISIBLE);
                }
            }).alpha(1f).start();
        } else {
            mVignette.animate().withEndAction(new Runnable() {
                @Override
                public void run() {
                    mUseVignette = true;

                    if (mVignette.getVisibility() == VISIBLE) mVignette.setVisibility(GONE);
                }
            }).alpha(0f).start();
        }
    }
}
