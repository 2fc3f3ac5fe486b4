/*
 * A LinearLayout that works as a focusable button whose background colour fades in when it gains
 * focus or is pressed, and fades out when focus is lost, the touch ends or the finger drags away.
 * onFinishInflate takes the XML background colour as the highlight colour and makes the view
 * transparent. After that, every changeFocus call animates between alpha 0 and alpha 255 of that
 * colour. An optional AuthButtonChanges listener hears every focus change and may consume key
 * events first. Otherwise Enter or D-pad centre fires the click listener on key-up.
 */
package tv.zaltato.android.fragments.auth;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AuthButton extends LinearLayout {
    /**
     * Touch-down position, kept so ACTION_MOVE can measure how far the finger has travelled since
     * the press.
     */
    private float downX, downY;
	/**
	 * Set once the drag passes the slop so the highlight is dropped only once per gesture; reset
	 * on every ACTION_DOWN.
	 */
	private boolean touchMove;
	/**
	 * Text of the last TextView child found at inflation, or null if there was none.
	 */
	private CharSequence text;

    /**
     * Lets an owner observe focus and intercept keys before the view's default handling runs.
     */
    public interface AuthButtonChanges {
        void onFocusChange(boolean focus);
        boolean onKeyDown(int keyCode, KeyEvent event);
        boolean onKeyUp(int keyCode, KeyEvent event);
    }

    /**
     * Highlight colour taken from the inflated background; it stays 0, transparent black, if that
     * background was not a plain ColorDrawable.
     */
    private int mBackgroundColor;
    /**
     * Kept so a new focus change can cancel a fade midway and continue from the colour currently
     * shown.
     */
    private ValueAnimator mBackgroundColorAnimation;
    /**
     * Null until setAuthButtonChangesListener is called; each use checks for null first.
     */
    AuthButtonChanges authButtonChanges;

    public void setAuthButtonChangesListener(AuthButtonChanges listener) {
        authButtonChanges = listener;
    }

    public AuthButton(Context context) {
        super(context);
        init();
    }

    public AuthButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        getAttr(context, attrs);
        init();
    }

    public AuthButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getAttr(context, attrs);
        init();
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        // The listener is told before the fade starts, for both gained and lost focus.
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (authButtonChanges != null) {
            authButtonChanges.onFocusChange(gainFocus);
        }
        changeFocus(gainFocus);
    }

    /**
     * Starts from the colour currently drawn, so an interrupted fade carries on instead of
     * jumping. Gaining focus fades to full alpha over 250 ms and losing it fades to zero alpha
     * over 50 ms, so the highlight appears slowly and vanishes quickly.
     */
    private void changeFocus(boolean gainFocus) {
        if (mBackgroundColorAnimation != null) {
            // Cancelling first stops two animators from writing the background at the same time.
            mBackgroundColorAnimation.cancel();
        }
        int colorFrom;
        Drawable back = getBackground();
        if (back instanceof ColorDrawable) {
            colorFrom = ((ColorDrawable) back).getColor();
        } else {
            // With no readable colour background, the fade starts from the fully transparent form
            // of the highlight colour.
            colorFrom = Color.argb(0, Color.red(mBackgroundColor), Color.green(mBackgroundColor), Color.blue(mBackgroundColor));
        }
        int duration;
        int colorTo;
        if (gainFocus) {
            duration = 250;
            colorTo = Color.argb(255, Color.red(mBackgroundColor), Color.green(mBackgroundColor), Color.blue(mBackgroundColor));
        } else {
            duration = 50;
            colorTo = Color.argb(0, Color.red(mBackgroundColor), Color.green(mBackgroundColor), Color.blue(mBackgroundColor));
        }
        mBackgroundColorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
        mBackgroundColorAnimation.setDuration(duration);
        mBackgroundColorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // ArgbEvaluator gives an Integer colour for each frame. setBackgroundColor leaves
                // a ColorDrawable in place, so the next changeFocus can read the colour where the
                // fade stopped.
                int color = (Integer) animator.getAnimatedValue();
                setBackgroundColor(color);
            }
        });
        mBackgroundColorAnimation.start();
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		switch (action) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downY = event.getY();
				touchMove = false;
                // A press shows the highlight even when the view has no focus.
                changeFocus(true);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
                changeFocus(false);
				break;
			case MotionEvent.ACTION_MOVE:
				// once the finger moves beyond twice the touch slop, drop the highlight
				if (!touchMove) {
					// Example: with a scaled slop of 8 px the limit is 16 px, compared squared as
					// 256. A move of (10, 13) gives 100 + 169 = 269 > 256, which drops the
					// highlight.
					int mTouchSlopSquare;
					ViewConfiguration viewConfig = ViewConfiguration.get(getContext());
					int touchSlop = viewConfig.getScaledTouchSlop();
					touchSlop *= 2;
					mTouchSlopSquare = touchSlop * touchSlop;
					int deltaX = (int) (event.getX() - downX);
					int deltaY = (int) (event.getY() - downY);
					// Squared distance is compared with the squared limit, so no square root is
					// needed.
					int distance = (deltaX * deltaX) + (deltaY * deltaY);
					if (distance > mTouchSlopSquare) {
						touchMove = true;
                        changeFocus(false);
					}
				}
				break;
		}

		// The event is always passed on, so the standard press and click handling of the view
		// still runs.
		return super.onTouchEvent(event);
	}

    private void getAttr(Context context, AttributeSet attrs)
    {

    }

    private void init()
    {
    }

    @Override
    protected void onFinishInflate() {
        // Runs after the XML children are attached and before any user focus change, so
        // mBackgroundColor holds the XML colour when the first fade begins.
        super.onFinishInflate();
        Drawable drawable = getBackground();
        if (drawable instanceof ColorDrawable) {
            mBackgroundColor = ((ColorDrawable) drawable).getColor();
        }
        // The view starts transparent; the colour shows only while it is focused or pressed.
        setBackgroundColor(Color.argb(0, Color.red(mBackgroundColor), Color.green(mBackgroundColor), Color.blue(mBackgroundColor)));
        int cnt = getChildCount();
        // If there are several TextView children, the last one wins.
        for (int i = 0; i < cnt; i++) {
            View v = getChildAt(i);
            if (v instanceof TextView) {
                text = ((TextView) v).getText();
            }
        }
    }

    public CharSequence getText() {
        return text;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
    	// A listener that returns true consumes the key and skips the default handling.
    	if (authButtonChanges != null && authButtonChanges.onKeyDown(keyCode, event)) {
    		return true;
		}
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
		if (authButtonChanges != null && authButtonChanges.onKeyUp(keyCode, event)) {
			return true;
		}

        // The confirm keys fire the click on release rather than on press, and the key-up is
        // reported as handled.
        if (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
            callOnClick();
        } else {
            return super.onKeyUp(keyCode, event);
        }
        return true;
    }
}
