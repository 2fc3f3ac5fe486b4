/*
 * A bar that slides up from its parent's bottom edge and fades in with a message. After 1.5
 * seconds it slides back down, fades out and removes itself from the parent. A message requested
 * before the bar is attached is stored. It is shown once onAttachedToWindow, or the first
 * onSizeChanged with a nonzero height, finds the bar ready.
 */
package tv.zaltato.android.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import tv.zaltato.android.R;

public class MessageBar extends FrameLayout {

    /**
     * Parent height read at attach time; it is the hidden position just below the parent's bottom.
     */
    private int mParenBottom;
    private String mMessage;
    TextView text;
    Handler handler = new Handler();

    public MessageBar(Context context) {
        super(context);
    }

    public MessageBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MessageBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts invisible and below the parent's bottom. A parent not yet laid out reports height
        // 0 here.
        setAlpha(0);
        text = (TextView)findViewById(R.id.text);
        ViewParent parent = getParent();
        if (parent instanceof ViewGroup){
            mParenBottom = ((ViewGroup) parent).getHeight();
            setY(mParenBottom);
        }
        if (mMessage!=null && getHeight()>0){
                showMessage(mMessage);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The first time the bar gets a height, a stored message can be positioned.
        if (oldh==0 && h>0 && mMessage!=null){
                showMessage(mMessage);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void showMessage(String msg){
        if (getParent() == null){
            mMessage = msg;
            return;
        }
        // Cancels a pending hide, so each new message restarts the 1500 ms timer.
        handler.removeCallbacksAndMessages(null);
        // Parent height minus bar height, e.g. 1000 - 80 = 920, used as the translation target.
        float y = mParenBottom-getHeight();
        if (text !=null) {
            text.setText(msg);
        }
        // Raises the bar above its siblings in the parent.
        bringToFront();
        animate().translationY(y).alpha(1.0f).setDuration(200).start();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                hide();
            }
        },1500);
    }

    private void hide() {
        // Does nothing once the bar has been removed, e.g. when the timer fires after detachment.
        if (getParent() == null){
            return;
        }
        animate().translationY(mParenBottom).setDuration(200).alpha(0f).withEndAction(new Runnable() {
            @Override
            public void run() {
                ViewParent parent1 = getParent();
                if (parent1 instanceof ViewGroup){
                    ((ViewGroup) parent1).removeView(MessageBar.this);
                }
            }
        }).start();
    }
}
