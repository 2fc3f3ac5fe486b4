package tv.zaltato.android.ui.views.top;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

import tv.zaltato.android.R;
import tv.zaltato.android.activity.MainActivity;
import tv.zaltato.android.data.Channel;
import tv.zaltato.android.data.Data;
import tv.zaltato.android.ui.views.UiView;
import tv.zaltato.android.ui.views.VignetteView;
import tv.zaltato.android.ui.views.left.LeftView;

/**
 * Top bar of UiMain: the logo above the left panel, the active channel, and the user's picture
 * above the right panel. It shows with the vignette; the logo and the picture show as their
 * panel opens. With the focus the remote's Left and Right move between the logo and the picture;
 * OK on the logo opens the left panel, on the picture the account screen.
 */
public class AppBar extends FrameLayout {

    private final ImageView mLogo;
    private final TextView mChannel;
    private final ImageView mUser;
    private View mFocused;

    public AppBar(Context context) {
        super(context);
        setId(R.id.appBar);
        setTag("APPBAR");
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, getResources().getDisplayMetrics());
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, size));
        mLogo = new ImageView(context);
        mLogo.setImageResource(R.drawable.logotvbtn);
        addView(mLogo, new LayoutParams(size, size, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        mChannel = new TextView(context);
        mChannel.setTextColor(0xffffffff);
        addView(mChannel, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.CENTER_VERTICAL));
        mUser = new ImageView(context);
        addView(mUser, new LayoutParams(size, size, Gravity.RIGHT | Gravity.CENTER_VERTICAL));
        onAvatarChange();
        setAlpha(0);
    }

    public VignetteView.OnVignetteAlpha getAlphaListener() {
        return new VignetteView.OnVignetteAlpha() {
            @Override
            public void onAlpha(float alpha, float oldAlpha) {
                setAlpha(alpha);
            }
        };
    }

    public void setChannel(Channel channel) {
        mChannel.setText(channel == null ? null : String.format(Locale.getDefault(), "%03d %s", channel.number, channel.title));
    }

    /** The logo follows the left panel's opening, the user's picture the right panel's. */
    public void setPanelFraction(UiView view, float fraction) {
        (view instanceof LeftView ? mLogo : mUser).setAlpha(fraction);
    }

    /** The channel starts right of the left panel's root column. */
    public void setEpgX(int width, float x) {
        mChannel.setX(x + width);
    }

    public void onAvatarChange() {
        Bitmap pic = Data.getInstance().getUserPic();
        if (pic != null) mUser.setImageBitmap(pic);
        else mUser.setImageResource(R.drawable.account_app);
    }

    public void setFocused(boolean focused) {
        focus(focused ? mLogo : null);
    }

    public void setFocusedLogo(boolean focused) {
        focus(focused ? mLogo : null);
    }

    public void setFocusedUser(boolean focused) {
        focus(focused ? mUser : null);
    }

    private void focus(View view) {
        mFocused = view;
        mLogo.setBackgroundResource(view == mLogo ? R.drawable.background_button : 0);
        mUser.setBackgroundResource(view == mUser ? R.drawable.background_button : 0);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (mFocused == null) return false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                focus(mLogo);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                focus(mUser);
                return true;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                MainActivity activity = (MainActivity) getContext();
                if (mFocused == mUser) activity.startLogin();
                else activity.uiLayout.showLeft();
                return true;
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mFocused != null && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER);
    }
}
