/*
 * A floating action button whose background tint switches between two colors from its XML
 * attributes: the first when focused and the second otherwise, each opaque white by default. The
 * one-argument constructor reads no attributes and keeps the default tint.
 */
package me.zaltato.android.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import tv.zaltato.android.R;

public class FabWithFocusColor extends FloatingActionButton {

    private int mColorFocus;
    private int mColorUnFocus;

    public FabWithFocusColor(Context context) {
        super(context);
    }

    public FabWithFocusColor(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(context, attrs);
    }

    public FabWithFocusColor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(context, attrs);
    }

    void initAttrs(Context context, AttributeSet attrs){
        if (attrs!=null){
            TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.FabWithFocusColor);
            // ColorStateList takes the first state set that matches, so the empty set must come
            // last as the fallback for every unfocused state.
            int[][] states = {
                    {android.R.attr.state_focused},
                    {}
            };
            int[] colors = {array.getColor(0, 0xffffffff), array.getColor(1, 0xffffffff)};
            setBackgroundTintList(new ColorStateList(states, colors));
            array.recycle();
        }
    }


}
