/*
 * A frame around a text view whose baseline acts as a keyline. Each layout of the first child
 * recomputes the baseline's offset from this frame's top and reports any change to a listener.
 * Callers can then place the frame so that this baseline lands on a given Y. Focus fades in a
 * highlight background, and a touch shows a ripple drawable from the touch point that is cleared
 * on release or cancel.
 */
package tv.zaltato.android.view;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import tv.zaltato.android.R;

public class ButtonDialog extends FrameLayout implements View.OnLayoutChangeListener {

    /**
     * Offset in pixels of the first child's text baseline from this frame's top; it stays 0 until
     * the first layout.
     */
    private int mKeyline;
    public interface OnKeyLineChangeListener {
        public void onKeyLineChange(View v,int keyLine);
    }
    private tv.zaltato.android.view.ButtonDialog.OnKeyLineChangeListener onKeyLineChangeListener;


    public ButtonDialog(Context context) {
        super(context);
    }

    public ButtonDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ButtonDialog(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Needs a child at index 0 once inflated, because that child's layout changes drive the
        // keyline.
        getChildAt(0).addOnLayoutChangeListener(this);
    }

    /**
     * Expects the first child to be a TextView; otherwise the cast throws.
     */
    public void setText(String text){
        ((TextView)getChildAt(0)).setText(text);
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // top is the child's top inside this frame, so a child top of 12 and a baseline of 30 give
        // a keyline of 42. The listener hears only actual changes.
        if (mKeyline != top+v.getBaseline()){
            mKeyline = top+v.getBaseline();
            if (onKeyLineChangeListener != null){
                onKeyLineChangeListener.onKeyLineChange(this,mKeyline);
            }
        }
    }

    public void setOnKeyLineChangeListener(ButtonDialog.OnKeyLineChangeListener onKeyLineChangeListener) {
        this.onKeyLineChangeListener = onKeyLineChangeListener;
    }

    public void setYByKeyLine(float keyLine) {
        // With a keyline of 42, setYByKeyLine(300) sets Y to 258, which puts the baseline at 300.
        setY(keyLine-mKeyline);
    }

    public float getKeyLineY(){
        // Inverse of setYByKeyLine, in the parent's coordinates.
        return getY()+mKeyline;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        // Cancels a running fade so that it cannot overwrite the color set below.
        if (mBackgroundAnimator != null) {
            mBackgroundAnimator.cancel();
        }

        if (gainFocus){
            // Fades from 0, a fully transparent color, to the hover color over 250 ms.
            mBackgroundAnimator = ValueAnimator.ofObject(new ArgbEvaluator(),
                    0,
                    ContextCompat.getColor(getContext(), R.color.hover_light));
            mBackgroundAnimator.setDuration(250);
            mBackgroundAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setBackgroundColor((Integer)animation.getAnimatedValue());
                }
            });
            mBackgroundAnimator.start();
        }else {
            setBackgroundColor(0);
        }
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }

    private ValueAnimator mBackgroundAnimator;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:{
                // A new ripple drawable is made for each press, centred where the finger went
                // down.
                setBackground(new CustomRippleDrawable(event.getX(),event.getY(), ContextCompat.getColor(getContext(),R.color.hover_light),ContextCompat.getColor(getContext(),R.color.hover)));
            }
            break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:{
                setBackgroundColor(0);
            }
            break;
        }

        // The background changes above leave click handling to the superclass unchanged.
        return super.onTouchEvent(event);
    }
}
