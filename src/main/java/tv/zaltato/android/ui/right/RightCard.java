/*
 * Shows one drawable in a FrameLayout and scales it to mark focus. The one-argument constructor
 * first chains to the attribute-reading constructor, then builds a 250dp square ImageView. Only
 * that path creates an image; the other constructors leave mImg null, and updateImg then does
 * nothing. setImg stores a drawable id and applies it, and the image's own layout listener applies
 * it again on every layout change. setFocus scales the first child, which is that image, on top of
 * the card's own fixed scale.
 */
package tv.zaltato.android.ui.right;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import tv.zaltato.android.R;

public class RightCard extends FrameLayout implements View.OnLayoutChangeListener {

    /**
     * The card itself keeps this scale. With the child also at 0.9, an unfocused image shows at
     * 0.81 of its size and a focused one at 0.9.
     */
    private static final float FOCUS_SCALE = 0.9f;

    private ImageView mImg;
    /**
     * Drawable resource id. A value of 0 means no image has been set, and updateImg skips it.
     */
    private int mImgId;

    private String mName = "";

    protected final Handler mHandler = new Handler();

    protected boolean mOpenState = false;

    protected int mOpenW, mOpenH, mCloseW, mCloseH;

    public RightCard(Context context) {
        this(context, null);

        // Runs after the three-argument constructor has already read the styled sizes.
        mImg = new ImageView(getContext());
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics()),
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics()));
        mImg.setLayoutParams(lp);
        setScaleX(FOCUS_SCALE);
        setScaleY(FOCUS_SCALE);
        mImg.addOnLayoutChangeListener(this);
        addView(mImg);
    }

    public RightCard(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RightCard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Reads indices 0 to 3 of the RightCard styleable into the open and close sizes, each 0
        // when absent. The array is recycled in finally even if a read throws.
        final TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs, R.styleable.RightCard, 0, 0);

        try {
            mOpenH = a.getDimensionPixelSize(1, 0);
            mOpenW = a.getDimensionPixelSize(0, 0);
            mCloseH = a.getDimensionPixelSize(3, 0);
            mCloseW = a.getDimensionPixelSize(2, 0);
        } catch (Exception e) {
            Log.e(getClass().getName(), "Exception: " + e.getMessage());
        } finally {
            a.recycle();
        }
    }

    /**
     * With remote true, nothing changes. Otherwise focus scales the first child to 1 and unfocus
     * scales it to 0.9, either animated or at once.
     */
    protected void setFocus(boolean focus, boolean animate, boolean remote) {
        View layout = getChildAt(0);
        if (!remote && layout != null) {
            if (animate) {
                layout.animate()
                        .scaleX(focus ? 1f : 0.9f)
                        .scaleY(focus ? 1f : 0.9f)
                        .start();
            } else {
                layout.setScaleX(focus ? 1f : 0.9f);
                layout.setScaleY(focus ? 1f : 0.9f);
            }
        }
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        updateImg();
    }

    /**
     * Ids other than the four listed drawables leave mName as it was, but they are still stored
     * and shown.
     */
    public void setImg(int id, int rootY) {
        switch (id) {
            case R.drawable.right_root_balance:
                mName = "balance";
                break;
            case R.drawable.right_root_account:
                mName = "account";
                break;
            case R.drawable.right_root_devices:
                mName = "devices";
                break;
            case R.drawable.right_root_services:
                mName = "services";
                break;
        }
        mImgId = id;
        updateImg();
    }

    public void onInvisible() {
    }

    private void updateImg() {
        if (mImgId != 0 && mImg != null) {
            mImg.setImageResource(mImgId);
        }
    }


}
