/*
 * Full-screen FrameLayout that acts as a dismissible pop-up layer: the back key or any touch
 * removes it from its parent, and confirm and up/down keys are passed to its single child.
 */
package tv.zaltato.android.ui.views.top;

import android.content.Context;
import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

public class PopUpPanel extends FrameLayout {

    public PopUpPanel(@NonNull Context context) {
        this(context, null);
    }

    public PopUpPanel(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PopUpPanel(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Matching the parent in both directions lets it cover the whole area and receive touches
        // anywhere within it.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back reports the key as handled once the panel is removed.
        boolean result = true;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                selfRemove();
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_ENTER:
                // Keys are forwarded only when exactly one child is present; the case then falls
                // through to the default, so super.onKeyUp also runs and its result is returned.
                if (getChildCount() == 1){
                    getChildAt(0).onKeyUp(keyCode, event);
                }
            default:
                result = super.onKeyUp(keyCode, event);
        }
        return result;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        selfRemove();
        return super.onTouchEvent(event);
    }

    /**
     * Detaches the panel from its parent; does nothing when the parent is not a ViewGroup.
     */
    public void selfRemove() {
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup)
            ((ViewGroup) parent).removeView(PopUpPanel.this);
    }
}
