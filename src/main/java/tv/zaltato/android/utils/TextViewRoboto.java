package tv.zaltato.android.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import tv.zaltato.android.R;

/**
 * A TextView in Roboto: condensed or not, and a weight (attributes of the TextViewRoboto set, as
 * for TextInputEditTextRoboto).
 */
public class TextViewRoboto extends AppCompatTextView {

    private int mStyle;

    public TextViewRoboto(Context context) {
        this(context, null);
    }

    public TextViewRoboto(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TextViewRoboto);
        mStyle = ta.getInt(1, 0);
        setCondensed(ta.getBoolean(0, false));
        ta.recycle();
    }

    public void setCondensed(boolean condensed) {
        setTypeface(Typefaces.getTypefase(condensed, mStyle));
    }
}
