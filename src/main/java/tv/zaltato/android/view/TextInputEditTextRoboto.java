/*
 * Text input field whose typeface comes from Typefaces.getTypefase, fed by two TextViewRoboto
 * attributes: a boolean at index 0 and an integer style at index 1. It also records whether the
 * selection has moved since the last fresh key press. onSelectionChanged sets the flag, the first
 * non-repeat onKeyDown clears it, and isChangeSelection reads it.
 */
package tv.zaltato.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.google.android.material.textfield.TextInputEditText;

import tv.zaltato.android.R;
import tv.zaltato.android.utils.Typefaces;

public class TextInputEditTextRoboto extends TextInputEditText {
    /**
     * getAttr is skipped here, so no attribute-driven typeface is applied.
     */
    public TextInputEditTextRoboto(Context context) {
        super(context);
    }

    public TextInputEditTextRoboto(Context context, AttributeSet attrs) {
        super(context, attrs);
        getAttr(context, attrs);
    }

    public TextInputEditTextRoboto(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getAttr(context, attrs);
    }

    private void getAttr(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TextViewRoboto);
        boolean flat = ta.getBoolean(0, false);
        String familyName = "Roboto";
        // Builds a name such as RobotoCondensed-Light.ttf for flag true and style 2; other styles
        // map to -Regular.
        if (flat) familyName += "Condensed";
        int style = ta.getInt(1, 0);
        String fontName;
        switch (style) {
            case 1:
                fontName = familyName + "-Thin.ttf";
                break;
            case 2:
                fontName = familyName + "-Light.ttf";
                break;
            case 3:
                fontName = familyName + "-Medium.ttf";
                break;
            case 4:
                fontName = familyName + "-Bold.ttf";
                break;
            default:
                fontName = familyName + "-Regular.ttf";
                break;
        }
        this.setTypeface(Typefaces.getTypefase(ta.getBoolean(0, false), ta.getInt(1, 0)));
        ta.recycle();
    }

    private boolean mSelectionChange;

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        super.onSelectionChanged(selStart, selEnd);
        mSelectionChange = true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The flag is cleared before super handles the key, so a selection move caused by this
        // same key press sets it again.
        if(event.getRepeatCount() == 0)
            mSelectionChange = false;

        return super.onKeyDown(keyCode, event);
    }

    public boolean isChangeSelection(){
        return mSelectionChange;
    }
}
