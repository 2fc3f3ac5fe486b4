/*
 * A card view that grows from a closed size of 160x96 dp to an open size of 280x168 dp as an open
 * fraction animates from 0 to 1. update() rebuilds the card rectangle mRect from that fraction and
 * centres it vertically. From mRect it then places the background, outline, icon and title, and
 * sets the elevation, the alpha and, when a right edge is set, the X position. Enter, D-pad centre
 * and the inner button open the card first, and once it is fully open they select it, which
 * notifies a PayCardListener. The panel calls onOpenPanel and onClosePanel to slide the card in or
 * hide it, and setAlpha is ignored outside that window.
 */
package tv.zaltato.android.ui.views.right.balance;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Outline;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import androidx.annotation.AttrRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;
import androidx.appcompat.content.res.AppCompatResources;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import tv.zaltato.android.OttApplication;
import tv.zaltato.android.R;
import tv.zaltato.android.ui.views.right.CardButton;

public class PayCard extends FrameLayout implements View.OnClickListener {

    /**
     * Set once in the constructor, with "uk" turned into "ua"; subclasses read it.
     */
    protected final String lang;
    protected final float mRadius;
    protected final int mCloseW;
    private final int mCloseH;
    /**
     * Open width, left non-final so it can change later; mOpenWDefault keeps the 280 dp start
     * value that onIconChange uses.
     */
    protected int mOpenW;
    protected final int mOpenWDefault;
    private final int mOpenH;
    protected final int mIconMargin;
    final float ELEVATION;
    protected ImageView mIcon;
    protected final int mIconSize;
    private final int mTitleText;
    protected TextView mTitle;
    protected final int mCardColor;
    protected final CardBackground mBackground;
    protected final Shadow mOutlineProvider;
    /**
     * The visible card area inside the view; update() rewrites top, right and bottom but keeps
     * left.
     */
    protected Rect mRect = new Rect();
    /**
     * 0 means closed and 1 fully open; isOpen and onKeyUp compare it exactly to 1f, so only the
     * animator's end value counts as open.
     */
    protected float mOpenFraction;
    protected CardButton mButton;
    /**
     * Records whether onOpen has run, so onOpen and onClose each fire once per crossing of
     * fraction 1.
     */
    private boolean mOpen;
    private ValueAnimator mOpenAnimator;
    /**
     * Kept so a baseline set before inflation finishes can be applied to the button in
     * onFinishInflate.
     */
    private float mBaselineButtons;
    private boolean mButtonsVisible;
    protected boolean mSelected;
    PayCardListener mListener;
    /**
     * Right edge in parent coordinates; when positive, update() keeps the card's right edge there
     * as it widens.
     */
    private float mRight;
    private float mLeft;
    /**
     * True between onOpenPanel and onClosePanel, and gates setAlpha.
     */
    private boolean mOpened;
    private OnClickListener mClickListener;
    float mTouchDownX, mTouchDownY;
    private ProgressBar mProgress;

    public PayCard(@NonNull Context context) {
        this(context, null);
    }

    public PayCard(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PayCard(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        String lang = OttApplication.getInstance().getLang();
        if (lang.equals("uk")) lang = "ua";
        this.lang = lang;
        // Goes through super because the overridden setAlpha drops calls while mOpened is false;
        // the card starts invisible until the panel opens.
        super.setAlpha(0f);

        mRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());

        mCloseW = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, getResources().getDisplayMetrics());
        mCloseH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, getResources().getDisplayMetrics());
        // Pixel sizes follow density, e.g. at density 2 mCloseW is 320 px and mOpenW 560 px.
        mOpenWDefault = mOpenW = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 280, getResources().getDisplayMetrics());
        mOpenH = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 168, getResources().getDisplayMetrics());

        mIconMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        ELEVATION = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? 0 : 0, getResources().getDisplayMetrics());


        final TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.PayCard, 0, 0);
        int iconId;
        mIcon = new ImageView(context);
        mIcon.setAlpha(0.7f);
        mIconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
        mIcon.setLayoutParams(new ViewGroup.LayoutParams(mIconSize, mIconSize));
        // The button baseline is the icon's vertical centre in the open card: at density 1, 168 -
        // 16 - 32/2 = 136.
        setBaseline(mOpenH - mIconMargin - mIconSize / 2);
        addView(mIcon);
        setClipChildren(false);

        // In the constructor the view has no parent yet, so this returns at once;
        // onAttachedToWindow repeats it once parents exist.
        disableClipOnParents(this);

        try {
            // Indices 0 and 1 are positions in the PayCard styleable; -1 marks an absent
            // attribute, hence the > 0 checks below.
            iconId = ta.getResourceId(0, -1);
            mTitleText = ta.getResourceId(1, -1);
        } finally {
            ta.recycle();
        }
        if (iconId > 0)
            mIcon.setImageDrawable(AppCompatResources.getDrawable(getContext(), iconId));

        mTitle = makeTitle();
        addView(mTitle);


        mCardColor = ContextCompat.getColor(getContext(), R.color.blue_grey_800);
        mBackground = new CardBackground(mCardColor, mRadius, this);
        setBackground(mBackground);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mOutlineProvider = new Shadow();
            setOutlineProvider(mOutlineProvider);
        } else {
            mOutlineProvider = null;
        }
    }

    public float getVisibleWidth() {
        return mCloseW;
    }

    /*Выставить стартовую позицию и задать анимацию*/
    public void setPosition(int left, float right, boolean animate) {
        // With animate, the target X is right-aligned when right > 0, else left + mRect.left, else
        // the current X; update() runs when the animation ends. Example: right 500 with a 160 px
        // card gives X 340.
        mRight = right;
        mLeft = left;
        if (animate) {
            float rightbutton = getX();
            if (mRight > 0)
                rightbutton = (mRight - mRect.width());
            else if (mLeft > 0)
                rightbutton = (mLeft + mRect.left);
            animate().setStartDelay(0).x(rightbutton).withEndAction(new Runnable() {
                @Override
                public void run() {
                    update();
                }
            }).start();
        } else update();
    }

    public void onOpenPanel(long delay, boolean animated) {
        // Runs once per panel opening; selected cards are left where they are because they are
        // already shown.
        if (!mOpened) {
            mOpened = true;
            if (!mSelected) {
                if (animated) {
                    // Starts one card width left of the origin and slides to the right-aligned
                    // spot after the given delay, at the unfocused alpha 0.7.
                    setX(-mRect.width());
                    setAlpha(0.7f);
                    animate().setStartDelay(delay).x(mRight - mRect.width()).setInterpolator(new DecelerateInterpolator(1.5f)).start();
                } else {
                    setX(mRight - mRect.width());
                    setAlpha(0.7f);
                }
            }
        }
    }

    public void onClosePanel() {
        mOpened = false;
        // Only unselected cards hide; alpha is forced to 0 through super because setAlpha ignores
        // calls once mOpened is false.
        if (!mSelected) {
            animate().cancel();
            if (mOpenAnimator != null && mOpenAnimator.isRunning()) {
                mOpenAnimator.cancel();
            }
            super.setAlpha(0);
            setFocused(false);
        }
    }

    /**
     * Alpha changes apply only while the panel is opened, so update() and setFocused cannot bring
     * back a hidden card.
     */
    @Override
    public void setAlpha(@FloatRange(from = 0f, to = 1f) float alpha) {
        if (mOpened)
            super.setAlpha(alpha);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        disableClipOnParents(this);
    }

    /**
     * Walks up the ancestors turning off child clipping so the growing card can draw past its
     * parents' bounds; it stops at the first parent that is not a View.
     */
    public void disableClipOnParents(View v) {
        if (v.getParent() == null) {
            return;
        }

        if (v instanceof ViewGroup) {
            ((ViewGroup) v).setClipChildren(false);
        }

        if (v.getParent() instanceof View) {
            disableClipOnParents((View) v.getParent());
        }
    }

    /**
     * Called from the constructor after mTitleText is read, which is why the attribute is read
     * first; updateTitle later moves only its Y.
     */
    protected TextView makeTitle() {
        TextView title = new TextView(getContext());
        title.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (mTitleText > 0)
            title.setText(mTitleText);
        title.setTextColor(ContextCompat.getColor(getContext(), R.color.white_70));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        title.setTypeface(Typeface.create("sans-serif-condensed", Typeface.NORMAL));
        title.setX(mIconMargin);
        title.setY(mIconMargin);
        return title;
    }

    protected void updateTitle() {
        if (mTitle != null) {
            mTitle.setY(mRect.top + mIconMargin);
        }
    }

    void setListener(PayCardListener l) {
        this.mListener = l;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Expects a child tagged "btn" from the layout; it stays GONE until onOpen.
        mButton = (CardButton) findViewWithTag("btn");
        if (mBaselineButtons > 0)
            mButton.setBaselineY(mBaselineButtons);
        mButton.setVisibility(GONE);

        mButton.setX(mIconMargin);
        mButton.setOnClickListener(this);
    }

    /**
     * Starts from the current fraction, so reversing mid-animation continues from where the card
     * is; bringToFront lets the enlarged card draw over its siblings.
     */
    protected void animateOpen(boolean animateTo) {
        if (mOpenAnimator != null && mOpenAnimator.isRunning()) {
            mOpenAnimator.cancel();
        }

        bringToFront();

        // The animator is created once and reused, keeping a single update listener.
        if (mOpenAnimator == null) {
            mOpenAnimator = new ValueAnimator();
            mOpenAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    setOpenFraction((float) valueAnimator.getAnimatedValue());
                    // onOpen fires on reaching exactly 1, and onClose on the first value below 1
                    // after that, such as the first frame of a closing animation.
                    if (mOpenFraction == 1f && !mOpen) {
                        mOpen = true;
                        onOpen();
                    } else if (mOpenFraction < 1 && mOpen) {
                        mOpen = false;
                        onClose();
                    }
                }
            });
        }
        mOpenAnimator.setFloatValues(mOpenFraction, animateTo ? 1f : 0f);
        mOpenAnimator.start();
    }

    private void setOpenFraction(float value) {
        mOpenFraction = value;
        update();
    }

    protected void onClose() {
        hideButton();
    }

    protected void onOpen() {
        // The button fades in from alpha 0 over 200 ms.
        mButtonsVisible = true;
        mButton.setAlpha(0f);
        mButton.setVisibility(VISIBLE);
        mButton.animate().alpha(1f).setDuration(200).start();
    }

    protected void setBaseline(float baselineY) {
        mBaselineButtons = baselineY;
        if (mButton != null) {
            mButton.setBaselineY(baselineY);
        }
    }

    private void hideButton() {
        // The flag stops repeated fades; the button becomes GONE only after a 100 ms fade-out.
        if (mButtonsVisible) {
            mButtonsVisible = false;
            mButton.animate().alpha(0f).setDuration(100).withEndAction(new Runnable() {
                @Override
                public void run() {
                    mButton.setVisibility(GONE);
                }
            }).start();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The listener is told only about a real change in size.
        if (w != oldw || h != oldh) {
            update();
            if (mListener != null) {
                mListener.onPayCardChangeSize(this, w, h, oldw, oldh);
            }
        }
    }

    protected void update() {
        // Example at density 1 with fraction 0.5: width 160 + 120 * 0.5 = 220, height 96 + 72 *
        // 0.5 = 132, and in a 200 px tall view top = (200 - 132) / 2 = 34.
        int cardW = (int) (mCloseW + (mOpenW - mCloseW) * mOpenFraction);
        int cardH = (int) (mCloseH + (mOpenH - mCloseH) * mOpenFraction);
        int top = (getHeight() - cardH) / 2;
        mRect.set(mRect.left, top, mRect.left + cardW, top + cardH);

        Drawable background = getBackground();
        // With a background, the CardBackground is moved to mRect; otherwise only the outline,
        // which Shadow builds from mRect, is refreshed.
        if (background != null) {
            mBackground.setPosition(mRect);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            invalidateOutline();
        }
        // Pins the icon to the card's bottom-right corner, one margin in from each edge.
        mIcon.setX(mRect.right - mIconMargin - mIconSize);
        mIcon.setY(mRect.bottom - mIconMargin - mIcon.getHeight());

        updateTitle();
        // Elevation rises by 3 px from closed to fully open.
        setElevation(ELEVATION + 3f * mOpenFraction);
        if (mRight > 0)
            setX(mRight - mRect.width());
        // Selected cards are fully opaque, and others go from 0.7 closed to 1.0 open.
        setAlpha(mSelected ? 1f : 0.7f + 0.3f * mOpenFraction);
    }

    @Override
    public void setElevation(float elevation) {
        setElevationCompat(elevation);
    }

    protected void setElevationCompat(float elevation) {
        // Below Lollipop the elevation is handed to the background to draw.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            super.setElevation(elevation);
        } else {
            mBackground.setElevation(elevation);
        }
    }

    protected void onIconChange() {

        View icon = getIcon();

        if (icon != null) {
            // The icon slides from the left margin at fraction 0 to the right margin of the
            // default open width at 1: at density 1, 16 + (280 - 32 - 32) * 1 = 232.
            icon.setY(getHeight() - mIcon.getLayoutParams().height - mIconMargin);
            icon.setX(mIconMargin + (mOpenWDefault - mIconMargin * 2 - mIcon.getLayoutParams().width) * mOpenFraction);
        }

    }

    /**
     * The listener is kept here rather than passed to View, so it runs only from onTouchEvent on a
     * tap.
     */
    @Override
    public void setOnClickListener(@Nullable OnClickListener l) {
        this.mClickListener = l;
    }

    /**
     * The outline follows mRect rather than the view bounds, so the shadow matches the visible
     * card.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private class Shadow extends ViewOutlineProvider {

        @Override
        public void getOutline(View view, Outline outline) {
            outline.setRoundRect(mRect, mRadius);
        }

    }

    protected View getIcon() {
        return mIcon;
    }

    public void setFocused(boolean isFocused) {
        // Only visible, unselected cards react, fading to 1 when focused and 0.7 otherwise.
        if (getAlpha() != 0 && !mSelected) {
            animate().alpha(isFocused ? 1 : 0.7f).start();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // A fully open card is selected; otherwise toggleOpen opens a closed card or sends
                // a partly open one back to closed.
                if (mOpenFraction == 1f) {
                    selectCard(true);
                } else {
                    toggleOpen();
                }
                return true;

        }
        return super.onKeyUp(keyCode, event);
    }

    /*Раскрывает блок с доп информацией*/
    public void toggleOpen() {
        // Only a fully closed card opens; any other fraction animates to 0.
        animateOpen(mOpenFraction == 0f);
    }

    public boolean isOpen() {
        return mOpenFraction == 1f;
    }

    @Override
    public void onClick(View view) {
        selectCard(true);
    }

    /**
     * The spinner is added once and removed completely, so repeated calls with the same value do
     * nothing.
     */
    public void showSpiner(boolean show) {
        if (show) {
            if (mProgress == null) {
                mProgress = new ProgressBar(getContext());
                addView(mProgress);
            }
        } else {
            if (mProgress != null) {
                removeView(mProgress);
                mProgress = null;
            }
        }
    }

    public boolean isCardSelected() {
        return mSelected;
    }

    /*Действие при выборе оплаты*/
    protected void selectCard(boolean newState) {
        // The listener hears only of a change to selected; deselecting is silent.
        if (mSelected != newState) {
            this.mSelected = newState;
            if (newState) {
                if (mListener != null) {
                    mListener.onPayCardSelect(this);
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mTouchDownX = event.getX();
                mTouchDownY = event.getY();
                // A down inside mRect is consumed so the matching up arrives here; a down outside
                // goes to super.
                if (mRect.contains((int) mTouchDownX, (int) mTouchDownY)) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                int tSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                // An up within touch slop of the down point on both axes counts as a tap.
                if (Math.abs(event.getX() - mTouchDownX) < tSlop && Math.abs(event.getY() - mTouchDownY) < tSlop) {
                    if (mClickListener != null) {
                        mClickListener.onClick(this);
                    }
                    return true;
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    //слушатель для переходов на другие страницы
    interface PayCardListener {
        /**
         * Called from selectCard when the card becomes selected; onPayCardChangeSize is called
         * from onSizeChanged.
         */
        void onPayCardSelect(PayCard card);

        void onPayCardChangeSize(PayCard card, int w, int h, int oldw, int oldh);

        void onPaycardWeb(String url, String type, String[] paramsettil, int lengthAnimation, int[] properties, BalancePage.WebCallback callback);

        void onCloseWeb();
    }
}
