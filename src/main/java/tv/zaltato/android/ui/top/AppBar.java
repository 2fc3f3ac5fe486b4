package tv.zaltato.android.ui.top;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

import tv.zaltato.android.R;
import tv.zaltato.android.data.Channel;

/**
 * Top bar of UiLayout (layouts app_bar, app_bar_big): the logo, the active channel's mini EPG, the
 * like and cast buttons and the user's button. It opens with the left panel and shows for a while
 * when the channel changes (in education mode it stays). With the focus the remote's Left and
 * Right move between the buttons and OK presses one; the like and cast buttons open their panel,
 * which then takes the keys until OK or Back.
 */
public class AppBar extends LinearLayout {

    public interface OnAction {
        void onPressLogo();

        void onPressUser();

        void onLikePanel(LikePanel likePanel, boolean show);

        void onCastPanel(CastPanel castPanel, boolean show);
    }

    private static final long SHOW_TIME = 5000;

    private OnAction mOnAction;
    private MiniEpgView mEpg;
    private View[] mButtons;
    private int mFocused;
    private LikePanel mLikePanel;
    private CastPanel mCastPanel;
    private boolean mEducation;
    private float mOpen;
    private int mChannelId = -1;
    private boolean mShown;

    private final Runnable mHide = new Runnable() {
        @Override
        public void run() {
            mShown = false;
            animate().alpha(mOpen).setDuration(300).start();
        }
    };

    public AppBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mEpg = (MiniEpgView) findViewById(R.id.miniEpg);
        mButtons = new View[]{findViewById(R.id.logo), findViewById(R.id.like), findViewById(R.id.cast), findViewById(R.id.user)};
        setAlpha(0f);
    }

    public void setOnAction(OnAction onAction) {
        mOnAction = onAction;
    }

    public void setEducationMode(boolean education) {
        mEducation = education;
        if (education || mShown) show();
    }

    /** The left panel's opening fraction: the bar is at least that visible. */
    public void setOpen(float x) {
        mOpen = x;
        if (!mShown) setAlpha(x);
    }

    /** The mini EPG starts at the given part of the root column's width. */
    public void setEpgX(int width, float percent) {
        if (mEpg != null) mEpg.setX(width * percent);
    }

    public void setOrientation(int orientation) {
        if (mEpg != null) mEpg.setScreenOrientation(orientation);
    }

    /** True when the bar now shows another channel. */
    public boolean setChannel(Channel channel) {
        if (channel != null) mChannelId = channel.id;
        return mEpg != null && mEpg.setChannel(channel);
    }

    public void onEpgChange(int channelId) {
        if (mEpg != null && channelId == mChannelId) mEpg.onEpgChange();
    }

    public void onListCreateFinish(ArrayList<Channel> channels, int position) {
        if (channels != null && position >= 0 && position < channels.size()) setChannel(channels.get(position));
    }

    /** Shows the bar; it hides again after a while unless the left panel holds it open or in education mode. */
    public void show() {
        removeCallbacks(mHide);
        mShown = true;
        animate().alpha(1f).setDuration(300).start();
        if (!mEducation) postDelayed(mHide, SHOW_TIME);
    }

    private void focus(int index) {
        mFocused = Math.max(0, Math.min(mButtons.length - 1, index));
        for (int i = 0; i < mButtons.length; i++) {
            if (mButtons[i] != null) mButtons[i].setBackgroundResource(i == mFocused ? R.drawable.background_button : 0);
        }
    }

    public boolean keyDown(int keyCode, KeyEvent event) {
        if (mLikePanel != null || mCastPanel != null) {
            if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                if (mLikePanel != null) mLikePanel.prev();
                else mCastPanel.prev();
            } else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                if (mLikePanel != null) mLikePanel.next();
                else mCastPanel.next();
            }
            return true;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                focus(mFocused - 1);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                focus(mFocused + 1);
                return true;
        }
        return false;
    }

    public boolean keyUp(int keyCode, KeyEvent event) {
        boolean ok = keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER;
        if (mLikePanel != null || mCastPanel != null) {
            if (ok || keyCode == KeyEvent.KEYCODE_BACK) {
                if (mLikePanel != null) {
                    if (ok) mLikePanel.ok();
                    mLikePanel.close();
                } else {
                    if (ok) mCastPanel.ok();
                    mCastPanel.close();
                }
                mLikePanel = null;
                mCastPanel = null;
            }
            return true;
        }
        if (!ok || mOnAction == null) return keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
        switch (mFocused) {
            case 0:
                mOnAction.onPressLogo();
                break;
            case 1:
                mLikePanel = new LikePanel(getContext());
                mLikePanel.setPosition(mButtons[1]);
                mOnAction.onLikePanel(mLikePanel, true);
                break;
            case 2:
                mCastPanel = new CastPanel(getContext());
                mCastPanel.setPosition(mButtons[2]);
                mOnAction.onCastPanel(mCastPanel, true);
                break;
            default:
                mOnAction.onPressUser();
        }
        return true;
    }
}
