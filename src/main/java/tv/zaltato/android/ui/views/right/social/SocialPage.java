/*
 * Page for the right-hand area that inflates a SocialWrapper, keeps it aligned to its right edge
 * and forwards visibility, compact state, focus, touch, avatar, channel and key events to it. Key
 * events go to the wrapper first. Key-down is always consumed. On key-up, unhandled up/down in
 * compact mode switch the wrapper's min mode and leave compact mode. Size and width changes re-run
 * updatePanelsPositions, which recomputes the wrapper's x.
 */
package tv.zaltato.android.ui.views.right.social;

import android.content.Context;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;

import tv.zaltato.android.R;
import tv.zaltato.android.ui.views.right.RightPage;

public class SocialPage extends RightPage implements View.OnLayoutChangeListener {

    /**
     * The single child holding the social panels; inflated once in the constructor.
     */
    private final SocialWrapper mWrapper;
    /**
     * Mirrors the last setCompact value so key-up handling can choose how to leave compact mode.
     */
    private boolean mCompact;

    public SocialPage(@NonNull final Context context) {
        this(context, null);
    }

    public SocialPage(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs, 0);

        // Inflated without attaching, then added explicitly, so the layout's own params are used
        // when it is added to this page.
        mWrapper = (SocialWrapper) LayoutInflater.from(context).inflate(R.layout.right_social, SocialPage.this, false);
        mWrapper.addOnLayoutChangeListener(this);
        addView(mWrapper);
    }

    @Override
    public void setCompact(boolean state) {
        super.setCompact(state);
        mCompact = state;
        // mVisible is the visibility flag kept by RightPage; the wrapper gets it alongside the new
        // compact state.
        mWrapper.setCompact(state, mVisible);
        // Compacting can change the wrapper's width, so its x is recomputed straight away.
        updatePanelsPositions();
    }

    @Override
    public void setVisible(final boolean state) {
        super.setVisible(state);
        mWrapper.setVisible(state);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }


    @Override
    public void onAvatarChange() {
        super.onAvatarChange();
        mWrapper.setUserLogo();
    }

    @Override
    public int getVisibleWidth() {
        // Both sizes come from the wrapper's declared layout params, not from its measured size.
        return mWrapper.getLayoutParams().width;
    }

    @Override
    public int getVisibleHeight() {
        return mWrapper.getLayoutParams().height;
    }


    @Override
    public void setFocused(final boolean state) {
        // Focus goes only to the wrapper; the superclass is not called.
        mWrapper.setFocused(state);
    }

    @Override
    public boolean onTouchDown () {
        return mWrapper.onTouchDown();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        if (!mWrapper.onKeyDown(keyCode, event)) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    break;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    break;
            }
        }
        // Every key-down is reported as handled, whether or not the wrapper or the switch used it.
        return true;
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // Stays true for keys handled here; only up while expanded, or an unhandled default key,
        // turns it false.
        boolean handled = true;
        if (!mWrapper.onKeyUp(keyCode, event)) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Up while compact selects min mode and expands; up while already expanded is
                    // left for the parent.
                    if (mCompact) {
                        setMinMode(true);
                        setCompact(false);
                    } else {
                        handled = false;
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    // Down while compact expands without min mode; down while expanded is still
                    // reported as handled.
                    if (mCompact) {
                        setMinMode(false);
                        setCompact(false);
                    }
                    break;
                default:
                    handled = super.onKeyUp(keyCode, event);
                    break;
            }
        }

        return handled;
    }


    private void setMinMode(boolean mode) {
        mWrapper.setMinMode(mode);
    }

    @Override
    public void onLayoutChange(final View view, final int left, final int top, final int right, final int bottom, final int oldLeft, final int oldTop, final int oldRight, final int oldBottom) {
        final int w = right - left;
        final int h = bottom - top;
        final int oldW = oldRight - oldLeft;
        final int oldH = oldBottom - oldTop;

        // Only width changes of the wrapper matter, because updatePanelsPositions depends only on
        // the two widths.
        if (w != oldW) {
            updatePanelsPositions();
        }
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            // Passes the page size to the wrapper and re-aligns it; equal sizes are skipped.
            mWrapper.setParentSize(w, h);
            updatePanelsPositions();
        }
    }

    private void updatePanelsPositions() {
        // Right-aligns the wrapper: e.g. a page 1920 wide and a wrapper 480 wide give x = 1440.
        mWrapper.setX(getWidth() - mWrapper.getWidth());
    }

    /**
     * Inner width with horizontal padding removed, e.g. 1920 - 16 - 16 = 1888.
     */
    public int getW() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    @Override
    public void onRightOpen() {
        super.onRightOpen();
        mWrapper.onOpen(true);
    }

    @Override
    public void onRightClose() {
        super.onRightClose();
        // The visibility flag is cleared here as well as telling the wrapper the page closed.
        mVisible = false;
        mWrapper.onOpen(false);
    }

    @Override
    public void setActiveChannel(final int activeChannelId) {
        super.setActiveChannel(activeChannelId);
        mWrapper.setActiveChannel(activeChannelId);
    }
}
