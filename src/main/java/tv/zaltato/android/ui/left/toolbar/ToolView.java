/*
 * Base view for the toolbar buttons. Inflation finds the label and icon, reads the focus highlight
 * colour, calls the subclass init, and routes clicks to Ok. setFocused fades a rounded background
 * in or out using that colour. Its alpha is nonzero only while MethodSelector reports input method
 * 2, which is updated through the observer registration made on attach. Detach unregisters the
 * view, clears the shared references and hands off to internalDestroy.
 */
package tv.zaltato.android.ui.left.toolbar;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import androidx.core.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import tv.zaltato.android.R;
import tv.zaltato.android.utils.MethodSelector;

public abstract class ToolView extends FrameLayout implements MethodSelector.Observer {
    /**
     * Both are set in onFinishInflate and cleared on detach. Subclasses must not use them after
     * detach.
     */
    TextView text;
    ImageView img;
    boolean active;
    boolean focused;
    /**
     * Holds the highlight as alpha, red, green and blue. Only the alpha changes after inflation.
     */
    int[] focusColor = new int[4];
    private OnActiveListener onActiveListener;
    /**
     * The alpha of the hover colour, restored whenever input method 2 becomes current.
     */
    private int defaultFocusAlpha;

    public ToolView(Context context) {
        super(context);
    }

    public ToolView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public abstract void Ok();

    public abstract void refresh();

    public abstract void setShowMode(int show);

    public void setFocused(boolean focused) {
        if (this.focused != focused) {
            this.focused = focused;

            ValueAnimator anim;
            if (focused) {
                // The animated fraction runs over 200 ms. It goes 0 to 1 when gaining focus and 1
                // to 0 when losing it.
                anim = ValueAnimator.ofFloat(0.f, 1.f);
            } else {
                anim = ValueAnimator.ofFloat(1f, 0.f);
            }
            anim.setDuration(200);
            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    final GradientDrawable gdDefault = new GradientDrawable();
                    gdDefault.setCornerRadius(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
                    // The alpha is the fraction times focusColor[0]. With a colour alpha of 128,
                    // half way gives 64. When focusColor[0] is 0, the background stays
                    // transparent. It is read on every frame, so a change of input method during
                    // the animation applies at once.
                    gdDefault.setColor(Color.argb((int) (((float) valueAnimator.getAnimatedValue()) * focusColor[0]), focusColor[1], focusColor[2], focusColor[3]));
                    setBackground(gdDefault);
                }
            });
            anim.start();
        }
    }

    protected abstract void init();

    @Override
    public void onChangeInputMethod(int method) {
        // Changes only the stored alpha. A background already drawn keeps its colour until the
        // next focus animation.
        if (method == 2) {
            focusColor[0] = defaultFocusAlpha;
        } else {
            focusColor[0] = 0;
        }
    }

    public void setOnActiveListener(OnActiveListener listener) {
        onActiveListener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        MethodSelector.getInstance().registerObserver(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        text = null;
        img = null;
        setOnActiveListener(null);
        setOnClickListener(null);
        MethodSelector.getInstance().unregisterObserver(this);
        // Runs last, after text and img are already null, so subclass cleanup must not use them.
        internalDestroy();
    }

    abstract void internalDestroy();

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        text = (TextView) findViewById(R.id.text);
        img = (ImageView) findViewById(R.id.img);

        int color = ContextCompat.getColor(getContext(), R.color.hover_light);
        defaultFocusAlpha = Color.alpha(color);
        // The starting alpha follows the input method current at inflation. Later changes arrive
        // through onChangeInputMethod once the view is attached.
        focusColor[0] = MethodSelector.getInstance().getType() == 2 ? defaultFocusAlpha : 0;
        focusColor[1] = Color.red(color);
        focusColor[2] = Color.green(color);
        focusColor[3] = Color.blue(color);
        // Starts fully transparent with the highlight colour, so nothing shows until focus fades
        // the background in.
        setBackgroundColor(Color.argb(0, focusColor[1], focusColor[2], focusColor[3]));

        // Called after text and img are found, so subclass init can animate them through refresh
        // and setActive.
        init();
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Ok();
            }
        });
    }

    public void setActive(boolean active) {
        // Listeners hear only real changes. Setting the same state again notifies nobody.
        if (this.active != active) {
            this.active = active;
            if (this.active) {
                if (onActiveListener != null) onActiveListener.onActive();
            } else {
                if (onActiveListener != null) onActiveListener.onInActive();
            }
        }
    }

    public interface OnActiveListener {
        void onActive();

        void onInActive();
    }
}
