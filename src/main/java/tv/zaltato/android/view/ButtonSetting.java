/*
 * A focusable settings row holding a title, an optional description and either a switch or a
 * bullet as its check mark. Inflation fixes the row's height and key line once. Focus and
 * setFocused fade the background toward the hover colour, and a touch shows a ripple from the
 * touch point. setCheck drives whichever check view the layout provides, and isFocused reports the
 * flag kept by setFocused.
 */
package tv.zaltato.android.view;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import androidx.core.content.ContextCompat;
import androidx.appcompat.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import tv.zaltato.android.R;
import tv.zaltato.android.utils.MethodSelector;

public class ButtonSetting extends LinearLayout {

    private TextView mTitle, mDescription;
    private ValueAnimator mBackgroundAnimator;
    private boolean mFocused;
    /**
     * Half the row height fixed at inflation, returned by getKeyLine.
     */
    private int mKeyLine;
    /**
     * Set only when the view with id sw is a SwitchCompat; otherwise setCheck falls back to the
     * bullet view.
     */
    SwitchCompat mSwitch;

    public ButtonSetting(Context context) {
        super(context);
    }

    public ButtonSetting(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonSetting(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        mTitle = (TextView) findViewById(R.id.title);
        mDescription = (TextView) findViewById(R.id.description);
        // measure(0, 0) measures with an unspecified spec before the description is hidden, so the
        // fixed height still counts a description the layout shows; a 96 px row gets a key line of
        // 48.
        measure(0, 0);
        int h = getMeasuredHeight();
        getLayoutParams().height = h;
        mKeyLine = h / 2;
        if(mDescription != null){
            mDescription.setVisibility(GONE);
        }
        super.onFinishInflate();

        View s= findViewById(R.id.sw);
        // Layouts without a switch leave mSwitch null.
        if(s instanceof SwitchCompat){
            mSwitch = (SwitchCompat) s;
        }
    }

    public void setTitle(String title){
        mTitle.setText(title);
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        // The running fade is cancelled so it cannot keep writing the background after focus
        // moves.
        if(mBackgroundAnimator != null){
            mBackgroundAnimator.cancel();
        }
        // Gaining focus fades from transparent (0) to hover_light over 250 ms; losing it clears
        // the background at once.
        if(gainFocus){
            mBackgroundAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), 0, ContextCompat.getColor(getContext(),  R.color.hover_light));
            mBackgroundAnimator.setDuration(250);
            mBackgroundAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    setBackgroundColor((Integer)animator.getAnimatedValue());
                }
            });
            mBackgroundAnimator.start();
        }else{
            setBackgroundColor(0);
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    public void setDescription(String descr){
        // Null or empty text leaves the description as it was, which is hidden after inflation
        // unless text was set earlier.
        if(descr != null && !descr.equals("")){
            mDescription.setText(descr);
            mDescription.setVisibility(VISIBLE);
        }
    }

    public int getKeyLine(){
        return mKeyLine;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A press swaps the background for a ripple centred on the touch point; release or cancel
        // resets it to transparent, which also drops any focus colour.
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                setBackground(new CustomRippleDrawable(
                        event.getX(), event.getY(),
                        ContextCompat.getColor(getContext(), R.color.hover_light),
                        ContextCompat.getColor(getContext(),R.color.hover)
                        )
                );
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                setBackgroundColor(0);
                break;
        }
        return super.onTouchEvent(event);
    }

    public void setCheck(boolean active) {
        // Without a switch, the view with id bullet is made visible and shown fully opaque or
        // fully transparent, so it keeps its space either way.
        if(mSwitch != null){
            mSwitch.setChecked(active);
            mSwitch.refreshDrawableState();
        }else {
            View v = findViewById(R.id.bullet);
            v.setAlpha(active ? 1f : 0f);
            v.setVisibility(VISIBLE);
        }
    }

    /**
     * Reports the flag set by setFocused, not the view's own focus state.
     */
    @Override
    public boolean isFocused() {
        return mFocused;
    }

    public void setFocused(boolean active) {
        if(mBackgroundAnimator != null){
            mBackgroundAnimator.cancel();
        }
        mFocused = active;
        // The fade only runs when MethodSelector reports type 2; any other type, and deactivation,
        // just clear the background.
        if(active && MethodSelector.getInstance().getType() == 2){
            mBackgroundAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), 0, ContextCompat.getColor(getContext(),  R.color.hover_light));
            mBackgroundAnimator.setDuration(250);
            mBackgroundAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animator) {
                    setBackgroundColor((Integer)animator.getAnimatedValue());
                }
            });
            mBackgroundAnimator.start();
        }else{
            setBackgroundColor(0);
        }
    }
}
