/*
 * A text field with a floating hint label, an optional trailing image button and an underline,
 * laid out by hand inside a FrameLayout. The constructor builds the edit text, hint and button
 * from styled attributes, and onMeasure and onLayout leave room above the field for the hint and
 * place the button at its right end. Focus changes on the edit text animate a shared fraction
 * between 0 and 1, which updateHint and the underline drawable read to blend the hint colour, lift
 * and shrink the hint and thicken the line. While focused, a transparent overlay in the activity's
 * uiFrame clears focus on touches outside the field.
 */
package tv.zaltato.android.view;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import com.google.android.material.textfield.TextInputEditText;
import androidx.core.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.lang.reflect.Field;

import tv.zaltato.android.R;
import tv.zaltato.android.utils.Typefaces;

public class TextInput extends FrameLayout implements View.OnFocusChangeListener, View.OnClickListener {
    private final TextInputEditText mTextInput;
    private final BackDrawable mBackDrawable;
    private final TextView mHintText;

    /**
     * Idle and focused hint colours; updateHint blends between them per channel, and the underline
     * uses the same result.
     */
    private int mHintColor = 0xAAFFFFFF;
    private int mHintColorActive = 0xEE0097A7;
    /**
     * Hint animation progress: 0 idle, 1 when fully focused or raised; read by updateHint and
     * BackDrawable.
     */
    private float mHintFraction = 0f;
    ValueAnimator mHintAnimator;
    private boolean mFocus;
    private ImageView mBtn;
    private View mOverlay;
    /**
     * True while D-pad focus sits on the trailing button rather than the text; the key listener
     * routes keys by it.
     */
    private boolean mBtnActive;


    public TextInput(@NonNull Context context) {
        this(context, null);
    }

    public TextInput(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextInput(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Attributes are read by index: 0 condensed face, 1 weight, 2 button image, 3 hint text
        // and 5 text size in pixels, defaulting to 8.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TextInput);

        String name = "Roboto";

        if(a.getBoolean(0, false))
            name += "Condensed";

        switch (a.getInt(1, 0)) {
            case 0:
                name += "-Regular.ttf";
                break;
            case 1:
                name += "-Thin.ttf";
                break;
            case 2:
                name += "-Light.ttf";
                break;
            case 3:
                name += "-Medium.ttf";
                break;
            case 4:
                name += "-Bold.ttf";
                break;
            default:
                name += "-Regular.ttf";
                break;
        }

        mTextInput = new TextInputEditText(context);
        mTextInput.setTypeface(Typefaces.getTypefase(a.getBoolean(0, false), a.getInt(1, 0)));
        mTextInput.setSingleLine(true);
        // The cursor starts in the idle hint colour.
        setCursorColor(mTextInput, mHintColor);
        mHintText = new TextView(context);
        mHintText.setTypeface(Typefaces.getTypefase(a.getBoolean(0, false), a.getInt(1, 0)));

        mHintText.setText(a.getString(3));
        mHintText.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimensionPixelSize(5, 8));
        mTextInput.setTextSize(TypedValue.COMPLEX_UNIT_PX, a.getDimensionPixelSize(5, 8));
        mTextInput.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent) {
                if(!mBtnActive){
                    // Right only moves to the button on the first down event, with no selection,
                    // the caret at the end of the text and the button present and shown; otherwise
                    // the key reaches the edit text as usual.
                    if(i == KeyEvent.KEYCODE_DPAD_RIGHT){
                        if (    keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
                                keyEvent.getRepeatCount() == 0 &&
                                mTextInput.getSelectionStart() == mTextInput.getSelectionEnd() &&
                                mTextInput.getSelectionStart() == mTextInput.getText().length() &&
                                mBtn != null && mBtn.getVisibility() != GONE
                            ){
                            mBtnActive = true;
                            mBtn.setBackgroundColor(0x26FFFFFF);
                            mTextInput.setCursorVisible(false);
                            return true;
                        }
                    }
                }else{
                    switch(i) {
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            if(keyEvent.getAction() == KeyEvent.ACTION_UP ){
                                onClick(mBtn);
                            }
                            break;
                        // Left deactivates on both down and up events and restores the caret.
                        case KeyEvent.KEYCODE_DPAD_LEFT:
                            mBtnActive = false;
                            mBtn.setBackgroundColor(0);
                            mTextInput.setCursorVisible(true);
                            break;
                        case KeyEvent.KEYCODE_BACK:
                            // Back on release leaves the button and clears the field's focus,
                            // which starts the hint's return animation through onFocusChange.
                            if(keyEvent.getAction() == KeyEvent.ACTION_UP ){
                                mBtnActive = false;
                                mBtn.setBackgroundColor(0);
                                mTextInput.clearFocus();
                                mTextInput.setCursorVisible(true);
                            }
                            break;
                    }
                    // While the button is active every key is consumed
                    return true;
                }
                return false;
            }
        });
        // A missing attribute yields -1, so the button exists only for a positive resource id; it
        // stays hidden until enableButton(true).
        int btnResId = a.getResourceId(2, -1);
        mTextInput.setOnFocusChangeListener(this);
        // The edit text's own background is removed so BackDrawable's underline is the only line
        // drawn.
        mTextInput.setBackground(null);
        mBackDrawable = new BackDrawable();
        setBackground(mBackDrawable);

        addView(mTextInput);
        addView(mHintText);
        if(btnResId > 0){
            mBtn = new ImageView(context);
            mBtn.setImageResource(btnResId);
            mBtn.setOnClickListener(this);
            mBtn.setVisibility(GONE);
            addView(mBtn);
        }

        a.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The field sits a third of the hint height lower, the same extra height onMeasure adds,
        // giving the raised hint room above it.
        mTextInput.setY(mHintText.getHeight()/3);
        if(mBtn != null) {
            // The button's bottom lines up with the field's bottom and its right edge with the
            // right padding.
            mBtn.setY(mTextInput.getBottom() - mBtn.getHeight());
            mBtn.setX(getWidth() - getPaddingRight() - mBtn.getWidth());
        }
        // Re-applied after layout because the hint's start position depends on the field's new Y
        // and both baselines.
        updateHint(mTextInput.getText().length() == 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        mTextInput.measure(
                MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST)
        );

        mHintText.measure(
                MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST)
        );
        // A visible button is a square half the field's height, and the field is measured again
        // narrower by that size; a 60 px field gives a 30 px button with 5 px padding and 30 px
        // less field width.
        if(mBtn != null && mBtn.getVisibility() != GONE){
            final int btnSize = mTextInput.getMeasuredHeight()/2;
            mBtn.measure(
                    MeasureSpec.makeMeasureSpec(btnSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(btnSize, MeasureSpec.EXACTLY)
            );
            mTextInput.measure(
                    MeasureSpec.makeMeasureSpec(widthSize - btnSize, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST)
            );
            int padding = btnSize/6;
            mBtn.setPadding(padding,padding, padding, padding);
        }
        // Height is the field plus a third of the hint, matching the offset in onLayout; the
        // parent's height mode is not consulted.
        heightSize = mTextInput.getMeasuredHeight() + mHintText.getMeasuredHeight()/3;

        setMeasuredDimension(widthSize, heightSize);
    }

    private void updateHint(boolean moveHint) {
        int hintColor = mHintColor;
        // Only while focused does the colour move toward the active one: each channel shifts by
        // fraction times its difference, so at 0.5 alpha goes from 170 to 170 + 34 = 204 and red
        // from 255 to 255 + (int)(-127.5) = 128.
        if(mFocus) {
            int aDiff = Color.alpha(mHintColorActive) - Color.alpha(mHintColor);
            int rDiff = Color.red(mHintColorActive) - Color.red(mHintColor);
            int gDiff = Color.green(mHintColorActive) - Color.green(mHintColor);
            int bDiff = Color.blue(mHintColorActive) - Color.blue(mHintColor);

            hintColor = Color.argb(
                    Color.alpha(mHintColor) + (int) (mHintFraction * aDiff),
                    Color.red(mHintColor) + (int) (mHintFraction * rDiff),
                    Color.green(mHintColor) + (int) (mHintFraction * gDiff),
                    Color.blue(mHintColor) + (int) (mHintFraction * bDiff)
            );
        }

        mHintText.setTextColor(hintColor);
        mBackDrawable.setColor(hintColor);
        // The hint travels from where its baseline meets the field's baseline up to y 0 while
        // shrinking to half size; the top-left pivot keeps it on the left edge.
        if(moveHint) {
            float start = mTextInput.getY()+(mTextInput.getBaseline() - mHintText.getBaseline());
            float end = 0;
            mHintText.setY(start + mHintFraction * (end - start));
            mHintText.setPivotX(0);
            mHintText.setPivotY(0);
            mHintText.setScaleX(1 - (float)0.5 * mHintFraction );
            mHintText.setScaleY(1 - (float)0.5 * mHintFraction );
        }

    }

    /**
     * Reads TextView's private cursor fields by reflection and replaces the editor's cursor
     * drawables with a tinted copy of the cursor resource; any exception is swallowed and the
     * default cursor stays.
     */
    public static void setCursorColor(EditText view, @ColorInt int color) {
        try {
            // Get the cursor resource id
            Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
            field.setAccessible(true);
            int drawableResId = field.getInt(view);

            // Get the mEditor
            field = TextView.class.getDeclaredField("mEditor");
            field.setAccessible(true);
            Object editor = field.get(view);

            // Get the drawable and set a color filter
            Drawable drawable = ContextCompat.getDrawable(view.getContext(), drawableResId);
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            // Both slots get the same tinted drawable.
            Drawable[] drawables = {drawable, drawable};

            // Set the drawables
            field = editor.getClass().getDeclaredField("mCursorDrawable");
            field.setAccessible(true);
            field.set(editor, drawables);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(v.equals(mTextInput)) onFocusInput(hasFocus);
    }

    protected void onFocusInput(boolean hasFocus) {
        mFocus = hasFocus;
        // Cancelling and restarting from the current fraction lets a mid-animation focus change
        // reverse smoothly instead of jumping.
        if(mHintAnimator != null) mHintAnimator.cancel();
        // Captured once at the focus change, so with text present only the colour and underline
        // animate while the hint stays raised.
        final boolean moveHint = mTextInput.getText().length() == 0;
        mHintAnimator = ValueAnimator.ofFloat(mHintFraction, hasFocus ? 1 : 0);

        mHintAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mHintFraction = (float) animation.getAnimatedValue();
                updateHint(moveHint);
            }
        });
        // Gaining focus animates over 200 ms, losing it over 150 ms.
        mHintAnimator.setDuration(hasFocus ? 200 : 150);
        mHintAnimator.start();
        if(hasFocus) {
            addOverlay();
        }else{
            removeOverlay();
        }
    }

    private void removeOverlay() {
        if(mOverlay != null) {
            // The context must be an Activity; mOverlay is only cleared when uiFrame is found as a
            // ViewGroup.
            View v = ((Activity)getContext()).findViewById(R.id.uiFrame);
            if(v instanceof ViewGroup) {
                ((ViewGroup) v).removeView(mOverlay);
                mOverlay = null;
            }
        }
    }

    private void addOverlay() {
        View v = ((Activity)getContext()).findViewById(R.id.uiFrame);
        if(v instanceof ViewGroup){
            // The overlay becomes uiFrame's last child, so it sees touches first; it stays
            // transparent so nothing behind it is hidden.
            mOverlay = new View(getContext());
            mOverlay.setBackgroundColor(0);
            mOverlay.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    int[] pos = new int[2];
                    mTextInput.getLocationOnScreen(pos);
                    float x = motionEvent.getRawX();
                    float y = motionEvent.getRawY();
                    // A touch outside the field's on-screen bounds hides the soft keyboard and
                    // clears focus, which removes the overlay again.
                    if(!(x >= pos[0] && x <= pos[0] + mTextInput.getWidth() && y >= pos[1] && y <= pos[1] + mTextInput.getHeight())){
                        final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        if (imm != null && imm.isActive(mTextInput))
                            imm.hideSoftInputFromWindow(mTextInput.getWindowToken(), 0);
                        mTextInput.clearFocus();
                    }
                    // Returning false leaves the touch unconsumed by the listener.
                    return false;
                }
            });
            ((ViewGroup)v).addView(mOverlay);
        }
    }

    // Button implementation
    @Override
    public void onClick(View view) {
        // Reached from a button tap and from ENTER or D-pad centre released while the button is
        // active.
        onButtonClick();
    }

    /**
     * Does nothing here; protected so a subclass can supply the button's action.
     */
    protected void onButtonClick(){

    }

    public EditText getInput(){
        return mTextInput;
    }

    public void setText(String value){
        // Non-empty text raises the hint at once, without animation, before the text is set; null
        // or empty text leaves the hint where it is.
        if(value != null && value.length() > 0){
            mHintFraction = 1;
            updateHint(true);
        }
        mTextInput.setText(value);
    }

    public void enableButton(boolean enable){
        if(mBtn != null){
            // Showing or hiding the button switches onMeasure's branch, so the field's width
            // follows.
            mBtn.setVisibility(enable ? VISIBLE : GONE);
        }
    }

    public void setHint(String str) {
        mHintText.setText(str);

    }

    public void setHint(int id) {
        mHintText.setText(id);
    }

    /**
     * Underline drawn as the container's background, in the colour updateHint passes to setColor.
     */
    private class BackDrawable extends Drawable {
        Paint p = new Paint();

        public BackDrawable() {
            p.setColor(mHintColorActive);
        }

        @Override
        public void draw(@NonNull Canvas canvas) {
            // Stroke grows from 1 to 3 px with the fraction while focused, 2 px at 0.5, and stays
            // 1 px otherwise; the line spans the paddings 2 px below the field.
            p.setStrokeWidth(1f+(mFocus ? mHintFraction * 2 : 0));
            canvas.drawLine(
                    getPaddingLeft(), mTextInput.getBottom()+2,
                    getWidth()-getPaddingRight(), mTextInput.getBottom()+2,
                    p
            );

        }

        /**
         * Alpha and colour filters are not applied to this drawable.
         */
        @Override
        public void setAlpha(@IntRange(from = 0, to = 255) int i) {

        }

        @Override
        public void setColorFilter(@Nullable ColorFilter colorFilter) {

        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSPARENT;
        }

        public void setColor(int color) {
            p.setColor(color);
            // invalidateSelf makes the host redraw the line in the new colour.
            invalidateSelf();
        }
    }
}
