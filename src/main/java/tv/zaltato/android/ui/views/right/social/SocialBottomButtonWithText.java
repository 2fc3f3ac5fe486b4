/*
 * A linear layout button whose text child slides right by the text's own width times a compact
 * fraction. The overridden setX and getX shift the whole view, so coordinates passed in and read
 * back are measured at the text rather than at the layout's edge. setY and getY likewise measure
 * from inside the top padding. setFocused swaps a button background drawable in or out.
 */
package tv.zaltato.android.ui.views.right.social;

import android.content.Context;
import androidx.annotation.AttrRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.zaltato.android.R;

public class SocialBottomButtonWithText extends LinearLayout {

    private ImageView mImage;
    private TextView mText;
    private float mTextX;
    private float mCompactFraction;
    private float xDiff;

    public SocialBottomButtonWithText(@NonNull Context context) {
        this(context, null);
    }

    public SocialBottomButtonWithText(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SocialBottomButtonWithText(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mText = findViewById(R.id.text);
    }

    @Override
    public void setX(float x) {
        // Example: with mTextX 30 and left padding 10, setX(100) moves the layout itself to 60.
        super.setX(x - mTextX - getPaddingLeft());
    }

    @Override
    public void setY(float y) {
        super.setY(getPaddingTop() + y);
    }

    @Override
    public float getY() {
        return super.getY() - getPaddingTop();
    }

    @Override
    public float getX() {
        return super.getX() + mTextX;
    }

    public void setFraction(float compactFraction) {
        mCompactFraction = compactFraction;
        updateX();
    }

    private void updateX() {
        if (mText != null) {
            // Changes only when setFraction is called, so setX and getX use the offset from the
            // last call; until the text is found it stays 0.
            mTextX = mText.getWidth() * mCompactFraction;
            mText.setX(mTextX);
        }
    }

    public void setFocused(boolean state) {
        setBackground(state? ContextCompat.getDrawable(getContext(), R.drawable.background_button): null);
    }
}
