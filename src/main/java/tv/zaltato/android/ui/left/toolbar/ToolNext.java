/*
 * Toolbar toggle that switches between two labels. Each Ok flips the active flag, turns the image
 * half a turn and slides one label up out of view while the other slides into place. The base
 * class sets text and img before it calls init, so init only has to look up the second label.
 */
package tv.zaltato.android.ui.left.toolbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.TextView;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.utils.ActionAnalytics;

public class ToolNext extends ToolView {
    private TextView text2;

    @Override
    public void setShowMode(int show) {
        // Modes 1 to 3 show the view and mode 4 hides it. Any other value leaves the visibility as
        // it was.
        switch (show) {
            case 1:
            case 2:
            case 3:
                setVisibility(VISIBLE);
                break;
            case 4:
                setVisibility(GONE);
        }
    }

    /**
     * Sets only the two label strings. It does not reset the active flag or move the labels back.
     */
    @Override
    public void refresh() {
        ((TextView) findViewById(R.id.text)).setText(getResources().getString(R.string.list_bar_next));
        ((TextView) findViewById(R.id.text2)).setText(getResources().getString(R.string.list_bar_now));
    }

    @Override
    protected void init() {
        text2 = (TextView) findViewById(R.id.text2);
    }

    public ToolNext(Context context) {
        super(context);
    }

    public ToolNext(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolNext(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    void internalDestroy() {
        text2 = null;
    }

    @Override
    public void Ok() {
        // Turning off: the image dims to 0.3 and rotates from 180 back to 0 degrees. The first
        // label returns to translationY 0, and the second drops by its own height out of view.
        if (active) {
            OttApplication.getInstance().sendEvent("toolbar", "next", "set show now");
            ActionAnalytics.getInstance().onAction(ActionAnalytics.Actions.TOOLBAR_NOW, null);
            setActive(false);
            img.animate().alpha(0.3f).withLayer().start();
            RotateAnimation rotate = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(300);
            // Fill-after holds the image at the end angle once the 300 ms rotation ends, so the
            // turned state stays on screen.
            rotate.setFillAfter(true);
            img.startAnimation(rotate);

            text.animate().translationY(0).start();
            text2.animate().translationY(text2.getHeight()).start();
        } else {
            OttApplication.getInstance().sendEvent("toolbar", "next", "set show next");
            ActionAnalytics.getInstance().onAction(ActionAnalytics.Actions.TOOLBAR_NEXT, null);
            setActive(true);
            img.animate().alpha(1f).withLayer().start();
            RotateAnimation rotate = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(300);
            rotate.setFillAfter(true);
            img.startAnimation(rotate);

            // The first label moves up by its own height, for example to -40 for a label 40 pixels
            // tall. The second returns to 0, so the two labels swap places.
            text.animate().translationY(-text.getHeight()).start();
            text2.animate().translationY(0).start();
        }
    }
}
