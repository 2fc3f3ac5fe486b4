/*
 * Abstract FrameLayout base for the social panels that owns a SocialPanelBackground, set as its
 * background, and forwards size, width and colour calls to it. Subclasses choose the wrapped
 * drawable with setDrawable, which must happen before the first size change or any background
 * setter, since those use mBackground directly. Subclasses also implement the compact-fraction,
 * height and mode hooks the container calls.
 */
package tv.zaltato.android.ui.views.right.social;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public abstract class SocialPanel extends FrameLayout {

    /**
     * Package-visible so subclasses read and update the active channel id directly.
     */
    int mChannelId;
    private boolean mFocused;
    private SocialPanelBackground mBackground;

    public SocialPanel(@NonNull Context context) {
        this(context, null);
    }

    public SocialPanel(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SocialPanel(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    protected void setDrawable(Drawable drawable) {
        // Each call replaces the background wrapper, so sizes set earlier on the old one are not
        // kept.
        mBackground = new SocialPanelBackground(drawable);
        setBackground(mBackground);
    }

    protected void setDrawable(GradientDrawable drawable, float[] radii) {
        mBackground = new SocialPanelBackground(drawable, radii);
        setBackground(mBackground);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Sizes the background from the view only on the first real layout, when the old width or
        // height was 0. Later sizes come from subclasses through setBackgroundSize or
        // setBackgroundWidth.
        if (oldh == 0 || oldw == 0) {
            mBackground.setSize(w, h, 0, 0);
        }
    }

    public void setBackgroundWidth(final int width) {
        mBackground.setWidth(width);
    }

    public void setBackgroundWidth(final int width, final int paddingLeft) {
        mBackground.setWidth(width, paddingLeft);
    }

    public void setBackgroundSize(final int w, final int h, final int leftPadding, final int topPadding) {
        mBackground.setSize(w, h, leftPadding, topPadding);
    }

    public void setOpenFraction(float fraction) {

    }

    public void setColor(final int argb) {
        mBackground.setColor(argb);
    }

    public void setColorAndCorners(final int argb, final float[] radii) {
        mBackground.setColorAndCorners(argb, radii);
    }


    public void setFocused(boolean state) {
        // Only records the state; drawing a focus effect is left to subclasses.
        if (mFocused != state) {
            mFocused = state;
        }
    }

    public void setChannelId(int mActiveChannelId) {
        mChannelId = mActiveChannelId;
    }

    public void showFocus(boolean state) {

    }

    public void setActiveChannel(int activeChannelId) {
    }



    /**
     * Called with 0 for fully expanded and 1 for fully compact; widthDiff is applied by the
     * implementation.
     */
    abstract void setFraction(final float compactFraction, final float widthDiff);

    public abstract int getMaxHeight();

    public abstract float getVisibleHeight();

    public abstract void setModeFraction(float modeFraction, float oldFraction);
}
