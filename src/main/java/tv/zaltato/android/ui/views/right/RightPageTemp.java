/*
 * Test page that places a 100×100 px translucent red box at the right edge, containing a text view
 * that shows the last focus state passed to setFocused. Apart from that label, its overrides
 * repeat RightPage's behavior: size from the first child's layout params, compact requests
 * forwarded to a RightView parent, and DPAD_DOWN consumed.
 */
package tv.zaltato.android.ui.views.right;

import android.content.Context;
import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.TextView;

public class RightPageTemp extends RightPage {

    /**
     * A separate field from RightPage's mVisible; the setVisible and getVisible overrides here
     * read and write only this one.
     */
    protected boolean mVisible;
    TextView mFocus;
    TextView mSize;
    TextView mMode;


    public RightPageTemp(@NonNull Context context) {
        this(context, null);
    }

    public RightPageTemp(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RightPageTemp(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        LinearLayout v = new LinearLayout(context);
        // 0x77 alpha makes the red box roughly half transparent.
        v.setBackgroundColor(0x77ff0000);

        // Fixed 100×100 pixels pinned to the right, so getVisibleWidth and getVisibleHeight both
        // return 100 here.
        LayoutParams p = new LayoutParams(100, 100);
        p.gravity = Gravity.RIGHT;
        mFocus = new TextView(context);
        v.addView(mFocus);
        v.setLayoutParams(p);
        addView(v);
    }

    @Override
    public void setFocused(boolean state) {
        // Null check, as the superclass constructor runs before mFocus is created; the label reads
        // e.g. "Focus: true".
        if (mFocus != null)
            mFocus.setText("Focus: " + state);
    }

    @Override
    public int getVisibleWidth() {
        // Same rule as the base class; with the box added in the constructor this yields 100.
        return (getChildCount() > 0) ? getChildAt(0).getLayoutParams().width : 0;
    }

    @Override
    public void setCompact(boolean state) {
        ViewParent parent = getParent();
        if (parent instanceof RightView) {
            ((RightView) parent).setCompactInternal(state);
        }
    }

    @Override
    public void setVisible(boolean state) {
        mVisible = state;
    }

    @Override
    public boolean getVisible() {
        return mVisible;
    }

    @Override
    public boolean onTouchDown() {
        return false;
    }

    /**
     * Consumes DPAD_DOWN, passes other keys on.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:

                return true;
            default:
                return super.onKeyUp(keyCode, event);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_DOWN:
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onRightOpen() {

    }

    @Override
    public void onRightClose() {

    }

    @Override
    public void setActiveChannel(int activeChannelId) {

    }

    @Override
    public void onAvatarChange() {

    }

    @Override
    public int getVisibleHeight() {
        // The box is the only child, so this is its fixed height of 100.
        return (getChildCount() > 0) ? getChildAt(0).getLayoutParams().height : 0;
    }
}
