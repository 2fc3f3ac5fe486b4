/*
 * Base page for the right-side panel: a FrameLayout whose overridable hooks (focus, open fraction,
 * open/close, active channel, avatar change) do nothing by default. Its visible size is taken from
 * the first child's layout params, and it consumes DPAD_DOWN so that key never leaves the page.
 */
package tv.zaltato.android.ui.views.right;

import android.content.Context;
import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.ViewParent;
import android.widget.FrameLayout;

public class RightPage extends FrameLayout {

    protected boolean mVisible;

    public RightPage(@NonNull Context context) {
        this(context, null);
    }

    public RightPage(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs, 0);

        // Lets children draw outside the page's bounds; both constructors that take attributes set
        // this.
        setClipChildren(false);
    }

    public RightPage(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClipChildren(false);
    }

    public void setFocused(boolean state) {

    }

    public void onOpenFraction(float oldFraction, float fraction) {
    }

    public int getVisibleWidth() {
        // Reads the requested layout width, so it can be the MATCH_PARENT (-1) or WRAP_CONTENT
        // (-2) constant rather than pixels; 0 when there are no children.
        return (getChildCount() > 0) ? getChildAt(0).getLayoutParams().width : 0;
    }

    public void setCompact(boolean state) {
        // Does nothing unless the direct parent is a RightView.
        ViewParent parent = getParent();
        if (parent instanceof RightView) {
            ((RightView) parent).setCompactInternal(state);
        }
    }

    public void setVisible(boolean state) {
        mVisible = state;
    }

    public boolean getVisible() {
        return mVisible;
    }

    /**
     * Returns false by default, so subclasses opt in to handling a touch-down.
     */
    public boolean onTouchDown() {
        return false;
    }

    /**
     * Consumes DPAD_DOWN, passes other keys on.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // DPAD_DOWN is consumed on both key down and key up so neither half of the press reaches
        // the parent.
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

    public void onRightOpen() {

    }

    public void onRightClose() {

    }

    public void setActiveChannel(int activeChannelId) {

    }

    public void onAvatarChange() {

    }

    public int getVisibleHeight() {
        return (getChildCount() > 0) ? getChildAt(0).getLayoutParams().height : 0;
    }

}
