/*
 * A banner that builds its own content. Each constructor adds one centred text view showing the
 * auth hint string in a white 20dip font, and pads the banner so the text clears an 8dip arrow
 * strip at the top. hide slides the banner up by its own height and then removes it from its
 * parent.
 */
package tv.zaltato.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import tv.zaltato.android.R;
import tv.zaltato.android.utils.Typefaces;

public class Hint extends FrameLayout {

    public Hint(Context context) {
        super(context);
        init();

    }

    private void init() {
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        int arrow = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, getResources().getDisplayMetrics());

        // The extra top padding equals the 8dip arrow height that HintDrawable also uses, which
        // keeps the text below the arrow.
        setPadding(padding,padding+arrow,padding,padding);

        TextView text = new TextView(getContext());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        text.setGravity(Gravity.CENTER);
        text.setLayoutParams(params);
        text.setTypeface(Typefaces.getTypefase(false,0));
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
        text.setTextColor(ContextCompat.getColor(getContext(),R.color.white_tv));
        text.setText(getResources().getString(R.string.hint_auth));
        addView(text);

    }

    public Hint(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Hint(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    public void hide() {
        // The banner moves up by exactly its height. Before the first layout the height is 0, so
        // it is removed without visibly moving.
        animate().translationY(-getHeight()).withEndAction(new Runnable() {
            @Override
            public void run() {
                // Removal happens only after the animation ends; a view that is already detached
                // is left as it is.
                ViewParent parent = getParent();
                if (parent instanceof ViewGroup){
                    ((ViewGroup) parent).removeView(Hint.this);
                }
            }
        }).start();
    }
}
