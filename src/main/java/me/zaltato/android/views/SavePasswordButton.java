/*
 * A text view subclass that adds no behaviour; its three constructors pass their arguments
 * straight to AppCompatTextView, so it acts exactly like its parent.
 */
package me.zaltato.android.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class SavePasswordButton extends AppCompatTextView {


    public SavePasswordButton(Context context) {
        super(context);
    }

    public SavePasswordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SavePasswordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
