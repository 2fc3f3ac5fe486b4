/*
 * A plain frame that grows by 5% when it gains focus and, on API 21 and later, also rises by a
 * translation Z of 10 pixels; both changes animate back over 150 ms when focus leaves.
 */
package tv.zaltato.android.view;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AuthBtn extends FrameLayout {

    public AuthBtn(Context context) {
        super(context);
        init();
    }

    public AuthBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        getAttr(context, attrs);
        init();
    }

    public AuthBtn(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getAttr(context, attrs);
        init();
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

        // translationZ only exists from Lollipop, so older versions animate the scale alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                animate()
                        .translationZ(gainFocus ? 10 : 0)
                        .scaleY(gainFocus ? 1.05f : 1.0f)
                        .scaleX(gainFocus ? 1.05f : 1.0f)
                        .setDuration(150)
                        .start();
        } else {
            animate()
                    .scaleY(gainFocus ? 1.05f : 1.0f)
                    .scaleX(gainFocus ? 1.05f : 1.0f)
                    .setDuration(150)
                    .start();
        }
    }

    /**
     * Empty; only the constructors that take attributes call it, before init.
     */
    private void getAttr(Context context, AttributeSet attrs) {
    }

    /**
     * Empty hook that every constructor runs last.
     */
    private void init() {

    }

}
