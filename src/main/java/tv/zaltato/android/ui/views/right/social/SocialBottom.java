/*
 * A SocialPanel that draws a background with rounded bottom corners and places a vote button. Its
 * size, colour, corner radius and button offsets are interpolated from a compact fraction, where 0
 * is the full-width state. setFraction computes the current width and height, passes them to
 * setBackgroundSize, then places the button. A layout-change listener on the button repeats the
 * placement when the button's bounds change, because its Y depends on its height. setModeFraction
 * rescales only the height, and setMinimum chooses whether the collapsed height starts from zero.
 */
package tv.zaltato.android.ui.views.right.social;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnLayoutChangeListener;

import tv.zaltato.android.R;

public class SocialBottom extends SocialPanel implements OnLayoutChangeListener {

    /**
     * Channels are in argb order (alpha, red, green, blue); colorTo applies at compact fraction 0
     * and colorFrom at fraction 1.
     */
    private static final int[] colorFrom = new int[] {222, 55, 71, 79};
    private static final int[] colorTo = new int[] {255, 84, 110, 122};

    private final float mRadius = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            4, getResources().getDisplayMetrics());
    private SocialBottomButtonWithText mVote;
    private final int mButPaddingBottomMin;
    private final int mButPaddingBottomMax;
    private final int mButPaddingVertMin;
    private final int mButPaddingVertMax;
    private final int mMinHeight;
    private final int mMaxHeight;
    private final int mMinWidth;
    private final int mMaxWidth;
    private final int mMinPadding;
    private float mCompactFraction;
    private boolean mModeMin;
    private int mNowHeight;
    private int mNowWidth;

    public SocialBottom(@NonNull Context context) {
        this(context, null);
    }

    public SocialBottom(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SocialBottom(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mButPaddingBottomMin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                8, getResources().getDisplayMetrics());
        mButPaddingBottomMax = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                16, getResources().getDisplayMetrics());
        mButPaddingVertMin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                16, getResources().getDisplayMetrics());
        mButPaddingVertMax = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                32, getResources().getDisplayMetrics());
        // Minimum and maximum height are both 72 dp, so outside minimum mode the height stays
        // constant as the fraction changes.
        mMaxHeight = mMinHeight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                72, getResources().getDisplayMetrics());
        mMinWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                152, getResources().getDisplayMetrics());
        mMaxWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                448, getResources().getDisplayMetrics());
        mMinPadding = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                4, getResources().getDisplayMetrics());

        // In GradientDrawable corner order, the last four radius entries belong to the bottom
        // corners, so only those start rounded by mRadius.
        setDrawable(new GradientDrawable(), new float[] { 0, 0, 0, 0, mRadius, mRadius, mRadius, mRadius });
        setColor(ContextCompat.getColor(context, R.color.blue_grey_800_87));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mVote = findViewById(R.id.buttonVote);
        mVote.addOnLayoutChangeListener(this);

        // Sizes from layout are not known yet, so the button is placed with the current fraction
        // and placed again by the layout listener.
        setButtonsPositions(mCompactFraction);
    }

    @Override
    void setFraction(float compactFraction, float widthDiff) {
        // In minimum mode the height grows from zero instead of from the 72 dp minimum.
        final float height = mModeMin?0:mMinHeight;
        mCompactFraction = compactFraction;
        final float bigFraction = 1 - compactFraction;

        setX(widthDiff);

        // Example: fraction 0.5 gives a width of 152 + 296 × 0.5 = 300 dp in pixels; in minimum
        // mode the height is 0 + 72 × 0.5 = 36 dp.
        mNowWidth = (int) (mMinWidth + (mMaxWidth - mMinWidth) * (1 - compactFraction));
        mNowHeight = (int) (height + (mMaxHeight - height) * mCompactFraction);

        // The third argument grows with the fraction, from 0 to 4 dp.
        setBackgroundSize(mNowWidth, mNowHeight, (int) (mMinPadding * compactFraction), 0);

        // This equals mRadius times the compact fraction: square corners at 0 and 4 dp corners at
        // 1.
        final float mRadiusNow = mRadius * (1 - bigFraction);
        // Fraction 0 yields argb(255, 84, 110, 122) and fraction 1 yields argb(222, 55, 71, 79),
        // so the background becomes more transparent as it compacts.
        setColorAndCorners(Color.argb(
                (int) (colorFrom[0] + (colorTo[0] - colorFrom[0]) * bigFraction),
                (int) (colorFrom[1] + (colorTo[1] - colorFrom[1]) * bigFraction),
                (int) (colorFrom[2] + (colorTo[2] - colorFrom[2]) * bigFraction),
                (int) (colorFrom[3] + (colorTo[3] - colorFrom[3]) * bigFraction)),
                new float[] { 0, 0, 0, 0, mRadiusNow, mRadiusNow, mRadiusNow, mRadiusNow });

        setButtonsPositions(mCompactFraction);
    }

    @Override
    public void setModeFraction(float modeFraction, float oldFraction) {
        // This replaces the height from setFraction until the next setFraction call; width and
        // padding keep their last values and the button is not moved.
        mNowHeight = (int) (mMaxHeight * modeFraction);

        setBackgroundSize(mNowWidth, mNowHeight, (int) (mMinPadding * mCompactFraction), 0);
    }

    private void setButtonsPositions(float compactFraction) {
        if (mVote != null) {
            mVote.setFraction(mCompactFraction);

            // Example: fraction 0.5 gives a bottom gap of 16 − 8 × 0.5 = 12 dp and a side offset
            // of 32 − 16 × 0.5 = 24 dp, each truncated to whole pixels.
            int butPad = (int) (mButPaddingBottomMax - (mButPaddingBottomMax - mButPaddingBottomMin) * compactFraction);
            // The button's bottom edge sits butPad above the current height, so any change in the
            // button's own height must trigger a new placement.
            mVote.setY(mNowHeight - butPad - mVote.getHeight());
            int butPadVert = (int) (mButPaddingVertMax - (mButPaddingVertMax - mButPaddingVertMin) * compactFraction);
            mVote.setX(butPadVert);
        }
    }

    @Override
    public int getMaxHeight() {
        return mMaxHeight;
    }

    @Override
    public float getVisibleHeight() {
        return mNowHeight;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        setButtonsPositions(mCompactFraction);
    }

    public void setMinimum(boolean minimum) {
        mModeMin = minimum;
        // Reapplies the current fraction at the current X so that the new mode takes effect
        // immediately.
        setFraction(mCompactFraction, getX());
    }

    @Override
    public void setFocused(boolean state) {
        super.setFocused(state);

        // mVote is assigned only in onFinishInflate, so this needs inflation to have finished.
        mVote.setFocused(state);
    }
}
