/*
 * A constraint layout holding one CardButton, found by id after inflation, that shows a short
 * "Click" toast when clicked. A focus flag set through setFocused is stored so it can still be
 * applied if it arrives before inflation has found the button. Key releases for Enter and D-pad
 * center are consumed here.
 */
package tv.zaltato.android.ui.views.right.services;

import android.content.Context;
import androidx.constraintlayout.widget.ConstraintLayout;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import tv.zaltato.android.R;
import tv.zaltato.android.ui.views.right.CardButton;

public class ServicesForm extends ConstraintLayout {

    private CardButton mButton;
    private boolean mFocused;

    public ServicesForm(Context context) {
        this(context, null);
    }

    public ServicesForm(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ServicesForm(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mButton = findViewById(R.id.button);
        // setFocused may have run before inflation finished, so the stored flag is applied once
        // the button exists.
        mButton.setFocused(mFocused);
        mButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                buttonClick();
            }
        });
    }

    private void buttonClick() {
        Toast.makeText(getContext(), "Click", Toast.LENGTH_SHORT).show();
    }

    public void setFocused(boolean state) {
        mFocused = state;

        if (mButton != null) {
            if (state) {
                mButton.setFocused(true);
            } else if (mButton.isFocused()) {
                mButton.setFocused(false);
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Returning true for these two keys stops their key-up from reaching the superclass; every
        // other key falls through to it.
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
}
